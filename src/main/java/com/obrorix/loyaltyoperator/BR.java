package com.obrorix.loyaltyoperator;

/**
 * A convenient class to expose generated variables 
 *
 */
public class BR {
    /**
     * Data binding id 0 (_all) stands for all bound variables.
     */
    public static final int _all = 0;
}
