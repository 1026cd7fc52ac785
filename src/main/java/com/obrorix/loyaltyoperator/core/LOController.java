/*
 * Keeps one process-wide controller that owns the USB reader connection and a UDP server thread,
 * and passes Android Handlers on to each. The first create call builds the instance and connects
 * the readers; later calls only reconnect them. getInstance returns null until create has run. The
 * USB controller is static and shared by every caller, and destroy finishes it without clearing
 * the instance. The UDP handler is stored so that a server built later receives it.
 */
package com.obrorix.loyaltyoperator.core;

import android.content.Context;
import android.os.Handler;

import com.obrorix.loyaltyoperator.net.UDPServer;
import com.obrorix.loyaltyoperator.usb.USBController;

public class LOController {

    private static LOController instance = null;

    private UDPServer udpServer = null;
    private Handler udpHandler = null;

    private Context context = null;
    private static USBController usb = null;


    private LOController(Context _context) {
        context = _context;
        usb = new USBController(context);
        usb.connectReaders();
    }

    public static LOController create( Context _context) {
        if (instance == null)
            instance = new LOController( _context);
        else
            instance.refreshUsb();
        return instance;
    }

    public static LOController getInstance() {
        return instance;
    }

    public void refreshUsb() {
        if (usb != null) {
            usb.connectReaders();
        }
    }

    public void setUsbHandler(Handler _handler, String _codeGroup) {
        if (usb != null) {
            usb.setHandler(_handler, _codeGroup);
        }
    }

    public void removeUsbHandler(Handler _handler) {
        if (usb != null) {
            usb.removeHandler(_handler);
        }
    }

    public void startUdpServer() {
        // A terminated thread cannot be restarted, so a new server is built with the stored
        // handler.
        if (udpServer == null || udpServer.getState() == Thread.State.TERMINATED)
            udpServer = new UDPServer(udpHandler, context);
        // Checking isAlive avoids calling start on a running thread, which throws
        // IllegalThreadStateException.
        if (!udpServer.isAlive()) {
            udpServer.start();
        }
    }

    public void stopUdpServer() {
        if (udpServer != null && udpServer.isAlive()) {
            udpServer.stopThread();
            // Clearing the reference makes the next startUdpServer build a fresh thread.
            udpServer = null;
        }
    }

    public void setUdpHandler(Handler _handler) {
        udpHandler = _handler;
        if (udpServer != null)
            udpServer.setHandler(_handler);
    }

    public void removeUdpHandler() {
        udpHandler = null;
        if (udpServer != null)
            udpServer.setHandler(null);
    }

    public static void destroy() {
        if (usb != null)
            usb.finish();
    }

    /**
     * Returns 0 when there is no USB controller or no device list.
     */
    public int countUSBDevices() {
           if (usb != null && usb.getDevices() != null) {
               return usb.getDevices().size();
           }
           return 0;
       }
}
