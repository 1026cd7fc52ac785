package com.obrorix.smartLib.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Resource a scheduler entry takes place on (JSON subtype "pr" of SchedulerEntry). Entries are
 * looked up through it by group (pr{group{id}}, SchedulerEntryController.getEvents); the client
 * reads none of its fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PhysicalResource extends ObrorixJson {

	private static final long serialVersionUID = -1738360514270902391L;

}
