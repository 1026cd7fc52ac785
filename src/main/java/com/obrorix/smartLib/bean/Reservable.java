/*
 * A contract for bookable items: a description, a detail, an image, and ordering through raw
 * Comparable.
 */
package com.obrorix.smartLib.bean;

import java.io.Serializable;

public interface Reservable extends Serializable, Comparable, PrestaItem {
	
	@Override
	String getDescr();

	String getDetail();

	@Override
	boolean equals(Object obj);

	@Override
	String getImage();

	/**
	 * Raw Comparable means compareTo receives Object, so each implementation has to cast the
	 * argument itself.
	 */
	@Override
	int compareTo(Object obj);
}
