package com.obrorix.loyaltyoperator.dialog;

import android.app.DatePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.obrorix.loyaltyoperator.R;

import java.util.Calendar;

public class CustomDatePickerDialog extends DatePickerDialog {
	/**
	 * Use this constructor if you want the
	 * DatePickerDialog to open on the date of the given calendar
	 *
	 * @param mContext
	 * @param v    The View, Button or TextView
	 */
	public CustomDatePickerDialog(final Context mContext, final View v, final Calendar cal) {
		super(mContext, new OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker datePicker, int year, int month, int day) {
						// Month is 0-based, as both DatePicker and Calendar use it. The time of
						// day is kept from the current moment.
						Calendar c = Calendar.getInstance();
						c.set(Calendar.YEAR, year);
						c.set(Calendar.MONTH, month);
						c.set(Calendar.DAY_OF_MONTH, day);
						String dateString = DateFormat.
								getDateFormat(mContext).
								format(c.getTime());
						// Button is tested first although it is itself a TextView. Views of other
						// types get no text.
						if (v instanceof Button) {
							((Button) v).setText(dateString);
						} else if (v instanceof TextView) {
							((TextView) v).setText(dateString);
						}
					}
				},
				cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH)
		);
	}

	/**
	 * Use this if you want to pick another date
	 * to start with
	 *
	 * @param mContext
	 * @param v    The View, Button or TextView
	 */
	public CustomDatePickerDialog(final Context mContext, final View v, int year, int month, int day) {
		super(mContext, new OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker datePicker, int year, int month, int day) {
						Calendar c = Calendar.getInstance();
						c.set(Calendar.YEAR, year);
						c.set(Calendar.MONTH, month);
						c.set(Calendar.DAY_OF_MONTH, day);
						String dateString = DateFormat.
								getDateFormat(mContext).
								format(c.getTime());
						// Unlike the other constructor, this one also stores the picked Date as a
						// tag under customDatePickerDialogDateTag, so callers can read it back
						// without parsing the text.
						if (v instanceof Button) {
							((Button) v).setText(dateString);
							((Button) v).setTag(R.integer.customDatePickerDialogDateTag,c.getTime());
						} else if (v instanceof TextView) {
							((TextView) v).setText(dateString);
							((TextView) v).setTag(R.integer.customDatePickerDialogDateTag,c.getTime());
						}
					}
				},
				year, month, day
		);
	}
}
