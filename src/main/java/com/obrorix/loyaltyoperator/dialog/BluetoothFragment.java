/*
 * Dialog showing the Bluetooth LE reader held by the activity's BluetoothService. Its views are
 * filled in onShow. When a reader exists, it shows the reader's name, state and battery level, and
 * tapping the state refreshes the reader. When there is a service but no reader, a search section
 * replaces the reader section, and its button starts a connection. With no service, the layout
 * stays as inflated. The host must be an ObrorixActivity.
 */
package com.obrorix.loyaltyoperator.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.obrorix.loyaltyoperator.ObrorixActivity;
import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.service.BluetoothService;

public class BluetoothFragment extends DialogFragment {

    private BluetoothService mBluetoohService;
    private ObrorixActivity mActivity;
    public BluetoothFragment() {
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Injection du contenu XML
        mActivity = (ObrorixActivity) getActivity();
        mBluetoohService = mActivity.getmBluetoothService();
        View v = View.inflate(mActivity, R.layout.dialog_bluetooth, null);

        // With a null listener, OK only dismisses the dialog.
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle("")
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, null)
                .setView(v).create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                final TextView txtReaderName = (TextView) v.findViewById(R.id.txtReaderName);
                final TextView txtReaderState = (TextView) v.findViewById(R.id.txtReaderState);
                final TextView txtReaderBattery = (TextView) v.findViewById(R.id.txtReaderBattery);

                if (mBluetoohService != null && mBluetoohService.getBleReader() != null) {

                    txtReaderName.setText(mBluetoohService.getBleReader().getName());
                    // The state value is concatenated with "" to turn it into a String for the
                    // format argument.
                    txtReaderState.setText(getString(R.string.string_value, mBluetoohService.getBleReader().getState() + ""));

                    // The level arrives later through this Handler, which runs on the UI thread
                    // where onShow was called. msg.obj is joined with "%", so a value of 80
                    // displays as "80%".
                    mBluetoohService.getBleReader().getBatteryLevel(new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            txtReaderBattery.setText(mActivity.getString(R.string.string_value, "" + msg.obj + "%"));
                        }
                    });

                    txtReaderState.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog closes right away and does not wait for the refresh to
                            // finish.
                            mBluetoohService.getBleReader().refresh();
                            alertDialog.dismiss();
                        }
                    });

                } else if (mBluetoohService != null) {
                    v.findViewById(R.id.layoutReader).setVisibility(View.GONE);
                    v.findViewById(R.id.layoutSearch).setVisibility(View.VISIBLE);

                    v.findViewById(R.id.btnSearchBluetooth).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The connection starts with the activity as its argument, and the
                            // dialog closes without waiting for the result.
                            mBluetoohService.connect(mActivity);
                            alertDialog.dismiss();
                        }
                    });
                }
            }
        });

        return alertDialog;
    }
}
