/*
 * Shows a dialog listing nearby Wi-Fi networks, with a switch that turns Wi-Fi on or off and a
 * coloured status card. onActivityCreated builds a WifiController and registers two observers. The
 * scan observer fills the list and refreshes the card. The Wi-Fi state observer syncs the switch
 * and then either rescans or clears the list. The card checks internet access on the IO
 * dispatcher, applies the result on the main thread and fetches the public IP once. Tapping a row
 * opens the nested connection dialog. onDestroyView drops the observers and unregisters the
 * controller.
 */
package com.obrorix.smartLib.wifi

import android.net.wifi.ScanResult
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.obrorix.smartLib.R
import com.obrorix.smartLib.util.ObrorixUtil
import com.thanosfisherman.wifiutils.WifiUtils
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WifiFragment : DialogFragment() {

    /**
     * A new controller is created in each onActivityCreated, and every observer, scan and status
     * check goes through it.
     */
    internal lateinit var wifiController: WifiController
    private lateinit var myView: View
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var switchWifi: Switch
    private lateinit var adapter: WifiAdapter

    // Variables pour la mise à jour du status
    internal lateinit var cardView: CardView
    /**
     * Only manageCardview writes these views. ipAddress keeps its text once it has been fetched,
     * and that text decides whether the IP is requested again.
     */
    internal lateinit var status: TextView
    internal lateinit var message: TextView
    internal lateinit var ipAddress: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        myView = LayoutInflater.from(requireContext()).inflate(R.layout.wifi_fragment, container, false)
        return  myView
    }

    /**
     * Views are looked up here, so myView must already be set by onCreateView. The controller must
     * exist before the adapter, because the adapter is given one of its methods.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Recuperation de l'activity
        val activity = requireActivity()

        // Instanciation WifiController
        wifiController = WifiController(activity)

        // Recuperation des elements de la vue
        recyclerView = myView.findViewById(R.id.recyclerView)
        progressBar = myView.findViewById(R.id.progressBar)
        switchWifi = myView.findViewById(R.id.switchWifi)
        cardView  = myView.findViewById(R.id.cardView)
        status = myView.findViewById(R.id.txt_status)
        message = myView.findViewById(R.id.txt_message)
        ipAddress = myView.findViewById(R.id.ipAddress)

        // Instanciation du recycler view
        adapter = WifiAdapter(wifiController::getSSIDConnected ,::onClickItem)
        recyclerView.adapter = adapter

        // On affiche le progress bar du RecyclerView
        progressBar.visibility = View.VISIBLE
        // The switch is set before its listener is attached at the end of this method, so this
        // initial value does not call changeWifiState.
        switchWifi.isChecked = wifiController.isWifiEnabled()

        // Ajout des observers
        wifiController.addObserverScan {
            // Lorsque le wifi a été scanné
            if (wifiController.isWifiEnabled())
                // Results that arrive after Wi-Fi was turned off are dropped, so the list stays
                // empty as the state observer left it.
                adapter.setData(it)

            progressBar.visibility = View.GONE
            manageCardview()
        }

        wifiController.addObserverWifiState {
            // When the state really changes, setting isChecked fires the switch listener, which
            // passes the same value back to changeWifiState.
            switchWifi.isChecked = it
            if (it) {
                // The spinner stays visible until the scan observer hides it.
                wifiController.scan()
                progressBar.visibility = View.VISIBLE
            }
            else
                adapter.setData(listOf())
        }

        // Sur changement d'etat du switch
        switchWifi.setOnCheckedChangeListener { _, isChecked ->
            wifiController.changeWifiState(isChecked)
        }

        // On scan pour initialiser la recherche
        wifiController.scan()
        // This draws the card once before the first scan answers.
        manageCardview()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Observers are removed first, so no callback reaches views that are being torn down.
        wifiController.removeAllObserver()
        // Each view creates its own controller, whose receiver goes with the view.
        wifiController.unregister()
    }

    // Fonction pour detruire le fragment sans detruire les observers
    fun specialDestroy() { super.onDestroyView() }


    // Fonction pour gerer la mise a jour du status
    private fun manageCardview() {
        // There are three outcomes. The card is red when Wi-Fi is off and green when internet is
        // reachable. Otherwise it is orange, split by whether the controller reports the literal
        // "<unknown ssid>" (no network) or a named network (connected without internet).
        if (!wifiController.isWifiEnabled()) {
            cardView.setCardBackgroundColor(resources.getColor(R.color.cardview_rouge))
            status.text = resources.getString(R.string.wifi_status_wifi_not_activated)
            message.text = resources.getString(R.string.wifi_message_wifi_not_activated)
            ipAddress.visibility = View.GONE
        } else {
            // These scopes are created on each call and are not tied to the fragment's lifecycle,
            // which is why the UI block checks isAdded.
            val ioScope = CoroutineScope(Dispatchers.IO)
            val uiScope = CoroutineScope(Dispatchers.Main)
            ioScope.launch {
                // The callback's answer is moved to the main dispatcher before any view is
                // touched.
                wifiController.isConnectedToInternet {
                    uiScope.launch {
                        // The dialog may be gone by the time the check answers.
                        if (!isAdded) return@launch
                        if (it) {
                            cardView.setCardBackgroundColor(resources.getColor(R.color.cardview_vert))
                            status.text =
                                resources.getString(R.string.wifi_status_wifi_ok)
                            message.text = resources.getString(R.string.wifi_message_wifi_ok)
                            ipAddress.visibility = View.VISIBLE
                            // Recuperation de l'adresse IP publique si elle n'est pas encore affichee
                            if (ipAddress.text == null || ipAddress.text == "") {
                                // Network I/O runs on a plain thread. The address passes through
                                // ObrorixUtil.loadUrlWithPref with the fragment's context, and the
                                // response body with its newlines removed is shown as the IP. Any
                                // exception is swallowed, which leaves the field empty so the next
                                // green refresh tries again.
                                Thread {
                                    try {
                                        val ip =
                                            URL(ObrorixUtil.loadUrlWithPref(requireContext(), "https://checkip.amazonaws.com/")).readText()
                                                .replace("\n", "")
                                        // Views are changed on the main thread only
                                        ipAddress.post { ipAddress.text = ip }
                                    } catch (exception: Exception) {
                                    }
                                }.start()
                            }
                        }
                        // Wifi active mais aucun reseau connecte
                        else if(wifiController.getSSIDConnected() == "<unknown ssid>") {
                            // Orange also covers the case where Wi-Fi is on but no network is
                            // joined.
                            cardView.setCardBackgroundColor(resources.getColor(R.color.cardview_orange))
                            status.text =
                                resources.getString(R.string.wifi_status_wifi_not_connected)
                            message.text = resources.getString(R.string.wifi_message_wifi_not_connected)
                            ipAddress.visibility = View.GONE
                        }
                        else {
                            // A named network without internet gets the same orange card but
                            // different texts.
                            cardView.setCardBackgroundColor(resources.getColor(R.color.cardview_orange))
                            status.text =
                                resources.getString(R.string.wifi_status_wifi_connected_no_internet)
                            message.text = resources.getString(R.string.wifi_message_wifi_connected_no_internet)
                            ipAddress.visibility = View.GONE
                        }
                    }
                }
            }
        }
    }

    // Fonction lorsque l'on touche un reseau wifi : demande de connexion
    private fun onClickItem(wifi: ScanResult) {

        // This writes the tapped SSID to standard output.
        println("clic sur : ${wifi.SSID}")

        // fragmentManager is null when the fragment is detached, and the tap then does nothing.
        fragmentManager?.let {
            WifiConnectionFragment.newInstance(wifi.SSID).show(it, "WifiConnectionFragment")
        }
    }

    // Classe representant l'Adapter du RecyclerView
    private class WifiAdapter( private val ssidConnected : () -> String, private val onClick: (ScanResult) -> Unit) : RecyclerView.Adapter<WifiAdapter.WifiViewHolder>() {

        /**
         * The adapter owns this list. It is only ever replaced as a whole through setData.
         */
        private val data = mutableListOf<ScanResult>()

        // Classe representant le ViewHolder
        class WifiViewHolder(private val view: View, private val onClick: (ScanResult) -> Unit, private val ssidConnected: () -> String) : RecyclerView.ViewHolder(view){
            private val ssid : TextView = view.findViewById(R.id.ssid)
            private val lock : ImageView = view.findViewById(R.id.img_lock)
            private val connected: TextView = view.findViewById(R.id.txt_connected)

            // Afficher des variables dans la vue
            fun display(scanResult: ScanResult) {
                ssid.text = scanResult.SSID
                // INVISIBLE rather than GONE keeps the icon's space, so rows stay aligned. Only
                // networks whose security() is OPEN hide the lock.
                lock.visibility =  if (scanResult.security() == WifiController.WifiSecurity.OPEN) View.INVISIBLE else View.VISIBLE
                // The label shows only when the row's SSID exactly equals the string the
                // controller returns at bind time.
                connected.visibility = if (scanResult.SSID != ssidConnected()) View.GONE else View.VISIBLE
                // The listener is set again on every bind so that a recycled row always reports
                // its current ScanResult.
                view.setOnClickListener { onClick(scanResult) }
            }
        }

        override fun getItemCount(): Int = data.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WifiViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.wifi_fragment_item, parent, false)
            return WifiViewHolder(view, onClick, ssidConnected)
        }

        override fun onBindViewHolder(holder: WifiViewHolder, position: Int) {
            holder.display(data[position])
        }

        // Fonction pour remplacer les données du RecyclerView
        fun setData(d : List<ScanResult>) {
            // Clearing and copying replaces the whole contents, and notifyDataSetChanged redraws
            // every row. An empty list empties the view.
            data.clear()
            data.addAll(d)
            notifyDataSetChanged()
        }
    }

    // Classe du fragment lors de la connexion à un reseau wifi
    class WifiConnectionFragment : DialogFragment() {

        /**
         * This comes from the "ssid" argument and falls back to an empty string when arguments are
         * missing.
         */
        private lateinit var ssid: String
        private lateinit var myView: View
        private lateinit var box: TextView
        private lateinit var mdp: EditText
        private lateinit var btn: Button
        private lateinit var progressBar: ProgressBar
        private lateinit var msgErreur: TextView

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            ssid = arguments?.getString("ssid") ?: ""
            myView = LayoutInflater.from(requireContext()).inflate(R.layout.wifi_fragment_connect, container, false)
            return  myView
        }

        override fun onActivityCreated(savedInstanceState: Bundle?) {
            super.onActivityCreated(savedInstanceState)
            // Recuperation des elements de la vue
            box = myView.findViewById(R.id.txt_box)
            mdp = myView.findViewById(R.id.edt_mdpBox)
            btn = myView.findViewById(R.id.btn_connect)
            progressBar = myView.findViewById(R.id.progressBar2)
            msgErreur = myView.findViewById(R.id.txt_msgErreur)
            box.text = ssid
            progressBar.visibility = View.INVISIBLE
            msgErreur.visibility = View.GONE

            btn.setOnClickListener {
                // Taps are blocked while an attempt runs, so only one connection is started at a
                // time.
                btn.isClickable = false
                progressBar.visibility = View.VISIBLE
                // The typed password is sent with a 6000 ms timeout, and the outcome goes to
                // connectionResult.
                WifiUtils.withContext(requireContext()).connectWith(ssid, mdp.editableText.toString()).setTimeout(6000).onConnectionResult (::connectionResult).start()
            }
        }

        /**
         * Success closes the dialog. Failure re-enables the button, hides the spinner and shows
         * the error text, which stays visible on later attempts until one succeeds.
         */
        fun connectionResult(result : Boolean){
            if (result) dismiss() else {
                btn.isClickable = true
                progressBar.visibility = View.INVISIBLE
                msgErreur.visibility = View.VISIBLE
            }
        }

        companion object {
            /**
             * The SSID is stored in the arguments bundle under "ssid", the key onCreateView reads.
             * Arguments are restored by the framework when the fragment is recreated.
             */
            fun newInstance(ssid: String): DialogFragment {
                val fragment = WifiConnectionFragment()
                val b = Bundle()
                b.putString("ssid", ssid)
                fragment.arguments = b
                return fragment
            }
        }
    }
}
