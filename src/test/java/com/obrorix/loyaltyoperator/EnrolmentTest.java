package com.obrorix.loyaltyoperator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.obrorix.badger.targets.ClessCard;
import com.obrorix.badger.targets.ContentCard;
import com.obrorix.smartLib.util.ObrorixUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;

/** J14-J16: new members, from the operator form, the kiosk and the association group. */
public class EnrolmentTest extends AppTest {

	@Test
	public void aMemberCreatedOnTheFormIsInTheList() throws Exception {
		BadgerActivity home = newMemberForm("eve.laurent@");
		// the date criterion, on its date button
		ViewGroup criteria = find(home, R.id.layoutCriteria);
		((ViewGroup) criteria.getChildAt(2)).getChildAt(1).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2024, 2, 12);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> !picker.isShowing());

		// a bad email: its message, nothing saved
		int members = server.entities("FidelityMember").size();
		home.findViewById(R.id.btnSaveMember).performClick();
		assertEquals(home.getString(R.string.error_input_value), ((TextView) find(home, R.id.editEmail)).getError().toString());
		assertEquals(members, server.entities("FidelityMember").size());

		type(home, R.id.editEmail, "eve.laurent@mail.example");
		home.findViewById(R.id.btnSaveMember).performClick();
		waitUntil(() -> home.getString(R.string.mobile_successCreateMember).equals(latestToast()));
		waitUntil(() -> rows(find(home, android.R.id.list)).stream().anyMatch(row -> row.startsWith("Eve Laurent|")));
		JSONObject created = member("eve.laurent@mail.example");
		assertEquals("3", created.getJSONObject("group").optString("id"));
		assertEquals("Paris", created.getJSONObject("address").optString("town"));
		assertTrue(created.getJSONObject("criteria").optString("cd1").startsWith("2024-03-12"));
	}

	@Test
	public void aMemberSavedWhileTheScreenTurnsIsCreated() throws Exception {
		BadgerActivity home = newMemberForm("eve.laurent@mail.example");
		// the server answers once the screen has turned
		synchronized (server) {
			home.findViewById(R.id.btnSaveMember).performClick();
			home.recreate();
		}
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitUntil(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()
				&& server.entities("FidelityMember").stream().anyMatch(m -> "eve.laurent@mail.example".equals(m.optString("email"))));
		assertEquals("Paris", member("eve.laurent@mail.example").getJSONObject("address").optString("town"));
	}

	@Test
	public void aNewCardAtTheKioskSignsItsHolderUpAndChecksThemIn() throws Exception {
		// the shop asks for the quick form with a mandatory email
		server.add("CompParam", new JSONObject().put("id", 99).put("group", new JSONObject().put("id", 3))
				.put("typeComp", "USER").put("paramName", "QUICK_MODE").put("paramValue", "QUICK"));
		JSONObject custo = server.entities("Custo").get(0);
		custo.put("CLIENT_CUSTO", custo.getString("CLIENT_CUSTO") + "\nfidelityFidelityMember.#{memb.email}.mandatory=true");
		ObrorixUtil.setPreferences(context(), "mode", "PRESENTATION");
		PresentationActivity kiosk = login(PresentationActivity.class);

		// a shop card no member holds, carrying its holder's name
		HashMap<String, String> values = new HashMap<>();
		values.put("firstname", "Emma");
		values.put("name", "Roux");
		bleCard(new ContentCard(null, new byte[] {4, (byte) 0xE5, (byte) 0xF6, 7, 0x18, 0x29, 0x3A}, null, null, null, values));
		WelcomeNewMember form = follow(follow(kiosk, CheckinMember.class), WelcomeNewMember.class);
		assertEquals("Emma", text(form, R.id.editFirstname));
		assertEquals("Roux", text(form, R.id.editName));
		assertEquals(View.GONE, find(form, R.id.editPhone).getVisibility());
		assertEquals(View.VISIBLE, find(form, R.id.editEmail).getVisibility());

		// the terms: a QR code to the shop's conditions; registering waits for the consent box
		find(form, R.id.consulter_conditions_rgpd_textView).performClick();
		DialogFragment terms = waitForDialog(form, "QrCodeFragment");
		assertEquals(ObrorixUtil.loadUrlWithPref(context(), "https://x/loyaltyoperator/ImageProducer.do?filename=cgu_bakery.pdf"),
				decodeQr(terms.requireView().findViewById(R.id.qr_code_imageView)));
		terms.dismiss();
		assertFalse(find(form, R.id.btnRegister).isEnabled());
		find(form, R.id.rgpd_checkBox).performClick();

		// the mandatory email left empty: its message, nothing saved
		int members = server.entities("FidelityMember").size();
		find(form, R.id.btnRegister).performClick();
		assertEquals(form.getString(R.string.Param_isMandatory), ((TextView) find(form, R.id.editEmail)).getError().toString());
		assertEquals(members, server.entities("FidelityMember").size());

		type(form, R.id.editEmail, "emma.roux@mail.example");
		find(form, R.id.btnRegister).performClick();
		ShowMember shown = follow(form, ShowMember.class);
		assertEquals("Emma Roux", text(shown, R.id.labelGenderName));
		assertEquals("emma.roux@mail.example", text(shown, R.id.labelEmail));
		JSONObject created = member("emma.roux@mail.example");
		assertEquals("04E5F60718293A", created.optString("uid"));
		assertEquals(1, checkins(created.optString("id")));
	}

	@Test
	public void aMemberOfTheAssociationIsImportedFromTheirCard() throws Exception {
		ObrorixUtil.setPreferences(context(), "mode", "LO");
		BadgerActivity home = login(BadgerActivity.class);
		// David's card: he is a member of the association, not of the shop yet
		bleCard(new ClessCard(null, new byte[] {4, (byte) 0xD4, (byte) 0xE5, (byte) 0xF6, 7, 0x18, 0x29}, null, null, null));
		ImportMember form = follow(follow(home, CheckinMember.class), ImportMember.class);
		assertEquals("David", text(form, R.id.editFirstname));
		assertEquals("5 quai Voltaire", text(form, R.id.editLine1));
		assertEquals("Apt 12", text(form, R.id.editLine2));
		assertEquals("75007", text(form, R.id.editZipCode));

		find(form, R.id.btnRegister).performClick();
		ShowMember shown = follow(form, ShowMember.class);
		assertEquals("David Petit", text(shown, R.id.labelGenderName));
		assertEquals("5 quai Voltaire\nApt 12\n75007 Paris", text(shown, R.id.labelAddress));
		JSONObject imported = member("david.petit@mail.example", "3");
		assertEquals("901", imported.optString("idAlpha"));
		assertEquals(1, checkins(imported.optString("id")));
	}

	private static DialogFragment waitForDialog(Activity screen, String tag) {
		DialogFragment[] shown = new DialogFragment[1];
		waitUntil(() -> (shown[0] = (DialogFragment) ((androidx.fragment.app.FragmentActivity) screen)
				.getSupportFragmentManager().findFragmentByTag(tag)) != null && shown[0].getView() != null);
		return shown[0];
	}

	/** The text a QR code reader finds in the image. */
	private static String decodeQr(ImageView image) throws Exception {
		Bitmap qr = ((BitmapDrawable) image.getDrawable()).getBitmap();
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
	}

	private int checkins(String memberId) {
		int n = 0;
		for (JSONObject event : server.entities("AdEvent")) {
			JSONObject member = event.optJSONObject("member");
			if ("BADGE".equals(event.optString("type")) && member != null && memberId.equals(member.optString("id"))) {
				n++;
			}
		}
		return n;
	}

	private JSONObject member(String email) {
		return member(email, null);
	}

	private JSONObject member(String email, String group) {
		for (JSONObject member : server.entities("FidelityMember")) {
			JSONObject in = member.optJSONObject("group");
			if (email.equals(member.optString("email")) && (group == null || in != null && group.equals(in.optString("id")))) {
				return member;
			}
		}
		throw new AssertionError("no member " + email);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) find(screen, id)).getText().toString();
	}

	/** Logs in, opens the operator's new-member form and fills it with Eve Laurent's details. */
	private static BadgerActivity newMemberForm(String email) {
		ObrorixUtil.setPreferences(context(), "mode", "LO");
		BadgerActivity home = login(BadgerActivity.class);
		shadowOf((ListView) find(home, R.id.listView1)).performItemClick(1);
		waitUntil(() -> home.findViewById(R.id.btnSaveMember) != null);
		type(home, R.id.editName, "Laurent");
		type(home, R.id.editFirstname, "Eve");
		type(home, R.id.editEmail, email);
		type(home, R.id.editLine1, "4 rue Neuve");
		type(home, R.id.editZipCode, "75002");
		type(home, R.id.editTown, "Paris");
		return home;
	}

	private static void type(Activity screen, int id, String text) {
		((TextView) find(screen, id)).setText(text);
	}

	@Test
	public void aCardFillsTheSignUpFormInTheChosenLanguage() {
		ObrorixUtil.setPreferences(context(), "default_lang", "fr");
		ObrorixUtil.setPreferences(context(), "mode", "LO");
		BadgerActivity home = login(BadgerActivity.class);
		HashMap<String, String> values = new HashMap<>();
		values.put("gender", "M");
		values.put("town", "Bourg-en-Bresse");
		values.put("zip", "01000");
		home.onBLECard(new ContentCard(null, new byte[] {4, (byte) 0xE5, (byte) 0xF6, 7, 0x18, 0x29, 0x3A}, null, null, null, values));

		WelcomeNewMember form = follow(follow(home, CheckinMember.class), WelcomeNewMember.class);
		assertEquals("Monsieur", ((Spinner) find(form, R.id.spinnerGender)).getSelectedItem());
		assertEquals("01000", text(form, R.id.editZipCode));
	}

	@Test
	public void aMemberOfTheAssociationIsImportedInTheChosenLanguage() {
		ObrorixUtil.setPreferences(context(), "default_lang", "fr");
		ObrorixUtil.setPreferences(context(), "mode", "LO");
		BadgerActivity home = login(BadgerActivity.class);
		bleCard(new ClessCard(null, new byte[] {4, (byte) 0xD4, (byte) 0xE5, (byte) 0xF6, 7, 0x18, 0x29}, null, null, null));

		ImportMember form = follow(follow(home, CheckinMember.class), ImportMember.class);
		assertEquals("Monsieur", ((Spinner) find(form, R.id.spinnerGender)).getSelectedItem());
	}
}
