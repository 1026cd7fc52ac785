package com.obrorix.loyaltyoperator.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Yes/No question showing the "message" argument. The answer goes back to the host activity,
 * which must implement ConfirmDialogListener; it receives this dialog, so it can tell questions
 * apart by getTag(). Closing the dialog without answering reports nothing.
 */
public class ConfirmDialog extends DialogFragment {

    /**
     * Implemented by the host activity.
     */
    public interface ConfirmDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);

        void onDialogNegativeClick(DialogFragment dialog);
    }

    private ConfirmDialogListener mListener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement ConfirmDialogListener, or this cast throws.
        mListener = (ConfirmDialogListener) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
            .setMessage(requireArguments().getString("message"))
            .setPositiveButton(android.R.string.yes, (dialog, which) -> mListener.onDialogPositiveClick(this))
            .setNegativeButton(android.R.string.no, (dialog, which) -> mListener.onDialogNegativeClick(this))
            .create();
    }
}
