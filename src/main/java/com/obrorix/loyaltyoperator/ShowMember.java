/*
 * Shows one loyalty member on a tablet screen and runs the operator's actions on that member:
 * points, credits, coupons, gifts, profile edits, photo and card association. onCreate reads the
 * member from the "member" intent extra. For a city group it first fetches the associated member,
 * and loadMemberIntoFields then builds the tabs and fills the labels. The thread classes run each
 * server call and report back through the process* listener methods. Those callbacks share the
 * member, the group, the user and the single progress dialog. Changes chain from SaveAdEvent or a
 * coupon or gift use into GetFidelityMember and then processGetFidelityMember, which redraws the
 * labels and pushes the new member to every built tab; a saved profile instead restarts the
 * activity.
 */
package com.obrorix.loyaltyoperator;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.obrorix.badger.targets.ContentCard;
import com.obrorix.loyaltyoperator.adapter.CouponAdaptater;
import com.obrorix.loyaltyoperator.adapter.GiftAdaptater;
import com.obrorix.loyaltyoperator.adapter.MyIconPagerAdapter;
import com.obrorix.loyaltyoperator.controller.CompParamController;
import com.obrorix.loyaltyoperator.core.ObrorixProcessException;
import com.obrorix.loyaltyoperator.dialog.AddressFragment;
import com.obrorix.loyaltyoperator.dialog.AssociateCard;
import com.obrorix.loyaltyoperator.dialog.DatePickerFragment;
import com.obrorix.loyaltyoperator.dialog.EmailFragment;
import com.obrorix.loyaltyoperator.dialog.OthersFragment;
import com.obrorix.loyaltyoperator.dialog.PhoneFragment;
import com.obrorix.loyaltyoperator.dialog.ProfileFragment;
import com.obrorix.loyaltyoperator.fragments.ActionFragment;
import com.obrorix.loyaltyoperator.fragments.CatalogFragment;
import com.obrorix.loyaltyoperator.fragments.CcdxSearchFragment;
import com.obrorix.loyaltyoperator.fragments.CityFragment;
import com.obrorix.loyaltyoperator.fragments.CouponFragment;
import com.obrorix.loyaltyoperator.fragments.EditFragment;
import com.obrorix.loyaltyoperator.listener.GetAssoMemberListener;
import com.obrorix.loyaltyoperator.listener.GetFidResasListener;
import com.obrorix.loyaltyoperator.listener.GetFidelityMemberListener;
import com.obrorix.loyaltyoperator.listener.GetMemberCouponsListener;
import com.obrorix.loyaltyoperator.listener.OnCouponClickListener;
import com.obrorix.loyaltyoperator.listener.OnGiftClickListener;
import com.obrorix.loyaltyoperator.listener.ReserveGiftListener;
import com.obrorix.loyaltyoperator.listener.SaveAdEventListener;
import com.obrorix.loyaltyoperator.listener.SaveMemberImageListener;
import com.obrorix.loyaltyoperator.listener.SaveMemberListener;
import com.obrorix.loyaltyoperator.listener.UpdateMemberUid;
import com.obrorix.loyaltyoperator.listener.UseCouponListener;
import com.obrorix.loyaltyoperator.listener.UseGiftListener;
import com.obrorix.loyaltyoperator.thread.GetAssoMember;
import com.obrorix.loyaltyoperator.thread.GetFidResas;
import com.obrorix.loyaltyoperator.thread.GetFidelityMember;
import com.obrorix.loyaltyoperator.thread.GetMemberCoupons;
import com.obrorix.loyaltyoperator.thread.SaveAdEvent;
import com.obrorix.loyaltyoperator.thread.SaveMember;
import com.obrorix.loyaltyoperator.thread.SaveMemberImage;
import com.obrorix.loyaltyoperator.thread.SaveMemberUid;
import com.obrorix.loyaltyoperator.util.ObrorixConstants;
import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.loyaltyoperator.util.LoadImage;
import com.obrorix.loyaltyoperator.view.IShowMember;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.Address;
import com.obrorix.smartLib.bean.FidResa;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.bean.Sent;
import com.obrorix.smartLib.bean.User;
import com.obrorix.smartLib.controller.CriteriaDefController;
import com.obrorix.smartLib.controller.CustoController;
import com.obrorix.smartLib.controller.FidelityMemberController;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.DisplayErrorsKt;
import com.obrorix.smartLib.util.NetworkUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.viewpagerindicator.CountedFragment;
import com.viewpagerindicator.IconPageIndicator;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for one member that also receives the asynchronous results of its own calls. The listener
 * interfaces are the callbacks that the thread classes call on this instance, and IShowMember
 * exposes setMember, updateFields and the context to code outside the activity.
 */
public class ShowMember extends OnNoActionsActivity
        implements SaveAdEventListener, GetFidelityMemberListener, SaveMemberListener,
        GetMemberCouponsListener, UseCouponListener, UseGiftListener, SaveMemberImageListener,
        GetFidResasListener, ReserveGiftListener, ViewPager.OnPageChangeListener, UpdateMemberUid, IShowMember, GetAssoMemberListener {

    /**
     * Flag du screenOrientation
     */
    private boolean tinyScreen = false;
    /**
     * Set when the group custo enables all gifts (LA.AllGifts)
     */
    private boolean manageGifts = false;

    /**
     * Set when the member has been modified
     */
    static public Boolean IS_DIRTY = false;

    /**
     * progress Bar.
     */
    private ProgressDialog progress = null;

    /**
     * User connected with the group
     */
    private User u;
    /**
     * member the user is in relationship with
     */
    private FidelityMember fm;

    /**
     * The member of current group associated to current FM, if existing
     */
    private FidelityMember assocFm;

    /**
     * The connected group
     */
    private Group g;

    /**
     * ListView of current member coupons
     */
    private ListView lvCoupons;
    /**
     * ProgressBar shown while loading current member coupons
     */
    private ProgressBar progressCoupons;
    /**
     * ListView of gifts of current member
     */
    private ListView lvGifts;
    /**
     * ProgressBar shown while loading gifts
     */
    private ProgressBar progressGifts;
    /**
     * Members's coupons
     */
    private List<Sent> coupons;
    /**
     * Resas of member
     */
    private List<FidResa> resas;
    private final static String TAG = "ShowMember";

    /**
     * Result of the last SaveAdEvent, kept until the member refetch it starts completes.
     * processGetFidelityMember reads it for the toast and then clears it, so later refetches after
     * a coupon or gift use show no action message.
     */
    private ObrorixApiReturn tempApiReturn;

    /**
     * The tab fragments stay null unless loadMemberIntoFields built their tab. Refresh code checks
     * each one for null before pushing a new member to it.
     */
    private ActionFragment actionFragment;
    private EditFragment editFragment;
    private CityFragment cityFragment;
    private CatalogFragment catalogFragment;

    /**
     * True when onCreate only asked for a new orientation, so the activity is about to be
     * recreated. In that pass no data is loaded and the inactivity timer is not armed.
     */
    private boolean fakeLoad;

    public ShowMember() {
        super();
    }

    /**
     * Method used to init Coupons zone
     */
    private void initCouponsZone() {
        // Runs only from processMemberCoupons, once the coupon list has arrived. The adapter shows
        // the list and the spinner is hidden.
        CouponAdaptater dataAdapter = new CouponAdaptater(this, R.layout.item_coupon, coupons);
        lvCoupons.setAdapter(dataAdapter);
        progressCoupons.setVisibility(View.GONE);
        // The mode preference defaults to PRESENTATION here, so when no mode is stored the list is
        // read-only and coupons cannot be clicked.
        if ("PRESENTATION".equals(ObrorixUtil.getPreferences(this, "mode", "PRESENTATION"))) {
            lvCoupons.setEnabled(false);
        }
        else {
            lvCoupons.setEnabled(true);
            lvCoupons.setOnItemClickListener(new OnCouponClickListener(this, this, coupons));

        }
    }

    /**
     * Method used to init the Gift zone
     */
    private void initGiftsZone() {
        // Mirrors initCouponsZone for reservations. It runs from processLoadResas, and the click
        // listener receives the same list as the adapter.
        GiftAdaptater dataAdapter = new GiftAdaptater(this, R.layout.item_gift, resas);
        lvGifts.setAdapter(dataAdapter);
        progressGifts.setVisibility(View.GONE);
        if ("PRESENTATION".equals(ObrorixUtil.getPreferences(this, "mode", "PRESENTATION"))) {
            lvGifts.setEnabled(false);
        }
        else {
            lvGifts.setEnabled(true);
            lvGifts.setOnItemClickListener(new OnGiftClickListener(this, this, resas));
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The box lid opening (BOX_LID_OPEN) closes the screen directly, skipping the goToHome
        // used for Back.
        if(keyCode == ObrorixConstants.BOX_LID_OPEN) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Asks the association group for its member with this member's idAlpha. The result comes back
     * in processAssoMember, which builds the screen only then, so assocFm is known before any tab
     * receives it.
     */
    public void loadAssocMember() {
        GetAssoMember gam = new GetAssoMember(this, g.getAssociationGroup(), this);
        gam.execute(fm.getIdAlpha());
    }

    /**
     * Builds the tab pager from the group parameters, then fills the labels and starts loading
     * coupons. It runs again after RESULT_FROM_INFO, and each run rebuilds a new adapter and new
     * fragment instances.
     */
    public void loadMemberIntoFields() {
        // A disabled ("0") or blocked ("2") member only gets an error dialog. The screen is still
        // built, and other values show nothing.
        if(fm.getActif() != null) {
            switch(fm.getActif()) {
                case "0":
                    LoUtil.showErrorDialog(this, getString(R.string.membre_disabled));
                    break;
                case "2": {
                    LoUtil.showErrorDialog(this, getString(R.string.membre_blocked));
                    break;
                }

            }
        }
        // Titles, icons and fragments are filled in step, so an index means the same tab in all
        // three lists. Tab order is city, actions, coupons, catalog, edit. Example: MANAGE_PT on,
        // MANAGE_CATALOG off, not tiny, mode LO gives Actions at 0 and Edit at 1.
        List<String> titleList = new ArrayList<>();
        List<Integer> iconList = new ArrayList<>();
        List<CountedFragment> fragmentList = new ArrayList<>();

        // The city tab needs an association group, a member idAlpha, and the association group
        // flagged as a city group.
        if(g.getAssociationGroup() != null && fm.getIdAlpha() != null
                && CompParamController.isCityGroup(this, g.getAssociationGroup())) {
            cityFragment = new CityFragment();
            Bundle bundle =new Bundle();
            bundle.putSerializable("fm", fm);
            bundle.putSerializable("assocFm", assocFm);
            bundle.putSerializable("g", g.getAssociationGroup());
            cityFragment.setArguments(bundle);
            fragmentList.add(cityFragment);

            titleList.add("Encart Ville");
            iconList.add(R.drawable.ic_city);
        }


        // The parameter call sits to the left of ||, so all three parameters are always evaluated.
        // The Actions tab appears when any one of them is true.
        boolean paramResult = CompParamController.isParamTrue(this, g, fm, "MANAGE_CA");
        paramResult = CompParamController.isParamTrue(this, g, fm, "MANAGE_CREDIT") || paramResult;
        paramResult = CompParamController.isParamTrue(this, g, fm, "MANAGE_PT") || paramResult;
        if(paramResult) {
            actionFragment = new ActionFragment();
            Bundle bundle =new Bundle();
            bundle.putSerializable("fm", fm);
            actionFragment.setArguments(bundle);
            fragmentList.add(actionFragment);

            titleList.add("Actions");
            iconList.add(R.drawable.ic_actions);
        }

        // On a small screen the coupons move into a tab. The on-screen coupon list is then not
        // loaded (see the tinyScreen check below).
        if(tinyScreen) {
            CouponFragment couponFragment = new CouponFragment();
            Bundle bundle =new Bundle();
            bundle.putSerializable("fm", fm);
            bundle.putSerializable("assocFm", assocFm);
            bundle.putSerializable("group", g);
            couponFragment.setArguments(bundle);

            fragmentList.add(couponFragment);
            titleList.add("Coupons");
            iconList.add(R.drawable.ic_gift);
        }

        if(CompParamController.isParamTrue(this, g, fm, "MANAGE_CATALOG")) {
            catalogFragment = new CatalogFragment();
            Bundle bundle =new Bundle();
            bundle.putSerializable("fm", fm);
            catalogFragment.setArguments(bundle);

            fragmentList.add(catalogFragment);
            titleList.add("Catalog");
            iconList.add(R.drawable.ic_gift);
        }

        // The edit tab is hidden in presentation mode, which is also the default when no mode is
        // stored.
        if(!"PRESENTATION".equals(ObrorixUtil.getPreferences(this, "mode", "PRESENTATION"))) {
            editFragment = new EditFragment();
            Bundle bundle =new Bundle();
            bundle.putSerializable("fm", fm);
            editFragment.setArguments(bundle);

            fragmentList.add(editFragment);
            titleList.add("Edit");
            iconList.add(R.drawable.ic_edit);
        }


        MyIconPagerAdapter adapter = new MyIconPagerAdapter(getSupportFragmentManager(), titleList, iconList);
        // Each fragment is a new instance, so indexOf returns its insertion position, which
        // matches the title and icon at that index.
        for (CountedFragment cf : fragmentList) {
            adapter.addTab(cf,fragmentList.indexOf(cf));
        }

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);

        IconPageIndicator indicator = (IconPageIndicator) findViewById(R.id.viewPagerIndicator);
        indicator.setViewPager(pager);
        indicator.setOnPageChangeListener(this);

        // fillMemberInformations binds lvCoupons and progressCoupons, and reloadCoupons uses them.
        // This order must stay.
        fillMemberInformations();
        if(!tinyScreen) {
            reloadCoupons();
        }

    }

    /**
     * Writes the member into the header labels and places a button in the grid for each empty
     * field. It also binds the list views used by the coupon and gift loaders. It runs on first
     * load and after every refresh, looking the views up again each time.
     */
    private void fillMemberInformations() {
        TextView labelGenderName = findViewById(R.id.labelGenderName);
        TextView labelEmail = findViewById(R.id.labelEmail);
        TextView labelPhone = findViewById(R.id.labelPhone);
        TextView labelAddress = findViewById(R.id.labelAddress);
        TextView labelBirthday = findViewById(R.id.labelBirthday);
        TextView labelOthers = findViewById(R.id.labelOthers);
        TextView labelCardnumber = findViewById(R.id.labelCardnumber);

        TextView btnCardnumber = findViewById(R.id.btnCardnumber);
        TextView btnEmptyAddress = findViewById(R.id.btnEmptyAddress);
        TextView btnEmptyBirthday =  findViewById(R.id.btnEmptyBirthday);
        TextView btnEmptyEmail =  findViewById(R.id.btnEmptyEmail);
        TextView btnEmptyPhone =  findViewById(R.id.btnEmptyPhone);


        lvCoupons = findViewById(R.id.lvCoupons);
        progressCoupons =  findViewById(R.id.progressCoupons);
        lvCoupons.setEmptyView(findViewById(R.id.tvListCouponsEmpty));

        lvGifts =  findViewById(R.id.lvGifts);
        progressGifts =  findViewById(R.id.progressGifts);
        lvGifts.setEmptyView(findViewById(R.id.tvListGiftsEmpty));

        // A missing first name or name is concatenated as the text "null".
        labelGenderName.setText(fm.getFirstname() + " " + fm.getName());
        // A member without an address gets an empty Address whose parent is the member id. Later
        // code reads fm.getAddress() without a null check, and a non-numeric id throws
        // NumberFormatException here.
        if(fm.getAddress() == null) {
            Address a = new Address();
            a.setIdParent(Long.parseLong(fm.getId()));
            fm.setAddress(a);
        }

        final String image = fm.getImage();
        ImageView imageView = findViewById(R.id.memberImg);
        // The photo menu opens only when some app handles ACTION_IMAGE_CAPTURE. Otherwise the tap
        // does nothing, and picking from the gallery is unavailable too. The picked item is
        // matched by its label text, and the result returns to onActivityResult under the matching
        // request code.
        imageView.setOnClickListener(v -> {

            PackageManager packageManager = getPackageManager();
            List<ResolveInfo> listCam = packageManager.queryIntentActivities(
                    new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 0);
            if (ObrorixUtil.isEmpty(listCam)) {
                return;
            }
            final CharSequence[] items = { getResources().getString(R.string.mobile_takePicture),
                    getResources().getString(R.string.mobile_choosePicture), };
            AlertDialog.Builder builder = new AlertDialog.Builder ( ShowMember.this );
            builder.setTitle(getResources().getString(R.string.mobile_selectPicture));
            builder.setItems(items, (dialog, item) -> {
                if (items[item].equals(getResources()
                        .getString(R.string.mobile_takePicture))) {
                    startActivityForResult(new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE),
                            ObrorixConstants.RESULT_FROM_TAKE_PICTURE);
                } else if (items[item].equals(getResources().getString(
                        R.string.mobile_choosePicture))) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.mobile_selectPicture)),
                            ObrorixConstants.RESULT_FROM_CHOOSE_PICTURE);
                }
            });

            builder.create ().show ();
        });

        // On a small screen the image loader runs even when the member has no image.
        if(tinyScreen || image != null) {
            LoadImage.INSTANCE.loadImageFM(this, imageView, fm);
        }

        // Address

        String sAdresse = "";
        // Line1 and line2 are skipped when empty or the literal "null". The zip goes on its own
        // line and the town follows after a space. Example: line1 "A", no line2, zip "Z", town "T"
        // gives "A\nZ T". A missing line1 with a zip gives a leading newline.
        if(!ObrorixUtil.isEmpty(fm.getAddress().getLine1()) && !"null".equals(fm.getAddress().getLine1())) {
            sAdresse += fm.getAddress().getLine1();
        }
        if(!ObrorixUtil.isEmpty(fm.getAddress().getLine2()) && !"null".equals(fm.getAddress().getLine2())) {
            sAdresse += "\n" + fm.getAddress().getLine2();
        }
        if(!ObrorixUtil.isEmpty(fm.getAddress().getZip())) {
            sAdresse += "\n" + fm.getAddress().getZip();
        }
        if(!ObrorixUtil.isEmpty(fm.getAddress().getTown())) {
            sAdresse += " " + fm.getAddress().getTown();
        }


        // Position in the grid of the next empty-field button (2 columns)
        int emptyIndex = 0;

        // Address
        if(ObrorixUtil.isEmpty(sAdresse)) {
            btnEmptyAddress.setVisibility(View.VISIBLE);
            // The cell is only reassigned when the button already carries GridLayout params, that
            // is when its parent is a GridLayout.
            if (btnEmptyAddress.getLayoutParams() instanceof GridLayout.LayoutParams) {
                GridLayout.LayoutParams gridLayoutParams = new GridLayout.LayoutParams(GridLayout.spec(emptyIndex / 2)
                        , GridLayout.spec(emptyIndex % 2));

                gridLayoutParams.setMargins(5, 5, 5, 5);
                btnEmptyAddress.setLayoutParams (gridLayoutParams);
            }
            labelAddress.setVisibility(View.GONE);
            emptyIndex++;
        }
        else {
            // A filled address flagged NPAI keeps the button and relabels it wrong_data. The label
            // is hidden, the button visibility is left as the layout has it, and no grid cell is
            // consumed.
            if(fm.getAddress() != null && fm.getAddress().getNpai()) {
                btnEmptyAddress.setText(getString(R.string.wrong_data));
                labelAddress.setVisibility(View.GONE);
            } else {
                btnEmptyAddress.setVisibility(View.GONE);
                labelAddress.setVisibility(View.VISIBLE);
                labelAddress.setText(sAdresse);

            }
        }

        if(fm.getBirthday() != null) {
            btnEmptyBirthday.setVisibility(View.GONE);
            labelBirthday.setVisibility(View.VISIBLE);
            labelBirthday.setText(ObrorixUtil.formatDate(fm.getBirthday()));
        }
        else {
            btnEmptyBirthday.setVisibility(View.VISIBLE);
            if (btnEmptyBirthday.getLayoutParams() instanceof GridLayout.LayoutParams) {
                GridLayout.LayoutParams gridLayoutParams = new GridLayout.LayoutParams(GridLayout.spec(emptyIndex / 2)
                        , GridLayout.spec(emptyIndex % 2));
                gridLayoutParams.setMargins(5, 5, 5, 5);
                btnEmptyBirthday.setLayoutParams (gridLayoutParams);
            }
            emptyIndex++;
            labelBirthday.setVisibility(View.GONE);

        }

        // More than 2 wrong-phone marks makes the phone count as wrong, whatever the number.
        // Example: npmi 3 formats wrong_data_number with 3. As with NPAI, the button's visibility
        // and grid cell are left unchanged.
        if(fm.getNpmi() > 2) {
            btnEmptyPhone.setText(getString(R.string.wrong_data_number, fm.getNpmi()));
            labelPhone.setVisibility(View.GONE);
        }
        else {
            if (!ObrorixUtil.isEmpty(fm.getMobile())) {
                btnEmptyPhone.setVisibility(View.GONE);
                labelPhone.setVisibility(View.VISIBLE);
                labelPhone.setText(fm.getMobile());
            } else {
                btnEmptyPhone.setVisibility(View.VISIBLE);
                if (btnEmptyPhone.getLayoutParams() instanceof GridLayout.LayoutParams) {
                    GridLayout.LayoutParams gridLayoutParams = new GridLayout.LayoutParams(GridLayout.spec(emptyIndex / 2)
                            , GridLayout.spec(emptyIndex % 2));

                    gridLayoutParams.setMargins(5, 5, 5, 5);
                    btnEmptyPhone.setLayoutParams(gridLayoutParams);
                }
                emptyIndex++;
                labelPhone.setVisibility(View.GONE);
            }
        }

        // Email

        if(fm.getNpei() > 2) {
            btnEmptyEmail.setText(getString(R.string.wrong_data_number, fm.getNpei()));
            labelEmail.setVisibility(View.GONE);
        }
        else {
            if (!ObrorixUtil.isEmpty(fm.getEmail())) {
                btnEmptyEmail.setVisibility(View.GONE);
                labelEmail.setVisibility(View.VISIBLE);
                labelEmail.setText(fm.getEmail());
            } else {
                btnEmptyEmail.setVisibility(View.VISIBLE);
                if (btnEmptyEmail.getLayoutParams() instanceof GridLayout.LayoutParams) {
                    GridLayout.LayoutParams gridLayoutParams = new GridLayout.LayoutParams(GridLayout.spec(emptyIndex / 2)
                            , GridLayout.spec(emptyIndex % 2));
                    gridLayoutParams.setMargins(5, 5, 5, 5);
                    btnEmptyEmail.setLayoutParams(gridLayoutParams);
                }
                emptyIndex++;
                labelEmail.setVisibility(View.GONE);
            }
        }

        Log.d("LOTablet", emptyIndex + " items found");

        // Others
        if (!ObrorixUtil.isEmpty(CriteriaDefController.loadCriteriaDef(this, g))&& !tinyScreen) {
            labelOthers.setVisibility(View.VISIBLE);
        }

        // Cardnumber
        labelCardnumber.setVisibility(View.GONE);
        if(!tinyScreen) {

            if ("PRESENTATION".equals(ObrorixUtil.getPreferences(this, "mode", "PRESENTATION"))) {
                btnCardnumber.setVisibility(View.GONE);
            } else {
                if (ObrorixUtil.isEmpty(fm.getUid()) && ObrorixUtil.isEmpty(fm.getCardnumber())) {
                    btnCardnumber.setText(R.string.badgage_cardAssoc);
                } else {
                    if (!ObrorixUtil.isEmpty(fm.getCardnumber()) && !tinyScreen) {
                        labelCardnumber.setVisibility(View.VISIBLE);
                        labelCardnumber.setText(getString(R.string.string_value, getString(R.string.badgage_cardNumber) + " " + fm.getCardnumber()));
                    }
                    btnCardnumber.setText(R.string.badgage_cardReassoc);
                }
            }
        }

    }

    /**
     * The receiver is registered in every onCreate, including the orientation-only pass, so it is
     * always unregistered here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(openActionReceiver);
    }

    /**
     * Order matters: orientation check, locale, receiver, layout, then member loading. The layout
     * must be inflated before loadMemberIntoFields looks up its views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ( (ObrorixApplication) getApplication() ).setCurrentActivity(this);
        ( (ObrorixApplication) getApplication() ).updateListener(this);

        fakeLoad = false;
        // If the requested orientation differs, it is applied and the activity will be recreated
        if(this.getRequestedOrientation() != orientationMode[this.getResources().getInteger(R.integer.screen_orientation)]) {
            setRequestedOrientation(orientationMode[this.getResources().getInteger(R.integer.screen_orientation)]);
            fakeLoad = true;
        }
        if(this.getResources().getInteger(R.integer.screen_orientation) == 1) {
            tinyScreen = true;
        }

        // A stored default_lang overrides the locale before setContentView, so the layout inflates
        // with that language's strings.
        String newLang = ObrorixUtil.getPreferences(this, "default_lang", "");
        if(!ObrorixUtil.isEmpty(newLang)) {
            Configuration config = new Configuration(getResources().getConfiguration());

            // Change locale settings in the app.
            DisplayMetrics dm = getResources().getDisplayMetrics();
            config.locale = new Locale(newLang);
            getResources().updateConfiguration(config, dm);
        }

        // The IdBoxAction broadcast can close this screen at any time (see openActionReceiver).
        registerReceiver(openActionReceiver,
                new IntentFilter("IdBoxAction"));
        setContentView(R.layout.showmembertablet);

        try {
            if(!fakeLoad) {
                // GROUP_CUSTO holds properties text. A malformed value makes load throw, which the
                // catch below turns into the error toast.
                String groupCusto = ObrorixUtil.getPreferences(this, "GROUP_CUSTO", "");

                if(!ObrorixUtil.isEmpty(groupCusto)) {
                    Properties p = new Properties();
                    p.load(new StringReader(groupCusto));
                    if(p.containsKey("LA.AllGifts")) {
                        if("true".equals(p.getProperty("LA.AllGifts"))) {
                            manageGifts = true;
                        }
                    }
                }

                g = LoUtil.getConnectedGroup(this);

                u = LoUtil.getConnectedUser(this);

                // The member must come as the "member" extra. Without it the thrown exception
                // takes the same toast-and-finish path as any other failure.
                fm = (FidelityMember) getIntent().getSerializableExtra("member");
                if(fm == null) {
                    throw new ObrorixProcessException("no member");
                }

                // For a city group the tabs wait for the associated member. Otherwise the screen
                // is built at once with assocFm null.
                if (CompParamController.isCityGroup(this, g.getAssociationGroup())) {
                    loadAssocMember();
                } else {
                    loadMemberIntoFields();
                }
            }

        }catch (Exception e) {
            Log.e("LOTablet", e.getMessage(), e);
            Toast.makeText(this, getString(R.string.LA_error), Toast.LENGTH_SHORT).show();
            finish();
        }

        // This check runs even on the orientation-only pass. Without the giftcard.addCard
        // credential the CCdx button is made invisible, and it still takes its layout space.
        boolean canAdd = CompParamController.isCredentialUsable(getApplicationContext(), u, "giftcard.addCard");
        Log.d("MenuFragment", "canAddGiftCard : " + canAdd);
        if(!canAdd) {
            TextView btnCCdx = findViewById(R.id.btnCCdx);
            if(btnCCdx != null) {
                btnCCdx.setVisibility(View.INVISIBLE);
            }

        }

    }

    @Override
    public boolean conditionForActivateTimer() {
        // The inactivity timer is not armed during the orientation-only pass, because that
        // instance is about to be replaced.
        return !fakeLoad;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_actionbar, menu);

        // Here the mode defaults to LO, unlike the list zones, so with no stored mode the menu
        // items stay enabled.
        if ("PRESENTATION".equals(ObrorixUtil.getPreferences(this, "mode", "LO"))) {
            menu.findItem(R.id.itemDisconnect).setEnabled(false);
            menu.findItem(R.id.itemUpdate).setEnabled(false);
            menu.findItem(R.id.itemSupport).setVisible(false);
        }

        // Help is disabled when no installed app can open an http URL with ACTION_VIEW.
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com")), 0);
        if (ObrorixUtil.isEmpty(list)) {
            menu.findItem(R.id.itemHelp).setEnabled(false);
        }


        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds this activity as the Bluetooth listener when the service is bound, so card reads
        // reach updateMemberUid.
        BluetoothFacade app = (BluetoothFacade) getApplication();
        if (app.isBluetoothServiceBinded()) {
            app.updateListener(this);
        }

        // A pending card read saved as the fire_chekin flag is applied once. The associate dialog
        // is closed, the stored uid is saved, and the flag is removed so the next resume does not
        // repeat it.
        if ("1".equals(ObrorixUtil.getPreferences(this, "fire_chekin"))) {

            Fragment prev = getSupportFragmentManager().findFragmentByTag(
                    "associate");

            if (prev != null) {
                ( (DialogFragment) prev).dismiss();
            }
            updateFmUid(ObrorixUtil.getPreferences(this, "fire_chekin_uid"));
            ObrorixUtil.removePreference(this, "fire_chekin");
        }
    }

    /**
     * Shows the saving dialog, then saves the uid through SaveMemberUid, which answers in
     * processSaveMember. A null uid closes the dialog and shows the unknown-card error instead.
     */
    public void updateFmUid(String uid) {

        showMyDialog(ObrorixConstants.DIALOG_UPDATE);
        // Show an error toast if no uid
        if (uid == null) {

            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }

            LoUtil.showErrorToast(this, getString(R.string.error_card_unknown));

        } else {
            new SaveMemberUid(this, u, fm, this).execute(uid);
        }
    }

    /**
     * On a small screen the action bar title is the member's text, or fixed text when no member
     * was loaded.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ActionBar bar = getSupportActionBar();
        if(bar!=null){
            bar.setDisplayShowTitleEnabled(true);
            bar.setDisplayHomeAsUpEnabled(true);
            if(tinyScreen) {
                bar.setIcon(null);
                if(fm == null)
                    bar.setTitle("Snif");
                else
                    bar.setTitle(fm.toString());
            }

        }

        // processSaveMember passes its result here as the apiReturn extra. The translated message
        // wins over the raw one, and ERROR or OK choose the toast kind. The intent does not
        // change, so the toast repeats each time the screen starts again.
        ObrorixApiReturn rapi = (ObrorixApiReturn) getIntent().getSerializableExtra("apiReturn");
        if (rapi != null) {
            String message = ObrorixUtil.isEmpty(rapi.getTradMessage()) ? rapi.getMessage() : rapi.getTradMessage();
            if (!ObrorixUtil.isEmpty(message)) {
                if ("ERROR".equals(rapi.getCode())) {
                    LoUtil.showErrorToast(this, message);
                } else if ("OK".equals(rapi.getCode())) {
                    LoUtil.showInfoToast(this, message);
                }
            }
        }

        // An optional "message" extra is shown in an info dialog on every start.
        String message = getIntent().getStringExtra("message");

        if (!ObrorixUtil.isEmpty(message) ){
            LoUtil.showInfoDialog(this, message);


        }

    }

    /**
     * Cancelled results are ignored. INFO carries the member as JSON, which is mapped with Jackson
     * and used to rebuild the whole screen. Mapping errors are only logged.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {

            if (requestCode == ObrorixConstants.RESULT_FROM_INFO) {
                try {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        JSONObject fmMember = new JSONObject(extras.getString("member"));
                        fm = new ObjectMapper().readValue(fmMember.toString(), FidelityMember.class);
                        loadMemberIntoFields();
                    }

                } catch (JSONException | IOException e) {
                    Log.e("LOTablet", e.toString());
                }

            } else if (requestCode == ObrorixConstants.RESULT_FROM_TAKE_PICTURE) {
                // The camera result is the thumbnail bitmap in the "data" extra. It is shown at
                // once and then uploaded, and without a network it is neither shown nor sent.
                if (NetworkUtil.isNetworkAvailable(this)) {
                    Bundle extras = data.getExtras();

                    if (extras != null) {

                        Bitmap photo = (Bitmap) extras.get("data");
                        ImageView imageView = findViewById(R.id.memberImg);
                        imageView.setImageBitmap(photo);
                        showMyDialog(ObrorixConstants.DIALOG_UPDATE);
                        new SaveMemberImage(this, this, fm).execute(photo);
                    }
                } else {
                    LoUtil.showErrorToast(this, getString(R.string.mobile_errorConnection));
                }
            } else if (requestCode == ObrorixConstants.RESULT_FROM_CHOOSE_PICTURE) {
                if (NetworkUtil.isNetworkAvailable(this)) {
                    Uri selectedImageUri = data.getData();

                    try {
                        // The picked image is scaled to exactly 320x240 without filtering,
                        // whatever its aspect ratio. A 640x640 picture is therefore stretched to
                        // 4:3.
                        final int width = 320;
                        final int height = 240;
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri);

                        Bitmap photo = Bitmap.createScaledBitmap(bitmap, width, height, false);

                        ImageView imageView = findViewById(R.id.memberImg);
                        imageView.setImageBitmap(photo);
                        showMyDialog(ObrorixConstants.DIALOG_UPDATE);
                        new SaveMemberImage(this, this, fm).execute(photo);
                    }
                    catch (IOException e) {
                        Log.e("LOTablet", e.toString());
                    }
                } else {
                    LoUtil.showErrorToast(this, getString(R.string.mobile_errorConnection));
                }
            }
        }
    }

    /**
     * Card-read callback: only the uid is used. Chip type, system type and badge are ignored.
     */
    @Override
    public void updateMemberUid(String uid, String chipType, String systemType,
                                final ContentCard badge) {
        updateFmUid(uid);

    }

    @Override
    public void onBackPressed() {
        // Back goes through goToHome instead of just finishing, unlike the lid-open key and
        // broadcast.
        goToHome();
    }

    /**
     * Needs progressCoupons and lvCoupons already bound by fillMemberInformations. The associated
     * member's id is sent when there is one, and the result arrives in processMemberCoupons.
     */
    public void reloadCoupons() {
        // Gestion des coupons du membre
        progressCoupons.setVisibility(View.VISIBLE);
        new GetMemberCoupons(this, g, this).execute(fm.getId(), assocFm != null ? assocFm.getId() : null);
    }

    public void reload() {

        reloadCoupons();

    }


    /**
     * May be called from any thread; the dialog is created on the UI thread. DIALOG_UPDATE
     * (saving) uses the short ProgressDialog.show form and cannot be cancelled by the user, while
     * the others can. Unknown ids show nothing and leave progress unchanged.
     */
    public void showMyDialog(int id) {
        runOnUiThread(() -> {
            switch (id) {

                case ObrorixConstants.DIALOG_LOADING: // loading
                    progress = ProgressDialog.show(ShowMember.this, "", getResources().getText(
                            R.string.mobile_loading), true, true);
                    break;
                case ObrorixConstants.DIALOG_ADD_PT: // add points
                    progress = ProgressDialog.show(ShowMember.this, "", getResources().getText(
                            R.string.mot_addPt), true, true);
                    break;
                case ObrorixConstants.DIALOG_ADD_CA: // add CA
                    progress = ProgressDialog.show(ShowMember.this, "", getResources().getText(
                            R.string.mot_addCA), true, true);
                    break;
                case ObrorixConstants.DIALOG_USE_COUPON: // use coupon
                    progress = ProgressDialog.show(ShowMember.this, "", getResources().getText(
                            R.string.mot_useCoupon), true, true);
                    break;
                case ObrorixConstants.DIALOG_USE_GIFT: // use gift
                    progress = ProgressDialog.show(ShowMember.this, "", getResources().getText(
                            R.string.mot_useGift), true, true);
                    break;
                case ObrorixConstants.DIALOG_UPDATE: // saving
                    progress = ProgressDialog.show(ShowMember.this, "", getResources().getText(
                            R.string.mobile_saving), true);
                    break;
                case ObrorixConstants.DIALOG_RESERVE_GIFT: // reserve gift
                    progress = ProgressDialog.show(ShowMember.this, "", getResources().getText(
                            R.string.mobile_gift_reserving), true, true);
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * Saves the member as currently held and shows the non-cancellable saving dialog. A successful
     * save restarts the screen via processSaveMember.
     */
    public void updateMember() {
        showMyDialog(ObrorixConstants.DIALOG_UPDATE);
        new SaveMember(this, u, this).execute(fm);
    }

    /**
     * Each dialog gets the current member in its arguments under "fm". The tag is its name in the
     * fragment manager.
     */
    public void showProfileDialog(View v) {
        DialogFragment newFragment = new ProfileFragment();
        Bundle bundle =new Bundle();
        bundle.putSerializable("fm", fm);
        newFragment.setArguments(bundle);

        newFragment.show(getSupportFragmentManager(), "profile");
    }

    public void showDatePickerDialog(View v) {
        DialogFragment newFragment = new DatePickerFragment();
        Bundle bundle =new Bundle();
        bundle.putSerializable("fm", fm);
        newFragment.setArguments(bundle);

        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    public void showEmailDialog(View v) {
        DialogFragment newFragment = new EmailFragment();
        Bundle bundle =new Bundle();
        bundle.putSerializable("fm", fm);
        newFragment.setArguments(bundle);

        newFragment.show(getSupportFragmentManager(), "email");
    }
    public void showPhoneDialog(View v) {
        DialogFragment newFragment = new PhoneFragment();
        Bundle bundle =new Bundle();
        bundle.putSerializable("fm", fm);
        newFragment.setArguments(bundle);

        newFragment.show(getSupportFragmentManager(), "phone");
    }
    public void showAddressDialog(View v) {
        DialogFragment newFragment = new AddressFragment();
        Bundle bundle =new Bundle();
        bundle.putSerializable("fm", fm);
        newFragment.setArguments(bundle);
        newFragment.show(getSupportFragmentManager(), "email");
    }

    public void showOthersDialog(View v) {
        DialogFragment newFragment = new OthersFragment();
        Bundle bundle =new Bundle();
        bundle.putSerializable("fm", fm);
        bundle.putSerializable("g", g);
        newFragment.setArguments(bundle);

        newFragment.show(getSupportFragmentManager(), "others");
    }

    public void showChangeCardnumber(View v) {
        // Shown under the tag "associate", which onResume uses to find and close it when a pending
        // card read is applied.
        new AssociateCard().show(getSupportFragmentManager(), "associate");
    }

    public void showCCdxDialog(View v) {
        CcdxSearchFragment ccdxSearchFragment = CcdxSearchFragment.Companion.instantiate(fm);
        ccdxSearchFragment.show(getSupportFragmentManager(), "ccdx_search");
    }

    /**
     * Begin of actions methods
     **/

    /**
     * Remove points.
     *
     */
    public void removePoints(View view) {

        JSONObject rm;
        try {

            rm = FidelityMemberController.createAdEvent(fm, -actionFragment.getPointFragment().getValue(), "addPoint");
            // Then launch the event
            launchEvent(rm);

        } catch (ObrorixUnexpectedException aue) {
            displayError(aue);
        }
    }

    /**
     * Add points.
     *
     */
    public void addPoints(View view) {


        JSONObject rm;
        try {

            rm = FidelityMemberController.createAdEvent(fm, actionFragment.getPointFragment().getValue(), "addPoint");
            // Then launch the event
            launchEvent(rm);

        } catch (ObrorixUnexpectedException aue) {
            displayError(aue);
        }

    }

    /**
     * Credits removed must be positive and at most the member's balance. Example: balance 5, entry
     * 3 sends -3 as addCredit. Entries of 7, 0 or none show the value error instead.
     */
    public void removeCredits(View v) {

        if(actionFragment.getCreditFragment().getValue() != null
                && actionFragment.getCreditFragment().getValue() <=0) {
            actionFragment.getCreditFragment().showValueError();
        }
        else if (actionFragment.getCreditFragment().getValue() != null && actionFragment.getCreditFragment().getValue() <= fm.getNbCredit()) {
            JSONObject rm;
            try {

                rm = FidelityMemberController.createAdEvent(fm, -actionFragment.getCreditFragment().getValue(), "addCredit");
                // Then launch the event
                launchEvent(rm);


            } catch (ObrorixUnexpectedException aue) {
                displayError(aue);
            }
        }
        else {
            if (actionFragment.getCreditFragment().getValue() != null && actionFragment.getCreditFragment().getValue() > fm.getNbCredit()) {
                actionFragment.getCreditFragment().showValueError();
            }
            else {
                if(actionFragment.getCreditFragment().getValue() == null)
                    actionFragment.getCreditFragment().showValueError();
            }

        }
    }

    /**
     * Any non-zero entry is sent as entered, so a negative entry is accepted here. Example: -2
     * sends -2. An entry of zero or none shows the value error.
     */
    public void addCredits(View v) {

        if (actionFragment.getCreditFragment().getValue() != null && actionFragment.getCreditFragment().getValue() != 0) {
            JSONObject rm;
            try {
                Double credits = actionFragment.getCreditFragment().getValue();
                rm = FidelityMemberController.createAdEvent(fm, credits, "addCredit");
                // Then launch the event
                launchEvent(rm);

            } catch (ObrorixUnexpectedException aue) {
                displayError(aue);
            }
        } else {
            actionFragment.getCreditFragment().showValueError();
        }
    }

    /**
     * Add points for the univers given by the view tag
     *
     */

    public void onMultiCnAdd(View v) throws JSONException {

        String idUnivers = (String) v.getTag();

        JSONObject rm;
        try {

            Double value = actionFragment.getPointFragment().getValue();
            rm = value == null ? null : FidelityMemberController.createAdEvent(fm, value, "addPoint");
            if(rm != null) {
                rm.put("univers", idUnivers);

                // Then launch the event
                launchEvent(rm);

            } else {
                actionFragment.getPointFragment().showValueError();
            }
        } catch (ObrorixUnexpectedException aue) {
            displayError(aue);
        }
    }


    /**
     * Opens the loading dialog, which stays up through SaveAdEvent and the member refetch and is
     * closed in processGetFidelityMember.
     */
    public void launchEvent(JSONObject json) {
        showMyDialog(ObrorixConstants.DIALOG_LOADING);
        new SaveAdEvent(this, this).execute(json);
    }

    @Override
    public void processSaveAdEvent(final ObrorixApiReturn rapi) {
        IS_DIRTY = true;
        tempApiReturn = rapi;
        GetFidelityMember gfm = new GetFidelityMember(this, this);
        gfm.execute(fm.getId());
    }

    /**
     * Closes the dialog. A null member ends the screen. Otherwise the labels are redrawn, coupons
     * reloaded, the pending action result reported, and every built tab given the new member.
     */
    @Override
    public void processGetFidelityMember(final FidelityMember newFm) {

        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        if (newFm == null) {
            finish();
        } else {

            this.setMember(newFm);
            fillMemberInformations();
            this.reload();
            if (tempApiReturn != null && "OK".equals(tempApiReturn.getCode())) {
                IS_DIRTY = true;
                // An empty message falls back to the OUT value of the result. "/" becomes a line
                // break and "br" is removed. Example: "Added/Total 40" becomes "Added\nTotal 40".
                String message = ObrorixUtil.isEmpty(tempApiReturn.getMessage()) ?
                        tempApiReturn.getOutorString(ObrorixApiReturn.Outor.OUT) : tempApiReturn.getMessage();
                if (!ObrorixUtil.isEmpty(message)) {
                    message = message.replace("/", "\n");
                    message = message.replace("br", "");
                }
                if (!ObrorixUtil.isEmpty(message)) {
                    LoUtil.showInfoToast(this, message);
                }
            } else if (tempApiReturn != null && "ERROR".equals(tempApiReturn.getCode())) {
                // For an ERROR result only the generic error text is shown, not the server
                // message.
                LoUtil.showErrorToast(this, getString(R.string.LA_error).replace("br", ""));
            }
            tempApiReturn = null;

            if(cityFragment != null) {
                cityFragment.updateMember(newFm);
            }

            if(actionFragment != null) {
                if (actionFragment.getCaFragment() != null)
                    actionFragment.getCaFragment().updateMember(newFm);
                if (actionFragment.getCreditFragment() != null)
                    actionFragment.getCreditFragment().updateMember(newFm);
                if (actionFragment.getPointFragment() != null)
                    actionFragment.getPointFragment().updateMember(newFm);
            }

            if(editFragment != null) {
                editFragment.updateMember(newFm);
            }

            if(catalogFragment != null) {
                catalogFragment.updateMember(newFm);
            }
        }
    }

    @Override
    public void processSaveMember(FidelityMember newFm, final ObrorixApiReturn rapi) {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        // SaveMemberUid gives no member when it refuses the card: the screen stays as it is.
        if (newFm == null) {
            LoUtil.showErrorToast(this, getString(R.string.error_card_alreadyassociated));
            return;
        }
        // On relance la meme activity en destroy avant
        Intent intent = new Intent(this, ShowMember.class);
        intent.putExtra("member", newFm);
        intent.putExtra("apiReturn", rapi);
        this.finish();
        startActivity(intent);
    }

    @Override
    public void processLoadResas(List<FidResa> resas) {
        // Final step of the coupon, then gift, loading chain.
        this.resas = resas;
        initGiftsZone();
    }


    @Override
    public void processMemberCoupons(final List<Sent> liste) {
        coupons = liste;
        initCouponsZone();

        if (manageGifts || CompParamController.isParamTrue(this, g, fm, "MANAGE_CATALOG")) {
            progressGifts.setVisibility(View.VISIBLE);
            new GetFidResas(this, this, u).execute(fm);
        }
        else {
            findViewById(R.id.layoutGifts).setVisibility(View.GONE);

        }
    }

    @Override
    public void processUseCouponListener(final ObrorixApiReturn rapi) {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        String message = rapi.getMessage();
        if (!ObrorixUtil.isEmpty(message)) {
            message = message.replace("br /", "");
            message = message.replace("/", "\n");
            LoUtil.showInfoToast(this, message);
        }

        IS_DIRTY = true;
        new GetFidelityMember(this, this).execute(fm.getId());

    }

    @Override
    public void processUseGiftListener(final ObrorixApiReturn rapi) {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }

        IS_DIRTY = true;
        new GetFidelityMember(this, this).execute(fm.getId());
    }

    /**
     * The new image was displayed before the upload, so a failure leaves it on screen and only
     * adds the error toast.
     */
    @Override
    public void processSaveMemberImage(final FidelityMember newFm) {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        if (newFm == null) {
            Toast.makeText(this, getString(R.string.LA_error), Toast.LENGTH_SHORT).show();
            Log.e("LOTablet", "Error saving image");
        } else {
            IS_DIRTY = true;
        }
    }

    /**
     * Same message cleanup as coupon use, but shown in a dialog, then the member is refetched.
     */
    @Override
    public void processReserveGift(ObrorixApiReturn rapi) {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        String message = rapi.getMessage();
        if (!ObrorixUtil.isEmpty(message)) {
            message = message.replace("br /", "");
            message = message.replace("/", "\n");
            LoUtil.showInfoDialog(this, message);
        }
        IS_DIRTY = true;
        new GetFidelityMember(this, this).execute(fm.getId());
    }

    public void hideProgressIfNeeded() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    @Override
    public Context getMContext() {
        return this;
    }

    @Override
    public void setMember(FidelityMember fm) {
        this.fm = fm;
    }

    @Override
    public void updateFields() {
        fillMemberInformations();
        this.reload();

        if(cityFragment != null) {
            cityFragment.updateMember(fm);
        }

        if(actionFragment != null) {
            if (actionFragment.getCaFragment() != null)
                actionFragment.getCaFragment().updateMember(fm);
            if (actionFragment.getCreditFragment() != null)
                actionFragment.getCreditFragment().updateMember(fm);
            if (actionFragment.getPointFragment() != null)
                actionFragment.getPointFragment().updateMember(fm);
        }

        if(editFragment != null) {
            editFragment.updateMember(fm);
        }

        if(catalogFragment != null) {
            catalogFragment.updateMember(fm);
        }
    }

    /**
     * Required by OnPageChangeListener, and page changes need no action on this screen.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    /**
     * Contract for the tab fragments: updateMember receives each refreshed member, and getValue
     * returns the number the operator entered. The action methods treat a null value as no entry.
     */
    public interface FragmentInteraction {

        void updateMember(FidelityMember newFm);

        Double getValue();
    }

    @Override
    public void processAssoMember(FidelityMember assocFm) {
        this.assocFm = assocFm;
        loadMemberIntoFields();
    }

    @Override
    public void processError(ObrorixUnexpectedException aue) {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        displayError(aue);
    }

    /**
     * The callback passed to display finishes this screen, so an error shown this way ends it when
     * display runs the callback.
     */
    private void displayError(ObrorixUnexpectedException aue) {
        DisplayErrorsKt.display(aue, this, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                finish();
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * An IdBoxAction broadcast with the value "open" closes the screen, the same as the
     * BOX_LID_OPEN key. Other values are ignored.
     */
    private final BroadcastReceiver openActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String idActionBox = intent.getStringExtra("IdBoxAction");
            if ("open".equals(idActionBox)) {
                finish();
            }
        }

    };

    /**
     * Only presentation mode, where the mode defaults to LO here, reads a per-screen timer from
     * the custo values. A missing or non-numeric value keeps defaultInactivity, because parseInt
     * throws and the exception is swallowed. Example: "30" gives 30.
     */
    @Override
    protected long getInactivitySeconds() {
        long retour = defaultInactivity;
        try {
            if("PRESENTATION".equals(ObrorixUtil.getPreferences(this, "mode", "LO"))) {
                retour = Integer.parseInt(CustoController.getCustoValue(this,  "josette.ficheMembre.timer"));
            }
        }catch (Exception e) {

        }

        return retour;
    }
}
