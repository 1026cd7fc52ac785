/*
 * Shows a date picker and passes the chosen date to whichever screen opened it. The picker starts
 * on the "birthDay" argument, or else on the member's stored birthday, or else on today's date 20
 * years back. A ShowMember host gets the member's birthday changed and saved after a linked-field
 * check. WelcomeNewMember and ImportMember hosts get updateDate, and any other host reaches a
 * target fragment implementing DatePickerListener. onDateSet reads the parent, fm and mListener
 * fields that onCreateDialog fills, so it relies on that call having run first.
 */
package com.obrorix.loyaltyoperator.dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.obrorix.loyaltyoperator.ImportMember;
import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.ShowMember;
import com.obrorix.loyaltyoperator.WelcomeNewMember;
import com.obrorix.loyaltyoperator.controller.CompParamController;
import com.obrorix.loyaltyoperator.listener.DatePickerListener;
import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.NetworkUtil;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment
		implements DatePickerDialog.OnDateSetListener {

	// parametres de la fenetre
	private FidelityMember fm;
	private Activity parent;
    private DatePickerListener mListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		parent = getActivity();

		// mListener stays null when the target fragment is missing or does not implement the
		// listener, and then the last branch of onDateSet does nothing.
		if (getTargetFragment()instanceof DatePickerListener) {
			mListener = (DatePickerListener) getTargetFragment();
		}

		Date birthDay = null;
		Bundle args = getArguments();
		if (args != null) {
			fm = (FidelityMember) args.getSerializable("fm");
			birthDay = (Date) args.getSerializable("birthDay");
		}

		// Default to the current date minus 20 years, unless a birthday is known
		Calendar c = Calendar.getInstance();
		// If today falls in year Y, the picker opens in year Y-20 on today's month and day.
		int year = c.get(Calendar.YEAR) - 20;
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		Calendar fc = Calendar.getInstance();
		// This reduces to "birthDay or the member's birthday is known", and the inner branch gives
		// the argument priority over fm.
		if (((birthDay == null) && (fm != null && fm.getBirthday() != null))
				|| birthDay != null) {
			if (birthDay != null) {
				fc.setTime(birthDay);
			} else {
				fc.setTime(fm.getBirthday());
			}
			year = fc.get(Calendar.YEAR);
			month = fc.get(Calendar.MONTH);
			day = fc.get(Calendar.DAY_OF_MONTH);
		}
		// Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(parent, android.R.style.Theme_Holo_Dialog, this, year, month, day);
    }

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// Do something with the date chosen by the user
		Calendar newFc = Calendar.getInstance();
		// Only the date fields are set, so the time of day from getInstance stays in the result.
		newFc.set(Calendar.YEAR, year);
		newFc.set(Calendar.MONTH, month);
		newFc.set(Calendar.DAY_OF_MONTH, day);
		// This branch reads fm, so a ShowMember host must pass a member under "fm".
		if (parent instanceof ShowMember) {
			if (NetworkUtil.isNetworkAvailable(parent)) {
				// Picking the same day as the stored birthday changes nothing and saves nothing.
				if (fm.getBirthday() == null
						|| !ObrorixUtil.sameDay(newFc.getTime(), fm.getBirthday())) {
					Date oldBirthDay = fm.getBirthday();
					fm.setBirthday(newFc.getTime());
					if (!CompParamController.checkMemberWithLinkedField(parent,
							LoUtil.getConnectedUser(parent), fm)) {
						fm.setBirthday(oldBirthDay);
						LoUtil.showErrorDialog(parent, getString(R.string.beanform_noLinkedData));
					} else {
						((ShowMember) parent).setMember(fm);
						((ShowMember) parent).updateMember();
					}
				}
			} else {
				LoUtil.showErrorToast(parent, getString(R.string.mobile_errorConnection));
			}
		} else if (parent instanceof WelcomeNewMember) {
			((WelcomeNewMember) parent).updateDate(newFc.getTime());
		} else if (parent instanceof ImportMember) {
			((ImportMember) parent).updateDate(newFc.getTime());
		} else if (mListener != null) {
			mListener.onChange(newFc.getTime());
		}
	}
}
