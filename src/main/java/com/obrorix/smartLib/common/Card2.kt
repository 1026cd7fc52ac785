/*
 * Immutable value holder for a card's images, description, stamp count and tags.
 */
package com.obrorix.smartLib.common

data class Card2(
    val urlBackground: String,
    val urlLogo: String,
    val urlStamp: String,
    val description: String,
    val nbStamps: Int,
    val tags:String
)
