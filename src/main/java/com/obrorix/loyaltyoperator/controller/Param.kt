/*
 * Immutable value holder of three required strings and three nullable codes.
 */
package com.obrorix.loyaltyoperator.controller

data class Param(
    val typeComp: String,
    val paramValue: String,
    val paramName: String,
    val campaignGroupCode: String?,
    val subType: String?,
    val fidProgramCode: String?
) {
}
