package com.obrorix.badger;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.obrorix.android.usb.CcidDevice;
import com.obrorix.badger.readers.Reader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one Reader per attached USB CCID reader, so that handlers registered on a reader stay
 * on it from one list to the next.
 */
public class ReadersController {

    private static ReadersController instance = null;

    /**
     * Readers by USB device name
     */
    private Map<String, Reader> readers = new HashMap<String, Reader>();

    private ReadersController() {
    }

    public static synchronized ReadersController getInstance() {
        if (instance == null) {
            instance = new ReadersController();
        }
        return instance;
    }

    /**
     * @param usbManager USB manager
     * @return The attached CCID readers (USB interface class 0x0B), possibly none
     */
    public synchronized List<CcidDevice> getDevicesList(UsbManager usbManager) {
        Map<String, Reader> attached = new HashMap<String, Reader>();
        List<CcidDevice> devices = new ArrayList<CcidDevice>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (isCcid(device)) {
                Reader reader = readers.get(device.getDeviceName());
                if (reader == null) {
                    reader = new Reader(usbManager, device);
                }
                attached.put(device.getDeviceName(), reader);
                devices.add(reader);
            }
        }
        readers = attached;
        return devices;
    }

    private static boolean isCcid(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CSCID) {
                return true;
            }
        }
        return false;
    }

}
