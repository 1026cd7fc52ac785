/*
 * Turns an ObrorixUnexpectedException or a plain message into feedback for the user on Android.
 * The View and Dialog overloads take the context from their argument and pass it to the Context
 * overload. That overload builds the text with errorMessage and picks the form from the
 * exception's isImportant flag. The String overload then shows either a modal AlertDialog or a
 * long Toast. The optional action runs only after the dialog closes, and never on the toast path.
 */
package com.obrorix.smartLib.util

import android.app.Dialog
import android.content.Context
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.obrorix.smartLib.R
import com.obrorix.smartLib.exceptions.ErrorCodes
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException

class DisplayErrorsKt {
    companion object {
        private const val TAG = "DisplayErrorsKt"

        @JvmStatic
        @JvmOverloads
        fun display(e: ObrorixUnexpectedException?, v: View?, action: (() -> Unit)? = null) {
            // A null view gives a null context, which the String overload logs and otherwise
            // ignores.
            display(e, v?.context, action)
        }

        @JvmStatic
        @JvmOverloads
        fun display(e: ObrorixUnexpectedException?, v: Dialog?, action: (() -> Unit)? = null) {
            display(e, v?.context, action)
        }

        @JvmStatic
        @JvmOverloads
        fun display(e: ObrorixUnexpectedException?, context: Context?, action: (() -> Unit)? = null) {
            // A null exception gives an empty message and important false, so a non-null context
            // shows an empty toast.
            display(errorMessage(e, context), context, action, e?.isImportant ?: false)
        }

        @JvmStatic
        @JvmOverloads
        fun display(message: String, context: Context?, action: (() -> Unit)? = null, important: Boolean = false) {
            // With no context, nothing is shown and the action is never run.
            if (context==null) {Log.w(TAG,"Imposssible d'effectuer l'action car le context est null"); return}

            if (important) {
                val builder = AlertDialog.Builder(context)

                builder.setMessage(message)
                    .setPositiveButton(android.R.string.ok) { dialog, _ ->

                        dialog.dismiss()
                        // dismiss() does not fire the cancel listener, so the action runs once
                        // whichever way the dialog closes.
                        action?.invoke()
                    }
                    .setOnCancelListener {
                        // Back press or an outside touch cancels the dialog, and the caller's
                        // action still runs.
                        action?.invoke()
                    }

                val alert = builder.create()
                alert.show()
            }
            else {
                val toast: Toast = Toast.makeText(context, message, Toast.LENGTH_LONG)
                toast.show()
            }
        }

        @JvmStatic
        fun errorMessage(e: ObrorixUnexpectedException?, context: Context?): String {
            // Both null checks return an empty string rather than throwing, and the display path
            // then shows that text.
            if (e==null) {Log.w(TAG,"Imposssible d'effectuer l'action car l'exception est null"); return ""}
            if (context==null) {Log.w(TAG,"Imposssible d'effectuer l'action car le context est null"); return ""}

            // Each known code maps to its own localized string. Any other code falls to
            // errorUnknown, filled with the code and the exception's tag as format arguments.
            return when(e.errorCode) {
                ErrorCodes.API_CONNECTION_ERROR -> {context.getString(R.string.errorConnectedButNoInternet)}
                ErrorCodes.API_RETURN_WRONG_LOGIN_PWD -> {context.getString(R.string.errorLoginPassword)}
                ErrorCodes.API_NO_MEMBER_FOUNDED -> {context.getString(R.string.errorNoMemberFounded)}
                ErrorCodes.API_NO_MEMBER_FOUNDED_BY_CARD_NUMBER -> {context.getString(R.string.errorNoMemberByCardNumber)}
                ErrorCodes.API_NO_GIFTCARD_FOUNDED -> {context.getString(R.string.errorNoGiftCardFounded)}
                ErrorCodes.API_GIFTCARD_STATUS_NOT_VALID -> {context.getString(R.string.errorGiftCardStatusNotValid)}
                ErrorCodes.API_GIFTCARD_ALREADY_USE -> {context.getString(R.string.errorGiftCardAlreadyUse)}
                else -> {context.getString(R.string.errorUnknown, e.errorCode, e.tag)}
            }
        }
    }
}
