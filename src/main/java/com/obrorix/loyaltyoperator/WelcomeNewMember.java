/*
 * Collects a new loyalty member's details on a registration form, validates them, and passes the
 * resulting member to a background save-and-check-in task. onCreate reads settings for the
 * connected user and group to decide which fields are shown, mandatory or linked. It then prefills
 * fields from an optional map of extra values in the launching Intent and wires the register
 * button. The date picker reports back through updateDate and onChange, and shares the birthDay
 * field with the validation step. When the save task answers, processSaveMember or processError
 * closes the progress dialog, then opens the next screen or shows an error.
 */
package com.obrorix.loyaltyoperator;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.TextPaint;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.obrorix.loyaltyoperator.adapter.CountryAdapter;
import com.obrorix.loyaltyoperator.controller.CompParamController;
import com.obrorix.loyaltyoperator.dialog.DatePickerFragment;
import com.obrorix.loyaltyoperator.fragments.QrCodeFragment;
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
import com.obrorix.smartLib.controller.CustoController;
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
 * Registration screen. It also listens for the save task's outcome and for the date the picker
 * returns.
 */
public class WelcomeNewMember extends OnNoActionsActivity implements SaveMemberAndCheckinListener, DatePickerListener {

    private static final String TAG = "WelcomeNewMember";

    /**
     * Progress dialog shown while the member is saved. showMyDialog creates it, and each result
     * callback dismisses it if it is showing.
     */
    private ProgressDialog progress;
    private EditText editName;
    private EditText editFirstName;
    private EditText editEmail;
    private CheckBox optinEmail;
    private EditText editPhone;
    private CountryCodePicker ccp;
    private CheckBox optinMobile;
    private EditText editBirthday;
    private EditText editLine1;
    private EditText editLine2;
    private EditText editZipCode;
    private EditText editTown;

    /**
     * The card number, uuid and uid come from Intent extras and are copied as they are onto the
     * saved member, even when an extra is absent and the value is null.
     */
    private String cardnumber = null;
    private String uuid;
    private String uid;
    /**
     * Consent checkbox. It is looked up only when the CGU_WS parameter is set, so in every other
     * case it stays null.
     */
    private CheckBox rgpd_checkbox;
    /**
     * Maps each localised gender label shown in the spinner to the code stored on the member, for
     * example the "mister" label to "M". The unknown label maps to an empty code, so it fails a
     * mandatory gender check.
     */
    private final Map<String, String> genders = new HashMap<>();
    /**
     * Holds one input view for each criteria definition whose builder returned a view; on register
     * these views are read back into a Criteria object. Being a HashMap, it is iterated in no
     * fixed order, and that order decides which failing criterion gets focus.
     */
    private final Map<CriteriaDef, View> mapCriteria = new HashMap<>();
    /**
     * Fields whose hint carries a superscript 1. On register at least one of them must be
     * non-empty, and quick mode never hides them.
     */
    private final List<TextView> linkedFields = new ArrayList<>();
    private TextView rgpd_view_qrCode_tv;

    /**
     * Connected user. Its group is stamped on the new member, and the user is passed to the save
     * task.
     */
    private User u;
    /**
     * Birthday shared with the date picker. updateDate sets it, and the register check recomputes
     * it from the field text.
     */
    private Date birthDay = null;
    private Spinner spinnerCountry;
    /**
     * True when this instance had to request a different orientation. In that case
     * conditionForActivateTimer keeps the inactivity timer off for this instance.
     */
    private boolean fakeLoad;

    /**
     * Inactivity delay used when the customisation value is absent or cannot be parsed as a
     * number.
     */
    private static final long TIMER_IN_SECONDS = 45;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        fakeLoad = false;
        // orientationMode is indexed by the configured integer resource. If the requested
        // orientation differs from that entry, the entry is requested and this instance is flagged
        // so it does not start the timer.
        if (getRequestedOrientation() != orientationMode[getResources().getInteger(R.integer.screen_orientation)]) {
            setRequestedOrientation(orientationMode[getResources().getInteger(R.integer.screen_orientation)]);
            fakeLoad = true;
        }

        // A non-empty default_lang preference replaces the locale before the layout is inflated.
        // The layout strings and the gender labels read just below therefore use that language.
        String lang = ObrorixUtil.getPreferences(this, "default_lang", "");
        if (!ObrorixUtil.isEmpty(lang)) {
            Configuration cfg = new Configuration(getResources().getConfiguration());
            cfg.locale = new Locale(lang);
            getResources().updateConfiguration(cfg, getResources().getDisplayMetrics());
        }
        setContentView(R.layout.welcome_newmember);

        // remplissage des genres
        genders.put(getString(R.string.mot_unknown), "");
        genders.put(getString(R.string.mot_mister), "M");
        genders.put(getString(R.string.mot_madam), "MME");
        genders.put(getString(R.string.mot_miss), "MELLE");
        genders.put(getString(R.string.mot_company), "COMPANY");

        uid = getIntent().getStringExtra("uid");
        cardnumber = getIntent().getStringExtra("cardNumber");
        uuid = getIntent().getStringExtra("uuid");
        // Optional prefill values keyed by field name; null when the Intent carries none, in which
        // case the whole prefill block is skipped.
        @SuppressWarnings("unchecked") HashMap<String, Object> extravalues = (HashMap<String, Object>) getIntent().getSerializableExtra("extravalues");

        // recuperation utilisateur sauvegardé
        u = LoUtil.getConnectedUser(WelcomeNewMember.this);
        Group g = LoUtil.getConnectedGroup(WelcomeNewMember.this);
        // Quick mode is on only when the group's USER/QUICK_MODE parameter is exactly "QUICK". In
        // quick mode, optional fields further down are hidden and made unfocusable.
        String param = CompParamController.getParamValue(this, g.getId(), "USER", "QUICK_MODE");
        final boolean quick = "QUICK".equals(param);

        LinearLayout linear = findViewById(R.id.layoutCriteria);
        List<CriteriaDef> lcd = CriteriaDefController.loadCriteriaDef(this, u.getGroup());
        // The criteria area is hidden when there are no definitions. It is also hidden when no
        // definition produced a view.
        if (ObrorixUtil.isEmpty(lcd)) {
            linear.setVisibility(View.GONE);
        } else {
            if (lcd != null) {
                for (CriteriaDef cd : lcd) {
                    View v = LoUtil.buildAndCreateCriteriaViews(this, linear, cd, quick);
                    // A definition whose builder returns null is left out of mapCriteria, so it is
                    // never validated or saved.
                    if (v != null) {
                        mapCriteria.put(cd, v);
                    }
                }
            }
            if (mapCriteria.isEmpty()) {
                linear.setVisibility(View.GONE);
            }
        }

        // titre
        TextView mTitle = findViewById(R.id.txtGroup);
        mTitle.setText(getString(R.string.LA_welcome_complete, u.getGroup().getSalesDescr()));
        adjustTextSize(mTitle);

        Spinner spinnerGender = findViewById(R.id.spinnerGender);
        // checkMandatoryField receives the field key and its label or input view, and its result
        // decides both visibility in quick mode and the register-time check.
        boolean isMandatoryGender = LoUtil.checkMandatoryField(this, "gender", findViewById(R.id.txtGender));
        // An optional gender spinner is hidden in quick mode without the linked-field exception
        // that email, phone, birthday and address fields get.
        if (!isMandatoryGender && quick) {
            spinnerGender.setVisibility(View.GONE);
            spinnerGender.setFocusable(false);
        }

        // remplissage des données
        editName = findViewById(R.id.editName);
        // Name and first name always get a " *" on their hint and are always validated as
        // required, whatever the mandatory-field settings say.
        editName.setHint(editName.getHint() + " *");
        if (CompParamController.isBeanformLinkedField(this, u, "name")) {
            linkedFields.add(editName);
            // The hint text is parsed as HTML so that the appended <sup>1</sup> is drawn as a
            // superscript marking the field as linked.
            editName.setHint(Html.fromHtml(editName.getHint() + " <sup>1</sup>"));
        }

        editFirstName = findViewById(R.id.editFirstname);
        editFirstName.setHint(editFirstName.getHint() + " *");
        if (CompParamController.isBeanformLinkedField(this, u, "firstname")) {
            linkedFields.add(editFirstName);
            editFirstName.setHint(Html.fromHtml(editFirstName.getHint() + " <sup>1</sup>"));
        }

        editEmail = findViewById(R.id.editEmail);
        boolean isMandatoryEmail = LoUtil.checkMandatoryField(this, "email", editEmail);
        if (CompParamController.isBeanformLinkedField(this, u, "email")) {
            linkedFields.add(editEmail);
            editEmail.setHint(Html.fromHtml(editEmail.getHint() + " <sup>1</sup>"));
        }

        optinEmail = findViewById(R.id.checkOptinEmail);
        // Email and its opt-in are hidden together only if email is optional, quick mode is on and
        // email is not linked. Otherwise the keyboard NEXT action moves focus to the opt-in
        // checkbox.
        if (!isMandatoryEmail && quick && !linkedFields.contains(editEmail)) {
            editEmail.setVisibility(View.GONE);
            optinEmail.setVisibility(View.GONE);
            editEmail.setFocusable(false);
            optinEmail.setFocusable(false);
        } else {
            editEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView arg0, int actionId, KeyEvent keyEvent) {
                    // Returning true consumes the NEXT action, so the default focus move does not
                    // override the request to focus the checkbox.
                    if (actionId == EditorInfo.IME_ACTION_NEXT && editEmail.getVisibility() == View.VISIBLE) {
                        LoUtil.hideKeyboard(WelcomeNewMember.this, editEmail);
                        optinEmail.requestFocus();
                        return true;
                    }
                    return false;
                }
            });
        }

        // Country of the group's address, or null when the group has no address. It is used to
        // preselect the country spinner.
        String defaultCountry = null;
        Address a = g.getAddress();
        if (a != null) {
            defaultCountry = g.getAddress().getCountry();
        }

        editPhone = findViewById(R.id.editPhone);

        ccp = findViewById(R.id.ccp);
        // Once the phone field is registered, the picker joins its selected country code to the
        // typed digits, which gives the full number read on register.
        ccp.registerCarrierNumberEditText(editPhone);

        boolean isMandatoryMobile = LoUtil.checkMandatoryField(this, "mobile", editPhone);
        if (CompParamController.isBeanformLinkedField(this, u, "mobile")) {
            linkedFields.add(editPhone);
            editPhone.setHint(Html.fromHtml(editPhone.getHint() + " <sup>1</sup>"));
        }

        optinMobile = findViewById(R.id.checkOptinMobile);
        // The same hiding rule as for email, except that the country-code picker is hidden along
        // with the phone field and its opt-in.
        if (!isMandatoryMobile && quick && !linkedFields.contains(editPhone)) {
            ccp.setVisibility(View.GONE);
            editPhone.setVisibility(View.GONE);
            optinMobile.setVisibility(View.GONE);
            editPhone.setFocusable(false);
            optinMobile.setFocusable(false);
        } else {
            editPhone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView arg0, int actionId, KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT && editPhone.getVisibility() == View.VISIBLE) {
                        LoUtil.hideKeyboard(WelcomeNewMember.this, editPhone);
                        optinMobile.requestFocus();
                        return true;
                    }
                    return false;
                }
            });
        }

        editBirthday = findViewById(R.id.editBirthday);
        boolean isMandatoryBirthday = LoUtil.checkMandatoryField(this, "birthday", editBirthday);
        if (CompParamController.isBeanformLinkedField(this, u, "birthday")) {
            linkedFields.add(editBirthday);
            editBirthday.setHint(Html.fromHtml(editBirthday.getHint() + " <sup>1</sup>"));
        }

        // Tapping the birthday field stops the inactivity timer while the picker is open.
        // updateDate restarts it once a date comes back.
        editBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WelcomeNewMember.this.stopTimer();
                showDatePickerDialog(v);
            }
        });

        // An optional, unlinked birthday field is hidden in quick mode. Its tap listener stays
        // attached but is no longer reachable.
        if (!isMandatoryBirthday && quick && !linkedFields.contains(editBirthday)) {
            editBirthday.setVisibility(View.GONE);
            editBirthday.setFocusable(false);
        }

        editLine1 = findViewById(R.id.editLine1);
        boolean isMandatoryLine1 = LoUtil.checkMandatoryField(this, "address.line1", editLine1);
        if (CompParamController.isBeanformLinkedField(this, u, "address.line1")) {
            linkedFields.add(editLine1);
            editLine1.setHint(Html.fromHtml(editLine1.getHint() + " <sup>1</sup>"));
        }

        // Each address line, zip and town follows the same rule: hidden only when optional, in
        // quick mode and not linked.
        if (!isMandatoryLine1 && quick && !linkedFields.contains(editLine1)) {
            editLine1.setVisibility(View.GONE);
            editLine1.setFocusable(false);
        }

        editLine2 = findViewById(R.id.editLine2);
        boolean isMandatoryLine2 = LoUtil.checkMandatoryField(this, "address.line2", editLine2);
        if (CompParamController.isBeanformLinkedField(this, u, "address.line2")) {
            linkedFields.add(editLine2);
            editLine2.setHint(Html.fromHtml(editLine2.getHint() + " <sup>1</sup>"));
        }

        if (!isMandatoryLine2 && quick && !linkedFields.contains(editLine2)) {
            editLine2.setVisibility(View.GONE);
            editLine2.setFocusable(false);
        }

        editZipCode = findViewById(R.id.editZipCode);
        boolean isMandatoryZip = LoUtil.checkMandatoryField(this, "address.zip", editZipCode);
        if (CompParamController.isBeanformLinkedField(this, u, "address.zip")) {
            linkedFields.add(editZipCode);
            editZipCode.setHint(Html.fromHtml(editZipCode.getHint() + " <sup>1</sup>"));
        }

        if (!isMandatoryZip && quick && !linkedFields.contains(editZipCode)) {
            editZipCode.setVisibility(View.GONE);
            editZipCode.setFocusable(false);
        }

        editTown = findViewById(R.id.editTown);
        boolean isMandatoryTown = LoUtil.checkMandatoryField(this, "address.town", editTown);
        if (CompParamController.isBeanformLinkedField(this, u, "address.town")) {
            linkedFields.add(editTown);
            editTown.setHint(Html.fromHtml(editTown.getHint() + " <sup>1</sup>"));
        }

        if (!isMandatoryTown && quick && !linkedFields.contains(editTown)) {
            editTown.setVisibility(View.GONE);
            editTown.setFocusable(false);
        }

        TextView txtCountry = findViewById(R.id.txtCountry);
        spinnerCountry = findViewById(R.id.spinnerCountry);
        // The country adapter takes the language preference, which may be empty, alongside the
        // standard spinner item layout.
        final CountryAdapter adapterCountry = new CountryAdapter(this, android.R.layout.simple_spinner_item, lang);

        spinnerCountry.setAdapter(adapterCountry);

        // set default country if there is no param
        spinnerCountry.setSelection(adapterCountry.getPosition(defaultCountry));

        boolean isMandatoryCountry = LoUtil.checkMandatoryField(this, "address.country", txtCountry);
        // The country spinner and its label are hidden when optional in quick mode. The hidden
        // spinner keeps its preselected country, which is still saved whenever a town is entered.
        if (!isMandatoryCountry && quick) {
            spinnerCountry.setVisibility(View.GONE);
            spinnerCountry.setFocusable(false);
            txtCountry.setVisibility(View.GONE);
        }

        // This listener consumes every editor action on the town field. Only NEXT also hides the
        // keyboard, moves focus to the country spinner and opens its list.
        editTown.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView arg0, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    LoUtil.hideKeyboard(WelcomeNewMember.this, arg0);
                    arg0.clearFocus();
                    spinnerCountry.requestFocus();
                    spinnerCountry.performClick();
                }
                return true;
            }
        });
        // fin remplissage des données

        // s'il y a des donnees dans l'Intent on les remplit
        if (extravalues != null) {
            if (extravalues.get("firstname") != null) {
                String firstname = (String) extravalues.get("firstname");
                // si on a un prenom + autre chose (separé par un espace)
                if (firstname.contains(" ")) {
                    // Only the part before the first space is kept, so "Anne Marie" becomes
                    // "Anne".
                    int pos = firstname.indexOf(" ");
                    firstname = firstname.substring(0, pos);
                }
                editFirstName.setText(firstname);
            }
            if (extravalues.get("name") != null) {
                editName.setText((CharSequence) extravalues.get("name"));
            }
            if (extravalues.get("email") != null) {
                editEmail.setText((CharSequence) extravalues.get("email"));
            }
            if (extravalues.get("mobile") != null) {
                editPhone.setText((CharSequence) extravalues.get("mobile"));
            }
            if (extravalues.get("gender") != null) {
                String genderCode = (String) extravalues.get("gender");
                String genderLabel = null;
                int genderPos = -1;
                // Reverse lookup from a gender code to its label. A code that matches no entry
                // leaves the label null and the spinner unchanged, and a label the adapter lacks
                // gives position -1, which is also ignored.
                for (String key : genders.keySet()) {
                    if (genderCode.equals(genders.get(key))) {
                        genderLabel = key;
                    }
                }
                if (genderLabel != null) {
                    @SuppressWarnings("unchecked") ArrayAdapter<String> genderAdapter = (ArrayAdapter<String>) spinnerGender.getAdapter();
                    genderPos = genderAdapter.getPosition(genderLabel);
                    if (genderPos >= 0) {
                        spinnerGender.setSelection(genderPos);
                    }
                }
            }
            if (extravalues.get("birthday") != null) {
                findViewById(R.id.editBirthday).setVisibility(View.VISIBLE);
                // The birthday extra is read as a decimal string of epoch milliseconds. updateDate
                // fills the text field with it and resets the timer.
                updateDate(new Date(Long.parseLong((String) extravalues.get("birthday"))));
            }
            if (extravalues.get("town") != null) {
                // Address prefill runs only when a town extra is present. The street comes from
                // the key "adressStreet", spelled exactly that way.
                findViewById(R.id.address).setVisibility(View.VISIBLE);
                String country = (String) extravalues.get("country");
                editLine1.setText((CharSequence) extravalues.get("adressStreet"));
                try {
                    // The zip is copied only when it parses as an int. "75001" is kept, while
                    // "B-1000" is skipped and the field keeps its current text.
                    Integer.parseInt((String) extravalues.get("zip"));
                    editZipCode.setText((String) extravalues.get("zip"));
                } catch (NumberFormatException e) {
                    // Nothing To Do
                }
                editTown.setText((CharSequence) extravalues.get("town"));
                // When the extras carry a town but no country, the spinner is set to "FR".
                spinnerCountry.setSelection(adapterCountry.getPosition(country == null ? "FR" : country));
            }
        }

        final Button btnRegister = findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                // Every check runs even after an earlier one fails, so every bad field shows its
                // error. focusView keeps only the first failing view in check order.
                Boolean error = false;
                View focusView = null;

                // Turns the spinner's selected label back into its stored code through genders;
                // the unknown label gives an empty code.
                String gender = genders.get(spinnerGender.getSelectedItem().toString());
                if (isMandatoryGender && ObrorixUtil.isEmpty(gender)) {
                    LoUtil.showErrorToast(WelcomeNewMember.this, getString(R.string.mot_gender) + " - " + getString(R.string.Param_isMandatory));
                    error = true;

                    focusView = spinnerGender;
                }

                String name = editName.getText().toString().trim();
                if (ObrorixUtil.isEmpty(name)) {
                    editName.setError(getString(R.string.Param_isMandatory));
                    error = true;

                    if (focusView == null) {
                        focusView = editName;
                    }
                }

                String firstname = editFirstName.getText().toString().trim();
                if (ObrorixUtil.isEmpty(firstname)) {
                    editFirstName.setError(getString(R.string.Param_isMandatory));
                    error = true;
                    if (focusView == null) {
                        focusView = editFirstName;
                    }
                }

                // The birthday is re-read from the field text rather than taken from the picker. A
                // null result fails only when birthday is mandatory; otherwise the member is saved
                // without one.
                birthDay = ObrorixUtil.formatDate(editBirthday.getText().toString());
                if (isMandatoryBirthday && birthDay == null) {
                    editBirthday.setError(getString(R.string.Param_isMandatory));
                    error = true;
                    if (focusView == null) {
                        focusView = editBirthday;
                    }
                }

                String email = editEmail.getText().toString().trim();

                // An empty email fails only when email is mandatory. A non-empty one must match
                // Android's email pattern, except the single characters "-" and "@", which pass as
                // they are.
                if (isMandatoryEmail && ObrorixUtil.isEmpty(email)) {
                    editEmail.setError(getString(R.string.Param_isMandatory));
                    error = true;
                    if (focusView == null) {
                        focusView = editEmail;
                    }
                } else if (!ObrorixUtil.isEmpty(email) && !Patterns.EMAIL_ADDRESS.matcher(email).matches() && !"-".equals(email) && !"@".equals(email)) {
                    editEmail.setError(getString(R.string.error_input_value));
                    error = true;
                    if (focusView == null) {
                        focusView = editEmail;
                    }
                }

                String phone;
                // When the full number equals the selected country code, e.g. both are "33", no
                // digits were typed. The phone then counts as empty, so an optional phone passes.
                if (ccp.getFullNumber().equals(ccp.getSelectedCountryCode())) {
                    phone = "";
                } else {
                    phone = ccp.getFullNumber();
                }
                Log.d(TAG, phone);
                // Three outcomes: a mandatory phone that is empty gets the required error; an
                // optional phone that is filled but invalid gets the input error; a mandatory
                // phone that is filled but invalid gets the input error too.
                if (isMandatoryMobile && ObrorixUtil.isEmpty(phone)) {
                    editPhone.setError(getString(R.string.Param_isMandatory));
                    error = true;
                    if (focusView == null) {
                        focusView = editPhone;
                    }
                } else if (!isMandatoryMobile && !ObrorixUtil.isEmpty(phone) && !ccp.isValidFullNumber()) {
                    editPhone.setError(getString(R.string.error_input_value));
                    error = true;
                    if (focusView == null) {
                        focusView = editPhone;
                    }
                } else if (isMandatoryMobile && !ccp.isValidFullNumber()) {
                    editPhone.setError(getString(R.string.error_input_value));
                    error = true;
                    if (focusView == null) {
                        focusView = editPhone;
                    }
                }

                String line1 = editLine1.getText().toString().trim();
                if (isMandatoryLine1 && ObrorixUtil.isEmpty(line1)) {
                    editLine1.setError(getString(R.string.Param_isMandatory));
                    error = true;
                    if (focusView == null) {
                        focusView = editLine1;
                    }
                }

                String line2 = editLine2.getText().toString().trim();
                if (isMandatoryLine2 && ObrorixUtil.isEmpty(line2)) {
                    editLine2.setError(getString(R.string.Param_isMandatory));
                    error = true;
                    if (focusView == null) {
                        focusView = editLine2;
                    }
                }

                String zip = editZipCode.getText().toString().trim();
                if (isMandatoryZip && ObrorixUtil.isEmpty(zip)) {
                    editZipCode.setError(getString(R.string.Param_isMandatory));
                    error = true;
                    if (focusView == null) {
                        focusView = editZipCode;
                    }
                }

                String town = editTown.getText().toString().trim();
                if (isMandatoryTown && ObrorixUtil.isEmpty(town)) {
                    editTown.setError(getString(R.string.Param_isMandatory));
                    error = true;
                    if (focusView == null) {
                        focusView = editTown;
                    }
                }

                // Each criterion is validated and copied into criteria in the same call. A failing
                // criterion's view becomes the focus target only if no earlier field failed.
                Criteria criteria = new Criteria();
                for (CriteriaDef cd : mapCriteria.keySet()) {
                    View v = mapCriteria.get(cd);

                    if (!LoUtil.checkAndFillCriteria(WelcomeNewMember.this, cd, v, criteria)) {
                        error = true;
                        if (focusView == null) {
                            focusView = v;
                        }
                    }
                }

                // When linked fields exist, at least one must hold text. If all are empty, each of
                // them shows the linked-data error and the first one takes focus if nothing failed
                // earlier.
                if (!ObrorixUtil.isEmpty(linkedFields)) {
                    boolean noEmpty = false;
                    for (TextView e : linkedFields) {
                        if (!ObrorixUtil.isEmpty(e.getText().toString())) {
                            noEmpty = true;
                        }
                    }
                    if (!noEmpty) {
                        error = true;
                        for (TextView e : linkedFields) {
                            e.setError(getString(R.string.beanform_noLinkedData));
                            if (focusView == null) {
                                focusView = e;
                            }
                        }
                    }
                }

                // Builds the member only when every check passed. Type "P", source "LOT" and
                // active "1" are fixed values; identity fields come from the Intent and the rest
                // from the form.
                if (!error) {
                    FidelityMember m = new FidelityMember();
                    m.setType("P");
                    m.setSrc("LOT");
                    m.setActif("1");

                    m.setUid(uid);
                    m.setCardnumber(cardnumber);
                    m.setUniqueId(uuid);

                    m.setGender(gender);
                    m.setName(name);
                    m.setFirstname(firstname);
                    m.setEmail(email);
                    m.setEmailoptin(optinEmail.isChecked());
                    m.setMobile(phone);
                    m.setSmsoptin(optinMobile.isChecked());
                    m.setDateCreate(new Date());

                    m.setGroup(u.getGroup());

                    // birthDay was recomputed by the check above, so a null here means the field
                    // was empty or could not be read.
                    if (birthDay != null) {
                        m.setBirthday(birthDay);
                    }

                    // An address with lines, zip and country is built only when a town was
                    // entered. Without a town the member gets an empty Address, and any typed line
                    // or zip is not saved.
                    if (editTown != null && !ObrorixUtil.isEmpty(editTown.getText().toString())) {
                        Address a = new Address();
                        a.setLine1(line1);
                        a.setLine2(line2);
                        a.setZip(zip);
                        a.setTown(town);
                        if (spinnerCountry != null && spinnerCountry.getSelectedItem() != null) {
                            // The country saved is the spinner's selected item cast to String, so
                            // the adapter is expected to hold strings.
                            a.setCountry((String) spinnerCountry.getSelectedItem());
                        }
                        m.setAddress(a);
                    } else {
                        m.setAddress(new Address());
                    }

                    m.setCriteria(criteria);
                    // le pseudo est renseigne avec l'email
                    m.setPseudo(email);
                    // on sauvegarde
                    showMyDialog(ObrorixConstants.DIALOG_SAVE);

                    // The save task gets the connected user and this activity as listener. Its
                    // outcome arrives in processSaveMember or processError, and both dismiss the
                    // dialog shown just before.
                    new SaveMemberAndCheckin(WelcomeNewMember.this, u, WelcomeNewMember.this).execute(m);

                } else {
                    // On any failure nothing is saved, and focus moves to the first failing view
                    // in check order.
                    if (focusView != null) {
                        focusView.requestFocus();
                    }
                }
            }
        });

        // System parameter CGU_WS of the connected group. When it is non-empty, register starts
        // disabled, and the consent checkbox and the link to the conditions QR code are shown.
        String cguWsParam = CompParamController.getParamValue(getApplicationContext(), LoUtil.getConnectedGroupId(getApplicationContext()), "SYS", "CGU_WS");
        Log.d("Lucien", "cguWsParam = " + cguWsParam);

        if (cguWsParam != null && cguWsParam.length() > 0) {
            btnRegister.setEnabled(false);

            rgpd_checkbox = findViewById(R.id.rgpd_checkBox);
            rgpd_view_qrCode_tv = findViewById(R.id.consulter_conditions_rgpd_textView);
            rgpd_view_qrCode_tv.setVisibility(View.VISIBLE);

            rgpd_view_qrCode_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the QR code fragment as a dialog so the member can view the
                    // conditions.
                    QrCodeFragment q = new QrCodeFragment();
                    q.show(getSupportFragmentManager(), "QrCodeFragment");
                }
            });

            rgpd_checkbox.setVisibility(View.VISIBLE);

            // The checkbox state drives the register button directly: checked enables it,
            // unchecked disables it again.
            rgpd_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    if (checked) {
                        btnRegister.setEnabled(true);
                    } else {
                        btnRegister.setEnabled(false);
                    }
                }
            });
        }
    }

    @Override
    public boolean conditionForActivateTimer() {
        // The timer runs only in presentation mode, where an absent mode preference counts as
        // presentation, and never in an instance flagged by the orientation request.
        return !fakeLoad && "PRESENTATION".equals(ObrorixUtil.getPreferences(this, "mode", "PRESENTATION"));
    }

    /**
     * Scales the text up so its measured width fills the view. For example, a 600-pixel view with
     * text measuring 400 pixels multiplies the size by 1.5.
     */
    private void adjustTextSize(TextView tv) {

        final TextPaint textPaint = tv.getPaint();
        final float initialTextSize = textPaint.getTextSize();
        final String text = tv.getText().toString();
        float size = textPaint.measureText(text);
        float textViewWidth = tv.getWidth();

        // The text is only ever enlarged. If the text is wider than the view, or the view has not
        // been laid out and its width is 0, the size stays as it is.
        if (textViewWidth > size) {
            float proportion = textViewWidth / size;
            textPaint.setTextSize(initialTextSize * proportion);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Shows the title and an up arrow. onOptionsItemSelected handles the up arrow by finishing
        // this screen.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_actionbar, menu);

        // Here an absent mode preference counts as "LO", so the menu items stay enabled unless the
        // mode is explicitly PRESENTATION.
        if ("PRESENTATION".equals(ObrorixUtil.getPreferences(this, "mode", "LO"))) {
            menu.findItem(R.id.itemDisconnect).setEnabled(false);
            menu.findItem(R.id.itemUpdate).setEnabled(false);
            menu.findItem(R.id.itemSupport).setVisible(false);
            menu.findItem(R.id.itemWifi).setVisible(false);
            menu.findItem(R.id.itemHelp).setEnabled(false);
            menu.findItem(R.id.itemAbout).setEnabled(false);
            menu.findItem(R.id.itemBluetooth).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item closes the form without saving; every other item goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void showMyDialog(int id) {
        switch (id) {
            // DIALOG_LOADING gives a cancellable loading dialog and DIALOG_SAVE a non-cancellable
            // saving one; any other id leaves progress unchanged.
            case ObrorixConstants.DIALOG_LOADING:
                progress = ProgressDialog.show(this, "", getString(R.string.mobile_loading), true, true);
                break;
            case ObrorixConstants.DIALOG_SAVE:
                progress = ProgressDialog.show(this, "", getResources().getText(R.string.mobile_saving), true);
                break;
            default:
                break;
        }
    }

    /**
     * A null date keeps the previous birthday and field text, but the inactivity timer is still
     * reset.
     */
    public void updateDate(Date date) {
        if (date != null) {
            this.birthDay = date;
            editBirthday.setText(ObrorixUtil.formatDate(birthDay));
        }

        resetTimer();
    }

    /**
     * Passes the current birthDay, possibly null, to the picker so it can open on that date. The
     * result comes back through updateDate and onChange.
     */
    public void showDatePickerDialog(View v) {
        DatePickerFragment newFragment = new DatePickerFragment();

        Bundle args = new Bundle();
        args.putSerializable("birthDay", birthDay);
        newFragment.setArguments(args);

        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    @Override
    public void processSaveMember(ObrorixApiReturn aar, final FidelityMember m) {
        // Dismissed only if still showing, so the dialog can be closed safely even if it is
        // already gone.
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }

        // On "OK", the member screen is flagged as dirty and the next screen is chosen from the
        // API return.
        if ("OK".equals(aar.getCode())) {
            // mettre à jour les données des vues
            ShowMember.IS_DIRTY = true;

            Intent openNextAnim;

            // If the return carries an ANIM value, the animation screen gets the member and the
            // serialised return values. Otherwise the member screen gets the uid, the member and
            // any message with the text "br /" removed.
            if (aar.getOutorValue(ObrorixApiReturn.Outor.ANIM) != null) {
                openNextAnim = new Intent(this, Animations.class);
                openNextAnim.putExtra("member", m);
                openNextAnim.putExtra("outor", aar.getOutor().toString());
            } else {
                openNextAnim = new Intent(this, ShowMember.class);
                openNextAnim.putExtra("uid", uid);
                openNextAnim.putExtra("member", m);

                if (!ObrorixUtil.isEmpty(aar.getMessage())) {
                    openNextAnim.putExtra("message", aar.getMessage().replace("br /", ""));
                }
            }

            // CLEAR_TOP together with finish means going back does not return to this form. The
            // slide transition is set after finish so it applies to leaving this screen.
            openNextAnim.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(openNextAnim);
            finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            String message;
            // Looks up a string resource named "error." followed by the error code, e.g. code 12
            // gives "error.12". getIdentifier returns 0 when there is none, which keeps the
            // translated message; if that is empty too, the generic error text is shown.
            int errorStringID = getResources().getIdentifier("error." + aar.getErrorCode(), "string", getApplicationInfo().packageName);
            message = aar.getTradMessage();
            if (errorStringID != 0) {
                message = getString(errorStringID);
            }
            LoUtil.showErrorToast(this, ObrorixUtil.isEmpty(message) ? getString(R.string.LA_error) : message);
        }
    }

    @Override
    public void processError(ObrorixUnexpectedException e) {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }

        // Unexpected failures are not handled here; they are passed to the shared error display
        // with this activity as context.
        DisplayErrorsKt.display(e, WelcomeNewMember.this);
    }

    /**
     * Timer activity après inactivité
     *
     * @return long
     */
    @Override
    protected long getInactivitySeconds() {
        long result;
        try {
            // Read from a customisation value. Any exception, including a parse failure on a null
            // or non-numeric value, falls back to 45 seconds.
            String custoStr = CustoController.getCustoValue(this, "josette.formulaireModeClient.timer");
            result = Integer.parseInt(custoStr);
        } catch (Exception e) {
            result = TIMER_IN_SECONDS;
        }
        return result;
    }

    @Override
    public void onChange(Date date) {
        // After a date is picked, focus moves on to line1 only if that field is shown.
        if (editLine1.getVisibility() == View.VISIBLE) {
            editLine1.requestFocus();
        }
    }

}
