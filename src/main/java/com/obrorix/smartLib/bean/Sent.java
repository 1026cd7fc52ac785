/*
 * Records a campaign send as an event tagged "COUPON", carrying the campaign, the medium, a
 * tracking code and a used flag.
 */
package com.obrorix.smartLib.bean;

import com.obrorix.smartLib.util.JsonCampaignDeserializer;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * uid and idCampaign are listed here, so Jackson neither reads nor writes them even though they
 * have accessors; they only carry values set in Java code.
 */
@JsonIgnoreProperties(ignoreUnknown = true, value = { "uid", "idCampaign" })
@JsonSubTypes({
	@JsonSubTypes.Type(value = Campaign.class,name = "campaign")
})
public class Sent extends AdEvent {
	private static final long	serialVersionUID = 6053187304608491100L;
	
	private Integer	idCampaign;
	private Integer	uid;
	private Campaign campaign;
	// Starts FALSE rather than null, though setUsed accepts null.
	private Boolean used = Boolean.FALSE;
	private String media;
	private String trackCode;

	public Sent() {
		super("COUPON");
	}
	
	public Integer getUid() {
		return uid;
	}

	public void setUid(Integer uid) {
		this.uid = uid;
	}

	public Integer getIdCampaign() {
		return idCampaign;
	}

	public void setIdCampaign(Integer idCampaign) {
		this.idCampaign = idCampaign;
	}

	// The custom deserializer applies only when JSON is read; getCampaign carries no annotation of
	// its own for output.
	@JsonDeserialize(using = JsonCampaignDeserializer.class)
	public void setCampaign(Campaign campaign) {
		this.campaign = campaign;
	}

	public Campaign getCampaign() {
		return campaign;
	}

	public void setMedia(String media) {
		this.media = media;
	}

	public String getMedia() {
		return media;
	}

	public Boolean getUsed() {
		return used;
	}

	public void setUsed(Boolean used) {
		this.used = used;
	}

	public String getTrackCode() {
		return trackCode;
	}

	public void setTrackCode(String trackCode) {
		this.trackCode = trackCode;
	}


}
