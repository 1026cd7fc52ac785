/*
 * Watches Wi-Fi for an Activity and forwards events to at most one scan observer and one state
 * observer. The constructor registers one BroadcastReceiver on the activity for scan-result,
 * Wi-Fi-state and connectivity broadcasts. Each event pushes a deduplicated, signal-sorted list of
 * the last scan results, and state changes also report on/off. Observers can be swapped at any
 * time because the receiver reads the fields on every broadcast. unregister must be called once
 * before the activity goes away. Other methods start scans, toggle Wi-Fi through WifiUtils, read
 * the current SSID and probe an HTTP endpoint for internet reachability.
 */
package com.obrorix.smartLib.wifi

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import com.obrorix.smartLib.URLFacto2
import com.obrorix.smartLib.util.BasicAuth
import com.obrorix.smartLib.util.ObrorixUtil
import com.thanosfisherman.wifiutils.WifiUtils

class WifiController(private val activity: Activity) {
    private val appContext: Context = activity.applicationContext
    private val wifiManager: WifiManager
    private val connectivityEvent : BroadcastReceiver
    /**
     * Single slots: setting an observer replaces the previous one, and null means events are
     * dropped.
     */
    private var observerScan:(((List<ScanResult>) -> Unit)?)=null
    private var observerState:(((Boolean) -> Unit)?)=null

    init {

        wifiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        connectivityEvent = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    WifiManager.SCAN_RESULTS_AVAILABLE_ACTION -> {
                        observerScan?.invoke(filtreWifi(wifiManager.scanResults))
                    }
                    WifiManager.WIFI_STATE_CHANGED_ACTION -> {
                        // Wi-Fi still turning on counts as on, so the switch does not turn it off again.
                        observerState?.invoke(wifiManager.isWifiEnabled || wifiManager.wifiState == WifiManager.WIFI_STATE_ENABLING)
                        observerScan?.invoke(filtreWifi(wifiManager.scanResults))
                    }
                    // Re-sends the last stored scan results; no new scan is started here.
                    ConnectivityManager.CONNECTIVITY_ACTION -> {
                        observerScan?.invoke(filtreWifi(wifiManager.scanResults))
                    }
                }
            }
        }

        val scanIntent = IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        val stateIntent = IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION)
        val netWorkIntent = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)

        // The same receiver is registered under three filters, and one unregisterReceiver call
        // removes all three registrations.
        activity.registerReceiver(connectivityEvent, scanIntent)
        activity.registerReceiver(connectivityEvent, stateIntent)
        activity.registerReceiver(connectivityEvent, netWorkIntent)
    }

    fun addObserverScan(obs: (List<ScanResult>) -> Unit) { observerScan=obs }
    fun addObserverWifiState(obs: (Boolean) -> Unit) { observerState=obs }
    fun removeAllObserver() { observerState=null; observerScan=null; }
    // Unregisters the receiver registered on the activity at creation.
    fun unregister() { activity.unregisterReceiver(connectivityEvent) }

    /**
     * Results are not returned here; they arrive later through the SCAN_RESULTS_AVAILABLE_ACTION
     * broadcast to observerScan.
     */
    fun scan() { wifiManager.startScan() }
    fun isWifiEnabled() = wifiManager.isWifiEnabled
    fun changeWifiState(enable: Boolean) {
        if (enable) WifiUtils.withContext(appContext).enableWifi()
        else WifiUtils.withContext(appContext).disableWifi()
    }
    /**
     * The SSID is reported wrapped in quotes when it is UTF-8, for example "Home" quoted becomes
     * Home; unquoted values pass through unchanged.
     */
    fun getSSIDConnected() = wifiManager.connectionInfo.ssid.removePrefix("\"").removeSuffix("\"")
    /**
     * Runs the request on the calling thread and reports through obs. It reports true after a
     * successful read and false on any exception from building, connecting or reading.
     */
    fun isConnectedToInternet(obs: (Boolean) -> Unit) {
        try {
            val build= URLFacto2.builder(ObrorixUtil.loadUrlWithPref(appContext, "https://api.example/apiv1/webapi.do?isup"))
                            .addRequestMethod(URLFacto2.RequestMethods.GET)
                            .addBasicAuth(BasicAuth("sample_user","",""))
                            .connect()
            // The body is discarded; only whether reading it succeeds matters.
            build.getString()
            obs(true)
        }
        catch (e: Exception) {
            obs(false)
        }
    }

    // Keeps the first result for each SSID, strongest signal first
    private fun filtreWifi(results: List<ScanResult>): List<ScanResult> {
        // Seen SSIDs, with null SSIDs treated as one key. For example, scan [A -70, B -50, A -40]
        // keeps A -70 and B -50, then sorts them as B, A, since a higher dBm level means a
        // stronger signal.
        val uniqueSSIDs = mutableListOf<String?>()
        return results
            .filter {
                if (!uniqueSSIDs.contains(it.SSID)) {
                    uniqueSSIDs.add(it.SSID)
                    true
                }
                else {
                    false
                }
            }
            .sortedByDescending { it.level }
    }


    /**
     * security() matches these names against ScanResult.capabilities, from IEEE8021X down to WEP,
     * and skips the last constant. OPEN must therefore stay last, and the order decides ties, for
     * example WPA2-PSK matches WPA2 before WPA.
     */
    enum class WifiSecurity {
        WEP, WPA, WPA2, WPA_EAP, IEEE8021X, OPEN
    }
}
