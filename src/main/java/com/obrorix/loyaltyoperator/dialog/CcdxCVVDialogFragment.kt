/*
 * Dialog that asks the user for a gift card's CVV and reports the outcome through the caller's
 * callback. `instantiate` puts the card into the fragment's arguments and the callback into the
 * constructor. `onCreateView` inflates the layout, and `onActivityCreated` reads the card back and
 * wires both buttons. A matching entry closes the dialog and reports true, and the other button
 * closes it and reports false. A wrong entry only shows an error, so the user can retry.
 */
package com.obrorix.loyaltyoperator.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.obrorix.loyaltyoperator.R
import com.obrorix.smartLib.bean.GiftCard

/**
 * The default callback gives the no-argument constructor that the system uses to re-create the
 * dialog; a re-created dialog has lost its caller and reports to no one.
 */
class CcdxCVVDialogFragment(val callback: (Boolean) -> Unit = {}) : DialogFragment() {

    companion object {
        private const val ARGS_GiftCard =  "giftCard_dialog"

        fun instantiate (giftCard: GiftCard, callback: (Boolean) -> Unit): CcdxCVVDialogFragment {
            val ccdxCVVDialogFragment = CcdxCVVDialogFragment(callback)
            Bundle().also {
                // The card travels in the arguments bundle, which the system restores on
                // re-creation.
                it.putSerializable(ARGS_GiftCard, giftCard)
                ccdxCVVDialogFragment.arguments = it
            }
            return ccdxCVVDialogFragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return LayoutInflater.from(requireContext()).inflate(R.layout.ccdx_cvv_dialog, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Without the bundle entry this cast of null throws, so the fragment must come from
        // `instantiate`.
        val giftCard = arguments?.getSerializable(ARGS_GiftCard) as GiftCard

        requireView().findViewById<Button>(R.id.button).setOnClickListener {
            val text = requireView().findViewById<EditText>(R.id.editText)
            // The entered text is compared exactly, with no trimming, against the card's `cvv2`.
            if (text.text.toString() == giftCard.cvv2){
                dismiss()
                callback.invoke(true)
            }else{
                // A mismatch leaves the callback uncalled and the dialog open.
                requireView().findViewById<TextView>(R.id.textView12).text = "Mauvais CVV"
                requireView().findViewById<TextView>(R.id.textView12).visibility = View.VISIBLE
            }
        }

        requireView().findViewById<Button>(R.id.button2).setOnClickListener {
            dismiss()
            callback.invoke(false)
        }

    }
}
