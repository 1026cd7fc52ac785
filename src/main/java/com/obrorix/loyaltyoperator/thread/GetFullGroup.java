/*
 * Loads the full Group for one id on a background thread and passes it to a GetFullGroupListener
 * on the UI thread.
 */
package com.obrorix.loyaltyoperator.thread;

import android.content.Context;
import android.os.AsyncTask;

import com.obrorix.loyaltyoperator.listener.GetFullGroupListener;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.controller.GroupController;

import java.lang.ref.WeakReference;

public class GetFullGroup extends AsyncTask<Integer, Void, Group> {

    private WeakReference<Context> mContext;
    private GetFullGroupListener mListener;

    public GetFullGroup(Context c, GetFullGroupListener listener) {
        mContext = new WeakReference<Context>(c);
        mListener = listener;
    }

    @Override
    protected Group doInBackground(Integer... params) {
        // Only the first id is read, so callers must pass at least one.
        Integer id = params[0];
        return GroupController.getFullGroup(mContext.get(), id);
    }

    @Override
    protected void onPostExecute(Group group) {
        super.onPostExecute(group);
        // There is no error branch: whatever getFullGroup returns, null included, goes straight to
        // processGroup.
        mListener.processGroup(group);
    }
}
