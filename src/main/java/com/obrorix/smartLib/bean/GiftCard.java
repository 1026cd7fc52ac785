package com.obrorix.smartLib.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Monetary gift card, created on the server from a FidelityCard of system type
 * FidelityCard.SYSTEM_TYPE_GIFTCARD (GiftCardController.createGiftCard). credit is the amount
 * left on the card; operations are allowed only while status is "ACTIVE" (CcdxFragment); cvv2 is
 * the code asked when the card is not read over NFC.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GiftCard extends ObrorixJson {

	private static final long serialVersionUID = -2873504517370645228L;

	private String cardnumber;
	private Float credit;
	private String status;
	private String cvv2;

	public GiftCard() {
		super();
	}

	public String getCardnumber() {
		return cardnumber;
	}

	public void setCardnumber(String cardnumber) {
		this.cardnumber = cardnumber;
	}

	public Float getCredit() {
		return credit;
	}

	public void setCredit(Float credit) {
		this.credit = credit;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCvv2() {
		return cvv2;
	}

	public void setCvv2(String cvv2) {
		this.cvv2 = cvv2;
	}

	// Shown in the logs; the cvv2 is left out.
	@Override
	public String toString() {
		return "GiftCard [cardnumber=" + cardnumber + ", credit=" + credit + ", status=" + status + "]";
	}
}
