/*
 * Wires a TimerNoActivity inactivity timer into the activity lifecycle. In onCreate, subclasses
 * decide whether a timer is created and supply its seconds and its action. The timer is reset on
 * resume and on each user interaction, stopped on pause, and stopped with its actions cleared on
 * destroy. When no timer was created, every hook does nothing.
 */
package com.obrorix.loyaltyoperator.util

import android.os.Bundle
import com.obrorix.loyaltyoperator.ObrorixActivity

abstract class TimerActivity(
    private val debug: Boolean = false
) : ObrorixActivity() {

    private var timerNoActivity: TimerNoActivity? = null

    protected abstract fun getInactivitySeconds(): Long
    abstract fun conditionForActivateTimer(): Boolean
    abstract fun doOnInactivity(): TimerNoActivity.Action

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getInactivitySeconds and doOnInactivity are called only when this condition is true.
        if (conditionForActivateTimer()) {
            val action: TimerNoActivity.Action = doOnInactivity()
            // A timer that already exists gets the new action added instead of being replaced.
            if (timerNoActivity == null) timerNoActivity =
                TimerNoActivity(getInactivitySeconds(), action)
            else timerNoActivity!!.addAction(action)
            if (debug) timerNoActivity!!.enableDebug()
        }
    }

    protected override fun onResume() {
        super.onResume()
        if (timerNoActivity != null) timerNoActivity!!.resetDelay()
    }

    protected override fun onPause() {
        super.onPause()
        if (timerNoActivity != null) timerNoActivity!!.stop()
    }

    protected override fun onDestroy() {
        super.onDestroy()
        if (timerNoActivity != null) {
            timerNoActivity!!.clearActions()
            timerNoActivity!!.stop()
        }
    }

    /**
     * Every touch or key event restarts the inactivity countdown.
     */
    override fun onUserInteraction() {
        super.onUserInteraction()
        if (timerNoActivity != null) timerNoActivity!!.resetDelay()
    }

    /**
     * Returns null when no timer was created.
     */
    protected fun stopTimer(): Unit? {
        return timerNoActivity?.stop()
    }

    protected fun resetTimer(): Unit? {
        return timerNoActivity?.resetDelay()
    }
}
