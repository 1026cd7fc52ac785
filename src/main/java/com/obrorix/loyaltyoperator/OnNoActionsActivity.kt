/*
 * An abstract activity base that closes itself after a period without user interaction. It gives
 * the inherited timer a fixed 60-second inactivity length and an action whose onFinish plays a
 * slide transition and finishes the activity.
 */
package com.obrorix.loyaltyoperator

import android.os.Build

import com.obrorix.loyaltyoperator.util.TimerActivity
import com.obrorix.loyaltyoperator.util.TimerNoActivity

abstract class OnNoActionsActivity : TimerActivity(false) {

    companion object {
        protected const val defaultInactivity: Long = 60
    }

    private val inactivitySeconds = defaultInactivity

    override fun doOnInactivity(): TimerNoActivity.Action {
        return object : TimerNoActivity.Action {
            override fun onFinish() {
                // isDestroyed exists only from API level 17 (JELLY_BEAN_MR1), so on older devices
                // onFinish does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (!isDestroyed) {
                        overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_right);
                        finish()
                    }
                }
            }
        }
    }

    override fun getInactivitySeconds(): Long {
        return inactivitySeconds
    }
}
