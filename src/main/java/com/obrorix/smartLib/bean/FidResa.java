package com.obrorix.smartLib.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;

/**
 * Reservation of a catalogue gift by a member: an event of type "RESA" (server class
 * com.obrorix.cat.FidResa) carrying the item, a quantity and a reservation code. It is valid once
 * status2 is set (AdEventController.validAdEvent). uid and idItem belong to the local fidresa
 * table only, so they never go to or come from JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true, value = { "uid", "idItem", "idMember" })
@JsonSubTypes({ @JsonSubTypes.Type(value = Item.class, name = "item") })
public class FidResa extends AdEvent implements Reserved {

	private static final long serialVersionUID = -6790812417720985548L;

	private Integer uid;
	private Item item;
	private Integer idItem;
	private String code;
	private Integer quantity;

	public FidResa() {
		super(EVENT_TYPE_RESA);
	}

	public Integer getUid() {
		return uid;
	}

	public void setUid(Integer uid) {
		this.uid = uid;
	}

	@Override
	public Item getItem() {
		return item;
	}

	public void setItem(Item item) {
		this.item = item;
	}

	public Integer getIdItem() {
		return idItem;
	}

	public void setIdItem(Integer idItem) {
		this.idItem = idItem;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Integer getQuantity() {
		return quantity;
	}

	public void setQuantity(Integer quantity) {
		this.quantity = quantity;
	}

	@Override
	public Boolean isValid() {
		return (getStatus2() != null)
				? getStatus2()
				: Boolean.FALSE;
	}

	@Override
	public String getImage() {
		return getItem().getImage();
	}

	@Override
	public String getDescr() {
		return getItem().getDescr();
	}
}
