/*
 * Owns the connection to the Bluetooth service and remembers the current activity and BLE listener
 * so they can be attached once the service binds. Activities bind through getServiceConnection and
 * record the bind result. On connection, the service is connected to the saved activity and given
 * the saved listener. updateListener also pushes a listener to a service that is already
 * connected, and forgetActivity drops references to destroyed activities.
 */
package com.obrorix.loyaltyoperator;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.multidex.MultiDexApplication;

import com.obrorix.loyaltyoperator.listener.BLEReaderListener;
import com.obrorix.loyaltyoperator.service.BluetoothService;

public class ObrorixApplication extends MultiDexApplication implements BluetoothFacade {

	private BluetoothService mBluetoothService;
	/**
	 * A single shared connection instance, so binding and unbinding use the same object.
	 */
	private final ServiceConnection mServiceConnection =
			new ServiceConnection() {

				@Override
				public void onServiceConnected(final ComponentName name, final IBinder service) {
					mBluetoothService = ((BluetoothService.LocalBinder) service).getService();
					if (mActivity != null) {
						mBluetoothService.connect(mActivity);
					}
					if (mListener != null) {
						mBluetoothService.setBLEListener(mListener);
					}
				}

				@Override
				public void onServiceDisconnected(final ComponentName name) {
					// After disconnection, isBluetoothServiceBinded returns false even if the bind
					// flag is still true.
					mBluetoothService = null;
				}
			};

	private boolean bluetoothServiceBinded = false;
	private Activity mActivity;
	private BLEReaderListener mListener;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		if (isBluetoothServiceBinded() && getServiceConnection() != null) {
			// Unbinds only when the bind flag is set and a service is connected.
			unbindService(getServiceConnection());
		}
	}

	@Override
	public BluetoothService getBluetoothService() {
		return mBluetoothService;
	}

	@Override
	public ServiceConnection getServiceConnection() {
		return mServiceConnection;
	}

	@Override
	public boolean isBluetoothServiceBinded() {
		if (bluetoothServiceBinded && mBluetoothService != null) {
			return true;
		}
		return false;
	}

	@Override
	public void setBluetoothServiceBinded(final boolean bluetoothServiceBinded) {
		this.bluetoothServiceBinded = bluetoothServiceBinded;
	}

	@Override
	public void updateListener(BLEReaderListener listener) {
		mListener = listener;
		if (mBluetoothService != null) {
			mBluetoothService.setBLEListener(mListener);
		}
	}

	/**
	 * Save the current activity, used to connect the service once bound.
	 */
	public void setCurrentActivity(ObrorixActivity activity) {
		this.mActivity = activity;
	}

	/**
	 * Forgets a destroyed activity as current activity and as listener, unless another one has
	 * taken its place.
	 */
	public void forgetActivity(ObrorixActivity activity) {
		// The comparison is by identity, so a newer activity or listener stored since then is
		// kept.
		if (mActivity == activity) {
			mActivity = null;
		}
		if (mListener == activity) {
			mListener = null;
		}
	}
}
