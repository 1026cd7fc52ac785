/*
 * Stand-in for com.abhi.barcode.frag.libv2.IScanResultHandler (BarcodeFragLibV2), written from
 * this project's callers.
 */
package com.abhi.barcode.frag.libv2;

/**
 * Receives each code a BarcodeFragment decodes, on the main thread.
 */
public interface IScanResultHandler {

    void scanResult(ScanResult result);
}
