package com.obrorix.loyaltyoperator.thread;

import android.content.Context;
import android.os.AsyncTask;

import com.obrorix.loyaltyoperator.listener.GetMemberCouponsListener;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.bean.Sent;
import com.obrorix.smartLib.controller.SentController;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.Resource;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Loads the coupons sent to a member within a fixed group and reports them to a
 * GetMemberCouponsListener. The group is set at construction, while all execute arguments are
 * forwarded unchanged to SentController.getLOCoupons. Any ObrorixUnexpectedException becomes an
 * error Resource routed to processError.
 */
public class GetMemberCoupons extends AsyncTask<String, Void, Resource<List<Sent>>> {

    private final WeakReference<Context> contextWeakReference;
    /**
     * Final, so one task instance always queries the same group.
     */
    private final Group group;
    private final GetMemberCouponsListener listener;

    public GetMemberCoupons(Context context, Group g, GetMemberCouponsListener listener) {
        contextWeakReference = new WeakReference<>(context);
        group = g;
        this.listener = listener;
    }

    @Override
    protected Resource<List<Sent>> doInBackground(String... params) {
        try {
            List<Sent> sents = SentController.getLOCoupons(contextWeakReference.get(), group, params);
            // The list is wrapped as returned, without a null or emptiness check.
            return Resource.success(sents);
        } catch (ObrorixUnexpectedException e) {
            return Resource.error(e);
        }
    }

    @Override
    protected void onPostExecute(Resource<List<Sent>> listResource) {
        super.onPostExecute(listResource);
        switch (listResource.status) {
            case OK:
                listener.processMemberCoupons(listResource.data);
                break;
            case ERROR:
                listener.processError(listResource.e);
                break;
        }
    }
}
