/*
 * Loads one page of members matching the given criteria and returns it to a
 * GetLimitedMembersListener. The caller sets the page offset with setStart before execute.
 * doInBackground reads that offset with the page-size constant and rejects a null list as an
 * error. onPostExecute routes the Resource by status to processLimitedMembers or processError.
 */
package com.obrorix.loyaltyoperator.thread;

import android.content.Context;
import android.os.AsyncTask;

import com.obrorix.loyaltyoperator.listener.GetLimitedMembersListener;
import com.obrorix.loyaltyoperator.util.ObrorixConstants;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.common.Criteria;
import com.obrorix.smartLib.controller.FidelityMemberController;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.Resource;

import java.lang.ref.WeakReference;
import java.util.List;

public class GetLimitedMembers extends AsyncTask<Criteria, Void, Resource<List<FidelityMember>>> {

    private WeakReference<Context> mContext;
    private GetLimitedMembersListener mListener;
    /**
     * Offset of the first row to load; it defaults to 0, so without setStart the first page is
     * fetched.
     */
    private int start = 0;

    private static final String TAG = "GetLimitedMembers";

    public GetLimitedMembers(Context context, GetLimitedMembersListener listener) {
        mContext = new WeakReference<>(context);
        mListener = listener;
    }

    /**
     * Must be called before execute, because doInBackground reads start on the worker thread; for
     * example, setStart(30) asks for the page beginning at offset 30.
     */
    public void setStart(int start) {
        this.start = start;
    }

    @Override
    protected Resource<List<FidelityMember>> doInBackground(Criteria... params) {
        try {
            // page of 15 members starting at the current offset
            List<FidelityMember> fidelityMembers = FidelityMemberController.loadLimitedMembers(mContext.get(), start, ObrorixConstants.LIMIT_ROW_COUNT, params);
            // An empty list is a valid page; only null is treated as an error.
            if (fidelityMembers == null) {
                throw new ObrorixUnexpectedException(
                        7,
                        TAG,
                        "Le fid member est null alors qu'il ne devrait pas");
            }

            return Resource.success(fidelityMembers);
        } catch(ObrorixUnexpectedException e) {
            return Resource.error(e);
        }
    }

    @Override
    protected void onPostExecute(Resource<List<FidelityMember>> listResource) {
        super.onPostExecute(listResource);
        switch (listResource.status) {
            case OK:
                mListener.processLimitedMembers(listResource.data);
                break;
            case ERROR:
                mListener.processError(listResource.e);
                break;
        }
    }
}
