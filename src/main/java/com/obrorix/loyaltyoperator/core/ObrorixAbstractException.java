/*
 * Base checked exception that carries an application message apart from its cause. getMessage
 * returns that message, while getOriginalMessage returns the standard message built from the
 * cause. The constructor prints both to standard output.
 */
package com.obrorix.loyaltyoperator.core;

public abstract class ObrorixAbstractException extends Exception {
    private static final long serialVersionUID = 2276778448977861434L;
    
    private String obrorixMessage ;
        
    public ObrorixAbstractException(String msg, Throwable t) {
        super(t);
        obrorixMessage = msg;
        System.out.println(msg);
        if (t != null)
            System.out.println(t.getMessage());
    }
    
    public String getObrorixMessage() {
        return obrorixMessage;
    }

    @Override
    public String getMessage() {
        return obrorixMessage;
    }

    /**
     * With super(t), this is the cause's toString, or null when the cause is null.
     */
    public String getOriginalMessage() {
        return super.getMessage();
    }
    
    public void setObrorixMessage(String message) {
        obrorixMessage = message;
    }

}
