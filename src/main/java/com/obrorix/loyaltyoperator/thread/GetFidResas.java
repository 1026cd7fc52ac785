/*
 * Loads a member's gift reservations for the operator's user and connected association group, then
 * filters them before handing the list to a GetFidResasListener. The member comes from the execute
 * arguments and the User from the constructor. The association group id is read from the connected
 * group when the task runs. Controller failures become an error Resource routed to processError.
 */
package com.obrorix.loyaltyoperator.thread;

import android.content.Context;
import android.os.AsyncTask;

import com.obrorix.loyaltyoperator.listener.GetFidResasListener;
import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.smartLib.bean.FidResa;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.User;
import com.obrorix.smartLib.controller.CatalogController;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.Resource;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GetFidResas extends AsyncTask<FidelityMember, Void, Resource<List<FidResa>>> {
    private WeakReference<Context> mContext;
    private GetFidResasListener mListener;
    /**
     * This User's group both scopes the catalog query and decides which reservations survive the
     * filter.
     */
    private User                 mUser;

    public GetFidResas(Context c, GetFidResasListener listener, User u) {
        mContext = new WeakReference<>(c);
        mListener = listener;
        mUser = u;
    }

    @Override
    protected Resource<List<FidResa>> doInBackground(FidelityMember... params) {
        Resource<List<FidResa>> res;
        try {
            // Read when the task runs, not when it is built, so a change of connected group before
            // execute is picked up.
            Integer grp = LoUtil.getConnectedGroup(mContext.get()).getAssociationGroup();
            // Only the first member argument is used, and the second argument is passed as null.
            List<FidResa> resas = CatalogController.getAllMyGifts(mContext.get(), null, params[0], mUser.getGroup(), grp);

            // keep only unused reservations whose item belongs to the user's group or is inherited
            List<FidResa> onlyResas = new ArrayList<>();
            for(FidResa r: resas) {
                // A reservation is kept when status2 is null or false and its item is either in
                // the user's group (ids compared with equals) or marked inherit. For example,
                // status2 false with an item from another group and inherit true is kept, while
                // status2 true is always dropped.
                if((null == r.getStatus2() || !r.getStatus2()) && (r.getItem().getGroup().getId().equals(mUser.getGroup().getId()) || r.getItem().isInherit())) {
                    onlyResas.add(r);
                }
            }

            res = Resource.success(onlyResas);
        } catch(ObrorixUnexpectedException e) {
            res = Resource.error(e);
        }
        return res;
    }

    @Override
    protected void onPostExecute(Resource<List<FidResa>> listResource) {
        super.onPostExecute(listResource);

        // OK delivers the filtered list, which is empty when no reservation passed the test.
        switch(listResource.status) {
            case OK:
                mListener.processLoadResas(listResource.data);
                break;
            case ERROR:
                mListener.processError(listResource.e);
                break;
        }
    }
}
