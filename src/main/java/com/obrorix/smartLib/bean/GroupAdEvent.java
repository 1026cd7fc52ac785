/*
 * An ad event for a group that only passes siren to AbstractAdEvent.
 */
package com.obrorix.smartLib.bean;

public class GroupAdEvent extends AbstractAdEvent {

	private static final long serialVersionUID = -9048029003128171717L;

	public GroupAdEvent(String siren) {
		super(siren);
	}
}
