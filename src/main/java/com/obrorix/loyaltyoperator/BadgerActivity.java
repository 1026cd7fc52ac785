/*
 * Runs the operator's main screen, where the operator picks a member by card number, search text
 * or barcode scan and the activity opens the matching screen. The activity registers its USB and
 * UDP handlers with LOController in onResume and removes the USB handler in onDestroy. It binds
 * Bluetooth in onCreate only when no other reader path is available. On a tiny screen,
 * frameLayout2 stays hidden until an action bar button, a search or a card lookup shows it, and
 * back hides it again. A scan result, whether text or prefixed identifier, is turned into an
 * intent extra for CheckinMember.
 */
package com.obrorix.loyaltyoperator;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.abhi.barcode.frag.libv2.ScanResult;
import com.obrorix.loyaltyoperator.core.LOController;
import com.obrorix.loyaltyoperator.dialog.DatePickerFragment;
import com.obrorix.loyaltyoperator.fragments.AdvanceSearchFragment;
import com.obrorix.loyaltyoperator.fragments.CreationFragment;
import com.obrorix.loyaltyoperator.fragments.HelloFragment;
import com.obrorix.loyaltyoperator.fragments.MembersFragment;
import com.obrorix.loyaltyoperator.fragments.MenuFragment;
import com.obrorix.loyaltyoperator.fragments.Scan1D2D;
import com.obrorix.loyaltyoperator.handler.UdpHandler;
import com.obrorix.loyaltyoperator.handler.UsbHandler;
import com.obrorix.loyaltyoperator.listener.BarcodeScanListener;
import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.loyaltyoperator.util.TimerActivity;
import com.obrorix.loyaltyoperator.util.TimerNoActivity;
import com.obrorix.smartLib.common.Criteria;
import com.obrorix.smartLib.controller.CustoController;
import com.obrorix.smartLib.util.ObrorixUtil;

/**
 * Display the Main Menu (Create member, Identify, Connect) Contain the MemberSearch screen.
 */
public class BadgerActivity extends TimerActivity implements BarcodeScanListener {
	/**
	 * Holds the most recently created MembersFragment; onResume and each search replace it with a
	 * new instance.
	 */
	private MembersFragment members;
	private UsbHandler usbHandler;
	private UdpHandler udpHandler;
	/**
	 * Set once in onCreate and read by onStart, onResume, onBackPressed and loadActionBarFragment
	 * to choose the single-pane layout.
	 */
	private boolean tinyScreen = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Log.d("LOTablet", "onCreate()");
        usbHandler = new UsbHandler(this);
        udpHandler = new UdpHandler(this);

		setContentView(R.layout.main);

		// Orientation
		if (getRequestedOrientation() != orientationMode[getResources().getInteger(R.integer.screen_orientation)]) {
			setRequestedOrientation(orientationMode[getResources().getInteger(R.integer.screen_orientation)]);
		}
		if (getResources().getInteger(R.integer.screen_orientation) == 1) {
			tinyScreen = true;
		}

		((ObrorixApplication) getApplication()).setCurrentActivity(this);
		((ObrorixApplication) getApplication()).updateListener(this);
		// Bluetooth is bound only when NFC is off, LOController exists with zero USB devices, and
		// BLE is available.
		if (!LoUtil.isDeviceNFCEnabled(this) && (LOController.getInstance() != null)
				&& (LOController.getInstance().countUSBDevices() == 0) && (LoUtil.isBLEAvailable(this))) {
			// start Bluetooth service
			bindBluetoothService();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
			if (tinyScreen) {
				actionBar.setIcon(null);
				View customNav = getLayoutInflater().inflate(R.layout.actionbar_small, null);
				actionBar.setCustomView(customNav);
				actionBar.setDisplayShowTitleEnabled(false);
				actionBar.setDisplayShowHomeEnabled(false);
				actionBar.setDisplayShowCustomEnabled(true);
				// The add-member button is hidden when the customization value for
				// menu_card.addMember is the empty string.
				if ("".equals(CustoController.getCustoValue(this, "menu_card.addMember"))) {
					customNav.findViewById(R.id.actionBarButtonAddMember).setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Hides every TextView child of the custom action bar view, then, for a known button, shows
	 * its underline view and swaps the matching fragment into frameLayout2; a null view only
	 * clears the buttons, which onBackPressed relies on.
	 */
	public void loadActionBarFragment(View v) {
		if (getSupportActionBar() == null) {
			return;
		}
		RelativeLayout customNav = (RelativeLayout) getSupportActionBar().getCustomView();

		// Desactivation des bouton
		int nb = customNav.getChildCount();
		for (int i = 0; i < nb; i++) {
			if (customNav.getChildAt(i) instanceof TextView) {
				customNav.getChildAt(i).setVisibility(View.GONE);
			}
		}

		if (v == null) {
			return;
		}

		Fragment fragment = null;
		if (v.getId() == R.id.actionBarButtonMembers) {
			fragment = new MembersFragment();
		} else if (v.getId() == R.id.actionBarButtonAddMember) {
			fragment = new CreationFragment();
		} else if (v.getId() == R.id.actionBarButtonSearchMembers) {
			fragment = new AdvanceSearchFragment();
		}
		// An unrecognized view id returns here after the TextView children are already hidden.
		if (fragment == null) {
			return;
		}

		// The view's tag names the resource id to show; for example, a tag "foo" looks up the id
		// "fooUnderline" in this package.
		String id = (String) v.getTag();
		customNav.findViewById(getResources().getIdentifier(id + "Underline", "id", getPackageName()))
				.setVisibility(View.VISIBLE);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.frameLayout2, fragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		transaction.commit();
		findViewById(R.id.frameLayout2).setVisibility(View.VISIBLE);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// On a tiny screen, back first closes a visible frameLayout2 and only leaves the activity
		// when that pane is already gone.
		if (tinyScreen && findViewById(R.id.frameLayout2).getVisibility() != View.GONE) {
			loadActionBarFragment(null);
			findViewById(R.id.frameLayout2).setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onResume() {

		super.onResume();
        Log.d("LOTablet", "onResume()");

		Intent intent = getIntent();
		Log.d("LOTablet", "intent: " + intent);
        Log.d("LOTablet", "action: " + intent.getAction());
        Log.d("LOTablet", "data: " + intent.getDataString());

        BluetoothFacade app = ((BluetoothFacade) this.getApplication());
		if (app.isBluetoothServiceBinded()) {
			app.updateListener(this);
		}

        String groupCode = null;
        // Any failure while reading the connected user's group leaves groupCode null, which is
        // then passed on to setUsbHandler.
        try { groupCode = (LoUtil.getConnectedUser(this).getGroup().getCodeGroup()); } catch (Exception e) {}

        try {
            LOController lo = LOController.getInstance();
            if (lo!=null) {
                // Registers this activity's USB handler (onDestroy removes it again) and UDP handler.
                lo.setUsbHandler(this.usbHandler, groupCode);
                lo.setUdpHandler(this.udpHandler);
                lo.startUdpServer();
            }
        } catch (Exception e) {
            Log.e("LOTablet", "Error in browser", e);
        }

		if (!tinyScreen) {
			// The old members fragment is refreshed before a new one replaces the field, so the
			// check uses the previous instance.
			if (ShowMember.IS_DIRTY) {
				if (members != null) {
					members.onResume();
				}
			}
			loadFragment(R.id.frameLayout1, new MenuFragment());
			members = new MembersFragment();
			loadFragment(R.id.frameLayout2, new HelloFragment());
		} else {
			// On a tiny screen no fragments are loaded here; loadFragment would skip the hidden
			// pane anyway.
			findViewById(R.id.frameLayout2).setVisibility(View.GONE);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        try {
            // A null controller throws NullPointerException here, which the catch only logs.
            LOController.getInstance().removeUsbHandler(this.usbHandler);
        } catch (Exception e) {
            Log.e("LOTablet", "BadgerActivity - onDestroy ", e);
        }
    }

	@Override
	public void scanResult(ScanResult res) {

		// Routing by content: "uid-X" or a 16-character uppercase hex string starting with "04",
		// with "8" as its 13th character and ending in "00", becomes uid; "cn-X" becomes
		// cardnumber; "uuid-X" becomes uuid; anything else is used whole as cardnumber. Lowercase
		// hex does not match the pattern and falls through to cardnumber.
		String contents = res.getRawResult().getText();

		if (ObrorixUtil.isEmpty(contents)) {
			return;
		}
		Intent intent = new Intent(this, CheckinMember.class);

		if (contents.startsWith("uid-") || contents.matches("04[0-9A-F]{10}8[0-9A-F]00")) {
			intent.putExtra("uid", contents.replace("uid-", ""));
		} else if (contents.startsWith("cn-")) {
			intent.putExtra("cardnumber", contents.replace("cn-", ""));
		} else if (contents.startsWith("uuid-")) {
			intent.putExtra("uuid", contents.replace("uuid-", ""));
		} else {
			intent.putExtra("cardnumber", contents);
		}
		startActivity(intent);
	}

	private void loadWithCardnumber(String cardnumber) {
		members = new MembersFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("fromSearch", true);
		bundle.putSerializable("crit", new Criteria[] { new Criteria("cardnumber", cardnumber) });
		members.setArguments(bundle);
		// The pane is made visible first because loadFragment skips a container that is GONE.
		findViewById(R.id.frameLayout2).setVisibility(View.VISIBLE);
		loadFragment(R.id.frameLayout2, members);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// The search view is cleared and collapsed before the results fragment gets the query as
		// filterName.
		getmSearchView().setQuery("", false);
		getmSearchView().setIconified(true);
		members = new MembersFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("filterName", query);
		bundle.putBoolean("fromSearch", true);
		members.setArguments(bundle);
		findViewById(R.id.frameLayout2).setVisibility(View.VISIBLE);
		loadFragment(R.id.frameLayout2, members);
		return true;
	}

	@Override
	public TimerNoActivity.Action doOnInactivity() {
		return () -> goToConnexion();
	}

	@Override
	public boolean conditionForActivateTimer() {
		return true;
	}

	@Override
	public boolean onClose() {
		return false;
	}

	@Override
    protected long getInactivitySeconds() {
		// 60 * 60 * 4 = 14400 seconds, that is four hours before doOnInactivity's action runs.
		return 60 * 60 * 4;
	}

	private void loadFragment(int layoutToModify, Fragment fragment) {
		try {
			// The transaction is skipped when the container is missing or GONE, and any exception
			// is logged rather than thrown.
			if (findViewById(layoutToModify) != null &&  findViewById(layoutToModify).getVisibility() != View.GONE) {
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.replace(layoutToModify, fragment);
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				transaction.commit();
			}
		} catch (Exception e) {
			Log.d("LOTablet", e.getMessage(), e);
		}
	}

	public void showDatePickerDialog(View v) {
		// The clicked view must be an EditText; its text, formatted by ObrorixUtil.formatDate, is
		// passed as "birthDay".
		EditText editTextDate = (EditText) v;
		DialogFragment newFragment = new DatePickerFragment();
		String date = (editTextDate.getText() == null ? "" : editTextDate.getText().toString());
		Bundle bundle = new Bundle();
		bundle.putSerializable("birthDay", ObrorixUtil.formatDate(date));
		newFragment.setArguments(bundle);
		newFragment.show(getSupportFragmentManager(), "datePicker");
	}

	public void identifyWithCardnumber(View v) {
		EditText editCardnumber = (EditText) findViewById(R.id.editCardnumber);
		String cardnumber = editCardnumber.getText().toString();
		// An empty card number marks the field with an error and starts no search.
		if (ObrorixUtil.isEmpty(cardnumber)) {
			editCardnumber.setError(getString(R.string.Param_isMandatory));
			return;
		}
		loadWithCardnumber(cardnumber);
	}

	public void connectWithBarcode(View v) {
		Fragment fragment = new Scan1D2D();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.frameLayout2, fragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		transaction.commit();
		// Unlike loadFragment, this commits regardless of visibility and shows the pane
		// afterwards.
		findViewById(R.id.frameLayout2).setVisibility(View.VISIBLE);
	}

}
