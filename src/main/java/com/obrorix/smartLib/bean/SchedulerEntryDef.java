package com.obrorix.smartLib.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Definition shared by scheduler entries (JSON subtype "def" of SchedulerEntry): its title is the
 * entry's description and its logo the entry's image.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SchedulerEntryDef extends ObrorixJson {

	private static final long serialVersionUID = 7613894407218653870L;

	private String title;
	private String logo;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}
}
