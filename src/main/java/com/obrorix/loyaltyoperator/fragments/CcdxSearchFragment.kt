package com.obrorix.loyaltyoperator.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar

import com.obrorix.badger.targets.ClessCard
import com.obrorix.badger.targets.Target
import com.obrorix.loyaltyoperator.R
import com.obrorix.loyaltyoperator.thread.CcdxCreateCard
import com.obrorix.loyaltyoperator.thread.CcdxGetCard
import com.obrorix.loyaltyoperator.util.LoUtil
import com.obrorix.smartLib.bean.FidelityMember
import com.obrorix.smartLib.bean.GiftCard
import com.obrorix.smartLib.bean.Group
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException
import com.obrorix.smartLib.util.display

/**
 * Ecran de recherche ou de création d'une carte cadeau.
 * Soit on passe par la saisie d'un numéro soit par le scan d'un support.
 *
 * On peut accéder à ce fragment directement ou via un membre.
 */
class CcdxSearchFragment : NFCFragment() {

    /**
     * The factory stores only the member id; a fragment created without arguments searches for a
     * card without linking a member.
     */
    companion object {
        private const val argMember = "argMember"

        /**
         * @param fm ce membre sera affecté à la carte recherchée/créée.
         */
        fun instantiate(fm: FidelityMember): CcdxSearchFragment {
            return CcdxSearchFragment().also {
                it.arguments = Bundle().also { b -> b.putString(argMember, fm.id) }
            }
        }
    }

    /**
     * A null or blank value means lookup only; otherwise the card is created or linked for this
     * member.
     */
    private var fmId: String? = null
    private lateinit var group: Group

    /**
     * Set once a card is found, so that leaving this screen for the card screen keeps NFC reader
     * mode on. It is never reset in this class.
     */
    private var cardFound = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.ccdx_search, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Missing arguments give null here, which selects the lookup-only path in loadGiftCard.
        fmId = arguments?.getString(argMember)
        Log.d("CcdxSearchFragment", "onActivityCreated, fmId = $fmId")
        this.group = LoUtil.getConnectedGroup(requireContext())

        // Start idle: button visible and loader hidden.
        setLoading(false)

        requireView().findViewById<Button>(R.id.btnOk).setOnClickListener {
            val cardNumber = requireView().findViewById<EditText>(R.id.edtNumCarte).text.toString()
            // A blank number marks the field with an error and starts no request.
            if (!cardNumber.isNullOrBlank()) loadGiftCard(cardNumber, viaNFC = false)
            else {
                requireView().findViewById<EditText>(R.id.edtNumCarte).error =
                    getString(R.string.Param_isMandatory)
                requireView().findViewById<EditText>(R.id.edtNumCarte).requestFocus()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Le dialogue occupe tout l'écran
        dialog?.window?.attributes?.apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.MATCH_PARENT
            dialog?.window?.attributes = this
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // NFC
    /////////////////////////////////////////////////////////////////////////////////////

    override fun onBLECard(target: Target?) {
        Log.d("CcdxSearchFragment", "onBLECard")
        // The reader callback can arrive off the main thread, and dialogs and fragment
        // transactions must run on it.
        this@CcdxSearchFragment.requireActivity().runOnUiThread {
            when (target) {
                null -> LoUtil.showErrorDialog(
                    activity,
                    getString(R.string.error_card_unknown)
                )
                is ClessCard -> loadGiftCard(target.cardNumber, uid = target.suid, viaNFC = true)
                else -> loadGiftCard(null, uid = target.suid, viaNFC = true)
            }
        }
    }

    /**
     * True until a card is found. After that, the pause caused by the replace skips disableNFC.
     */
    override fun mayDisableNFC() = !cardFound

    /**
     * Lance une recherche de carte cadeau à partir de son numéro et/ou de son suid.
     * La recherche est lancée via [CcdxGetCard] si on n'a pas besoin de lier
     * un membre à la carte, ou sinon via [CcdxCreateCard].
     */
    private fun loadGiftCard(cardNumber: String? = null, uid: String? = null, viaNFC: Boolean) {
        // A number or a uid starts a request. Only when both are null is the unknown-card dialog
        // shown.
        (cardNumber ?: uid)?.let {
            // A blank member id gives a plain lookup, otherwise a create-or-link. The last two
            // lambdas toggle the loader around the request.
            if (fmId.isNullOrBlank()) CcdxGetCard(
                requireContext(), group, { gf -> onGetCardSuccess(gf, viaNFC) }, ::onError, { setLoading(true) }, { setLoading(false) }
            ).execute(cardNumber, uid)
            else CcdxCreateCard(
                requireContext(), group, fmId!!, { gf -> onCreateCardSuccess(gf, viaNFC) }, ::onError, { setLoading(true) }, { setLoading(false) }
            ).execute(cardNumber, uid)
        } ?: kotlin.run {
            LoUtil.showErrorDialog(activity, getString(R.string.error_card_unknown))
        }
    }

    /**
     * Une carte cadeau a été trouvée via le numéro de carte ou le suid :
     * on lance l'écran de gestion d'une carte cadeau existante ([CcdxFragment]).
     */
    private fun onGetCardSuccess(gf: GiftCard, viaNFC: Boolean) {
        Log.d("CcdxSearchFragment", "onGetCardSuccess")
        // Must be set before the replace below, because the resulting onPause checks
        // mayDisableNFC.
        cardFound = true
        val ccdxFragment = CcdxFragment.instantiate(gf, viaNFC)
        fragmentManager?.beginTransaction()?.replace(R.id.frameLayout2, ccdxFragment)?.commit()
    }

    /**
     * Une [GiftCard] a été créée :
     * on affiche un dialogue d'affichage de la carte créée.
     */
    private fun onCreateCardSuccess(gf: GiftCard, viaNFC: Boolean) {
        val tr = fragmentManager?.beginTransaction()
        fragmentManager?.findFragmentByTag("ccdx_search")?.let { tr?.remove(it) }
        tr?.addToBackStack(null)?.commit()
        // The result is shown as a dialog tagged "ccdx" rather than replacing this fragment.
        CcdxFragment.instantiate(gf, viaNFC).show(requireFragmentManager(), "ccdx")
    }

    /** Une erreur est survenue */
    private fun onError(e: ObrorixUnexpectedException) {
        // The error is displayed anchored on the OK button's view.
        e.display(requireView().findViewById(R.id.btnOk))
        Log.e("CcdxSearchFragment", "Erreur", e)
    }

    /**
     * Affiche & masque les éléments pour refléter un état de chargement :
     * loader activé & bouton désactivé ou inversemment.
     */
    private fun setLoading(loading: Boolean) {
        // Loader and button are mutually exclusive, so no second request can be started while one
        // is running.
        if(loading) {
            requireView().findViewById<ProgressBar>(R.id.progressBar3).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.btnOk).visibility = View.GONE
        } else {
            requireView().findViewById<ProgressBar>(R.id.progressBar3).visibility = View.GONE
            requireView().findViewById<Button>(R.id.btnOk).visibility = View.VISIBLE
        }
    }
}
