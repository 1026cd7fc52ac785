/*
 * Asks for a login or email and starts ProcessLostPassword, with this fragment as its listener,
 * behind a progress spinner. The task reports back through onProcessFinished or processError. Each
 * callback first closes the spinner and then returns early if the fragment is detached. On success
 * a toast is shown and the dialog closes. On error the library shows the error, and its callback
 * closes the dialog.
 */
package com.obrorix.loyaltyoperator.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.listener.ProcessLostPasswordListener;
import com.obrorix.loyaltyoperator.thread.ProcessLostPassword;
import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.DisplayErrorsKt;

import kotlin.Unit;

public class LostPasswordFragment extends DialogFragment implements ProcessLostPasswordListener {

	private ProgressDialog progress;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		View textEntryView = View.inflate(getActivity(), R.layout.lost_password, null);
		final EditText editExpediteur = (EditText) textEntryView.findViewById(R.id.editLostEmailLogin);

		Button btnLostPassword = (Button) textEntryView.findViewById(R.id.btnLostPassword);

		// The button lives in the layout rather than on the dialog, so a click never closes the
		// dialog by itself.
		btnLostPassword.setOnClickListener(view -> {

            String expediteur = editExpediteur.getText().toString();
			boolean hasError = false;
			// The text is not trimmed, so input made only of spaces passes only if isEmpty accepts
			// it.
			if (ObrorixUtil.isEmpty(expediteur)) {
				editExpediteur.setError(getString(R.string.Param_isMandatory));
				hasError = true;
			}
            Context context = getContext();
			if (!hasError && context != null) {
				// The spinner is indeterminate and cancelable, and cancelling it does not stop the
				// task.
				progress = ProgressDialog.show(getActivity(), "", getString(R.string.mobile_loading), true, true);
				new ProcessLostPassword(context, this).execute(expediteur);
			}
		});

		return new AlertDialog.Builder(requireContext())
				.setTitle(getString(R.string.lostmdp_title))
				.setView(textEntryView)
				.create();
	}

	@Override
	public void onProcessFinished(boolean isCampaign) {
		// The spinner is closed before the detached check so it does not stay on screen.
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
		// When detached, the progress is cleared and nothing else is shown.
		if (getContext() == null) {
			return;
		}
		LoUtil.showInfoToast(getActivity(), getString(R.string.lostmdp_success));
		dismiss();
	}

	@Override
	public void processError(ObrorixUnexpectedException exc) {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
        Context context = getContext();
        if (context == null) {
            return;
        }
        // dismiss runs only when the error display invokes the callback, so the dialog stays up
        // while the error is shown.
        DisplayErrorsKt.display(exc, context, () -> {
            dismiss();
            return Unit.INSTANCE;
        });
	}

}
