/*
 * Shows a support dialog with the support phone number and, for a connected user outside
 * presentation mode, a message box sent through SendTaskPm. The number comes from the group
 * customisation properties in the "GROUP_CUSTO" preference, keyed by "number.support." plus the
 * language. The message is prefilled from the member in the host activity's intent. Sending opens
 * a progress dialog and starts the task with this fragment as listener. onSendTaskPm then closes
 * the progress dialog and either reports the error or confirms and dismisses.
 */
package com.obrorix.loyaltyoperator.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.listener.SendTaskPmListener;
import com.obrorix.loyaltyoperator.thread.SendTaskPm;
import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.User;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;
import java.util.Properties;

public class SupportFragment extends DialogFragment implements SendTaskPmListener {

	/**
	 * A new progress dialog is created on each send and closed in onSendTaskPm.
	 */
	private ProgressDialog progress;
	private EditText editMessage;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View v = View.inflate(getActivity(), R.layout.dialog_support, null);

		//Recuperation du numero du support
		try {
			Locale locale = Locale.getDefault();
			// A stored default_lang overrides the device locale and changes the shared Resources
			// configuration, not just this dialog.
			String oriLang = ObrorixUtil.getPreferences(getActivity(), "default_lang", "");
			if (!ObrorixUtil.isEmpty(oriLang)) {
				locale = new Locale(oriLang);
				Configuration config = new Configuration(getResources().getConfiguration());
				config.locale = locale;
				getResources().updateConfiguration(config, getResources().getDisplayMetrics());
			}
			String customs = ObrorixUtil.getPreferences(getActivity(), "GROUP_CUSTO", "");
			if (!ObrorixUtil.isEmpty(customs)) {
				Properties customsProps = new Properties();
				// A load failure goes to the empty catch below, leaving the layout's default
				// support text.
				customsProps.load(new StringReader(customs));
				// For language fr the key is number.support.fr; if it is absent the text view
				// keeps its layout text.
				String key = "number.support." + locale.getLanguage();
				if (customsProps.containsKey(key)) {
					String phone = customsProps.getProperty(key);
					TextView txtSupport = v.findViewById(R.id.txtSupport);
					txtSupport.setText(phone);
				}
			}
		} catch (IOException e) {
			//pas trouvé tant pis
		}

		User user = LoUtil.getConnectedUser(getActivity());

		String title = getString(R.string.mot_supportTech);

		// The member comes from the host activity's intent extra "member" and may be absent, in
		// which case only the message label is prefilled.
		FidelityMember member = (FidelityMember) getActivity().getIntent().getSerializableExtra("member");

		editMessage = v.findViewById(R.id.editMessage);
		StringBuilder sb = new StringBuilder();
		if (member != null) {
			sb.append("Client : ")
			  .append(member.getGender())
			  .append(" ")
			  .append(member.getName())
			  .append(" ")
			  .append(member.getFirstname())
			  .append(" (")
			  .append(member.getId())
			  .append(")");
			if (!ObrorixUtil.isEmpty(member.getCardnumber())) {
				sb.append("\n")
				  .append(getString(R.string.mot_cardnumber))
				  .append(" : ")
				  .append(member.getCardnumber());
			}
			sb.append("\n");
		}
		sb.append(getString(R.string.mot_message)).append(" : ");
		editMessage.setText(sb.toString());
		// The cursor is placed after the prefilled "message :" prefix so typing continues there.
		editMessage.setSelection(sb.length());

		// A missing mode preference counts as PRESENTATION, which hides the message section.
		String mode = ObrorixUtil.getPreferences(getActivity(), "mode", "PRESENTATION");
		boolean isPresentation = "PRESENTATION".equals(mode);

		if (user != null && !isPresentation) {
			View.OnClickListener l = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					progress = ProgressDialog.show(getActivity(), "", getString(R.string.mot_message_sending));
					// The whole field text, prefilled header included, is sent.
					new SendTaskPm(getActivity(), SupportFragment.this).execute(editMessage.getText().toString());
				}
			};
			v.findViewById(R.id.btnSendMessage).setOnClickListener(l);
		} else {
			// Without a connected user, or in presentation mode, only the support number is shown.
			v.findViewById(R.id.layoutMessage).setVisibility(View.GONE);
		}

		return new AlertDialog.Builder(getActivity())
			.setTitle(title)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}

			})
			.setView(v)
			.create();
	}

	@Override
	public void onSendTaskPm(ObrorixApiReturn apiReturn) {
		if(progress != null && progress.isShowing()){
			progress.dismiss();
		}
		// Only the code "ERROR" counts as failure, and the dialog stays open so the message can be
		// sent again; any other code confirms and closes the dialog.
		if ("ERROR".equals(apiReturn.getCode())) {
			Toast.makeText(getActivity(), getString(R.string.LA_error), Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(getActivity(), getString(R.string.mot_message_sended), Toast.LENGTH_LONG).show();
			dismiss();
		}
	}
}
