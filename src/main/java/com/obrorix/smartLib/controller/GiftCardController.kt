/*
 * Reads, creates and records credit or debit events for gift cards through ObrorixApiBuilder,
 * using proceed for lookups and persist for writes. Credit and debit both go through
 * addOrRemoveCredits, which persists a GiftCardEvent that references the card by card number. The
 * event type string from Action marks whether the amount is added or removed.
 */
package com.obrorix.smartLib.controller

import android.content.Context
import com.obrorix.smartLib.api.ObrorixApiBuilder
import com.obrorix.smartLib.api.ObrorixApiReturn
import com.obrorix.smartLib.bean.FidelityCard
import com.obrorix.smartLib.bean.GiftCard
import com.obrorix.smartLib.bean.GiftCardEvent
import com.obrorix.smartLib.bean.Group
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException
import com.obrorix.smartLib.toUnit
import org.json.JSONException
import org.json.JSONObject

object GiftCardController {


    /**
     * ac is the exact value sent as the event's "type".
     */
    private enum class Action(val ac: String) { ADD("addCredit"), USE("addDebit") }

    /**
     * Unlike the fidelity lookup, the uid is sent as "uid" and the group filter is nested as
     * globalGroup, then or, then id and id_equal. A JSONException propagates unchanged.
     */
    @Throws(ObrorixUnexpectedException::class, JSONException::class)
    fun getCard(context: Context, group: Group, cardNumber: String?, uid: String?): GiftCard? {
        val builder = ObrorixApiBuilder(GiftCard::class.java, context)
        if (cardNumber != null) builder.addParam("cardnumber", cardNumber)
        if (uid != null) builder.addParam("uid", uid)

        val globalGroup = JSONObject()
        if (group.globalGroup != null) {
            globalGroup.put("id", group.globalGroup!!.toInt())
        }
        if (group.associationGroup != null) {
            globalGroup.put("id_equal", group.associationGroup!!.toInt())
        }

        // For a group with globalGroup 3 and associationGroup 5, the param sent under
        // "globalGroup" is {"or": {"id": 3, "id_equal": 5}}.
        val or = JSONObject()
        or.put("or", globalGroup)
        builder.addParam("globalGroup", or)

        val l = builder.proceed()
        return l.toUnit()
    }

    /**
     * Throws IllegalArgumentException unless systemType is "OBRORIX_GIFTCARD"; only the cardnumber
     * is copied, and the member is linked by id when fmId is given.
     */
    fun createGiftCard(context: Context, fidelityCard: FidelityCard, fmId: String? = null): ObrorixApiReturn {
        require(fidelityCard.systemType == "OBRORIX_GIFTCARD") { "le fidelityCard en entré doit être de type GIFTCARD : $fidelityCard" }
        val builder = ObrorixApiBuilder(GiftCard::class.java, context)
        builder.addParam("cardnumber", fidelityCard.cardnumber)
        if (fmId != null) builder.addParam("member", JSONObject().put("id", fmId))
        return builder.persist()
    }

    /**
     * montant is passed on as given; no sign or range check happens here.
     */
    @Throws(ObrorixUnexpectedException::class, JSONException::class)
    fun credit(context: Context, giftCard: GiftCard, montant: Float): ObrorixApiReturn {
        return addOrRemoveCredits(context, giftCard, montant, Action.ADD)
    }

    /**
     * The amount is sent unchanged, not negated; only the "addDebit" type marks it as a removal.
     */
    @Throws(ObrorixUnexpectedException::class, JSONException::class)
    fun debit(context: Context, giftCard: GiftCard, montant: Float): ObrorixApiReturn {
        return addOrRemoveCredits(context, giftCard, montant, Action.USE)
    }

    @Throws(ObrorixUnexpectedException::class, JSONException::class)
    private fun addOrRemoveCredits(context: Context, giftCard: GiftCard, montant: Float, action: Action): ObrorixApiReturn {
        val builder = ObrorixApiBuilder(GiftCardEvent::class.java, context)
        val ref = JSONObject()
        ref.put("cardnumber", giftCard.cardnumber)
        // The card is referenced by its card number under loadFromKeys rather than by id, so the
        // event's card is identified only by giftCard.cardnumber.
        val cardReference = JSONObject()
        cardReference.put("loadFromKeys", ref)
        builder.addParam("card", cardReference)
        builder.addParam("type", action.ac)
        builder.addParam("fvalue", montant)
        builder.addParam("comment", "")
        return builder.persist()
    }
}
