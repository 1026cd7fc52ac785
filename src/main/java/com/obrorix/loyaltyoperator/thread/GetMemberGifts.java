/*
 * Loads a member's gifts within a group through CatalogController.getMyGifts and reports the list,
 * or the error, to a GetMemberGiftsListener. Member and group are given to the constructor, so
 * execute takes no arguments. The result travels as a Resource whose status picks the callback in
 * onPostExecute.
 */
package com.obrorix.loyaltyoperator.thread;

import android.content.Context;
import android.os.AsyncTask;

import com.obrorix.loyaltyoperator.listener.GetMemberGiftsListener;
import com.obrorix.smartLib.bean.FidResa;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.controller.CatalogController;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.Resource;

import java.lang.ref.WeakReference;
import java.util.List;

public class GetMemberGifts extends AsyncTask<Void, Void, Resource<List<FidResa>>> {
    private WeakReference<Context> context;
    private FidelityMember fm;
    private Group g;
    private GetMemberGiftsListener listener;

    public GetMemberGifts(Context c, GetMemberGiftsListener listener, FidelityMember fm, Group g) {
        this.context = new WeakReference<Context>(c);
        this.fm = fm;
        this.g = g;
        this.listener = listener;
    }

    /**
     * params is ignored, so execute() can be called with no arguments.
     */
    @Override
    protected Resource<List<FidResa>> doInBackground(Void... params) {
        Resource<List<FidResa>> status;
        try {
            // The list is passed on as returned, with no null check here.
            List<FidResa> list = CatalogController.getMyGifts(context.get(), g, fm);
            status = Resource.success(list);
        } catch (ObrorixUnexpectedException e) {
           status = Resource.error(e);
        }

        return status;
    }

    @Override
    protected void onPostExecute(Resource<List<FidResa>> listResource) {
        super.onPostExecute(listResource);

        // Runs on the UI thread; OK calls processMemberGifts and ERROR calls processError.
        switch(listResource.status) {
            case OK:
                listener.processMemberGifts(listResource.data);
                break;
            case ERROR:
                listener.processError(listResource.e);
                break;
        }
    }
}
