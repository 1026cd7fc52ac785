package com.obrorix.smartLib.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A deal or coupon campaign: the server's SMS entity (type "SMS") as the deals screens and the
 * local deals table use it. uid is the row id of that table and ofTheDay the local "deal of the
 * day" mark (DealsController.getDealsOfTheDay), so neither goes to or comes from JSON; idGroup
 * keeps the group id when only the id is known.
 */
@JsonIgnoreProperties(ignoreUnknown = true, value = { "uid", "ofTheDay" })
public class Campaign extends SMS {

	private static final long serialVersionUID = -1150926385749014367L;

	private Integer uid;
	private Integer idGroup;
	private Integer ofTheDay;

	public Campaign() {
		super();
	}

	public Integer getUid() {
		return uid;
	}

	public void setUid(Integer uid) {
		this.uid = uid;
	}

	public Integer getIdGroup() {
		return idGroup;
	}

	public void setIdGroup(Integer idGroup) {
		this.idGroup = idGroup;
	}

	public Integer getOfTheDay() {
		return ofTheDay;
	}

	public void setOfTheDay(Integer ofTheDay) {
		this.ofTheDay = ofTheDay;
	}
}
