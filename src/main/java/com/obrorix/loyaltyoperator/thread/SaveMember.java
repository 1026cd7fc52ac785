/*
 * Saves a fidelity member for a user on a background thread, then reloads it by id. The listener
 * receives that reloaded version together with the raw save return.
 */
package com.obrorix.loyaltyoperator.thread;

import android.content.Context;
import android.os.AsyncTask;

import com.obrorix.loyaltyoperator.listener.SaveMemberListener;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.User;
import com.obrorix.smartLib.controller.FidelityMemberController;
import com.obrorix.smartLib.exceptions.ErrorCodes;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.Resource;

import java.lang.ref.WeakReference;

public class SaveMember extends AsyncTask<FidelityMember, Void, Resource<FidelityMember>> {

    private static final String TAG = "SaveMember";

    private SaveMemberListener listener;
    private User mUser;
    /**
     * Written in doInBackground and read in onPostExecute. AsyncTask runs those two in order, so
     * the listener sees the value from this run.
     */
    private ObrorixApiReturn mReturn;

    private WeakReference<Context> context;

    public SaveMember(Context context, User user, SaveMemberListener listener) {
        this.context = new WeakReference<>(context);
        this.mUser = user;
        this.listener = listener;
    }

    @Override
    protected Resource<FidelityMember> doInBackground(FidelityMember... fidelityMembers) {
        FidelityMember fm = fidelityMembers[0];

        try {
            mReturn = FidelityMemberController.save(context.get(), mUser, fm);

            // The reload looks up the id held by the object passed in. A null result becomes an
            // error, so the OK branch never hands null to the listener.
            FidelityMember result = FidelityMemberController.get(context.get(), fm.getId());

            if (result == null) {
                throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_NULL, TAG, "fm est null alors qu'il ne devrait pas");
            }
	        return Resource.success(result);

        } catch (ObrorixUnexpectedException e) {
	        return Resource.error(e);
        }
    }

    @Override
    protected void onPostExecute(Resource<FidelityMember> result) {
        super.onPostExecute(result);

        switch (result.status) {

            case ERROR:
                listener.processError(result.e);
                break;

            case OK:
                // The save return travels with the reloaded member only here. The error path
                // passes just the exception.
                listener.processSaveMember(result.data, mReturn);
                break;

        }
    }

}
