/*
 * Concrete checked exception for processing failures; the one-argument form passes a null cause,
 * so getOriginalMessage then returns null.
 */
package com.obrorix.loyaltyoperator.core;

public class ObrorixProcessException extends ObrorixAbstractException {
    private static final long serialVersionUID = -9128512392479502443L;

    public ObrorixProcessException(String msg) {
        super(msg, null);
    }

    public ObrorixProcessException(String msg, Throwable t) {
        super(msg, t);
    }
}
