package com.obrorix.smartLib.util

import android.view.View
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException

// Top-level shortcuts to DisplayErrorsKt.display for Kotlin callers. They live in this file, not
// in DisplayErrors.kt, whose file facade would take the name of the class DisplayErrorsKt.

/**
 * Shows the error's message near v: a toast, or a dialog for an important error. A null view
 * only logs a warning.
 */
fun display(e: ObrorixUnexpectedException?, v: View?) {
    DisplayErrorsKt.display(e, v)
}

/**
 * Same as display(this, v). Its JVM name differs, as both compile to display(exception, view).
 */
@JvmName("displayThis")
fun ObrorixUnexpectedException.display(v: View?) {
    DisplayErrorsKt.display(this, v)
}
