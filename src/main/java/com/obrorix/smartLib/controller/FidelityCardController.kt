/*
 * Looks up fidelity cards through ObrorixApiBuilder. Each method builds a query from criteria and
 * can limit it to a group's global or association group through an "or" object. It then runs the
 * query with proceed. A JSONException raised while building the query is rethrown as
 * ObrorixUnexpectedException tagged with TAG.
 */
package com.obrorix.smartLib.controller

import android.content.Context
import com.obrorix.smartLib.api.ObrorixApiBuilder
import com.obrorix.smartLib.bean.FidelityCard
import com.obrorix.smartLib.bean.Group
import com.obrorix.smartLib.common.Criteria
import com.obrorix.smartLib.exceptions.ErrorCodes
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException
import com.obrorix.smartLib.toUnit
import org.json.JSONException
import org.json.JSONObject

object FidelityCardController {
    private const val TAG = "FidelityCardController"

    /**
     * Matches one field against one value. With a null group no group filter is sent, so cards
     * from every group can match.
     */
    @Throws(ObrorixUnexpectedException::class)
    operator fun get(mContext: Context, mGroup: Group?, field: String, value: String): List<FidelityCard> {
        try {
            val builder = ObrorixApiBuilder(FidelityCard::class.java, mContext)
            builder.addParam(Criteria(field, value))
            if (mGroup != null) {
                val globalgroups = JSONObject()
                // Android's JSONObject.put removes the key when the value is null, so a group
                // missing one of the two ids sends only the other.
                globalgroups.put("idGlobalGroup", mGroup.globalGroup as Any?)
                globalgroups.put("idGlobalGroup_equal", mGroup.associationGroup as Any?)
                builder.addParam("or", globalgroups)
            }
            return builder.proceed()
        } catch (e: JSONException) {
            throw ObrorixUnexpectedException(ErrorCodes.EXCEPTION_JSON, TAG, e)
        }
    }

    /**
     * Either cardNumber or uid may be null; if both are, only the type and group filters remain.
     * The result list is reduced to a single card or null.
     */
    @Throws(ObrorixUnexpectedException::class)
    fun getGiftCard(context: Context, group: Group, cardNumber: String?, uid: String?): FidelityCard? {
        try {
            val builder = ObrorixApiBuilder(FidelityCard::class.java, context)
            if (cardNumber != null) builder.addParam("cardnumber", cardNumber)
            if (uid != null) builder.addParam("rfid", uid)
            builder.addParam("systemType", "OBRORIX_GIFTCARD")

            val globalGroup = JSONObject()
            if (group.globalGroup != null) {
                globalGroup.put("idGlobalGroup", group.globalGroup!!.toInt())
            }
            if (group.associationGroup != null) {
                globalGroup.put("idGlobalGroup_equal", group.associationGroup!!.toInt())
            }
            // This is added even when the group has neither id, and then an empty "or" object is
            // sent.
            builder.addParam("or", globalGroup)
            val l = builder.proceed()
            return l.toUnit()
        } catch (e: JSONException) {
            throw ObrorixUnexpectedException(ErrorCodes.EXCEPTION_JSON, TAG, e)
        }

    }
}
