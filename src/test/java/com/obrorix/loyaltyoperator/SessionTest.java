package com.obrorix.loyaltyoperator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.smartLib.util.ObrorixUtil;

import org.junit.Test;

/** J1-J4, J7, J38: the session, from the login screen. */
public class SessionTest extends AppTest {

	@Test
	public void logInWithLoginAndPasswordGoesToTheHomeOfTheMode() {
		ObrorixUtil.setPreferences(context(), "mode", "LO");
		BadgerActivity home = login(BadgerActivity.class);

		assertEquals(LOGIN, LoUtil.getConnectedUser(home).getLogin());
		assertTrue(ObrorixUtil.getPreferences(home, "com_params").contains("MULTI_CN"));
	}
}
