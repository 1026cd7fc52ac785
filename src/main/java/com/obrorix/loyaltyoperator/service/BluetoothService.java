/*
 * Bound service that owns the BLE controller and the reader it discovers. A client binds, obtains
 * the service through LocalBinder, then calls connect(activity), which initialises a BLEController
 * and scans unless a reader is already stored. When the scan reports a reader, it is stored and
 * started with a BLEHandler wrapping this service. The activity and listener held here are exposed
 * through getters.
 */
package com.obrorix.loyaltyoperator.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.obrorix.badger.bluetooth.BLEController;
import com.obrorix.badger.bluetooth.BLEReader;
import com.obrorix.badger.bluetooth.BLEConstants;
import com.obrorix.loyaltyoperator.handler.BLEHandler;
import com.obrorix.loyaltyoperator.listener.BLEReaderListener;

public class BluetoothService extends Service {
    /**
     * Binder returned to clients so they can access this service directly.
     */
	public class LocalBinder extends Binder {
        public BluetoothService getService() {
            // Return this instance of BluetoothService so clients can call public methods
            return BluetoothService.this;
        }
    }

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();
    
    private BLEController bleCtrl;
    private BLEReader bleReader;
    private Activity mActivity;
    private BLEReaderListener mListener;
    
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
		
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
    /**
     * Creates a new controller on every call; a stored reader suppresses the scan, so clearing it
     * through setBleReader makes the next call scan again.
     */
    public void connect(Activity activity){
    	mActivity = activity;
    	bleCtrl = new BLEController(activity);
    	bleCtrl.init(mActivity);
    	
    	// If no reader is connected, scan.
    	if (bleReader == null){
    		scanForBLEReaders();
    	}
    }
    
    private void scanForBLEReaders(){
    	bleCtrl.scanForReader(new Handler() {
            // Only MSG_READER_FOUND is acted on; other scan messages are ignored.
            public void handleMessage(Message msg) {
                   if( msg.what==BLEConstants.MSG_READER_FOUND ){
                          Log.i("LOTablet", "Starting BLE Reader");
                          bleReader = (BLEReader)msg.obj;
                          bleReader.start(mActivity, new BLEHandler(BluetoothService.this));
                   }
            }
       });
    }
    
    public Activity getActivity(){
    	return mActivity;
    }

	public BLEReaderListener getBLEListener() {
		return mListener;
	}

	public void setBLEListener(BLEReaderListener mListener) {
		this.mListener = mListener;
	}

	public BLEReader getBleReader() {
		return bleReader;
	}

	public void setBleReader(Object bleReader2) {
		bleReader = null;
	}
}
