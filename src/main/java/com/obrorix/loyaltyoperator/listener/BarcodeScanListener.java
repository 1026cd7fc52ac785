/*
 * Marker interface adding nothing to the barcode library's IScanResultHandler callback.
 */
package com.obrorix.loyaltyoperator.listener;

import com.abhi.barcode.frag.libv2.IScanResultHandler;

public interface BarcodeScanListener extends IScanResultHandler {
	
}
