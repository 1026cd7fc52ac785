package com.obrorix.smartLib.bean;

/**
 * Credit ("addCredit") or debit ("addDebit") of a GiftCard by fvalue. GiftCardController sends it
 * with the card referenced by its number (card{loadFromKeys{cardnumber}}) and an empty comment.
 */
public class GiftCardEvent extends AbstractAdEvent {

	private static final long serialVersionUID = 5392027750134985314L;

	public GiftCardEvent(String type) {
		super(type);
	}
}
