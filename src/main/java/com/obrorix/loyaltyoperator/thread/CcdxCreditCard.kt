/*
 * Background task that credits or debits one gift card by an amount, with the direction fixed by
 * the Action given at construction. process calls the matching GiftCardController method and turns
 * an "ERROR" reply into an ObrorixUnexpectedException. A successful ObrorixApiReturn reaches
 * onCallingSuccess, which passes the action, the card and the reply to the caller's three-argument
 * callback.
 */
package com.obrorix.loyaltyoperator.thread

import android.content.Context
import com.obrorix.smartLib.api.ObrorixApiReturn
import com.obrorix.smartLib.bean.GiftCard
import com.obrorix.smartLib.controller.GiftCardController
import com.obrorix.smartLib.exceptions.ErrorCodes
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException
import com.obrorix.smartLib.util.Resource
import java.lang.ref.WeakReference

class CcdxCreditCard(
    context: Context,
    val giftCard: GiftCard,
    private val action: Action,
    private val onSuccess: (Action, GiftCard, ObrorixApiReturn) -> Unit,
    onFailure: (ObrorixUnexpectedException) -> Unit,
    onStart: () -> Unit,
    onComplete: () -> Unit,
) : AsyncTaskV2<Float, ObrorixApiReturn>(
    // success is dispatched through onCallingSuccess, so the base callback keeps its default
    onError = onFailure,
    onStart = onStart,
    onComplete = onComplete
) {

    /**
     * Selects the controller call in process; the same value is passed back to onSuccess, so one
     * callback can handle both directions.
     */
    enum class Action {
        CREDIT, DEBIT
    }

    private val context: WeakReference<Context> = WeakReference(context)

    /**
     * result.data is asserted non-null with !!; process declares a non-null return type.
     */
    override fun onCallingSuccess(result: Resource<ObrorixApiReturn>) {
        onSuccess(action, giftCard, result.data!!)
    }

    @Throws(ObrorixUnexpectedException::class)
    override fun process(params: Array<out Float>): ObrorixApiReturn {
        // Exactly one amount is accepted; zero amounts or several amounts throw before any
        // controller call.
        if (params.size != 1) throw ObrorixUnexpectedException(ErrorCodes.EXCEPTION_ILLEGAL_ARGUMENT, "CcdxCreditCard", "On doit passer le montant en param")
        val amount = params[0]

        val aar = when (action) {
            Action.CREDIT -> GiftCardController.credit(context.get()!!, giftCard, amount)
            Action.DEBIT -> GiftCardController.debit(context.get()!!, giftCard, amount)
        }

        if (aar.code == "ERROR") {
            // Only errorCode 3014 gets its own code. Any other error, including a null errorCode,
            // falls to API_RETURN_ERROR_UNKNOWN, which carries only the reply's message.
            when (aar.errorCode) {
                "3014" -> throw ObrorixUnexpectedException(ErrorCodes.API_GIFTCARD_CARDNUMBER_NOT_UNIQUE, "CcdxCreditCard", "Le numéro de carte cadeau n'est pas unique dans les GiftCard.")
                else -> throw ObrorixUnexpectedException(ErrorCodes.API_RETURN_ERROR_UNKNOWN, "CcdxCreditCard", "Impossible de créditer ou débiter la carte cadeaux : [${aar.message}]")
            }
        }

        return aar
    }
}
