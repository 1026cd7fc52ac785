package com.obrorix.loyaltyoperator.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obrorix.loyaltyoperator.R;

/**
 * Message dialog used by LoUtil.showCustomDialog. It inflates the "layout" argument
 * (dialog_info, dialog_question or dialog_error), puts the "message" argument in its
 * txt_message TextView and closes on OK.
 */
public class DefaultDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        View v = View.inflate(getActivity(), args.getInt("layout"), null);
        TextView message = v.findViewById(R.id.txt_message);
        message.setText(args.getString("message"));

        return new AlertDialog.Builder(getActivity())
            .setView(v)
            .setPositiveButton(android.R.string.ok, null)
            .create();
    }
}
