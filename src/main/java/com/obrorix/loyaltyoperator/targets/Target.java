/*
 * Abstract base holding a suid fixed at construction and a description that starts empty.
 */
package com.obrorix.loyaltyoperator.targets;

public abstract class Target {

    String suid;
    String description = "";

    public Target(String suid) {
        this.suid = suid;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {

        // A null argument is stored as this placeholder text instead.
        if (description == null) {
            description = "Unknown card";
        }
        this.description = description;
    }

    public String getSuid() {
        return this.suid;
    }
}
