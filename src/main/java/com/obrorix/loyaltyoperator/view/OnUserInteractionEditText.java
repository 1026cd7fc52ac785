/*
 * An EditText that reports each text change to its Activity through onUserInteraction, so typing
 * counts as user activity the way touches do; text set by code through setText triggers it as
 * well.
 */
package com.obrorix.loyaltyoperator.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class OnUserInteractionEditText extends AppCompatEditText {
    public OnUserInteractionEditText(Context context) {
        super(context);
    }

    public OnUserInteractionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnUserInteractionEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        try {
            ((Activity) getContext()).onUserInteraction();
        }catch (Exception e){
            // the context may not be an Activity
        }
        // The Activity is told first, then the superclass runs its own handling of the change.
        super.onTextChanged(text, start, before, after);
    }
}
