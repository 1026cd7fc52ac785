/*
 * Contract for a view that takes a FidelityMember, exposes a Context and refreshes its fields.
 */
package com.obrorix.loyaltyoperator.view;

import android.content.Context;

import com.obrorix.smartLib.bean.FidelityMember;

public interface IShowMember {
    public void setMember(FidelityMember member);
    public Context getMContext();
    public void updateFields();
}
