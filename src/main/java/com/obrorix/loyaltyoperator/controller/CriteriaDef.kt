/*
 * An empty class with no properties, used as the element type of CompParam's criteriaDef list.
 */
package com.obrorix.loyaltyoperator.controller

class CriteriaDef {
}
