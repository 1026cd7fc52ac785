package com.obrorix.loyaltyoperator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obrorix.smartLib.util.ObrorixUtil;

import org.junit.Test;

import java.time.Duration;

/** J5-J6: the kiosk mode, left with the operator password; the home screen and idle timers by mode. */
public class KioskTest extends AppTest {

	@Test
	public void kioskModeIsLeftOnlyWithTheOperatorPassword() {
		ObrorixUtil.setPreferences(context(), "mode", "LO");
		BadgerActivity badger = login(BadgerActivity.class);
		menu(badger, R.id.itemSwitchMode);
		PresentationActivity kiosk = follow(follow(badger, Connection.class), PresentationActivity.class);

		key(kiosk, KeyEvent.KEYCODE_BACK);
		assertTrue(password(kiosk, "guess").contains("Password of operator to leave"));
		waitUntil(() -> "Wrong login or password.".equals(latestToast()));
		assertNull(shadowOf(kiosk).getNextStartedActivity());

		menu(kiosk, R.id.itemDisconnect);
		password(kiosk, PASSWORD);
		Connection connection = follow(kiosk, Connection.class);
		assertTrue(kiosk.isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("the login screen stays", shadowOf(connection).getNextStartedActivity());
		login(BadgerActivity.class);
	}

	@Test
	public void inKioskModeIdleScreensCloseAndHomeIsTheKioskScreen() {
		ObrorixUtil.setPreferences(context(), "mode", "PRESENTATION");
		PresentationActivity kiosk = login(PresentationActivity.class);

		// a member taps the kiosk: the sign-up form closes after the group's 60 s of inactivity
		find(kiosk, R.id.main_container).performClick();
		WelcomeNewMember signUp = follow(kiosk, WelcomeNewMember.class);
		idle(59);
		assertFalse(signUp.isFinishing());
		idle(2);
		assertTrue(signUp.isFinishing());

		// a card scanned at the kiosk opens the member screen, which closes alike
		type(kiosk, "04A1B2C3D4E5F6\n");
		ShowMember member = follow(follow(kiosk, CheckinMember.class), ShowMember.class);
		idle(59);
		assertFalse(member.isFinishing());
		idle(2);
		assertTrue(member.isFinishing());

		// Home on a member screen leads back to the kiosk screen
		type(kiosk, "04A1B2C3D4E5F6\n");
		member = follow(follow(kiosk, CheckinMember.class), ShowMember.class);
		shadowOf(member).clickMenuItem(android.R.id.home);
		follow(member, PresentationActivity.class);
		assertTrue(member.isFinishing());
	}

	/** Types the password in the dialog that asks it, confirms, and returns what the dialog showed. */
	private static String password(PresentationActivity kiosk, String typed) {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ((DialogFragment) kiosk.getFragmentManager().findFragmentByTag("password")).getDialog();
		String shown = texts(dialog.getWindow().getDecorView());
		((TextView) dialog.findViewById(R.id.editPassword)).setText(typed);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return shown;
	}

	private static void key(PresentationActivity kiosk, int code) {
		kiosk.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		kiosk.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Keys as a keyboard-wedge barcode reader sends them. */
	private static void type(PresentationActivity kiosk, String text) {
		for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
			kiosk.dispatchKeyEvent(event);
		}
	}

	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}
}
