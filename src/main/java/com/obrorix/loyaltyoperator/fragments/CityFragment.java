/*
 * Shows a member's standing in the association group linked to the connected group: the group's
 * sales name and image, revenue amount, points with a stamp gauge, credits and a gift list, with
 * edit controls where parameters allow them. Loading runs as a chain of callbacks. The association
 * group is fetched first, then the associated member if none was passed in, then the group card.
 * The card's stamp count feeds updateFields, which renders the values and calls initManagedZones,
 * and that loads the member's items when any zone stays visible. One progress dialog spans the
 * chain and is dismissed at its end, on error or on pause.
 */
package com.obrorix.loyaltyoperator.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.ShowMember;
import com.obrorix.loyaltyoperator.adapter.ItemAdapter;
import com.obrorix.loyaltyoperator.controller.CompParamController;
import com.obrorix.loyaltyoperator.controller.CompParamManager;
import com.obrorix.loyaltyoperator.listener.AddCAListener;
import com.obrorix.loyaltyoperator.listener.AddPTListener;
import com.obrorix.loyaltyoperator.listener.GetAssoMemberListener;
import com.obrorix.loyaltyoperator.listener.GetFullGroupListener;
import com.obrorix.loyaltyoperator.listener.GetGroupCardImageListener;
import com.obrorix.loyaltyoperator.listener.GetImageListener;
import com.obrorix.loyaltyoperator.listener.GetMemberItemsListener;
import com.obrorix.loyaltyoperator.listener.OnCityGiftClickListener;
import com.obrorix.loyaltyoperator.listener.OnMultiPointListener;
import com.obrorix.loyaltyoperator.listener.RemoveCreditListener;
import com.obrorix.loyaltyoperator.thread.GetAssoMember;
import com.obrorix.loyaltyoperator.thread.GetFullGroup;
import com.obrorix.loyaltyoperator.thread.GetGroupCardImage2;
import com.obrorix.loyaltyoperator.thread.GetMemberItems;
import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.loyaltyoperator.util.LoadImage;
import com.obrorix.loyaltyoperator.view.IShowMember;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.bean.Item;
import com.obrorix.smartLib.common.Card;
import com.obrorix.smartLib.common.Card2;
import com.obrorix.smartLib.controller.CustoController;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.DisplayErrorsKt;
import com.obrorix.smartLib.widgets.PredicateLayout;
import com.obrorix.smartLib.exceptions.ErrorCodes;
import com.viewpagerindicator.CountedFragment;

import java.util.List;

import kotlin.Unit;

/**
 * Serves as the listener for each background task it starts and is handed to the add, remove and
 * gift listeners, so every result lands in one of the process or update methods below.
 */
public class CityFragment extends CountedFragment implements
        ShowMember.FragmentInteraction, GetFullGroupListener, GetImageListener,
        GetAssoMemberListener, GetGroupCardImageListener,
        GetMemberItemsListener, IShowMember, GetGroupCardImage2.Listener {

    /**
     * Stamp capacity of the association group's card, used as the gauge maximum; -1 means no
     * positive stamp count was found and the gauge is hidden.
     */
    private int maxPoints;
    private ProgressDialog progress = null;
    private LinearLayout mainCityLayout;
    private RelativeLayout layoutCredits;
    private RelativeLayout layoutPoints, layoutCA;
    private LinearLayout layoutManageCA, layoutManagePT, layoutManageCredits;
    private TextView txtGroupName, tvTotalPoints, tvTotalCA, tvTotalCredits,
            tvCityNbPoints, tvCityNbCA, tvCityNbCredits, txtDefaultCurrency;
    private EditText etAddCA, etAddPT, etRemoveCredits;
    private Spinner spUnivCA, spSUnivCA;
    private Activity mActivity;
    private RelativeLayout layoutGifts;
    private PredicateLayout layoutMultiPoint;
    private ListView lvItems;
    private ImageView imgAsso;
    /**
     * Member record in the association group; taken from the arguments, fetched by alpha id, or
     * set to fm when the lookup finds nothing. Most display and edit decisions read it.
     */
    private FidelityMember assoFm;
    /**
     * Connected group; its association group is the target of the first fetch.
     */
    private Group g;
    private Group assoGroup;
    private CompParamManager manager;
    private SeekBar sbCityNbPoints;
    private Button btnAddCA, btnAddPT;
    private Button btnRemovePT, btnRemoveCredits;
    /**
     * True when the stored mode preference is PRESENTATION or unset; every edit branch in
     * initManagedZones then falls through to a read-only or hidden zone.
     */
    private boolean isPresentation;
    private FidelityMember fm;
    /** The inactive-member banner shown, if any. */
    private TextView inactiveBanner;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = getActivity();
        // A missing assocFm argument yields null, and processGroup then fetches the associated
        // member itself.
        fm = (FidelityMember) getArguments().getSerializable("fm");
        assoFm = (FidelityMember) getArguments().getSerializable("assocFm");
        View v = inflater.inflate(R.layout.city_fragment, container, false);
        mainCityLayout = v.findViewById(R.id.mainCityLayout);
        mainCityLayout.setVisibility(View.VISIBLE);
        txtGroupName = v.findViewById(R.id.txtGroupName);
        layoutPoints = v.findViewById(R.id.layout_points);
        tvTotalPoints = v.findViewById(R.id.tvTotalPoints);
        sbCityNbPoints = v.findViewById(R.id.sbCityNbPoint);
        // The gauge only displays progress and never takes input.
        sbCityNbPoints.setEnabled(false);
        tvCityNbPoints = v.findViewById(R.id.tvCityNbPoints);
        layoutCA = v.findViewById(R.id.layout_ca);
        layoutManageCA = v.findViewById(R.id.layoutManageCA);
        tvTotalCA = v.findViewById(R.id.tvTotalCA);
        etAddCA = v.findViewById(R.id.etAddCA);
        spUnivCA = v.findViewById(R.id.spUnivCA);
        spSUnivCA = v.findViewById(R.id.spSUnivCA);
        tvCityNbCA = v.findViewById(R.id.tvCityNbCA);
        txtDefaultCurrency = v.findViewById(R.id.txtDefaultCurrency);
        btnAddCA = v.findViewById(R.id.btnAddCA);

        // Enter on key release sends the typed amount through the same listener as a tap on the
        // add button, then closes the keyboard; returning true consumes the key so nothing else
        // handles it.
        etAddCA.setOnKeyListener((v1, keyCode, event) -> {
            if ((keyCode == KeyEvent.KEYCODE_ENTER)
                    && (event.getAction() == KeyEvent.ACTION_UP)) {
                btnAddCA.performClick();
                LoUtil.hideKeyboard(mActivity, etAddCA);
                return true;
            }
            return false;
        });
        layoutManagePT = v.findViewById(R.id.layoutManagePT);
        layoutMultiPoint = v.findViewById(R.id.layoutMultiPoint);
        etAddPT = v.findViewById(R.id.etAddPT);
        btnAddPT = v.findViewById(R.id.btnAddPT);
        btnRemovePT = v.findViewById(R.id.btnRemovePT);

        layoutCredits = v.findViewById(R.id.layout_credits);
        layoutManageCredits = v.findViewById(R.id.layoutManageCredits);
        tvTotalCredits = v.findViewById(R.id.tvTotalCredits);
        tvCityNbCredits = v.findViewById(R.id.tvCityNbCredits);
        etRemoveCredits = v.findViewById(R.id.etRemoveCredits);
        btnRemoveCredits = v.findViewById(R.id.btnRemoveCredits);
        // Same Enter handling as the revenue field, routed to the credit removal button.
        etRemoveCredits.setOnKeyListener((v12, keyCode, event) -> {
            if ((keyCode == KeyEvent.KEYCODE_ENTER)
                    && (event.getAction() == KeyEvent.ACTION_UP)) {
                btnRemoveCredits.performClick();
                LoUtil.hideKeyboard(mActivity, etRemoveCredits);
                return true;
            }
            return false;
        });

        layoutGifts = v.findViewById(R.id.layout_gifts);
        lvItems = v.findViewById(R.id.lvCatalogGifts);
        imgAsso = v.findViewById(R.id.imgAsso);

        // Each customizable label passes its layout text as the default value.
        tvTotalPoints.setText(CustoController.getCustoValue(mActivity,
                "general.totalPoints", tvTotalPoints.getText().toString()));
        tvTotalCredits.setText(CustoController.getCustoValue(mActivity,
                "general.totalCredits", tvTotalCredits.getText().toString()));
        tvTotalCA.setText(CustoController.getCustoValue(mActivity,
                "general.totalAmount", tvTotalCA.getText().toString()));

        manager = new CompParamManager(requireContext());
        // Only the exact string false hides the amount, its count and currency; the default of
        // true keeps them when the key is absent.
        if (CustoController.getCustoValue(mActivity,
                        "josette.montantCA.visibility", "true")
                .equals("false")) {
            tvTotalCA.setVisibility(View.GONE);
            tvCityNbCA.setVisibility(View.GONE);
            txtDefaultCurrency.setVisibility(View.GONE);
        }

        return v;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // With no connected group the next line throws, and the catch turns that into
            // hideZone.
            g = LoUtil.getConnectedGroup(mActivity);

            // Without an association group or an alpha id on the member there is nothing to look
            // up, so the zone is hidden and no fetch starts.
            if ((g.getAssociationGroup() == null)
                    || (fm.getIdAlpha() == null)) {
                // le groupe d'association n'est pas défini.
                hideZone();
            } else {
                // je récupère les info du groupe d'association
                progress = ProgressDialog.show(mActivity, "", mActivity
                        .getResources().getText(R.string.mobile_loading), true);
                // processGroup receives the fetched group and continues the chain.
                new GetFullGroup(mActivity, this).execute(g
                        .getAssociationGroup());
            }

            // Mode defaults to PRESENTATION, so an unset preference disables editing.
            isPresentation = "PRESENTATION".equals(ObrorixUtil.getPreferences(
                    mActivity, "mode", "PRESENTATION"));

        } catch (Exception ex) {
            // si aucun groupe selectionné alors on cache la vue
            hideZone();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps the dialog from outliving the visible screen; later dismissProgress calls find it
        // not showing and do nothing.
        if ((progress != null) && progress.isShowing()) {
            progress.dismiss();
        }
    }

    /**
     * Picks, for each of the revenue, points and credits zones, hidden, read-only or editable from
     * the member's parameters, its active flag and the mode, wires the buttons, then loads gifts
     * or hides the layout. It runs at the end of every updateFields, so each step replaces rather
     * than adds state.
     */
    private void initManagedZones() {
        // la zone n'est cachée que si CA, points et crédits sont tous masqués
        boolean isHidden = false;

        // An inactive member gets a red banner at the top of the layout, replacing the one of the
        // previous refresh. Every edit branch below also requires actif "1", so such a member sees
        // read-only zones only.
        mainCityLayout.removeView(inactiveBanner);
        // Any actif value other than the string 1, null included, counts as inactive.
        if (!"1".equals(assoFm.getActif())) {
            TextView tv = new TextView(mActivity);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(lp);
            tv.setText(getString(R.string.assoc_notactive));
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
            tv.setTextSize(18);
            tv.setTextColor(Color.RED);
            // Index 0 places the banner above every other child of the layout.
            mainCityLayout.addView(tv, 0);
            inactiveBanner = tv;
        }

        // Edit mode needs getAjout, an active member and non-presentation mode; failing that,
        // getAffichage chooses between hidden and read-only.
        CompParamManager.ManageDisplayCA dataCA = manager.manageCA(assoFm, assoFm.getGroup().getId());
        if (dataCA.getAjout() && "1".equals(assoFm.getActif())
                && !isPresentation) {
            // The currency comes from assoGroup, which processGroup sets before this runs.
            txtDefaultCurrency.setText(assoGroup.getDefaultCurrency());
            layoutCA.setVisibility(View.VISIBLE);
            layoutManageCA.setVisibility(View.VISIBLE);
            // A fresh listener replaces the previous one on each refresh, bound to the current
            // assoFm and both spinners.
            btnAddCA.setOnClickListener(new AddCAListener(this, assoFm, etAddCA,
                    spUnivCA, spSUnivCA));
            // Each spinner appears only when its own MANAGE parameter is true and is then filled
            // from the matching list parameter; otherwise it keeps its layout visibility.
            if (CompParamController.isParamTrue(mActivity,
                    assoFm.getGroup(), assoFm, "MANAGE_UNIV_CA")) {
                spUnivCA.setVisibility(View.VISIBLE);
                List<String> univs = CompParamController.getParamList(
                        mActivity, assoFm.getGroup(), assoFm, "UNIV_CA");
                ArrayAdapter<String> univAdapter = new ArrayAdapter<>(
                        mActivity, android.R.layout.simple_spinner_item, univs);
                univAdapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spUnivCA.setAdapter(univAdapter);
            }
            if (CompParamController.isParamTrue(mActivity,
                    assoFm.getGroup(), assoFm, "MANAGE_SSUNIV_CA")) {
                spSUnivCA.setVisibility(View.VISIBLE);
                List<String> ssuniv = CompParamController.getParamList(
                        mActivity, assoFm.getGroup(), assoFm,
                        "SSUNIV_CA");
                ArrayAdapter<String> ssunivAdapter = new ArrayAdapter<>(
                        mActivity, android.R.layout.simple_spinner_item, ssuniv);
                ssunivAdapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spSUnivCA.setAdapter(ssunivAdapter);
            }
        } else if (!dataCA.getAffichage()) {
            // Only this branch sets isHidden; the points and credits branches reset it to false
            // whenever their zone shows, so it stays true only if all three zones are hidden.
            isHidden = true;
            layoutCA.setVisibility(View.GONE);
        } else {
            layoutCA.setVisibility(View.VISIBLE);
            layoutManageCA.setVisibility(View.GONE);
        }

        // Points follow the same three-way choice, keyed on isEditable, and in edit mode getAjout
        // and getRetrait show the add and remove buttons one by one.
        CompParamManager.ManageDisplay dsp = manager.managePt(assoFm, assoFm
                .getGroup().getId());
        if (dsp.isEditable() && "1".equals(assoFm.getActif())
                && !isPresentation) {
            isHidden = false;
            layoutPoints.setVisibility(View.VISIBLE);
            layoutManagePT.setVisibility(View.VISIBLE);
            // Both buttons read etAddPT; the two listeners differ only in the final flag, true for
            // the remove button.
            btnAddPT.setOnClickListener(new AddPTListener(this, assoFm, etAddPT,
                    false));
            btnRemovePT.setOnClickListener(new AddPTListener(this, assoFm,
                    etAddPT, true));
            visibleGone(btnAddPT, dsp.getAjout());
            visibleGone(btnRemovePT, dsp.getRetrait());
            // Lecture du paramètre code programme
            String zoneActionMode = CompParamController.getParamValue(mActivity, assoFm.getGroup().getId(), "FID_PROGRAM", "MODE_ZONE_ACTION", assoFm.getFidProgramCode());
            if (ObrorixUtil.isEmpty(zoneActionMode)) {
                // Valeur générale 'SYS'
                zoneActionMode = CompParamController.getParamValue(mActivity, assoFm.getGroup().getId(), "SYS", "MODE_ZONE_ACTION", assoFm.getFidProgramCode());
            }
            if ("MULTI_POINT".equals(zoneActionMode)) {
                layoutMultiPoint.setVisibility(View.VISIBLE);
                // Cleared first so repeated refreshes do not stack duplicate buttons.
                layoutMultiPoint.removeAllViews();
                List<String> multiPt = CompParamController.getParamList(mActivity, assoFm.getGroup(), assoFm, "MULTI_VALUES");
                if (multiPt != null) {
                    for (String value : multiPt) {
                        TextView txtVal = (TextView) mActivity.getLayoutInflater().inflate(R.layout.btn_grey_template, layoutMultiPoint, false);
                        // For a value of 10 the label is " + 10 " followed by the localized points
                        // word, wrapped by string_value; a tap passes the raw value to
                        // OnMultiPointListener.
                        txtVal.setText(mActivity.getString(R.string.string_value, " + " + value + " " + mActivity.getString(R.string.mot_points)));
                        txtVal.setOnClickListener(new OnMultiPointListener(this, assoFm, value));
                        layoutMultiPoint.addView(txtVal);
                    }
                }
            }
        }
        else if (!dsp.getAffichage()) {
            layoutPoints.setVisibility(View.GONE);
        } else {
            isHidden = false;
            layoutPoints.setVisibility(View.VISIBLE);
            layoutManagePT.setVisibility(View.GONE);
        }
        // Credits use the same pattern with only a remove button, shown when getRetrait is true.
        CompParamManager.ManageDisplay dsc = manager.manageCredit(assoFm, assoFm
                .getGroup().getId());
        if (dsc.isEditable() && "1".equals(assoFm.getActif())
                && !isPresentation) {
            isHidden = false;
            layoutCredits.setVisibility(View.VISIBLE);
            layoutManageCredits.setVisibility(View.VISIBLE);
            btnRemoveCredits.setOnClickListener(new RemoveCreditListener(
                    this, assoFm, etRemoveCredits, false));
            visibleGone(btnRemoveCredits, dsc.getRetrait());
        } else if (!dsc.getAffichage()) {
            layoutCredits.setVisibility(View.GONE);
        } else {
            isHidden = false;
            layoutCredits.setVisibility(View.VISIBLE);
            layoutManageCredits.setVisibility(View.GONE);
        }
        // When a zone is visible, processGetItems receives the member's items and dismisses the
        // dialog; otherwise the dialog closes here and the whole layout is hidden.
        if (!isHidden) {
            if (assoFm == null) {
                dismissProgress();
            } else {
                new GetMemberItems(mActivity, this)
                        .execute(assoFm);
            }
        } else {
            dismissProgress();
            mainCityLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Used when no association applies; hides the layout as well as the points gauge and count.
     */
    private void hideZone() {
        mainCityLayout.setVisibility(View.GONE);
        sbCityNbPoints.setVisibility(View.GONE);
        tvCityNbPoints.setVisibility(View.GONE);
    }

    @Override
    public void processResult(ImageView imgView, Drawable result) {
        if (result != null) {
            Bitmap bitmap = LoUtil.drawableToBitmap(result);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 100, 100,
                    false);

            txtGroupName.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    new BitmapDrawable(mActivity.getResources(), scaledBitmap),
                    null);
        }
    }

    @Override
    public void processGroup(Group group) {
        assoGroup = group;
        if (assoFm == null) {
            new GetAssoMember(mActivity, assoGroup, this)
                    .execute(fm.getIdAlpha());
        } else {
            new GetGroupCardImage2(mActivity, this).execute(assoGroup);
        }
    }

    @Override
    public void processAssoMember(FidelityMember members) {
        // A failed lookup falls back to the host member, so assoFm is never null after this.
        // updateMember also ends here, and each time the card is fetched again.
        if (members == null) {
            assoFm = fm;
        } else {
            assoFm = members;
        }

        new GetGroupCardImage2(mActivity, this).execute(assoGroup);
    }

    @Override
    public void processError(@NonNull ObrorixUnexpectedException e) {
        if ((progress != null) && progress.isShowing()) {
            progress.dismiss();
        }
        // The error display's callback closes the activity only for EXCEPTION_NULL; other errors
        // leave the screen open.
        DisplayErrorsKt.display(e, getMContext(), () -> {
            if (e.getErrorCode() == ErrorCodes.EXCEPTION_NULL) {
                mActivity.finish();
            }
            return Unit.INSTANCE;
        });
    }

    @Override
    public void processResult(Card card) {
        if (card == null) {
            maxPoints = -1;
        } else {
            Integer nb = card.getNbStamps();
            if (nb == null) {
                maxPoints = -1;
            } else {
                maxPoints = nb > 0 ? nb : -1;
            }
        }
        updateFields();
    }

    @Override
    public void processResponse(@NonNull Card2 card) {
        // Results that arrive after the fragment is detached are dropped, since updateFields needs
        // an attached fragment for getString.
        if (!isAdded()) return;

        int nb = card.getNbStamps();
        maxPoints = nb <= 0 ? -1 : nb;
        updateFields();
    }

    private void dismissProgress() {
        if ((progress != null) && progress.isShowing()) {
            progress.dismiss();
        }
    }

    @Override
    public void processGetItems(List<Item> listItems) {
        dismissProgress();
        if (!ObrorixUtil.isEmpty(listItems)) {
            layoutGifts.setVisibility(View.VISIBLE);
            ItemAdapter myAdapter = new ItemAdapter(mActivity,
                    R.layout.item_gift, listItems);
            lvItems.setAdapter(myAdapter);
            lvItems.setOnItemClickListener(new OnCityGiftClickListener(mActivity, assoFm, listItems));
            // Runs after setAdapter so the helper measures the new rows and sizes the list to show
            // all of them at once.
            setListViewHeightBasedOnChildren(lvItems);
        }
    }

    @Override
    public void updateMember(FidelityMember fm) {
        this.fm = fm;
        new GetAssoMember(mActivity, assoGroup, this)
                .execute(fm.getIdAlpha());
    }

    @Override
    public void setMember(FidelityMember fm) {
        assoFm = fm;
    }

    @Override
    public void updateFields() {
        if (!isAdded()) return;

        FragmentActivity activity = getActivity();
        if ((assoGroup != null) && (activity != null)) {
            txtGroupName.setText(assoGroup.getSalesDescr());
            String defaultImage = assoGroup.getDefaultImage();
            if (imgAsso != null) {
                imgAsso.setVisibility(View.VISIBLE);
                LoadImage.INSTANCE.loadImage(activity, imgAsso, defaultImage);
            }
        }

        if (assoFm != null) {
            tvCityNbCA.setText(Double.toString(assoFm.getMontantCA()));
            tvCityNbPoints.setText(Integer.toString(assoFm.getNbPoint()));
            sbCityNbPoints.setVisibility(View.VISIBLE);
            // A maxPoints of -1 still reaches setMax here; the check below then hides the gauge.
            sbCityNbPoints.setMax(maxPoints);
            sbCityNbPoints.setProgress(assoFm.getNbPoint());
            // The credit count becomes a string by concatenation before string_value wraps it.
            tvCityNbCredits.setText(getString(R.string.string_value, assoFm.getNbCredit() + ""));
        } else {
            sbCityNbPoints.setVisibility(View.GONE);
            tvCityNbPoints.setVisibility(View.GONE);
        }
        // Runs after the member branch so a -1 capacity hides the gauge even when a member is
        // present.
        if (maxPoints == -1) {
            sbCityNbPoints.setVisibility(View.GONE);
        }
        initManagedZones();
    }

    @Override
    public Context getMContext() {
        // Null while detached; processError passes it straight to the error display.
        return this.getActivity();
    }

    private void visibleGone(@NonNull View btn, boolean value) {
        if (value) {
            btn.setVisibility(View.VISIBLE);
        } else {
            btn.setVisibility(View.GONE);
        }
    }

    // Redimension de la hauteur de la liste des articles
    private void setListViewHeightBasedOnChildren(@NonNull ListView listView) {
        // Sums each row's measured height, at a width capped by the list's current width and with
        // unbounded height, reusing one row view as convertView. It then adds a divider between
        // each pair of rows. Example: three rows of 80 px with 2 px dividers give 240 + 2 × 2 =
        // 244.
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }
        // With zero or one row the list keeps its current height.
        if (listAdapter.getCount() <= 1) {
            return;
        }

        int totalHeight = 0;
        View listItem = null;
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(
                listView.getWidth(), View.MeasureSpec.AT_MOST);
        for (int i = 0; i < listAdapter.getCount(); i++) {
            listItem = listAdapter.getView(i, listItem, listView);
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    @Override
    public Double getValue() {
        return null;
    }

}
