/*
 * Counts the loyalty members matching the given criteria on a background thread and reports the
 * number, or the failure, to a GetCountMembersListener on the UI thread. The count and any
 * ObrorixUnexpectedException reach onPostExecute inside a Resource, whose status picks
 * processCountMembers or processError.
 */
package com.obrorix.loyaltyoperator.thread;

import android.content.Context;
import android.os.AsyncTask;

import com.obrorix.loyaltyoperator.listener.GetCountMembersListener;
import com.obrorix.smartLib.common.Criteria;
import com.obrorix.smartLib.controller.FidelityMemberController;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.Resource;

import java.lang.ref.WeakReference;

public class GetCountMembers extends AsyncTask<Criteria, Void, Resource<Integer>> {

    /**
     * Weakly held; the Context read from it in doInBackground may be null if it has already been
     * collected.
     */
    private WeakReference<Context> mContext;
    private GetCountMembersListener mListener;

    public GetCountMembers(Context context, GetCountMembersListener listener) {
        mContext = new WeakReference<>(context);
        mListener = listener;
    }

    @Override
    protected Resource<Integer> doInBackground(Criteria... params) {
        Resource<Integer> result;

        try {
            // An ObrorixUnexpectedException from the count becomes an error result, so
            // onPostExecute receives a Resource instead of the exception.
            result = Resource.success(FidelityMemberController.countMembers(mContext.get(), params));
        } catch(ObrorixUnexpectedException e) {
            result = Resource.error(e);
        }

        return result;
    }

    @Override
    protected void onPostExecute(Resource<Integer> integerResource) {
        super.onPostExecute(integerResource);
        // Runs on the UI thread; OK's data is the Integer that countMembers returned, and ERROR's
        // is the caught exception.
        switch(integerResource.status) {
            case OK:
                mListener.processCountMembers(integerResource.data);
                break;
            case ERROR:
                mListener.processError(integerResource.e);
                break;
        }
    }
}
