/*
 * Callback given the newly chosen Date whenever a picker's value changes.
 */
package com.obrorix.loyaltyoperator.listener;

import java.util.Date;

public interface DatePickerListener {
	
	void onChange(Date updated);
	
}
