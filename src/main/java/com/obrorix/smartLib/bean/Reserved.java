/*
 * A reservation that gives its reserved item, its date and a Boolean validity.
 */
package com.obrorix.smartLib.bean;

import java.io.Serializable;
import java.util.Date;

public interface Reserved extends Serializable, PrestaItem {
	
	public Reservable getItem();

	@Override
	public Date getDate();

	/**
	 * Boxed Boolean, so an implementation may return null rather than true or false.
	 */
	public Boolean isValid();
}
