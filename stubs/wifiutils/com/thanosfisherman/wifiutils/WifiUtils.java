/*
 * Stand-in for com.thanosfisherman.wifiutils.WifiUtils (WifiUtils), written from this project's
 * callers: turning Wi-Fi on or off and joining a network with a password, on Android's
 * WifiManager.
 */
package com.thanosfisherman.wifiutils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * withContext(context) then either enableWifi()/disableWifi(), or
 * connectWith(ssid, password).setTimeout(ms).onConnectionResult(listener).start().
 * <p>
 * start() adds the network to the device's configured networks, with WEP, WPA/WPA2 personal or no
 * security as the scan results report it (WPA personal when the network is not in them and a
 * password is given), and enables it. The listener is told on the main thread: true once the
 * device is connected to that SSID, false when the network cannot be added or enabled (for
 * example where the platform no longer lets apps add networks) or the timeout passes first.
 */
@SuppressWarnings("deprecation")
public final class WifiUtils {

    private static final long DEFAULT_TIMEOUT_MS = 30000;
    private static final long CHECK_INTERVAL_MS = 500;

    /**
     * Told the outcome of a connection attempt.
     */
    public interface ConnectionSuccessListener {
        void isSuccessful(boolean isSuccess);
    }

    private final WifiManager mWifiManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mSsid;
    private String mPassword;
    private long mTimeoutMillis = DEFAULT_TIMEOUT_MS;
    private ConnectionSuccessListener mListener;

    private WifiUtils(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static WifiUtils withContext(Context context) {
        return new WifiUtils(context);
    }

    public void enableWifi() {
        mWifiManager.setWifiEnabled(true);
    }

    public void disableWifi() {
        mWifiManager.setWifiEnabled(false);
    }

    public WifiUtils connectWith(String ssid, String password) {
        mSsid = ssid;
        mPassword = password;
        return this;
    }

    public WifiUtils setTimeout(long timeoutMillis) {
        mTimeoutMillis = timeoutMillis;
        return this;
    }

    public WifiUtils onConnectionResult(ConnectionSuccessListener listener) {
        mListener = listener;
        return this;
    }

    public void start() {
        int netId = mWifiManager.addNetwork(configuration());
        if (netId == -1 || !mWifiManager.enableNetwork(netId, true)) {
            mHandler.post(() -> report(false));
            return;
        }
        mWifiManager.reconnect();

        final long deadline = SystemClock.uptimeMillis() + mTimeoutMillis;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isConnected()) {
                    report(true);
                } else if (SystemClock.uptimeMillis() >= deadline) {
                    report(false);
                } else {
                    mHandler.postDelayed(this, CHECK_INTERVAL_MS);
                }
            }
        });
    }

    private WifiConfiguration configuration() {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = quoted(mSsid);
        String capabilities = null;
        for (ScanResult result : mWifiManager.getScanResults()) {
            if (mSsid.equals(result.SSID)) {
                capabilities = result.capabilities;
                break;
            }
        }
        if (capabilities == null ? !mPassword.isEmpty() : (capabilities.contains("PSK") || capabilities.contains("WPA"))) {
            config.preSharedKey = quoted(mPassword);
        } else if (capabilities != null && capabilities.contains("WEP")) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.wepKeys[0] = quoted(mPassword);
            config.wepTxKeyIndex = 0;
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        return config;
    }

    private boolean isConnected() {
        WifiInfo info = mWifiManager.getConnectionInfo();
        // The SSID comes back in double quotes when it is valid UTF-8, bare otherwise.
        return info != null && (quoted(mSsid).equals(info.getSSID()) || mSsid.equals(info.getSSID()))
                && info.getSupplicantState() == SupplicantState.COMPLETED;
    }

    private void report(boolean success) {
        if (mListener != null) {
            mListener.isSuccessful(success);
        }
    }

    private static String quoted(String s) {
        return "\"" + s + "\"";
    }
}
