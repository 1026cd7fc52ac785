package com.obrorix.smartLib.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The listed properties are ignored when reading and when writing JSON, so oldPassword never
 * appears in toJSON output.
 */
@JsonIgnoreProperties(ignoreUnknown=true, value={"oldPassword","nbPoint","cumulPoint","nbCredit","cumulCredit","montantCA","cumulCA","smsoptin","emailoptin","mailoptin","partneroptin","image","cardnumber","idAlpha","dateRenew"})
public class AlphaMember extends FidelityMember {

	private static final long	serialVersionUID	= 5071602652848231707L;
	private Integer				cardletState;
	private Integer				midletState;
	private String				oldPassword;

	/**
	 * state of carlet on the mobile
	 * 
	 * @return the cardletState
	 */
	public Integer getCardletState() {
		return cardletState;
	}

	/**
	 * state of carlet on the mobile
	 * 
	 * @param cardletState
	 *            the cardletState to set
	 */
	public void setCardletState(final Integer cardletState) {
		this.cardletState = cardletState;
	}

	/**
	 * state of midlet on the mobile
	 * 
	 * @return the midletState
	 */
	public Integer getMidletState() {
		return midletState;
	}

	/**
	 * state of midlet on the mobile
	 * 
	 * @param midletState
	 *            the midletState to set
	 */
	public void setMidletState(final Integer midletState) {
		this.midletState = midletState;
	}

	/**
	 * @return the oldPassword, or the current password when none is set
	 */

	public String getOldPassword() {
		// Setting null through setOldPassword brings back the fallback to getPass().
		return oldPassword == null ? getPass() : oldPassword;
	}

	/**
	 * @param oldPassword
	 *            the oldPassword to set
	 */

	public void setOldPassword(final String oldPassword) {
		this.oldPassword = oldPassword;
	}
	
}
