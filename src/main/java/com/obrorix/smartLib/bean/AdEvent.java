/*
 * A Jackson-mapped event bean whose type defaults to NOTE when built with no arguments. The member
 * is written through JsonCompactMemberSerializer and read through JsonMemberDeserializer. idMember
 * is left out of JSON both ways, so it only holds a value set in code.
 */
package com.obrorix.smartLib.bean;

import com.obrorix.smartLib.util.JsonCompactMemberSerializer;
import com.obrorix.smartLib.util.JsonMemberDeserializer;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * Listing idMember in value makes Jackson skip it on write and read despite its getter and setter;
 * ignoreUnknown lets payloads carry fields this class lacks.
 */
@JsonIgnoreProperties(value="idMember",ignoreUnknown = true)
@JsonSubTypes({@JsonSubTypes.Type(name="member", value=FidelityMember.class)})
public class AdEvent extends AbstractAdEvent {
	
	
	private static final long serialVersionUID = 4820584812264604382L;
	public static final String	EVENT_TYPE_USED_COUPON	= "usedcoupon";
	public static final String	EVENT_TYPE_BADGE		= "BADGE";
	public static final String	EVENT_TYPE_COUPON		= "COUPON";
	public static final String	EVENT_TYPE_NOTE			= "NOTE";
	public static final String	EVENT_TYPE_LOGIN		= "LOGIN";
	public static final String	EVENT_TYPE_RESA			= "RESA";
	public static final String  EVENT_TYPE_ADD_CREDIT = "addCredit";
	public static final String  EVENT_TYPE_ADDPT 	= "addPoint";
	public static final String  EVENT_TYPE_ADDCA	= "addCA";
	public static final String  EVENT_TYPE_SCHEDULER_RESA = "schedulerResa";
	public static final String EVENT_UNIVERS_CHECKIN = "CHECKIN";
	public static final String EVENT_UNIVERS_PUNCHIN = "PUNCHIN";
	
	private FidelityMember member;
	private Integer idMember;
	

	public AdEvent() {
		// Jackson uses this no-argument constructor, so deserialized events start as NOTE until
		// the type is set from JSON.
		super(EVENT_TYPE_NOTE);
	}
	
	public AdEvent(String eventType) {
		super(eventType);
	}
	
	// Serializing and deserializing member go through different custom classes, so a changed write
	// format must still be readable by JsonMemberDeserializer.
	@JsonSerialize(using=JsonCompactMemberSerializer.class)
	public FidelityMember getMember() {
		return member;
	}

	@JsonDeserialize(using=JsonMemberDeserializer.class)
	public void setMember(FidelityMember member) {
		this.member = member;
	}

	public Integer getIdMember() {
		return idMember;
	}

	public void setIdMember(Integer idMember) {
		this.idMember = idMember;
	}
	
	
}
