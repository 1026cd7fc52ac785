/*
 * Jackson bean whose getters and setters store and return fields as given, with no check or link
 * between them. All six Date properties, date, startDate, endDate and the three status update
 * times, go through JsonDateSerializer on write and JsonDateDeserializer on read, and unknown
 * properties are skipped on read. Fields are boxed types, so any field not set stays null rather
 * than 0 or false.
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
 * Fields common to every event sent to or read from the server: AdEvent and its subclasses
 * (Sent, SchedulerResa, FidResa), GroupAdEvent and GiftCardEvent. The type is fixed by the
 * constructor (see the AdEvent.EVENT_TYPE_* values). status1 to status3 are flags whose update
 * time is kept in dateUpdateStatus1 to 3; status2 marks a validated event.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSubTypes({ @JsonSubTypes.Type(name = "group", value = Group.class) })
public abstract class AbstractAdEvent extends ObrorixJson {

	private static final long serialVersionUID = 2215062178331786461L;

	private Integer id;
	// Set by the constructor, but setType and Jackson's read of a "type" property can replace it.
	private String type;
	private String message;
	private String comment;
	private String user;
	private Date date;
	private Date startDate;
	private Date endDate;
	private Double fvalue;
	// group and idGroup are stored independently: setting one leaves the other as it was.
	private Group group;
	// Id of the group when only the id is known (local store, server lists); the controllers
	// resolve it into group.
	private Integer idGroup;
	// null here means not set; unboxing a null status into a boolean throws NullPointerException.
	private Boolean status1;
	private Boolean status2;
	private Boolean status3;
	private Date dateUpdateStatus1;
	private Date dateUpdateStatus2;
	private Date dateUpdateStatus3;

	// The only constructor takes the type, so every subclass must pass one up.
	public AbstractAdEvent(String type) {
		super();
		this.type = type;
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

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	// The same serializer pair is used on each Date getter and setter below, so all dates share
	// one JSON form.
	@JsonSerialize(using = JsonDateSerializer.class)
	public Date getDate() {
		return date;
	}

	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setDate(Date date) {
		this.date = date;
	}

	@JsonSerialize(using = JsonDateSerializer.class)
	public Date getStartDate() {
		return startDate;
	}

	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	@JsonSerialize(using = JsonDateSerializer.class)
	public Date getEndDate() {
		return endDate;
	}

	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Double getFvalue() {
		return fvalue;
	}

	public void setFvalue(Double fvalue) {
		this.fvalue = fvalue;
	}

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	public Integer getIdGroup() {
		return idGroup;
	}

	public void setIdGroup(Integer idGroup) {
		this.idGroup = idGroup;
	}

	public Boolean getStatus1() {
		return status1;
	}

	public void setStatus1(Boolean status1) {
		this.status1 = status1;
	}

	public Boolean getStatus2() {
		return status2;
	}

	// Does not touch dateUpdateStatus2; a caller changing the flag sets its date separately.
	public void setStatus2(Boolean status2) {
		this.status2 = status2;
	}

	public Boolean getStatus3() {
		return status3;
	}

	public void setStatus3(Boolean status3) {
		this.status3 = status3;
	}

	@JsonSerialize(using = JsonDateSerializer.class)
	public Date getDateUpdateStatus1() {
		return dateUpdateStatus1;
	}

	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setDateUpdateStatus1(Date dateUpdateStatus1) {
		this.dateUpdateStatus1 = dateUpdateStatus1;
	}

	@JsonSerialize(using = JsonDateSerializer.class)
	public Date getDateUpdateStatus2() {
		return dateUpdateStatus2;
	}

	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setDateUpdateStatus2(Date dateUpdateStatus2) {
		this.dateUpdateStatus2 = dateUpdateStatus2;
	}

	@JsonSerialize(using = JsonDateSerializer.class)
	public Date getDateUpdateStatus3() {
		return dateUpdateStatus3;
	}

	// Like the other setters, this keeps the reference passed in, so later changes to that mutable
	// Date show here.
	@JsonDeserialize(using = JsonDateDeserializer.class)
	public void setDateUpdateStatus3(Date dateUpdateStatus3) {
		this.dateUpdateStatus3 = dateUpdateStatus3;
	}
}
