/*
 * Shows a gift card's balance, number and status, and lets the operator credit or debit it by
 * typing an amount, tapping a preset credit amount, or using the whole balance. onActivityCreated
 * reads the card and NFC flag from the arguments, loads the connected user and group, and hides
 * the credit or debit card when the user lacks that credential. It then calls onGetCardSuccess,
 * which builds one credit and one debit CcdxCreditCard task bound to that card and wires the
 * buttons. Every operation goes through processOperation, which refuses non-ACTIVE cards and asks
 * for a CVV first unless the card came from NFC. A successful operation refetches the card with
 * CcdxGetCard, whose result re-enters onGetCardSuccess, so the tasks and displayed values are
 * rebuilt from the fresh card.
 */
package com.obrorix.loyaltyoperator.fragments

import android.app.ProgressDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.obrorix.badger.targets.Target
import com.obrorix.loyaltyoperator.R
import com.obrorix.loyaltyoperator.controller.CompParamController
import com.obrorix.loyaltyoperator.dialog.CcdxCVVDialogFragment
import com.obrorix.loyaltyoperator.thread.CcdxCreditCard
import com.obrorix.loyaltyoperator.thread.CcdxGetCard
import com.obrorix.loyaltyoperator.thread.GetLov
import com.obrorix.loyaltyoperator.util.LoUtil
import com.obrorix.smartLib.api.ObrorixApiReturn
import com.obrorix.smartLib.bean.GiftCard
import com.obrorix.smartLib.bean.Group
import com.obrorix.smartLib.bean.User
import com.obrorix.smartLib.exceptions.ErrorCodes
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException
import com.obrorix.smartLib.util.ObrorixUtil
import com.obrorix.smartLib.util.display
import kotlin.TypeCastException

class CcdxFragment: NFCFragment() {

    companion object {
        private const val TAG = "CcdxFragment"
        private const val NFC = "nfc"

        private const val ARGS_GiftCard = "giftCard"
        /**
         * The card is stored as a Serializable and the NFC flag as a boolean; onActivityCreated
         * reads both back, and the flag decides whether the CVV dialog is skipped.
         */
        fun instantiate(giftCard: GiftCard, viaNFC: Boolean) = CcdxFragment().apply {
            arguments = Bundle().apply {
                putSerializable(ARGS_GiftCard, giftCard)
                putBoolean(NFC, viaNFC)
            }
        }
    }

    private lateinit var currency: String
    /**
     * When this parameter is null or blank, loadLov hides the preset amount list and keeps the
     * free-entry fields.
     */
    private var lovID: String? = null
    private var canAddCredit = false
    private var canUseCredit = false

    private lateinit var user: User
    private lateinit var group: Group
    private var isNFC = false
    private var progress: ProgressDialog? = null

    /**
     * Both tasks are recreated on every onGetCardSuccess, so each holds the card as of the last
     * fetch; processOperation reads the card from the task it is given.
     */
    private lateinit var creditAsync: CcdxCreditCard
    private lateinit var debitAsync: CcdxCreditCard

    private lateinit var adapter: CcdxItemAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.ccdx_main, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.d(TAG, "onActivityCreated")

        // The non-null cast requires the fragment to be created through instantiate; missing
        // arguments make this line throw.
        val card = arguments?.getSerializable(ARGS_GiftCard) as GiftCard
        isNFC = arguments?.getBoolean(NFC, false) ?: false

        user = LoUtil.getConnectedUser(requireContext())
        group = LoUtil.getConnectedGroup(requireContext())

        adapter = CcdxItemAdapter(this::onClickLovItem)
        currency = ObrorixUtil.getCurrency(group.defaultCurrency)
        // Group-scoped parameter giving the id of the value list that supplies preset credit
        // amounts.
        lovID = CompParamController.getParamValue(context, group.id, "GIFTCARD_PROGRAM", "giftcard.addCredit.LOVID")
        canAddCredit = CompParamController.isCredentialUsable(requireContext(), user, "giftcard.addCredit")
        canUseCredit = CompParamController.isCredentialUsable(requireContext(),user,"giftcard.useCredit")

        Log.d(TAG,"lovID : $lovID")
        Log.d(TAG,"canAddCredit : $canAddCredit")
        Log.d(TAG,"canUseCredit : $canUseCredit")

        requireView().findViewById<RecyclerView>(R.id.recyclerViewMontantsAjout).adapter = adapter
        requireView().findViewById<TextView>(R.id.currencySymbol).text = currency

        // INVISIBLE keeps the card's space in the layout, so the other card does not move.
        if (!canAddCredit) {
            requireView().findViewById<CardView>(R.id.cardAddCredit).visibility = View.INVISIBLE
        }
        if (!canUseCredit) {
            requireView().findViewById<CardView>(R.id.cardRemoveCredit).visibility = View.INVISIBLE
        }

        // The first display goes through the same method used after each successful operation, so
        // initial setup and refresh behave the same.
        onGetCardSuccess(card)
    }

    override fun onResume() {
        super.onResume()
        // When the fragment is shown as a dialog, its window is stretched to fill the screen in
        // both directions.
        val params = dialog?.window?.attributes
        params?.width = ViewGroup.LayoutParams.MATCH_PARENT
        params?.height = ViewGroup.LayoutParams.MATCH_PARENT
        dialog?.window?.attributes = params ?: throw TypeCastException("null cannot be cast to non-null type android.view.WindowManager.LayoutParams")
    }

    /**
     * Badge reads are only logged, so presenting another card while this screen is open does not
     * change the card shown.
     */
    override fun onBLECard(card: Target) {
        Log.d(TAG, "Protection badgeage")
    }

    private fun onGetCardSuccess(card: GiftCard) {
        Log.d(TAG, "onGetCardSuccess : $card")
        debitAsync = CcdxCreditCard(requireContext(), card, CcdxCreditCard.Action.DEBIT,
            this::onSuccess, this::onError,
            { setLoading(true) }, { setLoading(false) })

        creditAsync = CcdxCreditCard(requireContext(), card, CcdxCreditCard.Action.CREDIT,
            this::onSuccess, this::onError,
            { setLoading(true) }, { setLoading(false) })

        requireView().findViewById<TextView>(R.id.txtCredit).text = card.credit.toString()

        requireView().findViewById<TextView>(R.id.txtCardNumber).text =
            resources.getString(
                R.string.ccdx_titre_num_carte, card.cardnumber)
        requireView().findViewById<TextView>(R.id.statusCarte).text = card.status
        // Any status other than exactly "ACTIVE" is shown in red; processOperation uses the same
        // string test to block operations.
        requireView().findViewById<TextView>(R.id.statusCarte).setTextColor(resources.getColor(if (card.status == "ACTIVE") R.color.green else R.color.red))

        requireView().findViewById<TextView>(R.id.txtToutUtiliser).text = resources.getString(R.string.ccdx_tout_utiliser, card.credit.toString(), currency)

        requireView().findViewById<Button>(R.id.btnAjouter).setOnClickListener {
            // Empty or non-numeric input gives null and the click does nothing; for example "12.5"
            // credits 12.5, while "12,5" does not parse and is ignored.
            val montant = requireView().findViewById<EditText>(R.id.edtAjouter).text.toString().toFloatOrNull()
            if (montant != null) {
                processOperation(creditAsync, montant)
            }
        }

        // Called on every refresh, so the preset list is fetched again after each operation.
        loadLov(lovID)

        requireView().findViewById<Button>(R.id.btnUtiliser).setOnClickListener {
            val montant = requireView().findViewById<EditText>(R.id.edtUtiliser).text.toString().toFloatOrNull()
            if (montant != null) {
                processOperation(debitAsync, montant)
            }
        }
        requireView().findViewById<CardView>(R.id.cvToutUtiliser).setOnClickListener {
            // Debits the credit as displayed at the last fetch, not a value re-read at click time.
            processOperation(debitAsync, card.credit)
        }
    }

    private fun onClickLovItem(item: String) {
        // Preset items arrive as strings; one that does not parse as a number is ignored.
        val montant = item.toFloatOrNull()
        if (montant != null) {
            processOperation(creditAsync, montant)
        }
    }

    private fun onError(e: ObrorixUnexpectedException) {
        display(e, requireView().findViewById(R.id.txtCredit))
    }

    /**
     * The action and return code are only logged; refetching by card number refreshes the balance,
     * status and both tasks.
     */
    private fun onSuccess(action: CcdxCreditCard.Action, card: GiftCard, retour: ObrorixApiReturn) {
        Log.d(TAG, "onSuccess: $action, ${retour.code}")
        CcdxGetCard(requireContext(), group, this::onGetCardSuccess, this::onError,
            { setLoading(true) }, { setLoading(false) })
            .execute(card.cardnumber, null)
    }

    private fun loadLov(lovId: String?) {

        val onSuccess = { items: List<String> ->
            Log.d(TAG, "onSuccess loadLov")
            val recycler = requireView().findViewById<RecyclerView>(R.id.recyclerViewMontantsAjout)
            recycler.visibility = View.VISIBLE
            adapter.setItems(items)
        }

        // A blank id counts as absent: only the list is hidden and the free-entry fields stay
        // visible.
        if (lovId.isNullOrBlank()) {

            requireView().findViewById<RecyclerView>(R.id.recyclerViewMontantsAjout).visibility = View.GONE
        }
        else {
            // The list stays hidden until the fetch succeeds, because only the onSuccess lambda
            // makes it visible.
            GetLov(requireContext(), onSuccess, this::onError).execute(lovId)

            // Hidden right away, before the preset list arrives, so neither entry method shows
            // until the fetch returns.
            requireView().findViewById<androidx.constraintlayout.widget.Group>(R.id.groupeChampLibre).visibility = View.GONE
        }
    }

    private fun setLoading(active: Boolean) {
        if (!active) {
            progress?.dismiss()
        }
    }

    /**
     * Holds the preset amounts as strings and passes a tapped one to the onClick given by the
     * fragment.
     */
    private class CcdxItemAdapter(private val onClick: (item: String) -> Unit) : RecyclerView.Adapter<CcdxItemAdapter.CcdxItemHolder>() {
        private val data = ArrayList<String>()

        override fun getItemCount(): Int {
            return data.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CcdxItemHolder {
            return CcdxItemHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.ccdx_item, parent, false),
                onClick)
        }

        override fun onBindViewHolder(holder: CcdxItemHolder, position: Int) {
            holder.display(data[position])
        }

        /**
         * Replaces the whole content and redraws every row, since the list is reloaded whole on
         * each refresh.
         */
        fun setItems(items: List<String>) {
            data.clear()
            data.addAll(items)
            notifyDataSetChanged()
        }

        class CcdxItemHolder(private val view: View, private val onClick: (item: String) -> Unit) : RecyclerView.ViewHolder(view) {

            private val txt = view.findViewById<TextView>(R.id.textView15)

            fun display(montant: String) {
                txt.text = montant

                // The listener is set again on each bind, so a recycled row reports the amount it
                // currently shows.
                view.setOnClickListener {
                    onClick(montant)
                }
            }
        }
    }

    private fun processOperation(ccdxCreditCard: CcdxCreditCard, montant: Float) {
        val card = ccdxCreditCard.giftCard
        // For a non-ACTIVE card the error is shown anchored on the currency symbol view and no
        // task runs.
        if (card.status != "ACTIVE") {
            display(ObrorixUnexpectedException(ErrorCodes.API_GIFTCARD_STATUS_NOT_VALID, TAG, "Le status de la carte ne lui permet pas de faire d'opération"), requireView().findViewById(R.id.currencySymbol))
        }
        else {
            // An NFC-read card skips the CVV check; otherwise the task runs only if the dialog
            // reports a valid CVV, and a false result does nothing.
            if (isNFC) {
                ccdxCreditCard.execute(montant)
            } else {
                val fm = fragmentManager
                // Without a fragment manager the dialog cannot be shown, so the operation is
                // silently dropped.
                if (fm != null) {
                    CcdxCVVDialogFragment.instantiate(card) { valid ->
                        if (valid) {
                            ccdxCreditCard.execute(montant)
                        }
                    }
                        .show(fm, "dialogCcdx")
                }
            }
        }
    }

    /**
     * These lifecycle overrides only add logging on top of the parent behaviour.
     */
    override fun onStart() {
        super.onStart()
        Log.d(TAG, "onStart()")
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop()")
    }
}
