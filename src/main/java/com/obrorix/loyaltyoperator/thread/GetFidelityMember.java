package com.obrorix.loyaltyoperator.thread;

import android.content.Context;
import android.os.AsyncTask;

import com.obrorix.loyaltyoperator.listener.GetFidelityMemberListener;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.controller.FidelityMemberController;
import com.obrorix.smartLib.exceptions.ErrorCodes;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.Resource;

import java.lang.ref.WeakReference;

/**
 * Looks up one member by id and reports it, or the failure, to the listener.
 */
public class GetFidelityMember extends AsyncTask<String, Void, Resource<FidelityMember>> {

    private WeakReference<Context> c;
    private GetFidelityMemberListener listener;
    private static final String TAG = "GetFidelityMember";

    public GetFidelityMember(Context c, GetFidelityMemberListener listener) {
        this.c = new WeakReference<>(c);
        this.listener = listener;
    }

    @Override
    protected Resource<FidelityMember> doInBackground(String... params) {
        // Callers must pass at least one member id; only the first is read.
        String memberId = params[0];
        Resource<FidelityMember> res;

        try {
            FidelityMember fm = FidelityMemberController.get(c.get(), memberId);
            // A null lookup result becomes error 7, so processGetFidelityMember is never called
            // with null.
            if (fm == null) {
                throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_NULL, TAG, "le fm est null alors qu'il ne devrait pas");
            }

            res = Resource.success(fm);
        } catch(ObrorixUnexpectedException e) {
            // Any ObrorixUnexpectedException from the lookup is passed on unchanged as the error.
            res = Resource.error(e);
        }


        return res;
    }

    @Override
    protected void onPostExecute(Resource<FidelityMember> fidelityMemberResource) {
        super.onPostExecute(fidelityMemberResource);

        switch (fidelityMemberResource.status) {
            case OK:
                listener.processGetFidelityMember(fidelityMemberResource.data);
                break;
            case ERROR:
                listener.processError(fidelityMemberResource.e);
                break;
        }
    }
}
