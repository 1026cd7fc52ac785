package com.obrorix.smartLib.bean;

import java.util.Date;

/**
 * What a screen shows of a bookable thing (Reservable: Item, SchedulerEntry) or of a booking
 * (Reserved: FidResa, SchedulerResa).
 */
public interface PrestaItem {

	String getDescr();

	String getImage();

	Date getDate();
}
