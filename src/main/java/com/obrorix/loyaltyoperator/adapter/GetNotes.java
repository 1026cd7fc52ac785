/*
 * Loads a member's "NOTE" events from the last month on a background thread and delivers them,
 * newest first, to a GetNotesListener on the main thread. The context is held weakly, and the
 * connected group is resolved once in the constructor. Failures from the controller are wrapped in
 * a Resource error and routed to processError instead of processGetNotes.
 */
package com.obrorix.loyaltyoperator.adapter;

import android.content.Context;
import android.os.AsyncTask;

import com.obrorix.loyaltyoperator.listener.GetNotesListener;
import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.smartLib.bean.AdEvent;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.controller.AdEventController;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.Resource;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GetNotes extends AsyncTask<FidelityMember, Void, Resource<List<AdEvent>>> {

    private GetNotesListener mListener;
    private Group group;
    /**
     * Weak reference, so a pending task does not keep the activity alive; get() may return null if
     * the context has been collected.
     */
    private WeakReference<Context> mContext;

    public GetNotes(Context context, GetNotesListener listener) {
        super();
        mContext = new WeakReference<>(context);
        this.mListener = listener;
        group = LoUtil.getConnectedGroup(mContext.get());
    }

    @Override
    protected Resource<List<AdEvent>> doInBackground(FidelityMember... params) {
        try {
            // Only the first member is used, so execute must be called with at least one argument
            // or indexing throws.
            FidelityMember member = params[0];
            List<AdEvent> notes;
            // The cutoff is one calendar month before now; when today's day is past the end of the
            // previous month, Calendar clamps it to that month's last day.
            Calendar oneMonthAgo = Calendar.getInstance();
            oneMonthAgo.add(Calendar.MONTH, -1);
            notes = AdEventController.getEventByTypeAndUniversAndDate(mContext.get(), group, member, "NOTE", "", oneMonthAgo.getTime());

            // Most recent notes first
            Collections.sort(notes, new Comparator<AdEvent>() {
                @Override
                public int compare(AdEvent o2, AdEvent o1) {
                    // The parameters are named in reverse (o2, o1), so comparing o1's date to o2's
                    // sorts the list in descending date order.
                    return o1.getDate().compareTo(o2.getDate());
                }
            });
            return Resource.success(notes);
        } catch (ObrorixUnexpectedException e) {
            // Only ObrorixUnexpectedException is turned into an error result; other exceptions
            // propagate out of the task.
            return Resource.error(e);
        }
    }

    @Override
    protected void onPostExecute(Resource<List<AdEvent>> result) {
        super.onPostExecute(result);

        // Runs on the main thread, so listener callbacks may update views directly.
        switch (result.status) {
            case OK:
                mListener.processGetNotes(result.data);
                break;
            case ERROR:
                mListener.processError(result.e);
                break;
        }
    }
}
