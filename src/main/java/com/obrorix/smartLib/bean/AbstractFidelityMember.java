/*
 * Jackson bean in which each getter returns and each setter stores its field as given, with no
 * check, conversion or link between fields. The two Date properties, birthday and dateRenew, go
 * through JsonDateSerializer on write and JsonDateDeserializer on read, while address, group and
 * criteria nest their own beans. Fields are boxed, so every one but npei and npmi starts null.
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
 * Fields of a fidelity member, shared by FidelityMember (sent on save) and CompactFidelityMember
 * (read from queries). uniqueId, dateCreate and dateUpdate come from ObrorixObject, so a new
 * member gets a fresh uniqueId. Unknown JSON properties are skipped, since some callers read
 * members with a plain ObjectMapper.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSubTypes({ @JsonSubTypes.Type(name = "group", value = Group.class),
		@JsonSubTypes.Type(name = "address", value = Address.class),
		@JsonSubTypes.Type(name = "criteria", value = Criteria.class) })
public abstract class AbstractFidelityMember extends ObrorixObject {

	private static final long serialVersionUID = -3356018826410359612L;

	// The String id and the Integer idAlpha are separate fields; neither is derived from the
	// other.
	private String id;
	private Integer idAlpha;
	// uid and cardnumber are free strings here, with no format or uniqueness check.
	private String uid;
	private String cardnumber;
	private String pseudo;
	private String pass;
	// A plain String, with no set of allowed values enforced here.
	private String gender;
	private String name;
	private String firstname;
	private String email;
	private String mobile;
	private String image;
	// Both dates are java.util.Date, which is mutable; the setters keep the reference passed in.
	private Date birthday;
	private Date dateRenew;
	// Stored by reference: changing the passed Address later changes this member's address too.
	private Address address;
	private Group group;
	// An Integer apart from group; setGroup does not update it.
	private Integer globalGroup;
	// Counters stay null until set, so toJSON leaves out the ones never loaded.
	private Integer nbPoint;
	// Points are counted in Integer, while credits and amounts (montantCA, cumulCA) are Double.
	private Integer cumulPoint;
	private Double nbCredit;
	private Double cumulCredit;
	private Double montantCA;
	private Double cumulCA;
	// Opt-ins are three-valued: true, false, or null when never set; unboxing a null one into a
	// boolean throws NullPointerException.
	private Boolean smsoptin;
	private Boolean emailoptin;
	private Boolean mailoptin;
	private Boolean partneroptin;
	private Boolean teloptin;
	// "1" active, "0" disabled, "2" blocked (see ShowMember.loadMemberIntoFields)
	private String actif;
	// "C" (consumer) or "P", as the creating screens set it
	private String type;
	// FidelityMember.FID_TABLET_SRC or FID_MOBILE_SRC
	private String src;
	private Criteria criteria;
	// fidProgramCode and defaultLanguage are stored as given; no default is applied when they are
	// null.
	private String fidProgramCode;
	private String defaultLanguage;
	// Wrong-data counts for the email (npei) and the mobile (npmi). ShowMember compares them with
	// no null check, so they start at 0 rather than null.
	private Integer npei = 0;
	// npmi follows the same rule as npei; both setters store what they are given, null included,
	// so only a member whose counts were never set is sure to hold 0.
	private Integer npmi = 0;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Integer getIdAlpha() {
		return idAlpha;
	}

	public void setIdAlpha(Integer idAlpha) {
		this.idAlpha = idAlpha;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getCardnumber() {
		return cardnumber;
	}

	public void setCardnumber(String cardnumber) {
		this.cardnumber = cardnumber;
	}

	public String getPseudo() {
		return pseudo;
	}

	public void setPseudo(String pseudo) {
		this.pseudo = pseudo;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	// Custom serializer on the getter and deserializer on the setter; dateRenew below uses the
	// same pair.
	@JsonSerialize(using = JsonDateSerializer.class)
	public Date getBirthday() {
		return birthday;
	}

	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setBirthday(Date birthday) {
		this.birthday = birthday;
	}

	@JsonSerialize(using = JsonDateSerializer.class)
	public Date getDateRenew() {
		return dateRenew;
	}

	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setDateRenew(Date dateRenew) {
		this.dateRenew = dateRenew;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	public Integer getGlobalGroup() {
		return globalGroup;
	}

	public void setGlobalGroup(Integer globalGroup) {
		this.globalGroup = globalGroup;
	}

	public Integer getNbPoint() {
		return nbPoint;
	}

	// Setting a counter, even to 0, makes it non-null, so toJSON then includes it.
	public void setNbPoint(Integer nbPoint) {
		this.nbPoint = nbPoint;
	}

	public Integer getCumulPoint() {
		return cumulPoint;
	}

	public void setCumulPoint(Integer cumulPoint) {
		this.cumulPoint = cumulPoint;
	}

	public Double getNbCredit() {
		return nbCredit;
	}

	public void setNbCredit(Double nbCredit) {
		this.nbCredit = nbCredit;
	}

	public Double getCumulCredit() {
		return cumulCredit;
	}

	public void setCumulCredit(Double cumulCredit) {
		this.cumulCredit = cumulCredit;
	}

	public Double getMontantCA() {
		return montantCA;
	}

	public void setMontantCA(Double montantCA) {
		this.montantCA = montantCA;
	}

	public Double getCumulCA() {
		return cumulCA;
	}

	public void setCumulCA(Double cumulCA) {
		this.cumulCA = cumulCA;
	}

	public Boolean getSmsoptin() {
		return smsoptin;
	}

	public void setSmsoptin(Boolean smsoptin) {
		this.smsoptin = smsoptin;
	}

	public Boolean getEmailoptin() {
		return emailoptin;
	}

	public void setEmailoptin(Boolean emailoptin) {
		this.emailoptin = emailoptin;
	}

	public Boolean getMailoptin() {
		return mailoptin;
	}

	public void setMailoptin(Boolean mailoptin) {
		this.mailoptin = mailoptin;
	}

	public Boolean getPartneroptin() {
		return partneroptin;
	}

	public void setPartneroptin(Boolean partneroptin) {
		this.partneroptin = partneroptin;
	}

	public Boolean getTeloptin() {
		return teloptin;
	}

	public void setTeloptin(Boolean teloptin) {
		this.teloptin = teloptin;
	}

	public String getActif() {
		return actif;
	}

	// Stores any string; nothing here keeps it to "1", "0" or "2".
	public void setActif(String actif) {
		this.actif = actif;
	}

	public String getType() {
		return type;
	}

	// No check that the value is "C" or "P".
	public void setType(String type) {
		this.type = type;
	}

	public String getSrc() {
		return src;
	}

	// Any string is accepted; the two source constants are not enforced here.
	public void setSrc(String src) {
		this.src = src;
	}

	public Criteria getCriteria() {
		return criteria;
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public String getFidProgramCode() {
		return fidProgramCode;
	}

	public void setFidProgramCode(String fidProgramCode) {
		this.fidProgramCode = fidProgramCode;
	}

	public String getDefaultLanguage() {
		return defaultLanguage;
	}

	public void setDefaultLanguage(String defaultLanguage) {
		this.defaultLanguage = defaultLanguage;
	}

	public Integer getNpei() {
		return npei;
	}

	// Passing null here makes any caller that unboxes getNpei throw NullPointerException.
	public void setNpei(Integer npei) {
		this.npei = npei;
	}

	public Integer getNpmi() {
		return npmi;
	}

	public void setNpmi(Integer npmi) {
		this.npmi = npmi;
	}
}
