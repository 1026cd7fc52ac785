/*
 * Resolves exactly one loyalty member from search criteria on a background thread. It hands that
 * member, or an error, to a GetFidelityMemberListener on the UI thread. doInBackground loads all
 * matching members and turns every outcome other than a single match into an
 * ObrorixUnexpectedException wrapped in a Resource. onPostExecute then only branches on the status
 * to call processGetFidelityMember or processError.
 */
package com.obrorix.loyaltyoperator.thread;

import android.content.Context;
import android.os.AsyncTask;

import com.obrorix.loyaltyoperator.listener.GetFidelityMemberListener;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.common.Criteria;
import com.obrorix.smartLib.controller.FidelityMemberController;
import com.obrorix.smartLib.exceptions.ErrorCodes;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.Resource;

import java.lang.ref.WeakReference;
import java.util.List;

public class GetAssocMemberByCardnumber extends AsyncTask<Criteria, Void, Resource<FidelityMember>> {

    private GetFidelityMemberListener mListener;
    /**
     * Held weakly, so a running task does not keep the Context from being collected; get() may
     * then return null, and that value is passed to the controller as is.
     */
    private WeakReference<Context> mContext;
    private static final String TAG = "GetAssocMemberByCardnumber";

    public GetAssocMemberByCardnumber(Context c, GetFidelityMemberListener listener) {
        mContext = new WeakReference<>(c);
        mListener = listener;
    }

    @Override
    protected Resource<FidelityMember> doInBackground(Criteria... params) {
        try {
            List<FidelityMember> members = FidelityMemberController.loadMembers(mContext.get(), params);
            // Three outcomes get separate error codes: a null result, no match, and more than one
            // match; for example, three matches throw API_NO_MEMBER_FOUNDED with "(3)" in the
            // message.
            if (null == members) {
                throw new ObrorixUnexpectedException(ErrorCodes.EXCEPTION_NULL, TAG, "le resultat est null");
            } else if(members.size() == 0) {
                throw new ObrorixUnexpectedException(ErrorCodes.API_NO_MEMBER_FOUNDED_BY_CARD_NUMBER, TAG, "le membre recherché n'existe pas");
            } else if (members.size() != 1) {
                throw new ObrorixUnexpectedException(ErrorCodes.API_NO_MEMBER_FOUNDED, TAG, "il y a plusieurs resultats (" + members.size() + ") pour le meme membre");
            } else {
                return Resource.success(members.get(0));
            }
        } catch(ObrorixUnexpectedException e) {
            return Resource.error(e);
        }
    }

    @Override
    protected void onPostExecute(Resource<FidelityMember> fidelityMemberResource) {
        super.onPostExecute(fidelityMemberResource);

        // Runs on the UI thread after doInBackground; OK carries the single member and ERROR the
        // exception.
        switch (fidelityMemberResource.status) {
            case OK:
                mListener.processGetFidelityMember(fidelityMemberResource.data);
                break;
            case ERROR:
                mListener.processError(fidelityMemberResource.e);
                break;
        }
    }
}
