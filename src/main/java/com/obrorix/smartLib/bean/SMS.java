/*
 * Holds one message record as a JSON-mapped bean: descriptive text and tags, a validity window,
 * sending options, coupon settings and delivery counters. It has no logic of its own, and every
 * field is read and written only through its plain getter and setter. The five dates pass through
 * the custom date serializer on output and the date deserializer on input, each bound on the
 * accessor pair. Field initializers give a new instance its defaults: flags false, opt-in handling
 * true, counters zero and an empty subject.
 */
package com.obrorix.smartLib.bean;

import com.obrorix.smartLib.util.JsonDateDeserializer;
import com.obrorix.smartLib.util.JsonDateSerializer;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;

/**
 * Unknown JSON properties are skipped on input instead of failing the whole read, so payloads may
 * carry fields this class does not declare.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSubTypes({
    @JsonSubTypes.Type(value = Group.class,name = "group")
})
public class SMS extends ObrorixJson {
    
    private static final long serialVersionUID = -2438822284738648178L;

    private Integer id;
	private String  type;
	private String  idExternal;
	private String	descr;
	private String	brief;
	private String	image;
	private String	tags;
	// The boxed flags start false, but their setters accept null, so a getter may still return
	// null after a setter call or after JSON carries an explicit null.
	private Boolean	inherit = false;
	private Boolean	fidelOnly = false;
	private Integer	seqOrder;
	private Date	dateCreate;
	private Date	dateValidFrom;
	private Date	dateValidUntil;
	private Boolean	locked = false;
	private Boolean	publishable = false;
	private Integer	globalGroup;
	private Group   group;
	
	private String messageType;
	// A primitive, so it can never be null; when JSON leaves it out it keeps true, unlike the
	// other flags.
	private boolean takeCareOptin = true;
	private Date	sendDate;
	
    private String couponValue;
    private String couponUnit;
    private Integer couponTime;
    private boolean couponInAllPOS = false;
    
    // Counters start at 0 rather than null, so a fresh instance reports zero; the setters still
    // accept null.
    private Integer nbMaxSent = 0;
    private Integer nbSent = 0;
    private Integer nbError = 0;
    private Integer nbRead = 0;
    private Integer nbUsed = 0;
    private Integer nbDisplayed = 0;
    // Starts empty rather than null, so a new instance gives callers a string they can measure or
    // append to without a null check.
    private String subject ="";
	private String shortTextContent;
	
	
	// Only calls the parent constructor; every default comes from the field initializers above.
	public SMS() {
		super();
	}
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getIdExternal() {
		return idExternal;
	}
	public void setIdExternal(String idExternal) {
		this.idExternal = idExternal;
	}
	public String getDescr() {
		return descr;
	}
	public void setDescr(String descr) {
		this.descr = descr;
	}
	public String getBrief() {
		return brief;
	}
	public void setBrief(String brief) {
		this.brief = brief;
	}
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public String getTags() {
		return tags;
	}
	public void setTags(String tags) {
		this.tags = tags;
	}
	// Named with get rather than is because the type is a boxed Boolean; Jackson still maps it as
	// the property inherit.
	public Boolean getInherit() {
		return inherit;
	}
	public void setInherit(Boolean inherit) {
		this.inherit = inherit;
	}
	public Boolean getFidelOnly() {
		return fidelOnly;
	}
	public void setFidelOnly(Boolean fidelOnly) {
		this.fidelOnly = fidelOnly;
	}
	public Integer getSeqOrder() {
		return seqOrder;
	}
	public void setSeqOrder(Integer seqOrder) {
		this.seqOrder = seqOrder;
	}
	// The serializer on the getter only affects output and the deserializer on the setter only
	// affects input, so moving or removing one annotation changes one direction only.
	@JsonSerialize(using=JsonDateSerializer.class)
    public Date getDateCreate() {
		return dateCreate;
	}
	@JsonDeserialize(using=JsonDateDeserializer.class)
	public void setDateCreate(Date dateCreate) {
		this.dateCreate = dateCreate;
	}
	@JsonSerialize(using=JsonDateSerializer.class)
	public Date getDateValidFrom() {
		return dateValidFrom;
	}
	@JsonDeserialize(using=JsonDateDeserializer.class)
	public void setDateValidFrom(Date dateValidFrom) {
		this.dateValidFrom = dateValidFrom;
	}
	@JsonSerialize(using=JsonDateSerializer.class)
	public Date getDateValidUntil() {
		return dateValidUntil;
	}
	@JsonDeserialize(using=JsonDateDeserializer.class)
	public void setDateValidUntil(Date dateValidUntil) {
		this.dateValidUntil = dateValidUntil;
	}
	public Boolean getLocked() {
		return locked;
	}
	public void setLocked(Boolean locked) {
		this.locked = locked;
	}
	public Boolean getPublishable() {
		return publishable;
	}
	public void setPublishable(Boolean publishable) {
		this.publishable = publishable;
	}
	public Group getGroup() {
		return group;
	}
	public void setGroup(Group group) {
		this.group = group;
	}
	// An Integer kept apart from the group object; nothing in this class keeps the two in step.
	public Integer getGlobalGroup() {
		return globalGroup;
	}
	public void setGlobalGroup(Integer globalGroup) {
		this.globalGroup = globalGroup;
	}
	public String getMessageType() {
		return messageType;
	}
	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}
	// Because the field is a primitive boolean, Jackson accepts this is-prefixed getter and names
	// the property takeCareOptin.
	public boolean isTakeCareOptin() {
		return takeCareOptin;
	}
	public void setTakeCareOptin(boolean takeCareOptin) {
		this.takeCareOptin = takeCareOptin;
	}
	@JsonSerialize(using=JsonDateSerializer.class)
	public Date getSendDate() {
		return sendDate;
	}
	@JsonDeserialize(using=JsonDateDeserializer.class)
	public void setSendDate(Date sendDate) {
		this.sendDate = sendDate;
	}
	public String getCouponValue() {
		return couponValue;
	}
	public void setCouponValue(String couponValue) {
		this.couponValue = couponValue;
	}
	public String getCouponUnit() {
		return couponUnit;
	}
	public void setCouponUnit(String couponUnit) {
		this.couponUnit = couponUnit;
	}
	public Integer getCouponTime() {
		return couponTime;
	}
	public void setCouponTime(Integer couponTime) {
		this.couponTime = couponTime;
	}
	// Same is-prefix rule: the JSON property is couponInAllPOS.
	public boolean isCouponInAllPOS() {
		return couponInAllPOS;
	}
	public void setCouponInAllPOS(boolean couponInAllPOS) {
		this.couponInAllPOS = couponInAllPOS;
	}
	public Integer getNbMaxSent() {
		return nbMaxSent;
	}
	public void setNbMaxSent(Integer nbMaxSent) {
		this.nbMaxSent = nbMaxSent;
	}
	public Integer getNbSent() {
		return nbSent;
	}
	public void setNbSent(Integer nbSent) {
		this.nbSent = nbSent;
	}
	public Integer getNbError() {
		return nbError;
	}
	public void setNbError(Integer nbError) {
		this.nbError = nbError;
	}
	public Integer getNbRead() {
		return nbRead;
	}
	public void setNbRead(Integer nbRead) {
		this.nbRead = nbRead;
	}
	public Integer getNbUsed() {
		return nbUsed;
	}
	public void setNbUsed(Integer nbUsed) {
		this.nbUsed = nbUsed;
	}
	public Integer getNbDisplayed() {
		return nbDisplayed;
	}
	public void setNbDisplayed(Integer nbDisplayed) {
		this.nbDisplayed = nbDisplayed;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getShortTextContent() {
		return shortTextContent;
	}
	public void setShortTextContent(String shortTextContent) {
		this.shortTextContent = shortTextContent;
	}

	
}
