/*
 * Shows a member's notes and lets the operator add new ones. The member comes from the "fm"
 * argument and can later be replaced through updateMember. Adding a note builds a "NOTE" event
 * from that member with the typed text as its comment and hands it to the host ShowMember activity
 * through launchEvent. The note list is fetched asynchronously by GetNotes: after the view is
 * created, and again on each member update once the view exists. Results come back through
 * processGetNotes, which rebuilds the list and the count badge, or through processError.
 */
package com.obrorix.loyaltyoperator.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.ShowMember;
import com.obrorix.loyaltyoperator.adapter.GetNotes;
import com.obrorix.loyaltyoperator.listener.GetNotesListener;
import com.obrorix.smartLib.bean.AdEvent;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.controller.FidelityMemberController;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.DisplayErrorsKt;
import com.viewpagerindicator.CountedFragment;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EditFragment extends CountedFragment implements
		ShowMember.FragmentInteraction, GetNotesListener {
	private static final String TAG = "EditFragment";
	private FidelityMember fm;
	private EditText editNote;
	private LinearLayout lvNotes;
	private Button mButton;
	private ShowMember mActivity;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host is cast to ShowMember here, so this fragment can only be attached to that
		// activity.
		mActivity = (ShowMember) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.edit_fragment, container, false);

		editNote = (EditText) view.findViewById(R.id.editNote);
		mButton = (Button) view.findViewById(R.id.btnAddNote);
		lvNotes = (LinearLayout) view.findViewById(R.id.lvNotes);
		// Requires arguments holding a serialized member under "fm"; without them this line
		// throws.
		fm = (FidelityMember) getArguments().getSerializable("fm");

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mButton.setOnClickListener(v -> {
			String note = editNote.getText().toString();
			if (ObrorixUtil.isEmpty(note)) {
				editNote.setError(getString(R.string.Param_isMandatory));
			} else {
				try {
					// Notes carry a zero amount. If no event object is returned, nothing is sent
					// and no error is shown.
					JSONObject json = FidelityMemberController.createAdEvent(fm, 0.0, "NOTE");
					if (json != null) {
						json.put("comment", note);
						mActivity.launchEvent(json);
					}
				} catch (JSONException e) {
					editNote.setError(getString(R.string.LA_error));
					Log.e(TAG, "Erreur JSON", e);
				} catch (ObrorixUnexpectedException e) {
					editNote.setError(getString(R.string.LA_error));
					Log.e(TAG, "Erreur", e);
				}
			}
		});
		// The first fetch runs only here, once the view exists, because processGetNotes writes
		// into lvNotes.
		GetNotes getNotes = new GetNotes(mActivity, this);
		getNotes.execute(fm);
	}

	@Override
	public void updateMember(FidelityMember fm) {
		this.fm = fm;
		// A null editNote means the view isn't built yet. The new member is kept, and
		// onViewCreated will fetch its notes later.
		if (editNote != null) {
			editNote.setText("");
			GetNotes getNotes = new GetNotes(mActivity, this);
			getNotes.execute(fm);
		}
	}

	@Override
	public Double getValue() {
		// A note has no amount, so nothing is returned to the activity as a value.
		return null;
	}

	@Override
	public void processGetNotes(List<AdEvent> notes) {
		// Results can arrive after the fragment is removed, when getActivity may be null.
		if (!isAdded()) return;
		// Old rows are cleared first, so each reload replaces the list instead of adding to it.
		lvNotes.removeAllViews();
		for (AdEvent note : notes) {
			View viewNote = LayoutInflater.from(getActivity()).inflate(
					R.layout.item_note, null);
			TextView txtNoteComment = viewNote.findViewById(R.id.txtNoteComment);
			txtNoteComment.setText(note.getComment());
			TextView txtNoteDate = viewNote.findViewById(R.id.txtNoteDate);
			txtNoteDate.setText(ObrorixUtil.formatDate(note.getDate(), "dd/MM/yyyy HH:mm:ss"));
			lvNotes.addView(viewNote);
		}
		// The badge from CountedFragment may be absent. With 3 notes it shows string_value filled
		// with "3"; with none it is hidden.
		if (getTvCount() != null) {
			if (notes.size() > 0) {
				getTvCount().setVisibility(View.VISIBLE);
				getTvCount().setText(getString(R.string.string_value, "" + notes.size()));
			} else {
				getTvCount().setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void processError(ObrorixUnexpectedException e) {
		DisplayErrorsKt.display(e, mActivity);
	}
}
