/*
 * Decides whether a dash-separated token is still within its lifetime.
 */
package com.obrorix.smartLib.controller;

import java.util.Calendar;

public class TokenManager {

	public static boolean checkTokenValidity(String token) {

		boolean valide = false;

		try {

			// Part 0 is a start time in epoch milliseconds, part 2 a lifetime in hours; for
			// "1000-x-2", checked 1 hour after, elapsed 3,600,000 is below 7,200,000, so the token
			// is valid.
			String[] s = token.split("-");
			Long tokenDate = Long.parseLong(s[0]);
			long tokenTimeService = Long.parseLong(s[2]) * 60 * 60 * 1000;

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(tokenDate);

			Calendar now = Calendar.getInstance();

			long tokenVertical = now.getTimeInMillis() - cal.getTimeInMillis();
			// A lifetime of 0 never expires; a start in the future gives a negative elapsed time
			// and fails.
			if (tokenTimeService == 0 || (tokenVertical >= 0 && tokenVertical < tokenTimeService)) {
				valide = true;
			}
		} catch (Exception e) {

		}

		return valide;
	}


}
