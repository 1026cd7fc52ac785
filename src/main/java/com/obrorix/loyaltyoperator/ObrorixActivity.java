/*
 * Abstract base for the app's screens. It sets up the action bar and options menu, routes menu
 * choices to dialogs, navigation, update checks and Bluetooth binding, and reacts to BLE card
 * reads. It registers as a network observer in onCreate and unregisters in onDestroy, where it
 * also asks the application to forget it. The update path runs launchCheckUpdate, then
 * processCheckUpdate, then makeUpdateProcess to compare versions, and launchDownloadUpdate if the
 * user accepts. Bluetooth binding follows the stored "bluetooth_bind" preference, which the
 * confirm dialog's callbacks set to "ok" or "nok".
 */
package com.obrorix.loyaltyoperator;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obrorix.badger.bluetooth.BLEReader;
import com.obrorix.badger.targets.ContentCard;
import com.obrorix.badger.targets.Target;
import com.obrorix.loyaltyoperator.controller.NetworkObserverController;
import com.obrorix.loyaltyoperator.dialog.AboutFragment;
import com.obrorix.loyaltyoperator.dialog.BluetoothFragment;
import com.obrorix.loyaltyoperator.dialog.ConfirmDialog;
import com.obrorix.loyaltyoperator.dialog.LanguageFragment;
import com.obrorix.loyaltyoperator.dialog.SupportFragment;
import com.obrorix.loyaltyoperator.listener.BLEReaderListener;
import com.obrorix.loyaltyoperator.listener.CheckUpdateListener;
import com.obrorix.loyaltyoperator.service.BluetoothService;
import com.obrorix.loyaltyoperator.thread.CheckUpdate;
import com.obrorix.loyaltyoperator.thread.ConnectUser;
import com.obrorix.loyaltyoperator.thread.DownloadUpdate;
import com.obrorix.loyaltyoperator.util.FamocoAdapt;
import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.NetworkUtil;
import com.obrorix.smartLib.wifi.WifiFragment;

import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

public abstract class ObrorixActivity extends AppCompatActivity
		implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, CheckUpdateListener, Observer,
		ConfirmDialog.ConfirmDialogListener, BLEReaderListener {

	/**
	 * Assigned in setupOptionsMenu from the search item's action view and null until the menu is
	 * first created, so setupSearchView and getmSearchView depend on that order.
	 */
	protected SearchView mSearchView;
	/**
	 * Holds the spinner opened by launchCheckUpdate so that processCheckUpdate can dismiss it.
	 */
	private ProgressDialog progress;
	// member to handle Bluetooth
	private MenuItem mItemBluetooth;
	/**
	 * Index 0 is landscape and index 1 is portrait.
	 */
	public int[] orientationMode = new int[] { ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
			ActivityInfo.SCREEN_ORIENTATION_PORTRAIT };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FamocoAdapt.adaptFX100_9(this);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setIcon(R.drawable.icon);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(false);
		}

		// This registration is paired with deleteObserver in onDestroy.
		NetworkObserverController.getObservable().addObserver(this);
		if (!NetworkUtil.isNetworkAvailable(this)) {
			// When the device is offline at creation, update is called at once with FALSE rather
			// than waiting for a notification from the observable.
			update(NetworkObserverController.getObservable(), Boolean.FALSE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// NFC
		if (LoUtil.isDeviceNFCEnabled(this)) {
			// Initialisation
			Intent intent = new Intent(ObrorixActivity.this, TapACard.class);
			// The pending intent targets TapACard. Because the filters and tech lists passed below
			// are null, every discovered tag goes there while this screen is in front.
			PendingIntent pendingIntent = PendingIntent.getActivity(ObrorixActivity.this, 0, intent, 0);
			NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(ObrorixActivity.this);
			nfcAdapter.enableForegroundDispatch(ObrorixActivity.this, pendingIntent, null, null);
		}
		// Rebuilds the menu on every resume, so the battery item and the enabled states are
		// evaluated again.
		invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		setupOptionsMenu(menu);
		return true;
	}

	/**
	 * Subclasses may override this. It must assign mSearchView before the final setupSearchView
	 * call, which uses it.
	 */
	protected void setupOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_search_actionbar, menu);
		mSearchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

		MenuItem itemUpdate = menu.findItem(R.id.itemUpdate);
		// check if installed with the Market (FX)
		String installedFromMarket = ObrorixUtil.getPreferences(this, "INSTALLED_FROM_MARKET", "");
		// Only the exact string "true" disables the update item. The default "" leaves it enabled.
		if ("true".equals(installedFromMarket)) {
			itemUpdate.setEnabled(false);
		}

		mItemBluetooth = menu.findItem(R.id.itemBluetooth);

		// If no activity can open a web link, the help item is disabled, because itemHelp works by
		// starting an ACTION_VIEW on a URL.
		if (ObrorixUtil.isEmpty(
				getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com")), 0))) {
			menu.findItem(R.id.itemHelp).setEnabled(false);
		}
		setupSearchView();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int batteryLevel = LoUtil.getBatteryLevel(this);
		MenuItem itemBatteryEmpty = menu.findItem(R.id.itemBatteryEmpty);
		// The item shows at 15 percent or below. For example, a level of 15 shows it and 16 hides
		// it.
		itemBatteryEmpty.setVisible(batteryLevel <= 15);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dialogs are dismissed with state loss allowed, so the call is accepted even after state
		// has been saved and no dialog is left to be restored.
		dismissAllDialogs(getSupportFragmentManager());
	}

	private void dismissAllDialogs(FragmentManager fm) {
		List<Fragment> fragments = fm.getFragments();
		if (fragments.isEmpty()) {
			return;
		}
		// Only fragments held directly by this manager are checked. Dialogs nested in child
		// fragments are not dismissed.
		for (Fragment fragment : fragments) {
			if (fragment instanceof DialogFragment) {
				((DialogFragment) fragment).dismissAllowingStateLoss();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering stops the shared observable from keeping and notifying a destroyed
		// activity.
		NetworkObserverController.getObservable().deleteObserver(this);
		((ObrorixApplication) getApplication()).forgetActivity(this);
	}

	@Override
	public boolean onQueryTextChange(String s) {
		// Returning false leaves text-change handling to the SearchView's default behaviour.
		return false;
	}

	/**
	 * Subclasses act on the query here. Returning true tells the SearchView that the submit was
	 * handled.
	 */
	@Override
	public boolean onQueryTextSubmit(String s) {
		// TO REDEFINE
		return true;
	}

	@Override
	public boolean onClose() {
		// Returning false lets the SearchView clear and collapse as it normally would.
		return false;
	}

	@Override
	public void onBLECard(Target target) {
		String suid = target.getSuid();
		ContentCard contentCard = null;
		if (target instanceof ContentCard) {
			contentCard = (ContentCard) target;
		}
		// A target with an empty suid is rejected with an error dialog and nothing else happens.
		if (ObrorixUtil.isEmpty(suid)) {
			LoUtil.showErrorDialog(this, getString(R.string.error_card_unknown));
		} else {
			if (LoUtil.getConnectedUser(this) == null) {
				// With no connected user, ConnectUser runs with the suid, and this activity is
				// cast to Connection, so this path expects the current screen to be a Connection.
				new ConnectUser(this, (Connection) this).execute(suid);
			} else {
				Intent iGo = new Intent(ObrorixActivity.this, CheckinMember.class);
				// The uid is upper-cased, so "04a1b2" becomes "04A1B2". Extra values are attached
				// only for ContentCard targets.
				iGo.putExtra("uid", suid.toUpperCase());
				if (contentCard != null) {
					iGo.putExtra("extravalues", contentCard.getValues());
				}
				startActivity(iGo);
			}
		}
	}

	protected void setupSearchView() {
		mSearchView.setIconifiedByDefault(true);
		mSearchView.setSubmitButtonEnabled(true);
		String hint = getResources().getString(R.string.mobile_search_member_or_coupon);
		mSearchView.setQueryHint(hint);
		// This activity receives both the query callbacks and the close callback.
		mSearchView.setOnQueryTextListener(this);
		mSearchView.setOnCloseListener(this);
	}

	public SearchView getmSearchView() {
		return mSearchView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:

			goToHome();
			return true;

		case R.id.itemBluetooth:
			// A missing or "nok" value is removed, then bindBluetoothService finds the preference
			// null and shows the confirm dialog again.
			if (!"ok".equals(ObrorixUtil.getPreferences(this, "bluetooth_bind", null))) {
				// cas où le service a été déconnecté via le switch-bluetooth
				ObrorixUtil.removePreference(this, "bluetooth_bind");
				bindBluetoothService();
			} else {
				// A refresh happens only when the service, its reader and the SLEEPING state are
				// all present. Any other case shows the explanation dialog.
				if (getmBluetoothService() != null && getmBluetoothService().getBleReader() != null
						&& BLEReader.READER_STATE.SLEEPING
								.equals(getmBluetoothService().getBleReader().getState())) {
					// L'utilisateur a cliqué pendant le sleeping
					// relancer la recherche
					getmBluetoothService().getBleReader().refresh();
				} else {
					// autres cas : splash screen a expliquer la procédure
					new BluetoothFragment().show(getSupportFragmentManager(), "bluetooth");
				}
			}
			return true;

		case R.id.itemBatteryEmpty:
			LoUtil.showInfoDialog(this, getString(R.string.battery_warnMessage));
			return true;

		case R.id.itemWifi:
			new WifiFragment().show(getSupportFragmentManager(), "wifi");
			return true;

		case R.id.itemHelp:
			StringBuilder url = new StringBuilder();
			url.append(ObrorixUtil.loadUrlWithPref(this, "https://asp.loyalty.example/loyaltyoperator/help/lot.jsp?os=android&model=tablet&lang="));

			// An empty base from loadUrlWithPref reports the item as not handled. Otherwise the
			// device language code, for example "fr", is appended to the lang parameter.
			if (ObrorixUtil.isEmpty(url)) {
				return false;
			} else {
				url.append(Locale.getDefault().getLanguage());
				Uri uri = Uri.parse(url.toString());
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
				return true;
			}

		case R.id.itemAbout:
			new AboutFragment().show(getSupportFragmentManager(), "about");
			return true;

		case R.id.itemUpdate:
			launchCheckUpdate();
			return true;

		case R.id.itemSupport:
			new SupportFragment().show(getSupportFragmentManager(), "support");
			return true;

		case R.id.itemDisconnect:
			deconnexion();
			return true;

		case R.id.itemSwitchMode:
			// Stores PRESENTATION mode, then opens Connection with CLEAR_TOP, which clears the
			// activities above an existing Connection in the task before this one finishes.
			ObrorixUtil.setPreferences(this, "mode", "PRESENTATION");
			{ // clean the stack of activity & show the con_m activity
				Intent conn = new Intent(ObrorixActivity.this, Connection.class);
				conn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(conn);
			}
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			finish();
			return true;

		case R.id.itemLanguage:
			showLanguageDialog();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void changeBluetoothState(int resId) {
		// Stays null until the menu is inflated, so icon changes sent before then are dropped.
		if (mItemBluetooth != null) mItemBluetooth.setIcon(resId);
	}

	/* ************* CHECK UPDATE ************* */

	protected void launchCheckUpdate() {
		// An indeterminate spinner with an empty title, kept in progress so processCheckUpdate can
		// close it.
		progress = ProgressDialog.show(this, "", getString(R.string.mobile_loading), true);
		new CheckUpdate(this, this).execute();
	}

	@Override
	public void processCheckUpdate(Properties result) {
		// The spinner is dismissed before the result is evaluated, so it closes on every outcome.
		progress.dismiss();

		try {
			// A false result covers both a missing version file and an up-to-date app. Any
			// exception, such as a non-numeric version code, shows the generic error toast
			// instead.
			if (!makeUpdateProcess(result)) {
				LoUtil.showInfoToast(this, getString(R.string.mobile_sameVersions));
			}
		} catch (Exception err) {
			Toast.makeText(getApplicationContext(), getString(R.string.LA_error), Toast.LENGTH_SHORT).show();
			Log.e("LOTablet", "Error getting the version file", err);
		}
	}

	protected boolean makeUpdateProcess(final Properties prop) throws Exception { // NOSONAR
		boolean bIsServerVersionSuperior = true;

		if (prop == null) {
			Log.e("LOTablet", "Error getting the version file");
			return false;
		} else {
			// Server entries are keyed by the PROJECT_NAME string: the bare key holds the version
			// name, and the "_code" and "_path" suffixes hold the code and download path.
			final String distantVersion = prop.getProperty(getString(R.string.PROJECT_NAME), ""); // NOSONAR
			// A missing code defaults to "0". A non-numeric code throws NumberFormatException to
			// processCheckUpdate.
			int distantVersionCode = Integer
					.parseInt(prop.getProperty(getString(R.string.PROJECT_NAME) + "_code", "0")); // NOSONAR

			// An empty server version is only logged, and the comparison still runs.
			if (ObrorixUtil.isEmpty(distantVersion)) { // NOSONAR
				Log.w("LOTablet", "No app found on the server");
			}
			PackageManager manager = getPackageManager();
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);

			String localVersion = info.versionName;
			int localVersionCode = info.versionCode;

			// No update is offered only when the local code is at least the server's and the local
			// name sorts at or after the server's as a string. For example, local 12/"2.3" against
			// server 13/"2.3" offers an update, while server 12/"2.3" does not.
			if (localVersionCode >= distantVersionCode && localVersion.compareTo(distantVersion) >= 0) { // NOSONAR
				bIsServerVersionSuperior = false;
				if (localVersion.compareTo(distantVersion) == 0) {
					// same version
				}
			}
			if (bIsServerVersionSuperior) {
				// Une boîte de dialogue s'affiche avec les choix possibles yes/no
				new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.mot_update).setMessage(getString(R.string.mot_updateAvailable))
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The path is read only when the user accepts.
								// launchDownloadUpdate prefixes it with the server base.
								String path = prop.getProperty(getString(R.string.PROJECT_NAME) + "_path");
								launchDownloadUpdate(path, distantVersion);
							}
						}).setNegativeButton(android.R.string.no, null).show();
			} else {
				return false;
			}
		}

		// Returns true once the update dialog is shown, even if the user then declines.
		return true;

	}

	public void launchDownloadUpdate(String path, String distantVersion) {
		// check if installed with the Market (FX)
		String installedFromMarket = ObrorixUtil.getPreferences(this, "INSTALLED_FROM_MARKET", "");
		if ("true".equals(installedFromMarket)) {
			// go to the market (FX 100)
			String packageName = this.getPackageName();
			try {
				// If no app handles market links, the same package's page is opened in the store's
				// website instead.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
			} catch (ActivityNotFoundException anfe) {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
			}
		} else { // installed from the server (FX)
			// A non-cancellable horizontal bar from 0 to 100, handed to DownloadUpdate along with
			// the full URL and the project name.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setIcon(R.drawable.logo_obrorix);
			progressDialog.setMessage(getString(R.string.mot_download_version, distantVersion));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMax(100);
			progressDialog.setProgress(0);
			progressDialog.setCancelable(false);
			progressDialog.show();

			String url = ObrorixUtil.loadUrlWithPref(this, "https://asp.loyalty.example" + path);

			new DownloadUpdate(this, progressDialog).execute(url, getString(R.string.PROJECT_NAME));

		}
	}

	/* ************* NAVIGATION ************* */

	public void goToHome() {

		// The test runs from this class's side. It holds when this class is BadgerActivity or one
		// of its superclasses.
		if (this.getClass().isAssignableFrom(BadgerActivity.class)) {
			// ShowMember must be refreshed
			ShowMember.IS_DIRTY = Boolean.TRUE;
			onResume(); // Call the pause, the resume must be call because it's
						// the same Activity
		} else if (this.getClass().isAssignableFrom(PresentationActivity.class)) {
			// nothing to do
		} else {
			Intent goToHome;
			// The mode defaults to PRESENTATION, so home is PresentationActivity unless another
			// mode has been stored.
			if (ObrorixUtil.getPreferences(this, "mode", "PRESENTATION").equals("PRESENTATION")) {
				goToHome = new Intent(ObrorixActivity.this, PresentationActivity.class);
			} else {
				goToHome = new Intent(ObrorixActivity.this, BadgerActivity.class);
			}
			goToHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// This screen is finished before the home activity is started with CLEAR_TOP.
			finish();
			startActivity(goToHome);
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}

	}

	public void cleanData() {
		// ShowMember must be refreshed
		ShowMember.IS_DIRTY = Boolean.TRUE;
		// Removes the stored credentials, the com_params entry and the connected user and group,
		// so LoUtil.getConnectedUser can find no user afterwards if it reads these preferences.
		ObrorixUtil.removePreference(this, "login");
		ObrorixUtil.removePreference(this, "password");
		ObrorixUtil.removePreference(this, "com_params");
		ObrorixUtil.removePreference(this, "connected_user");
		ObrorixUtil.removePreference(this, "connected_group");
	}

	/* ************* TEAMVIEWER ************* */

	public void openTeamViewer(View view) {
		String packageName = "com.teamviewer.quicksupport.market";
		// Launches the package if it is installed. Otherwise, below, its store page is opened.
		Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
		// verify whether TeamViewer is installed
		if (launchIntent == null) {
			// the intent will redirect to the Play store
			String url = "https://play.google.com/store/apps/details?id=" + packageName;
			launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		}
		startActivity(launchIntent);
	}

	public BluetoothService getmBluetoothService() {
		// The application is cast to BluetoothFacade. The result stays null until the service
		// connection reports connected.
		return ((BluetoothFacade) this.getApplication()).getBluetoothService();
	}

	@Override
	public void update(Observable o, Object arg) {
		// Only logs the notification value, for example "false" from the offline call in onCreate.
		Log.d("-=-=- NetWork ", arg.toString());

	}

	/**
	 * Display the dialog for Language Selection
	 */
	public void showLanguageDialog() {
		LanguageFragment fragment = LanguageFragment.newInstance();
		fragment.show(getSupportFragmentManager(), "language");
	}

	/**
	 * Stores the selected language in the preferences and restarts the activity.
	 */
	public void updateLanguage(final String languageCode) {
		// The language is stored first. Then this instance is finished and a new one of the same
		// class is started.
		ObrorixUtil.setPreferences(this, "default_lang", languageCode);
		this.finish();
		Intent intent = new Intent(this, this.getClass());
		this.startActivity(intent);
	}

	/**
	 * Le popup est déclenché si l'utilisateur a supprimé les préférences,
	 * sinon le service est lié si l'utilisateur l'a accepté.
	 */
	public void bindBluetoothService() {
		// Null means no choice has been stored, or it was removed, so the user is asked. A value
		// of "nok" matches neither branch, and nothing happens.
		if (ObrorixUtil.getPreferences(this, "bluetooth_bind", null) == null) {
			// create dialog
			ConfirmDialog mSplashDialog = new ConfirmDialog();
			Bundle bundle = new Bundle();
			bundle.putString("message", getString(R.string.ble_activate));
			mSplashDialog.setArguments(bundle);
			mSplashDialog.show(getSupportFragmentManager(), "bleConfirm");

		} else if ("ok".equals(ObrorixUtil.getPreferences(this, "bluetooth_bind"))) {
			// BIND_AUTO_CREATE creates the service if needed. The boolean from bindService is
			// recorded on the application, whose isBluetoothServiceBinded also needs a connected
			// service.
			boolean bluetoothServiceBinded =
					ObrorixActivity.this.bindService(new Intent(ObrorixActivity.this, BluetoothService.class),
							((BluetoothFacade) getApplication()).getServiceConnection(), BIND_AUTO_CREATE);
			((BluetoothFacade) getApplication()).setBluetoothServiceBinded(bluetoothServiceBinded);
		}
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// Tags are the names given to show(), such as "bleConfirm".
		String tag = dialog.getTag();
		if (tag == null) {
			return;
		}
		switch (tag) {
		case "bleConfirm":
			// Save the setting
			ObrorixUtil.setPreferences(this, "bluetooth_bind", "ok");
			bindBluetoothService();
			break;
		default:
		}
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		String tag = dialog.getTag();
		if (tag == null) {
			return;
		}
		switch (tag) {
		case "bleConfirm":
			// Storing "nok" stops bindBluetoothService from asking again, until the Bluetooth menu
			// item removes the preference.
			ObrorixUtil.setPreferences(this, "bluetooth_bind", "nok");
			break;
		default:
			// nothing
		}

	}

	/* ************* GESTION DE CONNEXION ************* */

	public void deconnexion() {
		// Session data is cleared before navigating, so the Connection screen starts with no
		// stored user.
		cleanData();
		goToConnexion();
	}

	public void goToConnexion() {
		Intent iGo = new Intent(this, Connection.class);
		// CLEAR_TOP reuses an existing Connection lower in the task and drops the activities above
		// it.
		iGo.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(iGo);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		finish();
	}

}
