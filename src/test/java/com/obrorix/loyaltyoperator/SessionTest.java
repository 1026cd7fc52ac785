/*
 * Drives the login session end to end from the Connection screen against the stub server held in
 * the shared `server` field, using AppTest's helpers to type credentials, follow started
 * activities and poll until asynchronous work lands. A session can open by typed login, by an NFC
 * tag sent through the screen's foreground dispatch, by a card handed to the Bluetooth service's
 * handler, or, for a new account, after the confirmation web page is posted and its redirect
 * followed. The other tests cover a wrong password, the retry after the server is unreachable,
 * logging out, the lost-password dialog and the relaunch after a crash. Most tests set the mode
 * preference before the screen opens, because the home reached depends on it.
 */
package com.obrorix.loyaltyoperator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.obrorix.badger.targets.ClessCard;
import com.obrorix.loyaltyoperator.handler.BLEHandler;
import com.obrorix.loyaltyoperator.service.BluetoothService;
import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** J1-J4, J7, J38: the session, from the login screen. */
public class SessionTest extends AppTest {

	/** The seeded cashier's card (uid 04C0FFEE1234A0). */
	private static final byte[] CASHIER_CARD = {0x04, (byte) 0xC0, (byte) 0xFF, (byte) 0xEE, 0x12, 0x34, (byte) 0xA0};

	@Test
	public void logInWithLoginAndPasswordGoesToTheHomeOfTheMode() {
		ObrorixUtil.setPreferences(context(), "mode", "LO");
		BadgerActivity home = login(BadgerActivity.class);

		assertEquals(LOGIN, LoUtil.getConnectedUser(home).getLogin());
		// Logging in stores the account's communication parameters in preferences; the seeded
		// account's parameters include MULTI_CN.
		assertTrue(ObrorixUtil.getPreferences(home, "com_params").contains("MULTI_CN"));
		// The greeting is filled in asynchronously after the home opens, so it is polled rather
		// than read once.
		waitUntil(() -> texts(home.getWindow().getDecorView()).contains("Hello Claire Martin"));
	}

	@Test
	public void aWrongPasswordShowsTheMessageAndOpensNoSession() {
		Connection connection = typeLogin(LOGIN, "wrong");

		// Error 3002 from the server: ConnectUser shows the login/password message
		waitUntil(() -> context().getString(R.string.errorLoginPassword).equals(latestToast()));
		// No started activity and no connected user together mean the refused login left no
		// session behind.
		assertNull(shadowOf(connection).getNextStartedActivity());
		assertNull(LoUtil.getConnectedUser(connection));
	}

	@Test
	public void whenTheServerCannotBeReachedTheRetryConnectsAgain() throws Exception {
		ObrorixUtil.setPreferences(context(), "mode", "LO");
		// Stopping the server before typing makes the connect call fail, which opens the retry
		// dialog instead of a home.
		server.stop();
		Connection connection = typeLogin(LOGIN, PASSWORD);
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(texts(retry.getWindow().getDecorView()).contains(context().getString(R.string.errorConnectedButNoInternet)));

		// The network is back (the server answers again, on a new port)
		server = StubServer.start(Paths.get("stubs/server/seed.json"));
		// The restarted server listens on a fresh port, so the setting must point at it before the
		// retry; otherwise the retry would reach the old, closed port.
		ObrorixUtil.setPreferences(context(), "serverurl", "127.0.0.1:" + server.port());
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		assertEquals(LOGIN, LoUtil.getConnectedUser(follow(connection, BadgerActivity.class)).getLogin());
	}

	@Test
	public void aCardTappedOnThePhoneLogsIn() throws Exception {
		ObrorixUtil.setPreferences(context(), "mode", "LO");
		// The feature flag, hardware flag and enabled state are all set so the login screen finds
		// a usable adapter and registers foreground dispatch.
		shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ShadowNfcAdapter.setNfcHardwareExists(true);
		NfcAdapter nfc = NfcAdapter.getDefaultAdapter(context());
		shadowOf(nfc).setEnabled(true);
		// setup() runs create, start and resume, so the foreground dispatch is registered by the
		// time the tag is sent.
		ActivityController<Connection> screen = Robolectric.buildActivity(Connection.class, new Intent(Intent.ACTION_MAIN)).setup();

		// The system fills the login screen's foreground dispatch with the tag, which starts TapACard
		Intent tag = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(CASHIER_CARD, new int[0], new Bundle[0], 0));
		// The shadow's intent is the PendingIntent the screen registered for dispatch; sending it
		// with the tag extra plays the system's delivery.
		shadowOf(nfc).getIntent().send(context(), 0, tag);
		Intent tapACard = shadowOf((Application) context()).getNextStartedActivity();
		// The login screen is paused while TapACard runs and resumed after it finishes itself, as
		// in a real hand-over; the login then proceeds on the resumed screen.
		screen.pause();
		assertTrue(Robolectric.buildActivity(TapACard.class, tapACard).create().get().isFinishing());
		screen.resume();

		BadgerActivity home = follow(screen.get(), BadgerActivity.class);
		assertEquals("cashier", LoUtil.getConnectedUser(home).getLogin());
	}

	@Test
	public void aCardReadByTheBluetoothReaderLogsIn() {
		ObrorixUtil.setPreferences(context(), "mode", "LO");
		ObrorixUtil.setPreferences(context(), "bluetooth_bind", "ok");
		shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
		shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BluetoothService service = Robolectric.setupService(BluetoothService.class);
		shadowOf((Application) context()).setComponentNameAndServiceForBindService(
				new ComponentName(context(), BluetoothService.class), service.onBind(null));

		Connection connection = launch();
		// The card must not be sent before the service has bound and registered the login screen
		// as its listener, or the card would reach no screen.
		waitUntil(() -> service.getBLEListener() == connection);
		// The reader's card task hands the card to the service's handler
		new BLEHandler(service).obtainMessage(0, new ClessCard(null, CASHIER_CARD, null, null, null)).sendToTarget();

		BadgerActivity home = follow(connection, BadgerActivity.class);
		assertEquals("cashier", LoUtil.getConnectedUser(home).getLogin());
	}

	@Test
	public void aNewOperatorConfirmsTheAccountThenIsLoggedIn() throws Exception {
		ObrorixUtil.setPreferences(context(), "mode", "LO");
		Connection connection = typeLogin("newshop", "newshop123");
		// An account that has not yet confirmed lands on FirstMobileConnect rather than the home.
		FirstMobileConnect page = follow(connection, FirstMobileConnect.class);
		WebView web = page.findViewById(R.id.webview);
		String base = "http://127.0.0.1:" + server.port();
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(base + "/"));
		// The screen loads the server page with its own Authorization header; the same header is
		// reused below to fetch the form.
		assertEquals("Basic bmV3c2hvcDpuZXdzaG9wMTIz", shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));

		// As the web view: the form, signed by the screen's header, is posted and its redirect followed
		HttpClient browser = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
		URI form = URI.create(shadowOf(web).getLastLoadedUrl());
		String html = browser.send(HttpRequest.newBuilder(form).header("Authorization",
				shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization")).build(), BodyHandlers.ofString()).body();
		// The body starts with the submit button's pair and gets each hidden input appended
		// URL-encoded; a hidden value "a b" becomes "&name=a+b".
		StringBuilder fields = new StringBuilder("confirm=Confirm");
		// The pattern only matches hidden inputs written exactly in this attribute order and
		// quoting.
		Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\">").matcher(html);
		while (hidden.find()) {
			fields.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), StandardCharsets.UTF_8));
		}
		Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(html);
		assertTrue(action.find());
		// The action is resolved against the form's URL, and because the client follows redirects,
		// uri() gives the final address after the POST.
		URI done = browser.send(HttpRequest.newBuilder(form.resolve(action.group(1)))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(fields.toString())).build(), BodyHandlers.ofString()).uri();
		assertEquals(base + "/loyaltyoperator/firstMobileConnect.jsp?done=done", done.toString());
		// Reporting the finished done page to the web view client is what makes the screen set its
		// result.
		shadowOf(web).getWebViewClient().onPageFinished(web, done.toString());
		// The page's result is handed back to the login screen as an activity result would be.
		shadowOf(connection).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), null);

		assertEquals("newshop", LoUtil.getConnectedUser(follow(connection, BadgerActivity.class)).getLogin());
	}

	@Test
	public void logOutClearsTheSessionAndReturnsToTheLoginScreen() {
		ObrorixUtil.setPreferences(context(), "mode", "LO");
		BadgerActivity home = login(BadgerActivity.class);

		shadowOf(home).clickMenuItem(R.id.itemDisconnect);

		Connection connection = follow(home, Connection.class);
		assertTrue(home.isFinishing());
		assertNull(LoUtil.getConnectedUser(connection));
		// Each stored session key must be empty, so no part of the old session can log in again.
		for (String key : new String[] {"login", "password", "com_params", "connected_group"}) {
			assertTrue(key, ObrorixUtil.isEmpty(ObrorixUtil.getPreferences(connection, key)));
		}
	}

	@Test
	public void theLostPasswordLinkSendsTheRequestToTheServer() throws Exception {
		String email = "claire+shop@bakery.example"; // the '+' must reach the server as it is
		// The first seeded user gets the address, so the server can link the request to that
		// account.
		server.entities("User").get(0).put("email", email);
		Connection connection = launch();
		connection.findViewById(R.id.lostPassword).performClick();
		// Idling the main looper lets the dialog fragment be shown before it is looked up by tag.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ((DialogFragment) connection.getSupportFragmentManager().findFragmentByTag("lostPassword")).getDialog();
		((TextView) dialog.findViewById(R.id.editLostEmailLogin)).setText(email);
		dialog.findViewById(R.id.btnLostPassword).performClick();
		// The dialog closes only once the server has answered, so this also waits for the request.
		waitUntil(() -> !dialog.isShowing());

		List<JSONObject> requests = server.entities("LostPassword");
		assertEquals(1, requests.size());
		assertEquals(email, requests.get(0).getString("emailLogin"));
		// The stored request carries the typed address unchanged and points at user 1, the seeded
		// account the address was put on.
		assertEquals(1, requests.get(0).getJSONObject("user").getInt("id"));
		// The success toast's text is compared with the success string followed by a newline.
		assertEquals(context().getString(R.string.lostmdp_success) + "\n", texts(ShadowToast.getLatestToast().getView()));
	}

	@Test
	public void theLostPasswordDialogClosedBeforeTheAnswerLeavesTheLoginScreen() throws Exception {
		server.entities("User").get(0).put("email", "claire@bakery.example");
		Connection connection = launch();
		connection.findViewById(R.id.lostPassword).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment lost = (DialogFragment) connection.getSupportFragmentManager().findFragmentByTag("lostPassword");
		((TextView) lost.getDialog().findViewById(R.id.editLostEmailLogin)).setText("claire@bakery.example");
		// the server answers once the dialog is closed
		synchronized (server) {
			lost.getDialog().findViewById(R.id.btnLostPassword).performClick();
			// The dialog is dismissed while the request is still unanswered, and idling runs the
			// dismissal before the server is released.
			lost.dismiss();
			shadowOf(Looper.getMainLooper()).idle();
		}
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Waiting for the background pool to drain and the request to be stored ensures the
		// answer's callback has run against the closed dialog before the screen is checked.
		waitUntil(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() && server.entities("LostPassword").size() == 1);
		assertFalse(connection.isFinishing());
	}

	@Test
	public void afterACrashTheAppComesBackOnTheLoginScreen() throws Exception {
		Connection connection = typeLogin(LOGIN, PASSWORD);
		follow(connection, PresentationActivity.class);
		// The handler installed by the app is captured so it can be called directly with a
		// simulated crash.
		Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();

		// The handler ends the process (System.exit): that last step is refused here, the rest runs
		System.setSecurityManager(new SecurityManager() {
			// Every other permission check passes, so the app's crash handling and the reset in
			// finally still run.
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// Only the exit is refused; the exception stands in the place where the process
				// would end.
				throw new SecurityException("exit " + status);
			}
		});
		try {
			crashHandler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
			fail("the process was not ended");
		} catch (SecurityException exitRefused) {
			// the process would end here
		} finally {
			// The security manager is removed again so it does not outlive this test.
			System.setSecurityManager(null);
		}
		// The handler finishes the open login screen before trying to end the process.
		assertTrue(connection.isFinishing());

		// The relaunch the alarm fires a second later
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(context().getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		// The alarm's operation is fired at once instead of waiting for its time.
		alarm.operation.send();
		Intent intent = shadowOf((Application) context()).getNextStartedActivity();
		assertTrue(intent.getBooleanExtra("crash", false));
		Connection again = start(Connection.class, intent);
		assertTrue(find(again, R.id.login).isShown());
		// the session left by the crash does not log in again
		shadowOf(Looper.getMainLooper()).idle();
		// An idle looper with no started activity shows the stored session did not log in again on
		// its own.
		assertNull(shadowOf(again).getNextStartedActivity());
		assertFalse(again.isFinishing());
	}
}
