/*
 * Wraps one uid string, fixed at construction and exposed read-only.
 */
package com.obrorix.loyaltyoperator.targets;

public class Mobile {

	private String uid;

	public Mobile(String uid) {
		this.uid = uid;
	}

	public String getUid() {
		return uid;
	}
}
