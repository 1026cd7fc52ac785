/*
 * Builds the About dialog. It inflates a layout and fills in the app version, a read-only update
 * checkbox and the battery level, then wraps the view in an AlertDialog whose single button
 * dismisses it. The hosting activity must be an ObrorixActivity, because getActivity is cast to
 * that type.
 */
package com.obrorix.loyaltyoperator.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.obrorix.loyaltyoperator.ObrorixActivity;
import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.smartLib.util.ObrorixUtil;

public class AboutFragment extends DialogFragment {

    public AboutFragment() {
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder mbuilder;
        // Injection du contenu XML
        ObrorixActivity mActivity = (ObrorixActivity) getActivity();
        View about = View.inflate(mActivity, R.layout.dialog_about, null);

        final String title = getString(R.string.mot_about);

        // This placeholder stays in place when the package lookup throws NameNotFoundException.
        String version = " error";
        try {
            PackageInfo pi = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        TextView version_TV = (TextView) about.findViewById(R.id.txtAboutVersion);
        version_TV.setText(getString(R.string.about_version, version));

        CheckBox cbUpdates = (CheckBox) about.findViewById(R.id.txtCheckUpdates);
        // The box is checked only when the stored value is exactly "false"; a missing preference
        // yields "", which leaves it unchecked. It is disabled so the user can only read it.
        cbUpdates.setChecked("false".equals(ObrorixUtil.getPreferences(mActivity, "INSTALLED_FROM_MARKET", "")));
        cbUpdates.setEnabled(false);

        TextView battery_level_TV =(TextView) about.findViewById(R.id.txtBatteryLevel);
        final int batteryLevel = LoUtil.getBatteryLevel(mActivity);
        // A result of -1 hides the battery line instead of showing a number.
        if (batteryLevel == -1) {
            battery_level_TV.setVisibility(View.GONE);
        } else {
            battery_level_TV.setText(getString(R.string.battery_level, batteryLevel));
        }
        mbuilder =  new AlertDialog.Builder(mActivity)
                .setTitle(title)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        dialog.dismiss();
                    }
                })
                .setView(about);
        return mbuilder.create();
    }
}
