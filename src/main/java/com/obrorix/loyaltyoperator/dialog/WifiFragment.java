/*
 * Shows a dialog that reports the device's current Wi-Fi connection and the result of a
 * reachability check on a fixed host, and lets an operator join a network once a fixed code is
 * typed. The positive button stays disabled until the manager password field matches that code,
 * which also reveals the SSID and password inputs. Confirming calls initWifi, which finds the SSID
 * in the latest scan results, builds a WifiConfiguration for the security mode from
 * getScanResultSecurity and registers it with WifiManager. While the SSID is not seen, it rescans
 * and retries every five seconds. PingHost reports back asynchronously through onPingHostResponse,
 * which fills the connection-state row.
 */
package com.obrorix.loyaltyoperator.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.listener.PingHostListener;
import com.obrorix.loyaltyoperator.thread.PingHost;
import com.obrorix.smartLib.util.ObrorixUtil;

public class WifiFragment extends DialogFragment implements PingHostListener {

    /**
     * Kept as a field because the show listener and the text watcher both reach the positive
     * button through it after the dialog is created.
     */
    private AlertDialog mDialog;
    /**
     * Set from getActivity() in onCreateDialog; onPingHostResponse uses it for strings, colors and
     * drawables, so that callback relies on onCreateDialog having run.
     */
    private Context mContext;
    /**
     * Obtained from the application context so the service is not tied to the activity; initWifi
     * and its delayed retries use it.
     */
    private WifiManager wifiManager;
    /**
     * These three connection-state views are fields rather than locals because onPingHostResponse
     * fills them after the ping completes.
     */
    private TextView txtConnectionState;
    private ImageView imgConnectionState;
    private View layoutConnectionState;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        mContext = getActivity();

        final View view = View.inflate(mContext, R.layout.dialog_wifi, null);

        final EditText txtManagerPassword = view.findViewById(R.id.txtManagerPassword);
        final EditText txtSSID = view.findViewById(R.id.txtSSID);
        final EditText txtPassword = view.findViewById(R.id.txtPassword);

        final TextView txtAlreadyConnect = view.findViewById(R.id.txtAlreadyConnect);
        final ImageView imgWifiState = view.findViewById(R.id.imgWifiState);
        layoutConnectionState = view.findViewById(R.id.layoutConnectionState);
        txtConnectionState = view.findViewById(R.id.txtConnectionState);
        imgConnectionState = view.findViewById(R.id.imgConnectionState);

        wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Snapshot taken once when the dialog is built; the header does not change if the
        // connection changes while the dialog is open.
        WifiInfo wif = wifiManager.getConnectionInfo();

        // Counts as connected only when the supplicant has finished association (COMPLETED) and a
        // real SSID is reported; an empty SSID or the platform's "<unknown ssid>" placeholder goes
        // to the not-connected branch.
        if (wif.getSupplicantState().equals(SupplicantState.COMPLETED) && !ObrorixUtil.isEmpty(wif.getSSID()) && !"<unknown ssid>".equals(wif.getSSID())) {
            txtAlreadyConnect.setText(mContext.getString(R.string.wifi_connected, wif.getSSID()));
            txtAlreadyConnect.setTextColor(ContextCompat.getColor(mContext, R.color.card_green));
            imgWifiState.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.valid));
        } else {
            txtAlreadyConnect.setText(mContext.getString(R.string.wifi_not_connected));
            txtAlreadyConnect.setTextColor(ContextCompat.getColor(mContext, R.color.red));
            imgWifiState.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.error));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The positive button listener is set in onShow so the dialog is not dismissed automatically
        mDialog = builder
                .setTitle(R.string.wifi_settings)
                .setPositiveButton(android.R.string.yes, null).setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                .setView(view)
                .create();

        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // getButton returns the button only once the dialog is shown, so the listener is
                // attached here; replacing the button's own click listener means a click no longer
                // dismisses the dialog, hence the explicit dismiss after initWifi.
                Button button = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // Starts disabled; only the text watcher below enables it.
                button.setEnabled(false);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Runs on the UI thread; if the SSID is not in the scan results, initWifi
                        // schedules its own retries, which keep running after the dialog is
                        // dismissed.
                        initWifi(txtSSID.getText().toString(), txtPassword.getText().toString());
                        mDialog.dismiss();
                    }
                });
            }
        });

        txtManagerPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Checked on every edit, so the match fires as soon as the last character is
                // typed; on a match the field hides itself and the Wi-Fi inputs appear.
                if (!ObrorixUtil.isEmpty(charSequence.toString()) && charSequence.toString().equals("9416f032")) {
                    mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    txtManagerPassword.setVisibility(View.GONE);
                    view.findViewById(R.id.layoutWifiInfo).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Started each time the dialog is created; its result arrives later in onPingHostResponse,
        // which expects the views found above to exist.
        PingHost pingHost = new PingHost(this);
        pingHost.execute("asp.vendor.example");


        return mDialog;
    }


    /**
     * Compares SSIDs with exact, case-sensitive equals, so the typed SSID must match the scan
     * result without quotes. Each matching result repeats the build, add, enable and save steps on
     * the same conf object, because several access points can share one SSID. If none matches, it
     * starts a new scan and calls itself again after 5000 ms, and it keeps repeating until a scan
     * contains the SSID.
     */
    private void initWifi(final String networkSSID, final String networkPass) {

        boolean found = false;

        // One configuration object serves the whole call and is filled according to the matched
        // result's security mode.
        WifiConfiguration conf = new WifiConfiguration();

        for (ScanResult result : wifiManager.getScanResults()) {
            if (result.SSID.equals(networkSSID)) {

                String securityMode = getScanResultSecurity(result);

                if ("OPEN".equalsIgnoreCase(securityMode)) {
                    // WifiConfiguration expects the SSID wrapped in double quotes, so MyNet is
                    // stored as "MyNet".
                    conf.SSID = "\"" + networkSSID + "\"";

                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

                } else if ("WEP".equalsIgnoreCase(securityMode)) {

                    conf.SSID = "\"" + networkSSID + "\"";

                    // The WEP key goes into slot 0, which is also selected as the transmit key.
                    conf.wepKeys[0] = networkPass;
                    conf.wepTxKeyIndex = 0;

                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);

                } else {
                    // Every mode other than OPEN and WEP lands here, EAP included, and is
                    // configured as a pre-shared-key network that allows both WPA and RSN with
                    // TKIP and CCMP.
                    conf.SSID = "\"" + networkSSID + "\"";
                    //For WPA network you need to add passphrase like this:
                    conf.preSharedKey = "\"" + networkPass + "\"";

                    conf.hiddenSSID = true;
                    conf.status = WifiConfiguration.Status.ENABLED;
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                }

                // addNetwork returns the new network id, or -1 if the platform rejects the
                // configuration; enableNetwork with true also asks the platform to disable other
                // networks so this one is tried.
                int netId = wifiManager.addNetwork(conf);

                Log.d("LOTablet", "### 2 ### add Network returned " + netId);

                boolean b = wifiManager.enableNetwork(netId, true);
                Log.d("LOTablet", "# enableNetwork returned " + b);

                wifiManager.setWifiEnabled(true);

                // saveConfiguration persists the added network; the log below reports success only
                // when both the add and the save succeeded.
                boolean changeHappen = wifiManager.saveConfiguration();

                if (netId != -1 && changeHappen) {
                    Log.d("LOTablet", "### Change happen");
                } else {
                    Log.d("LOTablet", "*** Change NOT happen");
                }


                wifiManager.setWifiEnabled(true);
                found = true;
            }
        }

        if (!found) {

            // Network not visible yet: rescan and retry later
            wifiManager.startScan();

            // Handler() binds to the looper of the calling thread, which is the UI thread when
            // called from the button click, so each retry runs there as well.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initWifi(networkSSID, networkPass);
                }
            }, 5000);
        }
    }

    /**
     * Checks the capabilities string for the modes from the end of the array, so EAP takes
     * precedence over PSK, and PSK over WEP. For example, "[WPA2-PSK-CCMP][ESS]" contains PSK but
     * not EAP and yields "PSK", while "[ESS]" matches none of them and yields "OPEN". Matching is
     * by case-sensitive substring.
     */
    public String getScanResultSecurity(ScanResult scanResult) {

        Log.i("LOTablet", "* getScanResultSecurity");

        final String cap = scanResult.capabilities;
        final String[] securityModes = {"WEP", "PSK", "EAP"};
        for (int i = securityModes.length - 1; i >= 0; i--) {
            if (cap.contains(securityModes[i])) {
                return securityModes[i];
            }
        }

        return "OPEN";
    }

    @Override
    public void onPingHostResponse(Boolean pingResult) {

        // The row stays hidden until the first ping result arrives; both outcomes make it visible.
        layoutConnectionState.setVisibility(View.VISIBLE);

        // pingResult is auto-unboxed here, so the listener must pass a non-null value.
        if (pingResult) {
            txtConnectionState.setText(ObrorixUtil.upperFirst(mContext.getString(R.string.mot_connection)) + " " + mContext.getString(android.R.string.ok));
            txtConnectionState.setTextColor(ContextCompat.getColor(mContext, R.color.card_green));
            imgConnectionState.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.valid));

        } else {
            txtConnectionState.setText(mContext.getString(R.string.mobile_errorConnection));
            txtConnectionState.setTextColor(ContextCompat.getColor(mContext, R.color.red));
            imgConnectionState.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.error));
        }
    }
}
