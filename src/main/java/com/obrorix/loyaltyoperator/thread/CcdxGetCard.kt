/*
 * Background task that fetches a gift card by number and PIN and creates it on first use. It first
 * asks GiftCardController.getCard. Only when that returns null does it look the card up through
 * FidelityCardController, register it with createGiftCard (without the fmId that CcdxCreateCard
 * passes), map an "ERROR" reply to a specific ObrorixUnexpectedException, and read the card again.
 * process expects [number, PIN], and the callbacks pass unchanged to AsyncTaskV2.
 */
package com.obrorix.loyaltyoperator.thread

import android.content.Context
import com.obrorix.smartLib.bean.GiftCard
import com.obrorix.smartLib.bean.Group
import com.obrorix.smartLib.controller.FidelityCardController
import com.obrorix.smartLib.controller.GiftCardController
import com.obrorix.smartLib.exceptions.ErrorCodes
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException
import java.lang.ref.WeakReference

class CcdxGetCard(
    context: Context,
    private val group: Group,
    onSuccess: (GiftCard) -> Unit,
    onError: (ObrorixUnexpectedException) -> Unit,
    onStart: () -> Unit,
    onComplete: () -> Unit,
) : AsyncTaskV2<String, GiftCard>(
    onSuccess,
    onError,
    onStart,
    onComplete,
) {

    private val context: WeakReference<Context> = WeakReference(context)

    /**
     * Every controller call goes through here, so a collected Context surfaces as
     * NullPointerException at whichever step first needs it.
     */
    private fun requireContext(): Context = context.get()!!

    @Throws(ObrorixUnexpectedException::class)
    override fun process(params: Array<out String>): GiftCard? {
        val giftCardNumber = params[0]
        val pin = params[1]

        // Fast path: a card that already exists is returned without any create call.
        return GiftCardController.getCard(requireContext(), group, giftCardNumber, pin)
            ?: run {
                // Reached only when GiftCardController does not yet know the card.
                val giftCard = FidelityCardController.getGiftCard(requireContext(), group, giftCardNumber, pin)
                    ?: throw ObrorixUnexpectedException(ErrorCodes.API_NO_GIFTCARD_FOUNDED, "CcdxGetCard", "Aucune giftCard trouvée : [$giftCardNumber]")

                val aar = GiftCardController.createGiftCard(requireContext(), giftCard)
                if (aar.code == "ERROR") {
                    // 5001 and 43 get dedicated codes. Any other errorCode is reported with the
                    // message only, without the code itself.
                    when (aar.errorCode) {
                        "5001" -> throw ObrorixUnexpectedException(ErrorCodes.API_GIFTCARD_STATUS_NOT_VALID, "CcdxGetCard", "La carte n'est plus autorisée à faire des opérations (voir son status).")
                        "43" -> throw ObrorixUnexpectedException(ErrorCodes.API_GIFTCARD_ALREADY_USE, "CcdxGetCard", "La carte est déjà assignée")
                        else -> throw ObrorixUnexpectedException(ErrorCodes.API_RETURN_ERROR_UNKNOWN, "CcdxGetCard", "Impossible de créer la carte cadeaux : [${aar.message}]")
                    }
                }

                // This second read is the value of the run block, so the method either returns the
                // card just stored or throws.
                GiftCardController.getCard(requireContext(), group, giftCardNumber, pin)
                    ?: throw ObrorixUnexpectedException(ErrorCodes.API_NO_GIFTCARD_FOUNDED, "CcdxGetCard", "Bizarre, on vient de créer la carte et on ne peut pas la requeter...")
            }
    }

}
