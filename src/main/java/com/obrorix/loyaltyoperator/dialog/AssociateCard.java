/*
 * Dialog that links a physical card to the member shown by ShowMember. A card number arrives in
 * one of three ways: a USB reader message handled by AssociateUsbHandler, a BLE read through
 * onBLECard, or text typed and saved by SaveMemberCardnumber. Card reads pass the UID to the
 * activity's updateMemberUid and then close the dialog. onCreate registers the USB handler and the
 * BLE listener and sets the "fire_chekin" preference, and onDismiss reverses all three. On KitKat
 * and later, NFC reader mode with TestReader runs while the fragment is resumed. The host must be
 * a ShowMember that implements UpdateMemberUid.
 */
package com.obrorix.loyaltyoperator.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.obrorix.badger.targets.ContentCard;
import com.obrorix.badger.targets.Target;
import com.obrorix.loyaltyoperator.BluetoothFacade;
import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.ShowMember;
import com.obrorix.loyaltyoperator.TestReader;
import com.obrorix.loyaltyoperator.core.LOController;
import com.obrorix.loyaltyoperator.listener.BLEReaderListener;
import com.obrorix.loyaltyoperator.listener.UpdateMemberUid;
import com.obrorix.loyaltyoperator.thread.SaveMemberCardnumber;
import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.loyaltyoperator.util.ObrorixConstants;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.android.usb.CcidConstants;

public class AssociateCard extends DialogFragment implements BLEReaderListener, TestReader.CallBack {
    private static final String TAG = "AssociateCard";
    private ShowMember mActivity;
    private UpdateMemberUid mListener;
    private AssociateUsbHandler usbHandler;
    private TestReader testReader;

    @SuppressLint("InflateParams")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (ShowMember) getActivity();
        mListener = (UpdateMemberUid) getActivity();
        usbHandler = new AssociateUsbHandler(this, mListener);
        // Uses the singleton, so LOController.create must already have run. An empty code group is
        // passed.
        LOController.getInstance().setUsbHandler(usbHandler, "");

        // This flag lasts only as long as the dialog and is removed in onDismiss.
        ObrorixUtil.setPreferences(mActivity, "fire_chekin", "1");

        // testReader stays null below KitKat; onResume and onPause use the same check, so it is
        // never used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            testReader = new TestReader(getContext(), this);
        }
        ((BluetoothFacade) getActivity().getApplication()).updateListener(this);
    }

    @Override
    public void changeBluetoothState(int state) {

    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Injection du contenu XML
        View v = View.inflate(getActivity(), R.layout.associate_card, null);
        final EditText manual = (EditText) v.findViewById(R.id.etManual);

        final AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                .setTitle(getString(R.string.badgage_cardAssoc))
                .setView(v)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, null).create(); // null because of auto dismiss, we override it soon

        alertDialog.setOnShowListener(di -> {
            Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            b.setOnClickListener(view -> {
                // The typed text is not checked, so an empty field is still saved.
                String cardNumber = manual.getText().toString();
                //Associate
                alertDialog.dismiss();
                // The activity's update dialog is shown before the background save starts.
                mActivity.showMyDialog(ObrorixConstants.DIALOG_UPDATE);
                new SaveMemberCardnumber(mActivity).execute(cardNumber);
            });
        });
        return alertDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Each registration made in onCreate is undone here.
        ObrorixUtil.removePreference(mActivity, "fire_chekin");
        LOController.getInstance().removeUsbHandler(usbHandler);
        // Hands the BLE reader back to the member screen, which took it in onCreate.
        ((BluetoothFacade) mActivity.getApplication()).updateListener(mActivity);
    }

    @Override
    public void onBLECard(Target card) {
        // Only ContentCard instances carry content; any other Target passes null to the listener.
        String suid = card.getSuid();

        ContentCard contentCard = null;
        if (card instanceof ContentCard) {
            contentCard = (ContentCard) card;
        }
        // An empty UID shows an error and leaves the dialog open for another read.
        if (ObrorixUtil.isEmpty(suid)) {
            LoUtil.showErrorDialog(getActivity(), getString(R.string.error_card_unknown));
        } else {
            mListener.updateMemberUid(suid, card.getChipType(), card.getSystemType(), contentCard);
            dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getContext());
            if (adapter != null) {
                // Reader mode polls only NFC-A tags and skips the NDEF check, so tags go straight
                // to TestReader.
                int flags = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;
                adapter.enableReaderMode(getActivity(), testReader, flags, null);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getContext());
            if (adapter != null) {
                // Reader mode is bound to the foreground activity, so it is released on pause and
                // enabled again in onResume.
                adapter.disableReaderMode(getActivity());
            }
        }
    }

    /**
     * Built in onCreate on the main thread, so handleMessage runs there and can show toasts and
     * dismiss the dialog.
     */
    private static class AssociateUsbHandler extends Handler {
        private UpdateMemberUid mListener;
        private DialogFragment mDialog;

        AssociateUsbHandler(DialogFragment dialog, UpdateMemberUid listener) {
            this.mDialog = dialog;
            this.mListener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == CcidConstants.MSG_CARD_INSERTED) {
                Target card = (Target) msg.obj;
                String suid = card.getSuid();
                // Rejects a UID that is null, shorter than 14 characters or ends in eight zeros,
                // closing the dialog without linking the card. The check runs before padding, so a
                // padded 14-character UID is never judged by its added "00".
                if (suid == null || suid.length() < 14 || suid.endsWith("00000000")) {
                    Log.w("LOTablet", "UID ignored: " + suid);
                    mDialog.dismiss();
                } else {
                    Log.d("LOTablet", suid);

                    // A 14-character UID such as "04A1B2C3D4E5F6" becomes the 16-character
                    // "04A1B2C3D4E5F600"; longer UIDs are kept as they are.
                    if (suid.length() == 14)
                        suid = suid + "00";

                    ContentCard contentCard = null;
                    if (msg.obj instanceof ContentCard) {
                        contentCard = (ContentCard) msg.obj;
                    }
                    mListener.updateMemberUid(suid, card.getChipType(), card.getSystemType(), contentCard);
                    mDialog.dismiss();
                }
            } else if (msg.what == CcidConstants.MSG_READER_UNPLUGGED) {
                Toast.makeText(mDialog.getActivity(), mDialog.getString(R.string.usb_readerunplugged), Toast.LENGTH_SHORT).show();
                mDialog.dismiss();
            } else {
                Toast.makeText(mDialog.getActivity(), mDialog.getString(R.string.usb_readerunplugged), Toast.LENGTH_SHORT).show();
                mDialog.dismiss();
            }
        }
    }
}
