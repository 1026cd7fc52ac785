package com.obrorix.smartLib

import com.obrorix.smartLib.exceptions.ErrorCodes
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException

/**
 * The single element of a query result: null when the list is empty, the element when there is
 * one. More than one throws ObrorixUnexpectedException API_GIFTCARD_CARDNUMBER_NOT_UNIQUE (1007),
 * as a card number or uid must name one card.
 */
@Throws(ObrorixUnexpectedException::class)
fun <T> List<T>.toUnit(): T? {
    return when (size) {
        0 -> null
        1 -> this[0]
        else -> throw ObrorixUnexpectedException(ErrorCodes.API_GIFTCARD_CARDNUMBER_NOT_UNIQUE, "toUnit", "$size elements where one was expected")
    }
}
