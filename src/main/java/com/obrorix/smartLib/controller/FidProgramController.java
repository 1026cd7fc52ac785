package com.obrorix.smartLib.controller;

import android.content.Context;

import com.obrorix.smartLib.api.ObrorixApiBuilder;
import com.obrorix.smartLib.bean.FidProgram;
import com.obrorix.smartLib.exceptions.ErrorCodes;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FidProgramController {

    private static final String TAG = "FidProgramController";

    /**
     * Queries the program by subtype through an object keyed by the server class name. Returns the
     * first match, or null when none matches; JSON errors are rethrown as
     * ObrorixUnexpectedException with code 6.
     */
    public static FidProgram getFidProgram(Context context,String subtype) throws ObrorixUnexpectedException{
        try {
            ObrorixApiBuilder<FidProgram> obrorixApiBuilder = new ObrorixApiBuilder<>(FidProgram.class, context, false);
            JSONObject clause = new JSONObject();
            JSONObject fidProgram = new JSONObject();
            clause.put("subtype", subtype);

            fidProgram.put("com.obrorix.fidelity.FidProgram", clause);
            obrorixApiBuilder.setObject(fidProgram);
            List<FidProgram> proceed = obrorixApiBuilder.proceed();
            return ObrorixUtil.isEmpty(proceed) ? null : proceed.get(0);
        } catch (JSONException e) {
            throw  new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_JSON, TAG, e);
        }
    }
}
