package com.obrorix.loyaltyoperator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.obrorix.loyaltyoperator.fragments.CcdxFragment;
import com.obrorix.smartLib.util.ObrorixUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

/** J29: gift cards, from the gift-card entry of the side menu or a member's screen. */
public class GiftCardTest extends AppTest {

	@Test
	public void findCreditAndDebitACardShowsTheServersBalance() {
		BadgerActivity home = searchCard("9000000001");
		View card = home.findViewById(R.id.frameLayout2);
		assertEquals("50.0", text(card, R.id.txtCredit));

		type(card, R.id.edtAjouter, "20");
		click(card, R.id.btnAjouter);
		cvv(home, "123");
		waitUntil(() -> "70.0".equals(text(card, R.id.txtCredit)));

		type(card, R.id.edtUtiliser, "30");
		click(card, R.id.btnUtiliser);
		cvv(home, "123");
		waitUntil(() -> "40.0".equals(text(card, R.id.txtCredit)));
		assertEquals(40.0, record("GiftCard", "9000000001").optDouble("credit"), 0);
	}

	@Test
	public void aCardTappedOnTheSearchScreenIsFoundByItsUid() {
		shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ShadowNfcAdapter.setNfcHardwareExists(true);
		NfcAdapter nfc = NfcAdapter.getDefaultAdapter(context());
		shadowOf(nfc).setEnabled(true);
		ObrorixUtil.setPreferences(context(), "mode", "LO");
		BadgerActivity home = login(BadgerActivity.class);
		searchScreen(home);
		shadowOf(nfc).dispatchTagDiscovered(Tag.createMockTag(new byte[] {0x04, (byte) 0xF6, 0x07, 0x18, 0x29, 0x30, 0x4B},
				new int[0], new Bundle[0], 0));
		waitUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.frameLayout2) instanceof CcdxFragment);
		assertEquals("50.0", text(home.findViewById(R.id.frameLayout2), R.id.txtCredit));
	}

	@Test
	public void aMissingCardIsCreatedAndCanBeLinkedToTheShownMember() throws Exception {
		// from the menu: the card is made from its fidelity card and shown
		BadgerActivity home = searchCard("9000000002");
		View card = home.findViewById(R.id.frameLayout2);
		assertEquals("0.0", text(card, R.id.txtCredit));
		assertEquals("ACTIVE", text(card, R.id.statusCarte));
		assertFalse(record("GiftCard", "9000000002").has("member"));

		// from a member's screen: the card is linked to the member, and shown in place of the search
		View screen = home.getWindow().getDecorView();
		type(screen, R.id.editCardnumber, "1000000002");
		click(screen, R.id.btnIdentify);
		ShowMember member = follow(home, ShowMember.class);
		click(member.getWindow().getDecorView(), R.id.btnCCdx);
		View search = shownDialog(member, "ccdx_search");
		type(search, R.id.edtNumCarte, "9000000002");
		click(search, R.id.btnOk);
		View linked = shownDialog(member, "ccdx");
		assertEquals("0.0", text(linked, R.id.txtCredit));
		assertFalse(member.getSupportFragmentManager().findFragmentByTag("ccdx_search").isAdded());
		assertEquals("102", String.valueOf(record("GiftCard", "9000000002").getJSONObject("member").get("id")));
	}

	@Test
	public void anInactiveCardIsRefused() throws Exception {
		// a gift card that is not ACTIVE: shown, but no operation starts
		record("GiftCard", "9000000001").put("status", "DISABLED");
		BadgerActivity home = searchCard("9000000001");
		View card = home.findViewById(R.id.frameLayout2);
		assertEquals("DISABLED", text(card, R.id.statusCarte));
		type(card, R.id.edtAjouter, "20");
		click(card, R.id.btnAjouter);
		waitUntil(() -> errorShown().contains(home.getString(R.string.errorGiftCardStatusNotValid)));
		assertNull(home.getSupportFragmentManager().findFragmentByTag("dialogCcdx"));
		assertEquals(50.0, record("GiftCard", "9000000001").optDouble("credit"), 0);

		// a disabled fidelity card is not made a gift card (server error 5001)
		ShadowDialog.getLatestDialog().dismiss();
		record("FidelityCard", "9000000002").put("status", "DISABLED");
		View search = searchScreen(login(BadgerActivity.class));
		type(search, R.id.edtNumCarte, "9000000002");
		click(search, R.id.btnOk);
		waitUntil(() -> errorShown().contains(home.getString(R.string.errorGiftCardStatusNotValid)));
		assertNull(record("GiftCard", "9000000002"));
	}

	@Test
	public void aDebitAboveTheCreditIsAnsweredWithTheServersError() {
		BadgerActivity home = searchCard("9000000001");
		View card = home.findViewById(R.id.frameLayout2);
		type(card, R.id.edtUtiliser, "80");
		click(card, R.id.btnUtiliser);

		// a wrong CVV keeps the dialog open and sends nothing
		cvv(home, "999");
		View cvv = shownDialog(home, "dialogCcdx");
		assertEquals("Mauvais CVV", text(cvv, R.id.textView12));

		cvv(home, "123");
		waitUntil(() -> errorShown().contains(home.getString(R.string.errorUnknown, 1002, "CcdxCreditCard")));
		assertEquals("50.0", text(card, R.id.txtCredit));
		assertEquals(50.0, record("GiftCard", "9000000001").optDouble("credit"), 0);
		assertTrue(server.entities("GiftCardEvent").isEmpty());
	}

	/** Logs in, opens the gift-card entry of the menu and searches the typed card number. */
	private BadgerActivity searchCard(String number) {
		ObrorixUtil.setPreferences(context(), "mode", "LO");
		BadgerActivity home = login(BadgerActivity.class);
		View search = searchScreen(home);
		type(search, R.id.edtNumCarte, number);
		click(search, R.id.btnOk);
		waitUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.frameLayout2) instanceof CcdxFragment);
		return home;
	}

	private static View searchScreen(BadgerActivity home) {
		ListView menu = find(home, R.id.listView1);
		assertEquals(home.getString(R.string.menu_gift_card), String.valueOf(menu.getAdapter().getItem(4)));
		shadowOf(menu).performItemClick(4);
		waitUntil(() -> home.findViewById(R.id.edtNumCarte) != null);
		return home.findViewById(R.id.frameLayout2);
	}

	/** Types the code in the CVV dialog and confirms it. */
	private static void cvv(FragmentActivity activity, String code) {
		View dialog = shownDialog(activity, "dialogCcdx");
		type(dialog, R.id.editText, code);
		click(dialog, R.id.button);
	}

	/** The view of the dialog fragment shown under the tag, once it is shown. */
	private static View shownDialog(FragmentActivity activity, String tag) {
		Fragment[] dialog = new Fragment[1];
		waitUntil(() -> (dialog[0] = activity.getSupportFragmentManager().findFragmentByTag(tag)) != null
				&& ((DialogFragment) dialog[0]).getDialog() != null && ((DialogFragment) dialog[0]).getDialog().isShowing());
		return dialog[0].requireView();
	}

	/** The texts of the error dialog on screen, if any. */
	private static String errorShown() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
	}

	private static void type(View screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	/** Clicks the view as a user can: only when it is on screen. */
	private static void click(View screen, int id) {
		View view = screen.findViewById(id);
		assertTrue("view shown " + id, view.isShown());
		view.performClick();
	}

	private static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The server's live record of that card number. */
	private JSONObject record(String entity, String cardnumber) {
		for (JSONObject rec : server.entities(entity)) {
			if (cardnumber.equals(rec.optString("cardnumber"))) {
				return rec;
			}
		}
		return null;
	}
}
