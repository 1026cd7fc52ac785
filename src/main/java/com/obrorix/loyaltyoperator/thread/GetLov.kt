/*
 * Background task that returns the string list for one lovId. It loads that list through
 * LovController only when the preference stored under the lovId is empty, then reads it with
 * LovController.getStrings.
 */
package com.obrorix.loyaltyoperator.thread

import android.content.Context
import com.obrorix.smartLib.controller.LovController
import com.obrorix.smartLib.exceptions.ErrorCodes
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException
import com.obrorix.smartLib.util.ObrorixUtil
import java.lang.ref.WeakReference

class GetLov(
    context: Context,
    onSuccess: (List<String>) -> Unit,
    onError: (ObrorixUnexpectedException) -> Unit,
) : AsyncTaskV2<String, List<String>>(
    onSuccess, onError
) {
    private val context = WeakReference(context)

    override fun process(params: Array<out String>): List<String> {
        // Exactly one lovId is required; zero entries or several entries throw.
        if (params.size != 1) throw ObrorixUnexpectedException(ErrorCodes.EXCEPTION_ILLEGAL_ARGUMENT, "GetLov", "On doit passer le lovId en param")

        val lovId = params[0]

        if (lovId.isNullOrBlank()) {
            throw ObrorixUnexpectedException(ErrorCodes.EXCEPTION_ILLEGAL_ARGUMENT, "GetLov", "lovId ne doit pas être null ou vide !")
        }

        // A non-empty preference under lovId means the list is treated as already available, so
        // load is skipped.
        if (ObrorixUtil.isEmpty(ObrorixUtil.getPreferences(context.get()!!, lovId))) LovController.load(context.get(), lovId)

        return LovController.getStrings(context.get(), lovId)
    }

}
