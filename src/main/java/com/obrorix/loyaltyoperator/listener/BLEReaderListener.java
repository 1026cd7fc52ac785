/*
 * Receives BLEHandler's reader events: a state-icon drawable id, and each Target card read.
 */
package com.obrorix.loyaltyoperator.listener;

import com.obrorix.badger.targets.Target;

public interface BLEReaderListener {

	void changeBluetoothState(int imgId);
	
	void onBLECard(Target card);
	
}
