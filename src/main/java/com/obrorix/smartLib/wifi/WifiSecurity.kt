@file:JvmName("WifiControllerKt")

package com.obrorix.smartLib.wifi

import android.net.wifi.ScanResult

// Checks every type except OPEN, from the last declared to the first
fun ScanResult.security(): WifiController.WifiSecurity {
    // With six values, i runs 4 to 0, so WPA2 is tested before its substring WPA.
    for (i in WifiController.WifiSecurity.values().size-2 downTo 0) {
        if (capabilities.contains(WifiController.WifiSecurity.values()[i].name))
            return WifiController.WifiSecurity.values()[i]
    }
    return WifiController.WifiSecurity.OPEN
}
