package com.obrorix.loyaltyoperator.fragments

import android.nfc.NfcAdapter
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.DialogFragment

import com.obrorix.loyaltyoperator.TestReader

/**
 * Fragment capable de gérer des scans NFC avec le [TestReader] :
 * hérite du dialog fragment et implémente [TestReader.CallBack].
 *
 * Les descendants ont à [TestReader.CallBack.onBLECard] pour pouvoir intercepter les données
 * d'une carte sans contact. Ils peuvent également indiquer dans quels cas il ne faut *pas*
 * désactiver la puce NFC lorsqu'on quitte l'écran : voir [mayDisableNFC] et [disableNFC].
 */
abstract class NFCFragment : DialogFragment(), TestReader.CallBack {

    /**
     * Stays null below KitKat (API 19), where reader mode is not available.
     */
    private var testReader: TestReader? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            testReader = TestReader(context, this)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reader mode follows resume and pause, so only the screen in the foreground receives
        // cards.
        enableNFC()
    }

    override fun onPause() {
        super.onPause()
        disableNFC()
    }

    /**
     * Activation du mode lecture du lecteur NFC.
     */
    protected fun enableNFC() {
        Log.d("NFCFragment", "enableNFC")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // getDefaultAdapter returns null on devices without NFC, which makes this a no-op.
            // Only NFC-A tags are read, and the NDEF probe is skipped.
            NfcAdapter.getDefaultAdapter(context)?.enableReaderMode(
                activity,
                testReader,
                NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK or NfcAdapter.FLAG_READER_NFC_A,
                null
            )
        }
    }

    /**
     * Désactivation du mode lecture du lecteur NFC.
     * Certains écrans nécessitent de garder la puce active : un descendant peut l'indiquer
     * en faisant [mayDisableNFC] renvoyer `false`.
     */
    protected fun disableNFC() {
        // A descendant returning false keeps reader mode active after pause; the next onResume
        // enables it again.
        if (!mayDisableNFC()) return
        Log.d("NFCFragment", "disableNFC")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            NfcAdapter.getDefaultAdapter(context)?.disableReaderMode(activity)
        }
    }

    /**
     * Indique si on est autorisé à désactiver la puce NFC lorsqu'on quitte l'écran.
     * Si on revient à la scène, la puce sera redémarrée (méthode [onResume] appelée).
     * Par défaut vaut toujours `true`, cf. [disableNFC].
     */
    open fun mayDisableNFC() = true
}
