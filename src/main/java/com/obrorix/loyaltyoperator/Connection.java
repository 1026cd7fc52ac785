package com.obrorix.loyaltyoperator;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.obrorix.loyaltyoperator.controller.CompParamController;
import com.obrorix.loyaltyoperator.core.LOController;
import com.obrorix.loyaltyoperator.dialog.LostPasswordFragment;
import com.obrorix.loyaltyoperator.listener.ConnectUserListener;
import com.obrorix.loyaltyoperator.listener.GetGroupCustoListener;
import com.obrorix.loyaltyoperator.thread.ConnectUser;
import com.obrorix.loyaltyoperator.thread.GetGroupCusto;
import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.loyaltyoperator.util.ObrorixConstants;
import com.obrorix.loyaltyoperator.util.SetupCrash;
import com.obrorix.smartLib.api.ObrorixApiHandler2;
import com.obrorix.smartLib.bean.User;
import com.obrorix.smartLib.util.DisplayErrorsKt;
import com.obrorix.smartLib.util.ObrorixUtil;

import org.json.JSONObject;

/**
 * Login screen and launcher. It logs the operator in with login and password, or with a card uid
 * (NFC through "connect_uid", or the Bluetooth reader), stores the session the other screens read
 * and goes to the home screen of the stored mode.
 */
public class Connection extends ObrorixActivity implements ConnectUserListener, GetGroupCustoListener {

	private static final int REQUEST_FIRST_MOBILE_CONNECT = 1;

	private ProgressDialog progress;
	// Last credentials sent (login and password, or a uid), sent again on retry and after confirmation
	private String[] keys;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connection);

		ObrorixApiHandler2.initInternet(this);
		LOController.create(getApplicationContext());
		SetupCrash.setupHandleCrash(this);

		final EditText editLogin = findViewById(R.id.login);
		final EditText editPassword = findViewById(R.id.password);
		findViewById(R.id.connect).setOnClickListener(
				v -> connect(editLogin.getText().toString(), editPassword.getText().toString()));
		findViewById(R.id.lostPassword).setOnClickListener(
				v -> new LostPasswordFragment().show(getSupportFragmentManager(), "lostPassword"));

		// A card read by the Bluetooth reader logs in through ObrorixActivity.onBLECard
		((ObrorixApplication) getApplication()).setCurrentActivity(this);
		((ObrorixApplication) getApplication()).updateListener(this);
		if (!LoUtil.isDeviceNFCEnabled(this) && LOController.getInstance().countUSBDevices() == 0
				&& LoUtil.isBLEAvailable(this)) {
			bindBluetoothService();
		}

		// A session left without logging out (kiosk switch, Badger timeout) logs in again with the
		// stored login and token; logout and PasswordFragment blank them, and a relaunch after a
		// crash (SetupCrash) stays here
		String login = ObrorixUtil.getPreferences(this, "login");
		String password = ObrorixUtil.getPreferences(this, "password");
		if (!ObrorixUtil.isEmpty(login) && !ObrorixUtil.isEmpty(password)
				&& !getIntent().getBooleanExtra("crash", false)) {
			connect(login, password);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		BluetoothFacade app = (BluetoothFacade) getApplication();
		if (app.isBluetoothServiceBinded()) {
			app.updateListener(this);
		}

		// TapACard stores the uid of a card tapped while nobody is connected
		String uid = ObrorixUtil.getPreferences(this, "connect_uid");
		ObrorixUtil.removePreference(this, "connect_uid");
		if (!ObrorixUtil.isEmpty(uid)) {
			connect(uid);
		}
	}

	private void connect(String... keys) {
		this.keys = keys;
		progress = ProgressDialog.show(this, "", getString(R.string.mobile_loading), true);
		new ConnectUser(this, this).execute(keys);
	}

	private void dismissProgress() {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
	}

	@Override
	public void processConnectUser(User user) {
		// user.getPassword() is the token given by the server: every later call authenticates with it
		ObrorixUtil.setPreferences(this, "connected_user", user.toJSON());
		ObrorixUtil.setPreferences(this, "login", user.getLogin());
		ObrorixUtil.setPreferences(this, "password", user.getPassword());
		ObrorixUtil.setPreferences(this, ObrorixConstants.PREF_CONNECTED_USER_FIRSTNAME, user.getFirstname());
		ObrorixUtil.setPreferences(this, ObrorixConstants.PREF_CONNECTED_USER_LASTNAME, user.getName());

		new GetGroupCusto(this, this).execute();
	}

	@Override
	public void processGetGroupCusto(JSONObject jCusto) {
		// What is left are the comp params by group id
		if (jCusto != null) {
			ObrorixUtil.setPreferences(this, "com_params", jCusto.toString());
		}
		CompParamController.clearCache();
		dismissProgress();
		goToHome();
	}

	@Override
	public void processConfirmUser(String login, String password, boolean hasCard) {
		dismissProgress();
		Intent iGo = new Intent(this, FirstMobileConnect.class);
		iGo.putExtra("login", login);
		iGo.putExtra("password", password);
		startActivityForResult(iGo, REQUEST_FIRST_MOBILE_CONNECT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_FIRST_MOBILE_CONNECT && resultCode == RESULT_OK && keys != null) {
			connect(keys);
		}
	}

	@Override
	public void processError(String message, boolean retry) {
		dismissProgress();
		if (retry && keys != null) {
			new AlertDialog.Builder(this).setMessage(message)
					.setPositiveButton(R.string.lbl_connect, (dialog, which) -> connect(keys))
					.setNegativeButton(android.R.string.cancel, null).show();
		} else {
			DisplayErrorsKt.display(message, this);
		}
	}
}
