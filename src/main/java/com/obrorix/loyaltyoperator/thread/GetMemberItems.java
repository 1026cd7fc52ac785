/*
 * Loads the catalog items available to a member for the connected user and hands them to a
 * GetMemberItemsListener. The user is captured once in the constructor, and the member comes from
 * the first execute argument. A missing user and controller failures both become an error
 * Resource, which onPostExecute routes to processError.
 */
package com.obrorix.loyaltyoperator.thread;

import android.content.Context;
import android.os.AsyncTask;

import com.obrorix.loyaltyoperator.listener.GetMemberItemsListener;
import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Item;
import com.obrorix.smartLib.bean.User;
import com.obrorix.smartLib.controller.CatalogController;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.Resource;

import java.lang.ref.WeakReference;
import java.util.List;

public class GetMemberItems extends AsyncTask<FidelityMember, Void, Resource<List<Item>>> {
    private WeakReference<Context> mContext;
    private static final String TAG = "GetMemberItems";
    private GetMemberItemsListener mListener;
    private User mUser;

    public GetMemberItems(Context c, GetMemberItemsListener listener) {
        mContext = new WeakReference<>(c);
        // Resolved from the passed Context at construction, so a user who connects later is not
        // seen by this instance.
        mUser = LoUtil.getConnectedUser(c);
        mListener = listener;
    }

    @Override
    protected Resource<List<Item>> doInBackground(FidelityMember... params) {
        try {
            // Checked here rather than in the constructor, so the failure reaches the listener
            // through processError.
            if (mUser == null) {
                throw new ObrorixUnexpectedException(
                        7,
                        TAG,
                        "l'utilisateur est null");
            }
            // Only params[0] is used, so callers must pass at least one member.
            List<Item> items = CatalogController.getAllItemsByServlet(mContext.get(), mUser, params[0], false);
            return Resource.success(items);
        } catch (ObrorixUnexpectedException e) {
            return Resource.error(e);
        }
    }

    @Override
    protected void onPostExecute(Resource<List<Item>> listResource) {
        super.onPostExecute(listResource);
        switch (listResource.status) {
            case OK:
                mListener.processGetItems(listResource.data);
                break;
            case ERROR:
                mListener.processError(listResource.e);
                break;
        }
    }
}
