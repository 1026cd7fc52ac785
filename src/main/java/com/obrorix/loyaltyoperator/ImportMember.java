/*
 * Shows a form that imports an existing member record into a new loyalty member, pre-filled from
 * the member passed in the starting Intent. onCreate reads that member and the connected user and
 * group, builds the form, and hides optional fields in quick mode unless they are mandatory or
 * linked. The register button checks every field and, if all pass, builds a new FidelityMember and
 * runs SaveMemberAndCheckin in the background. The save result or error comes back through
 * processSaveMember or processError, which dismiss the progress dialog opened before the save.
 */
package com.obrorix.loyaltyoperator;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;

import com.obrorix.loyaltyoperator.adapter.CountryAdapter;
import com.obrorix.loyaltyoperator.controller.CompParamController;
import com.obrorix.loyaltyoperator.dialog.DatePickerFragment;
import com.obrorix.loyaltyoperator.listener.DatePickerListener;
import com.obrorix.loyaltyoperator.listener.SaveMemberAndCheckinListener;
import com.obrorix.loyaltyoperator.thread.SaveMemberAndCheckin;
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
import java.util.Locale;
import java.util.Map;

/**
 * Listens to its own text fields, receives save results and date-picker callbacks. Nearly all form
 * state is set up in onCreate and read again by the register button's click handler.
 */
public class ImportMember extends OnNoActionsActivity implements TextWatcher, SaveMemberAndCheckinListener, DatePickerListener {

	private static final String TAG = "ImportMember";
	
	/**
	 * Member the form was pre-filled from, read from the "alpha" extra or, failing that, the
	 * "member" extra; the code after this point expects it to be non-null.
	 */
	private FidelityMember sourceMember;
	/**
	 * Member built from the form on a successful register click and handed to the save task.
	 */
	private FidelityMember savedMember;
	/**
	 * Stays true when the source came from the "alpha" extra; then the new member's idAlpha is
	 * taken from the source's id rather than from its idAlpha.
	 */
	private boolean fromAlpha = true;
	
	/**
	 * Identifiers passed in the Intent; uid and cardnumber fall back to the source member's values
	 * when the extra is empty, and all three are copied onto the saved member.
	 */
	private String uid;
	private String cardnumber;
	private String uuid;
	
	private Spinner spinnerGender;
	/**
	 * Maps each localized gender label shown in the spinner to the code stored on the member; the
	 * unknown label maps to an empty string, which counts as no gender.
	 */
	private Map<String, String> genders = new HashMap<String, String>();
	private EditText editName;
	private EditText editFirstname;
	private EditText editEmail;
	private EditText editPhone;
	private EditText editBirthday;
	private EditText editLine1;
	private EditText editLine2;
	private EditText editZipCode;
	private EditText editTown;
	private Spinner spinnerCountry;
	private CheckBox optinEmail;
	private CheckBox optinMobile;
	
	/**
	 * Birthday from the source member or the date picker, then re-read from the field text at
	 * validation time.
	 */
	private Date birthDay;

	private User user;
	
	/**
	 * Criteria definitions with the view built for each; only definitions that produced a view are
	 * kept, so an empty map hides the criteria section.
	 */
	private Map<CriteriaDef, View> mapCriteria = new HashMap<CriteriaDef, View>();

	/**
	 * Fields configured as linked; at least one of them must be filled before a save is allowed.
	 */
	private List<TextView> linkedFields = new ArrayList<>();

	/**
	 * Progress dialog shown during a save; both result callbacks dismiss it.
	 */
	private ProgressDialog progress;
	
	/**
	 * True when onCreate had to change the requested orientation, in which case the inactivity
	 * timer is kept off for this pass.
	 */
	private boolean fakeLoad;

	private CountryCodePicker ccp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Changing the requested orientation may recreate the activity, so this pass is flagged
		// and the timer condition below returns false for it.
		fakeLoad = false;
		// Set orientation
		if (getRequestedOrientation() != orientationMode[getResources().getInteger(R.integer.screen_orientation)]) {
			setRequestedOrientation(orientationMode[getResources().getInteger(R.integer.screen_orientation)]);
			fakeLoad = true;
		}
		
		// An empty preference keeps the system locale. The layout and strings fetched after this
		// use the chosen language.
		String lang = ObrorixUtil.getPreferences(ImportMember.this, "default_lang", "");
		// Language must be applied before setContentView so the inflated layout and every
		// getString call below pick up the chosen locale.
		if (!ObrorixUtil.isEmpty(lang)) {
			Configuration conf = new Configuration(getResources().getConfiguration());
			conf.locale = new Locale(lang);
			getResources().updateConfiguration(conf, getResources().getDisplayMetrics());
		}
		
		setContentView(R.layout.welcome_newmember);
		
		this.genders.put(getString(R.string.mot_unknown), "");
		this.genders.put(getString(R.string.mot_mister), "M");
		this.genders.put(getString(R.string.mot_madam), "MME");
		this.genders.put(getString(R.string.mot_miss), "MELLE");
		this.genders.put(getString(R.string.mot_company), "COMPANY");		
		
		// The "alpha" extra wins; the "member" extra is read only when "alpha" is absent.
		this.sourceMember = (FidelityMember) getIntent().getSerializableExtra("alpha");
		if (this.sourceMember == null) {
			this.sourceMember = (FidelityMember) getIntent().getSerializableExtra("member");
			this.fromAlpha = false;
		}
		
		this.uid = getIntent().getStringExtra("uid");
		this.cardnumber = getIntent().getStringExtra("cardnumber");
		this.uuid = getIntent().getStringExtra("uuid");
		// An empty uid or card number extra is filled from the source member, so an explicit extra
		// always overrides the member's own value.
		if (ObrorixUtil.isEmpty(this.uid) && !ObrorixUtil.isEmpty(this.sourceMember.getUid())) {
			this.uid = this.sourceMember.getUid();
		}
		if (ObrorixUtil.isEmpty(this.cardnumber) && !ObrorixUtil.isEmpty(this.sourceMember.getCardnumber())) {
			this.cardnumber = this.sourceMember.getCardnumber();
		}
		this.user = LoUtil.getConnectedUser(ImportMember.this);
		Group group = LoUtil.getConnectedGroup(ImportMember.this);
		// Quick mode comes from a group parameter and decides which optional fields stay visible
		// below.
		boolean quickMode = "QUICK".equals(CompParamController.getParamValue(ImportMember.this, 
				group.getId(), "USER", "QUICK_MODE"));

		LinearLayout cflayout = (LinearLayout) findViewById(R.id.layoutCriteria);
		List<CriteriaDef> criteriaDefs = CriteriaDefController.loadCriteriaDef(ImportMember.this, 
				user.getGroup());
		// Covers both a null and an empty list of definitions; the criteria section is hidden
		// then.
		if (ObrorixUtil.isEmpty(criteriaDefs)) {
			cflayout.setVisibility(View.GONE);
		} else {
			if (criteriaDefs != null) {
				for (CriteriaDef criteriaDef : criteriaDefs) {
					// Each built view that is an EditText also gets this activity as a text
					// watcher; a null view is skipped and so takes no part in validation.
					View v = LoUtil.buildAndCreateCriteriaViews(ImportMember.this, cflayout, criteriaDef, quickMode);
					if (v instanceof EditText) {
						((EditText) v).addTextChangedListener(ImportMember.this);
					}
					if (v != null) {
						this.mapCriteria.put(criteriaDef, v);
					}
				}
			}
			if (mapCriteria.isEmpty()) {
				cflayout.setVisibility(View.GONE);
			}
		}
		
		TextView txtGroup = (TextView)findViewById(R.id.txtGroup);
		txtGroup.setText(getString(R.string.string_value,
				getString(R.string.subscribe_consent) + " " + group.getSalesDescr() + " ?"));
		// Scales the text up by the ratio of view width to measured text width, only when the view
		// is wider than the text.
		adjustTextSize(txtGroup);
		
		spinnerGender = (Spinner) findViewById(R.id.spinnerGender);
		TextView txtGender = (TextView)findViewById(R.id.txtGender);
		final boolean mandatoryGender = LoUtil.checkMandatoryField(ImportMember.this, "gender", txtGender);
		if (!ObrorixUtil.isEmpty(this.sourceMember.getGender())) {
			// Selects the spinner row whose mapped code equals the source gender; the loop does
			// not stop at a match, so the last matching row wins.
			for (int i=0; i<spinnerGender.getAdapter().getCount() ; i++) {
				if (genders.get(spinnerGender.getAdapter().getItem(i)).equals(this.sourceMember.getGender())) {
					spinnerGender.setSelection(i);
				}
			}
		}
		// Gender and country are hidden on mandatory and quick mode only; being linked does not
		// keep them visible.
		if (!mandatoryGender && quickMode) {
			spinnerGender.setVisibility(View.GONE);
			spinnerGender.setFocusable(false);
		}
		
		editName = (EditText) findViewById(R.id.editName);
		// Name and first name are always required, so their hints get a star regardless of
		// configuration.
		editName.setHint(editName.getHint() + " *");
		editName.setText(this.sourceMember.getName());
		if (CompParamController.isBeanformLinkedField(ImportMember.this, user, "name")) {
			linkedFields.add(editName);
			// Linked fields are marked with a superscript 1 in their hint.
			editName.setHint(Html.fromHtml(editName.getHint() + " <sup>1</sup>"));
		}
		editFirstname = (EditText) findViewById(R.id.editFirstname);
		editFirstname.setHint(editFirstname.getHint() + " *");
		editFirstname.setText(this.sourceMember.getFirstname());
		if (CompParamController.isBeanformLinkedField(ImportMember.this, user, "firstname")) {
			linkedFields.add(editFirstname);
			editFirstname.setHint(Html.fromHtml(editFirstname.getHint() + " <sup>1</sup>"));
		}
		editEmail = (EditText) findViewById(R.id.editEmail);
		editEmail.setText(this.sourceMember.getEmail());
		final boolean mandatoryEmail = LoUtil.checkMandatoryField(ImportMember.this, "email", editEmail);
		if (CompParamController.isBeanformLinkedField(ImportMember.this, user, "email")) {
			linkedFields.add(editEmail);
			editEmail.setHint(Html.fromHtml(editEmail.getHint() + " <sup>1</sup>"));
		}
		optinEmail = (CheckBox) findViewById(R.id.checkOptinEmail);
		optinEmail.setChecked(Boolean.TRUE.equals(this.sourceMember.getEmailoptin()));
		
		// Email stays visible when it is mandatory, when quick mode is off, or when it is linked;
		// otherwise both the field and its opt-in box are hidden and taken out of focus.
		if (mandatoryEmail || !quickMode || linkedFields.contains(editEmail)) {
			editEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
					// The Next action moves focus to the opt-in box instead of the next text
					// field; returning true consumes the action.
					if(actionId == EditorInfo.IME_ACTION_NEXT && editEmail.getVisibility() == View.VISIBLE) {
						LoUtil.hideKeyboard(ImportMember.this, editEmail);
						optinEmail.requestFocus();
						return(true);
					}
					return(false);  // not consumed
				}
			});		
		} else {
			editEmail.setVisibility(View.GONE);
			optinEmail.setVisibility(View.GONE);
			editEmail.setFocusable(false);
			optinEmail.setFocusable(false);
		}
		
		// Country shown at first is the group's, or "FR" when the group has no address; a source
		// address may replace it further down.
		String inittarget = "FR";
		if (group.getAddress() != null) {
			inittarget = group.getAddress().getCountry();
		}
		editPhone = (EditText) findViewById(R.id.editPhone);
		ccp = (CountryCodePicker) findViewById(R.id.ccp);
		// The picker reads the carrier digits from editPhone, so the full number on save is built
		// from both.
		ccp.registerCarrierNumberEditText(editPhone);
		final boolean mandatoryMobile = LoUtil.checkMandatoryField(ImportMember.this, "mobile", editPhone);
		if (CompParamController.isBeanformLinkedField(ImportMember.this, user, "mobile")) {
			linkedFields.add(editPhone);
			editPhone.setHint(Html.fromHtml(editPhone.getHint() + " <sup>1</sup>"));
		}
		optinMobile = (CheckBox) findViewById(R.id.checkOptinMobile);
		optinMobile.setChecked(Boolean.TRUE.equals(this.sourceMember.getSmsoptin()));

		// Same visibility rule as email, applied to the country picker, phone field and SMS
		// opt-in.
		if (mandatoryMobile || !quickMode || linkedFields.contains(editPhone)) {
			editPhone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
					if(actionId == EditorInfo.IME_ACTION_NEXT && editPhone.getVisibility() == View.VISIBLE) {
						LoUtil.hideKeyboard(ImportMember.this, editPhone);
						optinMobile.requestFocus();
						return(true);
					}
					return(false);  // not consumed
				}
			});
		} else {
			ccp.setVisibility(View.GONE);
			editPhone.setVisibility(View.GONE);
			optinMobile.setVisibility(View.GONE);
			editPhone.setFocusable(false);
			optinMobile.setFocusable(false);
		}		
			
		
		editName.addTextChangedListener(this);
		editFirstname.addTextChangedListener(this);
		editEmail.addTextChangedListener(this);
		editPhone.addTextChangedListener(this);
		editBirthday = (EditText) findViewById(R.id.editBirthday);
		final boolean mandatoryBirthday = LoUtil.checkMandatoryField(ImportMember.this, "birthday", editBirthday);
		if (CompParamController.isBeanformLinkedField(ImportMember.this, user, "birthday")) {
			linkedFields.add(editBirthday);
			editBirthday.setHint(Html.fromHtml(editBirthday.getHint() + " <sup>1</sup>"));
		}
		editBirthday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePickerDialog(v);
			}
		});		
		// A source birthday makes the field visible and shown as text, though the quick-mode rule
		// just below can still hide it.
		if (this.sourceMember.getBirthday() != null) {
			birthDay = this.sourceMember.getBirthday();
			editBirthday.setVisibility(View.VISIBLE);			
			editBirthday.setText(ObrorixUtil.formatDate(sourceMember.getBirthday()));
		}
		// Address lines, zip and town follow the same rule as birthday: hidden in quick mode
		// unless mandatory or linked.
		if (!mandatoryBirthday && quickMode && !linkedFields.contains(editBirthday)) {
			editBirthday.setVisibility(View.GONE);
			editBirthday.setFocusable(false);
		}
		
		editLine1 = (EditText) findViewById(R.id.editLine1);
		final boolean mandatoryLine1 = LoUtil.checkMandatoryField(ImportMember.this, 
				"address.line1", editLine1);
		if (CompParamController.isBeanformLinkedField(ImportMember.this, user, "address.line1")) {
			linkedFields.add(editLine1);
			editLine1.setHint(Html.fromHtml(editLine1.getHint() + " <sup>1</sup>"));
		}
		if (!mandatoryLine1 && quickMode && !linkedFields.contains(editLine1)) {
			editLine1.setVisibility(View.GONE);
			editLine1.setFocusable(false);
		}

		editLine2 = (EditText) findViewById(R.id.editLine2);
		final boolean mandatoryLine2 = LoUtil.checkMandatoryField(ImportMember.this, "address.line2", editLine2);
		if (CompParamController.isBeanformLinkedField(ImportMember.this, user, "address.line2")) {
			linkedFields.add(editLine2);
			editLine2.setHint(Html.fromHtml(editLine2.getHint() + " <sup>1</sup>"));
		}
		if (!mandatoryLine2 && quickMode && !linkedFields.contains(editLine2)) {
			editLine2.setVisibility(View.GONE);
			editLine2.setFocusable(false);
		}

		editZipCode = (EditText) findViewById(R.id.editZipCode);
		final boolean mandatoryZip = LoUtil.checkMandatoryField(ImportMember.this, "address.zip", editZipCode);
		if (CompParamController.isBeanformLinkedField(ImportMember.this, user, "address.zip")) {
			linkedFields.add(editZipCode);
			editZipCode.setHint(Html.fromHtml(editZipCode.getHint() + " <sup>1</sup>"));
		}
		if (!mandatoryZip && quickMode && !linkedFields.contains(editZipCode)) {
			editZipCode.setVisibility(View.GONE);
			editZipCode.setFocusable(false);
		}

		editTown = (EditText) findViewById(R.id.editTown);
		final boolean mandatoryTown = LoUtil.checkMandatoryField(ImportMember.this, "address.town", editTown);
		if (CompParamController.isBeanformLinkedField(ImportMember.this, user, "address.town")) {
			linkedFields.add(editTown);
			editTown.setHint(Html.fromHtml(editTown.getHint() + " <sup>1</sup>"));
		}
		if (!mandatoryTown && quickMode && !linkedFields.contains(editTown)) {
			editTown.setVisibility(View.GONE);
			editTown.setFocusable(false);
		}
	
		spinnerCountry = (Spinner) findViewById(R.id.spinnerCountry);
		CountryAdapter countryAdapter = new CountryAdapter(this, android.R.layout.simple_spinner_item, lang);
		spinnerCountry.setAdapter(countryAdapter);
		// Country positions are looked up by code in the adapter, so the spinner holds country
		// codes.
		int spinnerPosition = countryAdapter.getPosition(inittarget);
		spinnerCountry.setSelection(spinnerPosition);
		TextView txtCountry = (TextView)findViewById(R.id.txtCountry);
		final boolean mandatoryCountry = LoUtil.checkMandatoryField(ImportMember.this, 
				"address.country", txtCountry);
		if (!mandatoryCountry && quickMode) {
			spinnerCountry.setVisibility(View.GONE);
		}
		
		
		
		editLine1.addTextChangedListener(this);
		editLine2.addTextChangedListener(this);
		editZipCode.addTextChangedListener(this);
		editTown.addTextChangedListener(this);
		
		// The address section is shown and filled only when the source member has an address; a
		// null source country falls back to "FR".
		if (this.sourceMember.getAddress() != null) {
			findViewById(R.id.address).setVisibility(View.VISIBLE);
			String  countryCode = this.sourceMember.getAddress().getCountry();
			editLine1.setText(this.sourceMember.getAddress().getLine1());
			editLine2.setText(this.sourceMember.getAddress().getLine2());
			editZipCode.setText(this.sourceMember.getAddress().getZip());
			editTown.setText(this.sourceMember.getAddress().getTown());
			if (countryCode == null) {
				countryCode = "FR";
			}
			spinnerPosition = countryAdapter.getPosition(countryCode);
			spinnerCountry.setSelection(spinnerPosition);
		}		
		
		Button btnRegister = (Button) findViewById(R.id.btnRegister);
		btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every check runs even after a failure, so all bad fields get their error at
				// once; focusView keeps the first failing field in check order.
				Boolean error = false;
				View focusView = null;
				
				// The selected label is turned back into its code; the unknown entry gives an
				// empty code, which fails a mandatory gender.
				String gender = genders.get(spinnerGender.getSelectedItem().toString());
				if (mandatoryGender && ObrorixUtil.isEmpty(gender)) {
					LoUtil.showErrorToast(ImportMember.this, 
							getString(R.string.mot_gender) + " - " + getString(R.string.Param_isMandatory));
					error = true;
					focusView = spinnerGender;
				}
				
				String name = editName.getText().toString().trim();
				if (ObrorixUtil.isEmpty(name)) {
					editName.setError(getString(R.string.Param_isMandatory));
					error = true;
					if (focusView == null) focusView = editName;
				}
				String firstname = editFirstname.getText().toString().trim();
				if (ObrorixUtil.isEmpty(firstname)) {
					editFirstname.setError(getString(R.string.Param_isMandatory));
					error = true;
					if (focusView == null) focusView = editFirstname;
				}
				// A non-empty email must match the platform email pattern, except that "-" and "@"
				// are accepted as typed; an empty optional email passes.
				String email = editEmail.getText().toString().trim();
				if (mandatoryEmail && ObrorixUtil.isEmpty(email)) {
					editEmail.setError(getString(R.string.Param_isMandatory));
					error = true;
					if (focusView == null) focusView = editEmail;
				} else if (!ObrorixUtil.isEmpty(email) && !Patterns.EMAIL_ADDRESS.matcher(email).matches()
						&& !"-".equals(email) && !"@".equals(email)) {
					editEmail.setError(getString(R.string.error_input_value));
					error = true;
					if (focusView == null) focusView = editEmail;
				}
				
				
				// The birthday is parsed again from the field text, so text that formatDate cannot
				// turn into a date leaves birthDay null and fails a mandatory birthday.
				birthDay = ObrorixUtil.formatDate(editBirthday.getText().toString());
				if (mandatoryBirthday) {
				    if (birthDay == null) {
                        editBirthday.setError(getString(R.string.Param_isMandatory));
                        error = true;
                        if (focusView == null) focusView = editBirthday;
                    }
                }
				
				// Process the phone number
				String phone;
				// When the picker's full number is just the selected country code, no carrier
				// digits were entered and the phone counts as empty.
				if (ccp.getFullNumber().equals(ccp.getSelectedCountryCode())) {
					phone = "";
				} else { 
					phone = ccp.getFullNumber();
				}
				Log.d(TAG, phone);
				// Mandatory and empty gives the mandatory error; optional and non-empty but
				// invalid gives the input error; mandatory and non-empty but invalid gives the
				// input error too; optional and empty passes.
				if (mandatoryMobile && ObrorixUtil.isEmpty(phone)) {
					editPhone.setError(getString(R.string.Param_isMandatory));
					error = true;
					if (focusView == null) focusView = editPhone;
				} else if (!mandatoryMobile && !ObrorixUtil.isEmpty(phone) && !ccp.isValidFullNumber()) {
					editPhone.setError(getString(R.string.error_input_value));
					error = true;
					if (focusView == null) focusView = editPhone;
				} else if (mandatoryMobile && !ccp.isValidFullNumber()) {
					editPhone.setError(getString(R.string.error_input_value));
					error = true;
					if (focusView == null) focusView = editPhone;
				}
				
				String line1 = editLine1.getText().toString().trim();
				if (mandatoryLine1 && ObrorixUtil.isEmpty(line1)) {
					editLine1.setError(getString(R.string.Param_isMandatory));
					error = true;
					if (focusView == null) focusView = editLine1;
				}
				String line2 = editLine2.getText().toString().trim();
				if (mandatoryLine2 && ObrorixUtil.isEmpty(line2)) {
					editLine2.setError(getString(R.string.Param_isMandatory));
					error = true;
					if (focusView == null) focusView = editLine2;
				}
				
				String zip = editZipCode.getText().toString().trim();
				if (mandatoryZip && ObrorixUtil.isEmpty(zip)) {
					editZipCode.setError(getString(R.string.Param_isMandatory));
					error = true;
					if (focusView == null) focusView = editZipCode;
				}
				
				String townStr = editTown.getText().toString().trim();
				if (mandatoryTown && ObrorixUtil.isEmpty(townStr)) {
					editTown.setError(getString(R.string.Param_isMandatory));
					error = true;
					if (focusView == null) focusView = editTown;
				}
				
				Criteria criteria = new Criteria();
				// Each criterion is checked and copied into the criteria bean by LoUtil; map
				// iteration order is that of a HashMap, so which failing criterion gets focus is
				// not fixed.
				for (CriteriaDef cd : mapCriteria.keySet()) {
					View criteriaView = mapCriteria.get(cd);
					if (!LoUtil.checkAndFillCriteria(ImportMember.this, cd, criteriaView, criteria)) {
						error = true;
						if (focusView == null) focusView = criteriaView;
					}
				}

				// Passes when any linked field has text; for example with email and mobile linked
				// and both blank, both get the no-linked-data error and the first gets focus.
				if (!ObrorixUtil.isEmpty(linkedFields)) {
					boolean linkedDataDefined = false;
					for (TextView tv : linkedFields) {
						if (!ObrorixUtil.isEmpty(tv.getText().toString())) {
							linkedDataDefined = true;
						}
					}
					if (!linkedDataDefined) {
						error = true;
						for (TextView tv : linkedFields) {
							tv.setError(getString(R.string.beanform_noLinkedData));
							if (focusView == null) focusView = tv;
						}
					}
				}				
				
				if (!error) {
					savedMember = new FidelityMember();
					// With an alpha source, the source id must parse as a decimal integer;
					// otherwise the source's own idAlpha is carried over when present.
					if (fromAlpha && sourceMember != null) {
						savedMember.setIdAlpha(Integer.parseInt(sourceMember.getId()));
					} else {
						if (sourceMember.getIdAlpha() != null) {
							savedMember.setIdAlpha(sourceMember.getIdAlpha());
						}
					}	

					savedMember.setSrc("LOT");
					savedMember.setType("C");
					savedMember.setActif("1");
					savedMember.setUid(uid);
					savedMember.setCardnumber(cardnumber);
					savedMember.setUniqueId(uuid);
					savedMember.setGender(gender);
					savedMember.setName(name);
					savedMember.setFirstname(firstname);
					savedMember.setEmail(email);
					savedMember.setEmailoptin(optinEmail.isChecked());
					savedMember.setMobile(phone);
					savedMember.setSmsoptin(optinMobile.isChecked());
					savedMember.setDateCreate(new Date());
					savedMember.setGroup(user.getGroup());
					savedMember.setCriteria(criteria);
					// The pseudo is set to the same value as the email.
					savedMember.setPseudo(email);
					if (birthDay != null) {
					    savedMember.setBirthday(birthDay);
                    }
					// An address is saved only when the source member had one; otherwise the
					// address fields are not copied even if they were filled in.
					if (sourceMember.getAddress()!=null) {
					    Address address = new Address();
						address.setLine1(line1);
						address.setLine2(line2);
						address.setZip(zip);
						address.setTown(townStr);
						address.setCountry((String)spinnerCountry.getSelectedItem());
					    savedMember.setAddress(address);
                    }

					// The dialog is shown before the task starts so that a callback from the task
					// always finds it to dismiss.
					showMyDialog(ObrorixConstants.DIALOG_SAVE);

					(new SaveMemberAndCheckin(ImportMember.this, user, 
							ImportMember.this)).execute(savedMember);
					}
				else {
					focusView.requestFocus();
				}
			}
			});
	}
	
	@Override
	public boolean conditionForActivateTimer() {
		// The timer runs only when the stored mode is presentation, treating a missing preference
		// as presentation, and never during the orientation-change pass.
		return !fakeLoad && "PRESENTATION".equals(ObrorixUtil.getPreferences(ImportMember.this, "mode", "PRESENTATION"));
	}

	private void adjustTextSize(TextView v) {
		float mTextSize = v.getPaint().getTextSize();
		TextPaint paint = v.getPaint();
		CharSequence spanned = v.getText();
		float textWidth = paint.measureText(spanned.toString());
		// getWidth is zero until the view has been laid out, and then the condition below is false
		// and the size is left unchanged.
		float width = v.getWidth();
		if (width > textWidth) {
			// For example, a width of 600 and a text width of 400 give a ratio of 1.5, turning a
			// text size of 20 into 30.
			float ratio = width / textWidth;
			v.getPaint().setTextSize(mTextSize * ratio);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_actionbar, menu);
		// Here a missing mode preference counts as "LO", so the menu is restricted only when
		// presentation mode is stored explicitly.
		if ("PRESENTATION".equals(ObrorixUtil.getPreferences(ImportMember.this, 
				"mode", "LO"))) {
			menu.findItem(R.id.itemDisconnect).setEnabled(false);
			menu.findItem(R.id.itemUpdate).setEnabled(false);
			menu.findItem(R.id.itemSupport).setVisible(false);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
	        // The Up button just closes this screen.
	        finish();
			return true;
	    default:
	        return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Only DIALOG_SAVE shows a dialog; the dialog is kept in progress so it can be dismissed later.
	 */
	public void showMyDialog(int id) {
		CharSequence message = "";
		switch (id) {
		
		case ObrorixConstants.DIALOG_SAVE:
			message = getResources().getText(R.string.mobile_saving);
			// The dialog is indeterminate and has an empty title; its handle is kept in progress.
			progress = ProgressDialog.show(this, "", message, true);
			break;
		}
	}

	@Override
	public void processSaveMember(ObrorixApiReturn aar, FidelityMember member) {
		// A non-null member means the save worked; otherwise the error is taken from aar.
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
		if (member != null) {
			// ShowMember is flagged dirty before it opens with the saved member and the uid.
			ShowMember.IS_DIRTY = true;
			Intent nextPage;
			nextPage = new Intent(ImportMember.this, ShowMember.class);
			nextPage.putExtra("member", member);
			nextPage.putExtra("uid", uid);
			nextPage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(nextPage);
			finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		} else {
			// Looks for a string resource named "error." plus the error code; when none exists the
			// id is 0 and the translated message from aar is kept, and an empty message falls back
			// to a generic error text.
			int idSrc = 
					getResources().getIdentifier("error." + aar.getErrorCode(), "string", getApplicationInfo().packageName);
			String message = aar.getTradMessage();
			if (idSrc != 0) {
				message = getString(idSrc);
			}
			LoUtil.showErrorToast(ImportMember.this, 
					ObrorixUtil.isEmpty(message)?getString(R.string.LA_error):message);
		}
	}

	@Override
	public void processError(ObrorixUnexpectedException exception) {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
		// Unexpected failures are shown through the library's error display once the progress
		// dialog is gone.
		DisplayErrorsKt.display(exception, ImportMember.this);
	}	
	
	public void showDatePickerDialog(View v) {
		DialogFragment newFragment = new DatePickerFragment();
		Bundle args = new Bundle();
		// Passes the current birthday, which may be null, so the picker can start from it.
		args.putSerializable("birthDay", birthDay);
		newFragment.setArguments(args);
		newFragment.show(getSupportFragmentManager(), "datePicker");
	}
	
	public void updateDate(Date date) {
			// A null date leaves the current birthday and field text unchanged.
			if (date != null) {
				birthDay = date;
				editBirthday.setText(ObrorixUtil.formatDate(birthDay));
		}
	}

	/**
	 * The text watcher callbacks are registered on the form fields but do nothing.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

	@Override
	public void onChange(Date date) {
		// After a date is chosen, focus moves to the first address line when it is visible.
		if (editLine1.getVisibility() == View.VISIBLE) {
			editLine1.requestFocus();
		}
	}
}
