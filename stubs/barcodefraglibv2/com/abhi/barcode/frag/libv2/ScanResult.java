/*
 * Stand-in for com.abhi.barcode.frag.libv2.ScanResult (BarcodeFragLibV2), written from this
 * project's callers.
 */
package com.abhi.barcode.frag.libv2;

import com.google.zxing.Result;

/**
 * A decoded code: the zxing result (text, format, raw bytes).
 */
public class ScanResult {

    private final Result rawResult;

    public ScanResult(Result rawResult) {
        this.rawResult = rawResult;
    }

    public Result getRawResult() {
        return rawResult;
    }
}
