/*
 * Builds a form for creating a loyalty member, hides optional fields in quick mode, validates
 * every field on save and hands a filled FidelityMember to a CreateMember task with this fragment
 * as its listener. The task's answer comes back through processCreateMember or processError, which
 * dismiss the progress dialog shown on save and, on success, swap in the members list. The date
 * picker reports back through onChange, which stores the date and writes it into the birthday
 * field that the save handler later parses. The fields built in onCreateView (criteria views,
 * linked fields, progress, birthday) are the state these callbacks share.
 */
package com.obrorix.loyaltyoperator.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.adapter.CountryAdapter;
import com.obrorix.loyaltyoperator.adapter.MenuAdapter;
import com.obrorix.loyaltyoperator.controller.CompParamController;
import com.obrorix.loyaltyoperator.dialog.DatePickerFragment;
import com.obrorix.loyaltyoperator.listener.CreateMemberListener;
import com.obrorix.loyaltyoperator.listener.DatePickerListener;
import com.obrorix.loyaltyoperator.thread.CreateMember;
import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.loyaltyoperator.util.ObrorixConstants;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.Address;
import com.obrorix.smartLib.bean.Criteria;
import com.obrorix.smartLib.bean.CriteriaDef;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.bean.User;
import com.obrorix.smartLib.controller.CriteriaDefController;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.DisplayErrorsKt;
import com.hbb20.CountryCodePicker;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as both the CreateMember result listener and the date picker listener, so all three
 * callbacks run against the views and fields built in onCreateView.
 */
public class CreationFragment extends Fragment implements CreateMemberListener, DatePickerListener {
	
	private FragmentActivity mActivity;
	
	private MenuAdapter adapter;
	
	/**
	 * Set in onCreateView from the connected user; its group is used to load criteria definitions
	 * and is stored on the new member.
	 */
	private User u;
	
	private Group g;
	
	private Spinner spinnerCountry;
	
	private EditText editBirthday;
	
	private EditText editLine1;
	
	/**
	 * Maps the localized label shown in the gender spinner to the stored code; the save handler
	 * looks up the selected item's toString, so the spinner labels must match these keys exactly,
	 * and the unknown label maps to the empty code.
	 */
	private Map<String, String> genders = new HashMap<>();
	
	/**
	 * Holds only the definitions for which a view was actually built; being a HashMap, the save
	 * loop visits them in no fixed order.
	 */
	private Map<CriteriaDef, View> mapCriteria = new HashMap<>();
	
	/**
	 * Fields of which at least one must be filled on save; each is marked with a superscript 1 in
	 * its hint.
	 */
	private List<TextView> linkedFields = new ArrayList<TextView>();
	
	/**
	 * Last date chosen in the picker, passed back to the picker as its starting date; the save
	 * handler reads the birthday text instead.
	 */
	private Date birthday;
	
	private FidelityMember fm;
	
	/**
	 * Shown just before the create task starts and dismissed by either result callback or by
	 * onDestroy.
	 */
	private ProgressDialog progress;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		if (getArguments() != null) {
			// Without arguments the adapter stays null, and the success path then skips menu
			// selection.
			adapter = getArguments().getParcelable("adapter");
		}
		mActivity = getActivity();
		View view = inflater.inflate(R.layout.editmemberinfo, container, false);
		
		// Re-running onCreateView puts the same keys again, which overwrites them rather than
		// adding duplicates.
		genders.put(getString(R.string.mot_unknown), "");
		genders.put(getString(R.string.mot_mister), "M");
		genders.put(getString(R.string.mot_madam), "MME");
		genders.put(getString(R.string.mot_miss), "MELLE");
		genders.put(getString(R.string.mot_company), "COMPANY");
		
		// Both must be non-null: g.getId() and u.getGroup() are dereferenced right below.
		u = LoUtil.getConnectedUser(mActivity);
		g = LoUtil.getConnectedGroup(mActivity);
		
		//Check on parameters
		String quickMode = CompParamController.getParamValue(mActivity, g.getId(), "USER", "QUICK_MODE");
		// Quick mode is on only when the parameter is exactly QUICK; null or any other value gives
		// the full form.
		boolean isQuickMode = "QUICK".equals(quickMode);
		
		LinearLayout layoutCriteria = (LinearLayout) view.findViewById(R.id.layoutCriteria);
		List<CriteriaDef> listDef = CriteriaDefController.loadCriteriaDef(mActivity, u.getGroup());
		if (ObrorixUtil.isEmpty(listDef)) {
			layoutCriteria.setVisibility(View.GONE);
		} else {
			View mView;
			for (CriteriaDef def : listDef) {
				mView = LoUtil.buildAndCreateCriteriaViews(mActivity, layoutCriteria, def, isQuickMode);
				if (mView != null) {
					mapCriteria.put(def, mView);
				}
			}
			// Hidden also when definitions exist but none of them produced a view.
			if (mapCriteria.isEmpty()) {
				layoutCriteria.setVisibility(View.GONE);
			}
		}
		
		final Spinner spinnerGender = (Spinner) view.findViewById(R.id.spinnerGender);
		final boolean mandatoryGender = LoUtil.checkMandatoryField(mActivity, "gender", null);
		// Gender can't be a linked field, so it is hidden whenever it is optional in quick mode.
		if (!mandatoryGender && isQuickMode) {
			view.findViewById(R.id.txtGender).setVisibility(View.GONE);
			spinnerGender.setVisibility(View.GONE);
		}
		
		final EditText editName = (EditText) view.findViewById(R.id.editName);
		// Name and first name are always checked on save, so their asterisk is added
		// unconditionally.
		editName.setHint(editName.getHint() + " *");
		if (CompParamController.isBeanformLinkedField(mActivity, u, "name")) {
			linkedFields.add(editName);
			// Html.fromHtml renders the superscript; the hint already ends with the asterisk, so
			// it reads like "Name * ¹".
			editName.setHint(Html.fromHtml(editName.getHint() + " <sup>1</sup>"));
		}
		
		final EditText editFirstname = (EditText) view.findViewById(R.id.editFirstname);
		editFirstname.setHint(editFirstname.getHint() + " *");
		if (CompParamController.isBeanformLinkedField(mActivity, u, "firstname")) {
			linkedFields.add(editFirstname);
			editFirstname.setHint(Html.fromHtml(editFirstname.getHint() + " <sup>1</sup>"));
		}
		
		final EditText editEmail = (EditText) view.findViewById(R.id.editEmail);
		final CheckBox optinEmail = (CheckBox) view.findViewById(R.id.checkOptinEmail);
		final boolean mandatoryEmail = LoUtil.checkMandatoryField(mActivity, "email", editEmail);
		if (CompParamController.isBeanformLinkedField(mActivity, u, "email")) {
			linkedFields.add(editEmail);
			editEmail.setHint(Html.fromHtml(editEmail.getHint() + " <sup>1</sup>"));
		}
		// Relies on the linkedFields.add just above: a linked field stays visible even when
		// optional, so the at-least-one rule can still be met.
		if (!mandatoryEmail && isQuickMode && !linkedFields.contains(editEmail)) {
			// With View.NO_ID, focus-down from the first name falls back to the default search
			// instead of an explicit target while email is hidden.
			editFirstname.setNextFocusDownId(View.NO_ID);
			editEmail.setVisibility(View.GONE);
			optinEmail.setVisibility(View.GONE);
		} else {
			editEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Returning true consumes the Next action so focus goes to the opt-in checkbox
					// instead of the default next field; any other action falls through to default
					// handling.
					if (actionId == EditorInfo.IME_ACTION_NEXT && editEmail.getVisibility() == View.VISIBLE) {
						LoUtil.hideKeyboard(mActivity, editEmail);
						optinEmail.requestFocus();
						return true;
					}
					return false;
				}
			});
		}
		
		editBirthday = (EditText) view.findViewById(R.id.editBirthday);
		final boolean mandatoryBirthday = LoUtil.checkMandatoryField(mActivity, "birthday", editBirthday);
		if (CompParamController.isBeanformLinkedField(mActivity, u, "birthday")) {
			linkedFields.add(editBirthday);
			editBirthday.setHint(Html.fromHtml(editBirthday.getHint() + " <sup>1</sup>"));
		}
		// Attached even when the field ends up hidden, since the visibility test comes after.
		editBirthday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePickerDialog();
			}
		});
		if (!mandatoryBirthday && isQuickMode && !linkedFields.contains(editBirthday)) {
			editBirthday.setVisibility(View.GONE);
		}
		
		String defaultCountry = "FR";
		// The group's address country, when present, overrides FR as the initial country for both
		// the spinner below and nothing else.
		if (g.getAddress() != null) {
			defaultCountry = g.getAddress().getCountry();
		}
		final EditText editPhone = (EditText) view.findViewById(R.id.editPhone);
		final CountryCodePicker ccp = (CountryCodePicker) view.findViewById(R.id.ccp);
		// After registration the picker builds its full number from the selected country code plus
		// the digits typed in editPhone.
		ccp.registerCarrierNumberEditText(editPhone);
		
		final CheckBox optinMobile = (CheckBox) view.findViewById(R.id.checkOptinMobile);
		final boolean mandatoryMobile = LoUtil.checkMandatoryField(mActivity, "mobile", editPhone);
		if (CompParamController.isBeanformLinkedField(mActivity, u, "mobile")) {
			linkedFields.add(editPhone);
			editPhone.setHint(Html.fromHtml(editPhone.getHint() + " <sup>1</sup>"));
		}
		if (!mandatoryMobile && isQuickMode && !linkedFields.contains(editPhone)) {
			editPhone.setVisibility(View.GONE);
			ccp.setVisibility(View.GONE);
			optinMobile.setVisibility(View.GONE);
		} else {
			editPhone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_NEXT && editPhone.getVisibility() == View.VISIBLE) {
						LoUtil.hideKeyboard(mActivity, editPhone);
						optinMobile.requestFocus();
						return true;
					}
					return false;
				}
			});
		}
		
		editLine1 = (EditText) view.findViewById(R.id.editLine1);
		final boolean mandatoryLine1 = LoUtil.checkMandatoryField(mActivity, "address.line1", editLine1);
		if (CompParamController.isBeanformLinkedField(mActivity, u, "address.line1")) {
			linkedFields.add(editLine1);
			editLine1.setHint(Html.fromHtml(editLine1.getHint() + " <sup>1</sup>"));
		}
		if (!mandatoryLine1 && isQuickMode && !linkedFields.contains(editLine1)) {
			editLine1.setVisibility(View.GONE);
		}
		
		final EditText editLine2 = (EditText) view.findViewById(R.id.editLine2);
		final boolean mandatoryLine2 = LoUtil.checkMandatoryField(mActivity, "address.line2", editLine2);
		if (CompParamController.isBeanformLinkedField(mActivity, u, "address.line2")) {
			linkedFields.add(editLine2);
			editLine2.setHint(Html.fromHtml(editLine2.getHint() + " <sup>1</sup>"));
		}
		if (!mandatoryLine2 && isQuickMode && !linkedFields.contains(editLine2)) {
			editLine2.setVisibility(View.GONE);
		}
		
		final EditText editZipCode = (EditText) view.findViewById(R.id.editZipCode);
		final boolean mandatoryZip = LoUtil.checkMandatoryField(mActivity, "address.zip", editZipCode);
		if (CompParamController.isBeanformLinkedField(mActivity, u, "address.zip")) {
			linkedFields.add(editZipCode);
			editZipCode.setHint(Html.fromHtml(editZipCode.getHint() + " <sup>1</sup>"));
		}
		if (!mandatoryZip && isQuickMode && !linkedFields.contains(editZipCode)) {
			editZipCode.setVisibility(View.GONE);
		}
		
		final EditText editTown = (EditText) view.findViewById(R.id.editTown);
		final boolean mandatoryTown = LoUtil.checkMandatoryField(mActivity, "address.town", editTown);
		if (CompParamController.isBeanformLinkedField(mActivity, u, "address.town")) {
			linkedFields.add(editTown);
			editTown.setHint(Html.fromHtml(editTown.getHint() + " <sup>1</sup>"));
		}
		if (!mandatoryTown && isQuickMode && !linkedFields.contains(editTown)) {
			editTown.setVisibility(View.GONE);
		}
		
		spinnerCountry = (Spinner) view.findViewById(R.id.spinnerCountry);
		CountryAdapter countryAdapter = new CountryAdapter(mActivity, android.R.layout.simple_spinner_item);
		spinnerCountry.setAdapter(countryAdapter);
		spinnerCountry.setSelection(countryAdapter.getPosition(defaultCountry));
		// Country has no linked-field check; when hidden, the spinner keeps its default selection,
		// which is still saved in the address.
		if (!LoUtil.checkMandatoryField(mActivity, "address.country", null) && isQuickMode) {
			view.findViewById(R.id.txtCountry).setVisibility(View.GONE);
			spinnerCountry.setVisibility(View.GONE);
		}
		
		Button btnInsert = (Button) view.findViewById(R.id.btnSaveMember);
		btnInsert.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Each check runs even after an earlier one fails, so all faulty fields are
				// flagged on one tap.
				Boolean error = false;
				
				// The unknown label yields the empty code, which fails the check only when gender
				// is mandatory.
				String gender = genders.get(spinnerGender.getSelectedItem().toString());
				if (mandatoryGender && ObrorixUtil.isEmpty(gender)) {
					LoUtil.showErrorToast(mActivity, getString(R.string.mot_gender) + " - " + getString(R.string.Param_isMandatory));
					error = true;
				}
				String name = editName.getText().toString().trim();
				if (ObrorixUtil.isEmpty(name)) {
					editName.setError(getString(R.string.Param_isMandatory));
					error = true;
				}
				String firstName = editFirstname.getText().toString().trim();
				if (ObrorixUtil.isEmpty(firstName)) {
					editFirstname.setError(getString(R.string.Param_isMandatory));
					error = true;
				}
				
				String email = editEmail.getText().toString().trim();
				if (mandatoryEmail && ObrorixUtil.isEmpty(email)) {
					editEmail.setError(getString(R.string.Param_isMandatory));
					error = true;
				} else if (!ObrorixUtil.isEmpty(email) && !Patterns.EMAIL_ADDRESS.matcher(email).matches() && !"-".equals(email) && !"@".equals(email)) {
					editEmail.setError(getString(R.string.error_input_value));
					error = true;
				}
				
				String birthDate = editBirthday.getText().toString().trim();
				if (mandatoryBirthday && ObrorixUtil.isEmpty(birthDate)) {
					editBirthday.setError(getString(R.string.Param_isMandatory));
					error = true;
				}
				
				String phone;
				// With no digits typed the full number is just the country code, e.g. code "33"
				// and full number "33", so phone becomes empty.
				if (ccp.getFullNumber().equals(ccp.getSelectedCountryCode())) {
					phone = "";
				} else {
					phone = ccp.getFullNumber();
				}
				Log.d("CreationFragment", phone);
				// Mandatory and empty gives the mandatory error; a non-empty invalid number gives
				// the input error in both modes; an optional empty number skips the validity
				// check.
				if (mandatoryMobile && ObrorixUtil.isEmpty(phone)) {
					editPhone.setError(getString(R.string.Param_isMandatory));
					error = true;
				} else if (!mandatoryMobile && !ObrorixUtil.isEmpty(phone) && !ccp.isValidFullNumber()) {
					editPhone.setError(getString(R.string.error_input_value));
					error = true;
				} else if (mandatoryMobile && !ccp.isValidFullNumber()) {
					editPhone.setError(getString(R.string.error_input_value));
					error = true;
				}
				
				// Address values are read untrimmed, unlike name, first name and email, and stored
				// as typed.
				String addrLine1 = "";
				if (editLine1.getText() != null) {
					addrLine1 = editLine1.getText().toString();
				}
				if (mandatoryLine1 && ObrorixUtil.isEmpty(addrLine1)) {
					editLine1.setError(getString(R.string.Param_isMandatory));
					error = true;
				}
				
				String addrLine2 = "";
				if (editLine2.getText() != null) {
					addrLine2 = editLine2.getText().toString();
				}
				if (mandatoryLine2 && ObrorixUtil.isEmpty(addrLine2)) {
					editLine2.setError(getString(R.string.Param_isMandatory));
					error = true;
				}
				
				String addrZip = "";
				if (editZipCode.getText() != null) {
					addrZip = editZipCode.getText().toString();
				}
				if (mandatoryZip && ObrorixUtil.isEmpty(addrZip)) {
					editZipCode.setError(getString(R.string.Param_isMandatory));
					error = true;
				}
				
				String addrTown = "";
				if (editTown.getText() != null) {
					addrTown = editTown.getText().toString();
				}
				if (mandatoryTown && ObrorixUtil.isEmpty(addrTown)) {
					editTown.setError(getString(R.string.Param_isMandatory));
					error = true;
				}
				
				Criteria criteria = new Criteria();
				
				View mView;
				// A failing definition sets error but the loop goes on, so every criteria view
				// gets checked and filled into the same Criteria.
				for (CriteriaDef def : mapCriteria.keySet()) {
					mView = mapCriteria.get(def);
					if (!LoUtil.checkAndFillCriteria(mActivity, def, mView, criteria)) {
						error = true;
					}
				}
				
				// Checks raw text, so for the phone it is the typed digits, not the picker's full
				// number. Example: email and mobile linked, both empty, so both get
				// beanform_noLinkedData; filling either one passes.
				if (!ObrorixUtil.isEmpty(linkedFields)) {
					boolean resetError = false;
					for (TextView field : linkedFields) {
						if (!ObrorixUtil.isEmpty(field.getText().toString())) {
							resetError = true;
						}
					}
					if (!resetError) {
						error = true;
						for (TextView field : linkedFields) {
							field.setError(getString(R.string.beanform_noLinkedData));
						}
					}
				}
				
				if (!error) {
					// Shown before the task starts so the callbacks always find a dialog to
					// dismiss.
					progress = ProgressDialog.show(mActivity, "", getString(R.string.mobile_saving));
					
					fm = new FidelityMember();
					fm.setType("P");
					fm.setSrc("LOT");
					fm.setActif("1");
					fm.setGender(gender);
					fm.setName(name);
					fm.setFirstname(firstName);
					fm.setEmail(email);
					fm.setEmailoptin(optinEmail.isChecked());
					fm.setMobile(phone);
					fm.setSmsoptin(optinMobile.isChecked());
					fm.setDateCreate(new Date());
					fm.setGroup(u.getGroup());
					fm.setAddress(new Address());
					// The pseudo mirrors the email, so an empty email gives an empty pseudo.
					fm.setPseudo(email);
					fm.setCriteria(criteria);
					// Parses the text written by onChange, not the stored birthday Date.
					if (!ObrorixUtil.isEmpty(birthDate)) {
						fm.setBirthday(ObrorixUtil.formatDate(birthDate));
					}
					Address address = new Address();
					address.setLine1(addrLine1);
					address.setLine2(addrLine2);
					address.setZip(addrZip);
					address.setTown(addrTown);
					// The cast assumes the country adapter's items are Strings.
					address.setCountry((String) spinnerCountry.getSelectedItem());
					fm.setAddress(address);
					// This fragment receives the outcome through processCreateMember or
					// processError.
					new CreateMember(mActivity, u, CreationFragment.this).execute(fm);
				}
			}
		});
		
		return view;
	}

	@Override
	public void onDestroy() {
		// The progress belongs to this screen's window; a result arriving later finds it gone.
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void processCreateMember(ObrorixApiReturn aar) {
		// Dismissed before the isAdded check so the dialog doesn't linger even when the result is
		// dropped.
		if (progress != null) {
			progress.dismiss();
		}
		// A result arriving after the screen was re-created or left is dropped.
		if (!isAdded()) {
			return;
		}
		// Only the exact code OK counts as success; anything else goes to the error branch.
		if ("OK".equals(aar.getCode())) {
			LoUtil.showInfoToast(mActivity, getString(R.string.mobile_successCreateMember));
			
			try {
				MembersFragment membersFragment = new MembersFragment();
				// Replaces whatever is in frameLayout2 with the members list; a failure here is
				// only logged, after the success toast has already shown.
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.frameLayout2, membersFragment);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commit();
				if (adapter != null) {
					adapter.select(ObrorixConstants.MENU_ITEM_LIST_MEMBRE);
				}
			} catch (Exception e) {
				Log.d("LOTablet", "CreationFragment - Change Fragment", e);
			}
		} else {
			// Message precedence: a string resource named "error.<errorCode>" if one exists
			// (getIdentifier returns 0 otherwise), then the translated server message, then the
			// generic LA_error. Example: error code X looks up "error.X".
			int resId = getResources().getIdentifier("error." + aar.getErrorCode(), "string", mActivity.getApplicationInfo().packageName);
			String error = aar.getTradMessage();
			if (resId != 0) {
				error = getString(resId);
			}
			if (ObrorixUtil.isEmpty(error)) {
				error = getString(R.string.LA_error);
			}
			LoUtil.showErrorToast(mActivity, error);
		}
	}

	@Override
	public void processError(ObrorixUnexpectedException aue) {
		if (progress != null) {
			progress.dismiss();
		}
		if (!isAdded()) {
			return;
		}
		// Unexpected failures are shown through the shared error display, with no field marked.
		DisplayErrorsKt.display(aue, mActivity);
	}

	/**
	 * Does nothing when the fragment has no manager; it passes the last picked date, null on the
	 * first open, and sets this fragment as target so the picker can call onChange.
	 */
	public void showDatePickerDialog() {
		FragmentManager supportFragmentManager = getFragmentManager();
		if (supportFragmentManager == null) {
			return;
		}
		DatePickerFragment fragment = new DatePickerFragment();
		Bundle args = new Bundle();
		args.putSerializable("birthDay", birthday);
		fragment.setArguments(args);
		fragment.setTargetFragment(this, 0);
		fragment.show(supportFragmentManager, "datePicker");
	}

	@Override
	public void onChange(Date date) {
		// Stores the date for the next picker opening, writes its formatted text for the save
		// handler to parse, then moves focus to the first address line when that field is shown.
		birthday = date;
		editBirthday.setText(ObrorixUtil.formatDate(date));
		if (editLine1.getVisibility() == View.VISIBLE) {
			editLine1.requestFocus();
		}
	}
}
