/*
 * Lets the user choose between the EN and FR codes. A tap passes the lowercased code to the host's
 * updateLanguage, sets the JVM default Locale, pushes that locale into the application resources,
 * and closes the dialog.
 */
package com.obrorix.loyaltyoperator.dialog;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.obrorix.loyaltyoperator.ObrorixActivity;
import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.adapter.LanguageAdapter;

import java.util.Locale;

/**
 * Language chooser for any ObrorixActivity host. It switches both the activity's
 * setting and the app resources' locale.
 */
public class LanguageFragment extends DialogFragment {

	private ObrorixActivity mParent;
	
	/**
	 * The list position maps directly into this array, so pos 1 gives "FR", which becomes "fr".
	 */
	private String[] languages = {"EN", "FR"};
	
	public static LanguageFragment newInstance() {
		LanguageFragment frag = new LanguageFragment();
		Bundle args = new Bundle();
		// The argument bundle is empty and only there so getArguments is not null.
		frag.setArguments(args);
		return frag;
	}

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The host must be an ObrorixActivity, or this cast throws.
		mParent = (ObrorixActivity) getActivity();

		final View v = View.inflate(mParent, R.layout.dialog_language, null);
		
		ListView listLanguage = (ListView)v.findViewById(R.id.listLanguage);

		listLanguage.setAdapter(new LanguageAdapter(mParent, android.R.layout.simple_list_item_1, languages));
		listLanguage.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				String language = languages[pos].toLowerCase();
				
				mParent.updateLanguage(language);
				
				// Mise a jour de la configuration
				Locale locale = new Locale(language);
				Locale.setDefault(locale);
				// A fresh Configuration with only the locale set is applied, with null display
				// metrics, to the application context, so the change reaches more than this
				// dialog.
				Configuration config = new Configuration();
				config.locale = locale;
				v.getContext().getApplicationContext().getResources().updateConfiguration(config, null);

				dismiss();
			}
		});
		
	    return new AlertDialog.Builder(v.getContext())
	    .setTitle(getString(R.string.wizard_company_chooseinlist))
	    .setView(v).create();
	}
}
