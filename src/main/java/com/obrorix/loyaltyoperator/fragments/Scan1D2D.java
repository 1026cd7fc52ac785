/*
 * Barcode scanner fragment that decodes only six formats, three 2D and three 1D, and hands each
 * result to the host activity.
 */
package com.obrorix.loyaltyoperator.fragments;

import android.app.Activity;
import android.os.Bundle;

import com.abhi.barcode.frag.libv2.BarcodeFragment;
import com.abhi.barcode.frag.libv2.IScanResultHandler;
import com.google.zxing.BarcodeFormat;

import java.util.EnumSet;

public class Scan1D2D extends BarcodeFragment {

    private IScanResultHandler mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onAttach runs before onCreate, so mListener is already set here; the host activity must
        // implement IScanResultHandler.
        setScanResultHandler(mListener);
        setDecodeFor(EnumSet.of(BarcodeFormat.QR_CODE, BarcodeFormat.AZTEC, BarcodeFormat.DATA_MATRIX,
                BarcodeFormat.EAN_13, BarcodeFormat.CODE_128, BarcodeFormat.CODE_39));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mListener = (IScanResultHandler) activity;
    }
}
