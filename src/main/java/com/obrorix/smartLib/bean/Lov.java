/*
 * Holds one entry of a list of values: its id, order, list id, message code, value and optional
 * image. Each instance gets its own uniqueId made from the prefix LOV- and a random UUID, and
 * setUniqueId can replace it. toString joins value and seqOrder with a colon.
 */
package com.obrorix.smartLib.bean;

import java.util.UUID;

public class Lov extends ObrorixJson {

	private static final long serialVersionUID = -7849951690502163565L;

	private Integer id;
	private Integer seqOrder;
	private String lovId;
	private String codeMessage;
	private String value;
	private String image;
	/**
	 * Field initializers run before any constructor body, so all three constructors produce a
	 * fresh id like LOV- plus a 36-character UUID, unless setUniqueId later overwrites it.
	 */
	private String uniqueId = "LOV-" + UUID.randomUUID().toString();

	public Lov() {
	}

	/**
	 * Neither value constructor sets id, so it stays null.
	 */
	public Lov(Integer seqOrder, String lovId, String codeMessage, String value) {
		super();
		this.seqOrder = seqOrder;
		this.lovId = lovId;
		this.codeMessage = codeMessage;
		this.value = value;
	}

	public Lov(Integer seqOrder, String lovId, String codeMessage, String value, String image) {
		super();
		this.seqOrder = seqOrder;
		this.lovId = lovId;
		this.codeMessage = codeMessage;
		this.value = value;
		this.image = image;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getSeqOrder() {
		return seqOrder;
	}

	public void setSeqOrder(Integer seqOrder) {
		this.seqOrder = seqOrder;
	}

	public String getLovId() {
		return lovId;
	}

	public void setLovId(String lovId) {
		this.lovId = lovId;
	}

	public String getCodeMessage() {
		return codeMessage;
	}

	public void setCodeMessage(String codeMessage) {
		this.codeMessage = codeMessage;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	@Override
	public String toString() {
		// For example, value Red with seqOrder 3 gives Red:3; a null value or order prints as the
		// text null.
		return this.value + ":" + this.seqOrder;
	}
}
