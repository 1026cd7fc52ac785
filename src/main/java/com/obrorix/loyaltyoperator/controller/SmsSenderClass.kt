/*
 * Immutable value holder of three strings and an integer.
 */
package com.obrorix.loyaltyoperator.controller

data class SmsSenderClass(
    val stopNumber: String,
    val msgQuality: Int,
    val lastError: String,
    val lastStatus: String
) {
}
