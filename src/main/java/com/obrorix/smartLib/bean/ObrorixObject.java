package com.obrorix.smartLib.bean;

import com.obrorix.smartLib.util.JsonDateDeserializer;
import com.obrorix.smartLib.util.JsonDateSerializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;
import java.util.UUID;

/**
 * Brique de base de tous les objets
 */
public class ObrorixObject extends ObrorixJson {

	protected String			uniqueId;
	protected Date				dateUpdate;
	/**
	 * This value is overwritten by init() in the constructor.
	 */
	protected Date				dateCreate			= new Date();

	public ObrorixObject() {
		init();
	}

	private void init() {
		// Every new instance gets a random UUID, with creation and update dates set to the current
		// time.
		uniqueId = UUID.randomUUID().toString();
		dateCreate = new Date();
		dateUpdate = new Date();
	}

	/**
	 * The copy gets a new uniqueId and new dates, so it never shares the original's identity.
	 * super.clone throws CloneNotSupportedException unless the runtime class implements Cloneable.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		final ObrorixObject o = (ObrorixObject) super.clone();
		o.init();
		return o;
	}


	/**
	 * Unique local id, generated at creation.
	 * @return the uniqueId
	 */
	public String getUniqueId() {
		return uniqueId;
	}

	/**
	 * Set unique local id.
	 * @see #getUniqueId()
	 * @param uniqueId
	 */
	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	/**
	 * Creation date.
	 * @return the createdDate
	 */
	@JsonSerialize(using=JsonDateSerializer.class)
	public Date getDateCreate() {
		return dateCreate;
	}

	/**
	 * Set object creation date
	 * @see #getDateCreate()
	 * @param createdDate the createdDate to set
	 */
	@JsonDeserialize(using=JsonDateDeserializer.class)
	public void setDateCreate(Date createdDate) {
		this.dateCreate = createdDate;
	}

	/**
	 * Date of dateUpdate.
	 * @return the dateUpdate
	 */
	@JsonSerialize(using=JsonDateSerializer.class)
	public Date getDateUpdate() {
		return dateUpdate;
	}

	/**
	 * Date of dateUpdate.
	 * @param dateUpdate the dateUpdate to set
	 */
	@JsonDeserialize(using=JsonDateDeserializer.class)
	public void setDateUpdate(Date dateUpdate) {
		this.dateUpdate = dateUpdate;
	}

}
