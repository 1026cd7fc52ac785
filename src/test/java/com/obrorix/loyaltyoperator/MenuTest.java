package com.obrorix.loyaltyoperator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obrorix.loyaltyoperator.service.BluetoothService;
import com.obrorix.smartLib.util.ObrorixUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J30-J37: the entries of the action-bar menu, from the Badger home of an operator logged in. */
public class MenuTest extends AppTest {

	@Before
	public void badgerMode() {
		ObrorixUtil.setPreferences(context(), "mode", "LO");
	}

	@Test
	public void languageChosenInTheMenuRestartsTheScreenInThatLanguage() {
		BadgerActivity home = login(BadgerActivity.class);
		menu(home, R.id.itemLanguage);
		ListView languages = ShadowDialog.getLatestDialog().findViewById(R.id.listLanguage);
		shadowOf(languages).performItemClick(1);

		BadgerActivity again = follow(home, BadgerActivity.class);
		assertTrue(home.isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Langue", item(again, R.id.itemLanguage).getTitle().toString());
	}

	@Test
	public void updateIsOfferedOnlyWhenTheServerHasANewerVersion() throws Exception {
		BadgerActivity home = login(BadgerActivity.class);
		menu(home, R.id.itemUpdate);
		waitUntil(() -> dialogText().contains("A new version is available. Install it now?"));

		server.entities("VersionsApplis").get(0).put("version", "1.0").put("code", 1);
		menu(home, R.id.itemUpdate);
		// Waits for that toast among all shown, so that a toast of another origin shown first does not count.
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream()
				.anyMatch(toast -> toast.getView() != null && texts(toast.getView()).contains("The application is up to date.")));
	}

	@Test
	public void helpOpensTheHelpPageOfTheLanguageInTheBrowser() {
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
		shadowOf(context().getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addDataScheme("http");
		web.addDataScheme("https");
		shadowOf(context().getPackageManager()).addIntentFilterForActivity(browser, web);
		BadgerActivity home = login(BadgerActivity.class);
		menu(home, R.id.itemHelp);

		Intent page = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://127.0.0.1:" + server.port() + "/loyaltyoperator/help/lot.jsp?os=android&model=tablet&lang=en",
				page.getDataString());
	}

	@Test
	public void aboutShowsTheVersionAndTheBattery() {
		battery(80);
		BadgerActivity home = login(BadgerActivity.class);
		assertFalse(item(home, R.id.itemBatteryEmpty).isVisible());
		menu(home, R.id.itemAbout);

		String shown = dialogText();
		assertTrue(shown, shown.contains("Version 1.0") && shown.contains("Battery: 80%"));
	}

	@Test
	public void aLowBatteryShowsTheWarningIcon() {
		battery(15);
		BadgerActivity home = login(BadgerActivity.class);
		menu(home, R.id.itemBatteryEmpty);
		assertTrue(dialogText().contains("The battery is low. Please plug in the charger."));
	}

	@Test
	public void supportShowsTheNumberAndSendsTheMessage() {
		BadgerActivity home = login(BadgerActivity.class);
		menu(home, R.id.itemSupport);
		Dialog support = ShadowDialog.getLatestDialog();
		assertTrue(dialogText().contains("+33 1 80 20 30 40"));

		((EditText) support.findViewById(R.id.editMessage)).append("The printer is out of paper");
		support.findViewById(R.id.btnSendMessage).performClick();
		waitUntil(() -> "Message sent".equals(latestToast()));
		JSONObject task = server.entities("Task").get(0);
		assertTrue(task.optString("detail").endsWith("Message : The printer is out of paper"));

		support.findViewById(R.id.btnTeamViewer).performClick();
		assertEquals("https://play.google.com/store/apps/details?id=com.teamviewer.quicksupport.market",
				shadowOf(home).getNextStartedActivity().getDataString());
	}

	@Test
	public void wifiListsTheScannedNetworksAndJoinsOneWithItsPassword() {
		WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		BadgerActivity home = login(BadgerActivity.class);
		menu(home, R.id.itemWifi);

		// the scan finds the shop's network twice and a guest network
		shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("Shop", "aa:00", "[WPA2-PSK-CCMP]", -70, 2412),
				ShadowScanResult.newInstance("Guest", "bb:00", "[ESS]", -50, 2437),
				ShadowScanResult.newInstance("Shop", "aa:01", "[WPA2-PSK-CCMP]", -40, 2462)));
		context().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("wifi");
		// Wi-Fi on and the server answers: the status card is green, with the public address
		waitUntil(() -> texts(dialog.getView()).contains("Connected\nThe device is connected to the Internet.\n127.0.0.1\n"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		RecyclerView networks = dialog.getView().findViewById(R.id.recyclerView);
		assertEquals("Guest\nShop\n", texts(networks));

		networks.getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment join = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("WifiConnectionFragment");
		((EditText) join.getView().findViewById(R.id.edt_mdpBox)).setText("secret");
		join.getView().findViewById(R.id.btn_connect).performClick();
		WifiConfiguration added = wifi.getConfiguredNetworks().get(0);
		assertEquals("\"secret\"", added.preSharedKey);

		// the access point takes the password
		WifiInfo joined = ShadowWifiInfo.newInstance();
		shadowOf(joined).setSSID("Shop");
		shadowOf(joined).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(wifi).setConnectionInfo(joined);
		waitUntil(() -> home.getSupportFragmentManager().findFragmentByTag("WifiConnectionFragment") == null);
	}

	@Test
	public void wifiTurnedOnInTheDialogIsLeftToFinishTurningOn() {
		WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		shadowOf(wifi).setScanResults(new ArrayList<>());
		BadgerActivity home = login(BadgerActivity.class);
		menu(home, R.id.itemWifi);
		DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("wifi");
		Switch onOff = dialog.getView().findViewById(R.id.switchWifi);
		onOff.performClick();

		// the platform reports Wi-Fi on its way on
		shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLING);
		context().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(onOff.isChecked());
		assertEquals(WifiManager.WIFI_STATE_ENABLING, wifi.getWifiState());
	}

	@Test
	public void wifiDialogClosedDuringItsCheckNeitherCrashesNorLeavesItsReceivers() {
		((WifiManager) context().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		BadgerActivity home = login(BadgerActivity.class);
		List<Throwable> crashes = new ArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
		int receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
		// the server answers the dialog's internet check only once the dialog is closed
		synchronized (server) {
			menu(home, R.id.itemWifi);
			((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("wifi")).getDialog().cancel();
			shadowOf(Looper.getMainLooper()).idle();
		}
		long end = System.currentTimeMillis() + 1000;
		waitUntil(() -> System.currentTimeMillis() > end);
		assertEquals(List.of(), crashes);
		assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
	}

	@Test
	public void theBluetoothReaderIsFoundAndShowsItsStateAndBattery() {
		BluetoothAdapter adapter = ((BluetoothManager) context().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		// Android binds the app's reader service when asked
		BluetoothService service = Robolectric.setupService(BluetoothService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context(), BluetoothService.class), service.onBind(null));
		BadgerActivity home = login(BadgerActivity.class);

		menu(home, R.id.itemBluetooth);
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialogText().contains("Do you want to use a Bluetooth card reader?"));
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// the scan meets the reader, which connects
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName("ACR1255U-J1-123");
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
		shadowOf(Looper.getMainLooper()).idle();
		// every command succeeds; the battery command answers the level
		new SimulatedBleReader(device, frame -> frame[0] == 7 ? new byte[] {frame[0], 0, 0, 1, 87} : new byte[] {frame[0], 0, 0, 0});
		assertEquals(R.drawable.menu_bluetooth, shadowOf(item(home, R.id.itemBluetooth).getIcon()).getCreatedFromResId());

		menu(home, R.id.itemBluetooth);
		String shown = dialogText();
		assertTrue(shown, shown.contains("ACR1255U-J1-123") && shown.contains("CONNECTED") && shown.contains("87%"));
	}

	private static MenuItem item(BadgerActivity screen, int id) {
		return ((Toolbar) find(screen, androidx.appcompat.R.id.action_bar)).getMenu().findItem(id);
	}

	private static String dialogText() {
		return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	private static void battery(int percent) {
		context().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100));
	}
}
