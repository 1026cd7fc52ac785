/*
 * Runs as an AsyncTaskV2 step that registers a gift card under fmId in three calls.
 * FidelityCardController.getGiftCard finds the card by number and PIN,
 * GiftCardController.createGiftCard registers it with fmId, and GiftCardController.getCard reads
 * it back so the caller receives the stored version rather than the lookup result. The four
 * callbacks pass unchanged to the base class, and only process is overridden.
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

/**
 * Creates the gift card under fmId, then returns it as re-read afterwards; every failure is thrown
 * as ObrorixUnexpectedException.
 */
class CcdxCreateCard(
    context: Context,
    private val group: Group,
    private val fmId: String,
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

    /**
     * Held weakly, and each use dereferences it with !!, so a Context that has been collected
     * raises NullPointerException instead of ObrorixUnexpectedException.
     */
    private val context: WeakReference<Context> = WeakReference(context)

    @Throws(ObrorixUnexpectedException::class)
    override fun process(params: Array<out String>): GiftCard? {
        // params must be [card number, PIN]; with fewer than two entries an index exception is
        // thrown before any controller call.
        val giftCardNumber = params[0]
        val pin = params[1]

        val giftCard = FidelityCardController.getGiftCard(context.get()!!, group, giftCardNumber, pin)
            ?: throw ObrorixUnexpectedException(ErrorCodes.API_NO_GIFTCARD_FOUNDED, "CcdxGetCard", "Aucune giftCard trouvée : [$giftCardNumber]")

        val aar = GiftCardController.createGiftCard(context.get()!!, giftCard, fmId)
        // Only the code "ERROR" counts as failure, and every errorCode branch throws, so only a
        // non-error reply reaches the re-read below.
        if (aar.code == "ERROR") {
            when (aar.errorCode) {
                "5001" -> throw ObrorixUnexpectedException(ErrorCodes.API_GIFTCARD_STATUS_NOT_VALID, "CcdxGetCard", "La carte n'est plus autorisée à faire des opérations (voir son status).")
                "43" -> throw ObrorixUnexpectedException(ErrorCodes.API_GIFTCARD_ALREADY_USE, "CcdxGetCard", "La carte est déjà assignée")
                else -> throw ObrorixUnexpectedException(ErrorCodes.API_RETURN_ERROR_UNKNOWN, "CcdxGetCard", "Impossible de créer la carte cadeaux : [${aar.errorCode}] - [${aar.message}]")
            }
        }

        // A null here, after a create that did not report an error, is thrown as
        // API_NO_GIFTCARD_FOUNDED rather than as a create error.
        return GiftCardController.getCard(context.get()!!, group, giftCardNumber, pin)
            ?: throw ObrorixUnexpectedException(ErrorCodes.API_NO_GIFTCARD_FOUNDED, "CcdxGetCard", "Bizarre, on vient de créer la carte et on ne peut pas la requeter...")
    }

}
