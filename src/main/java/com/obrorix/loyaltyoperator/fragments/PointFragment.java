/*
 * Shows a loyalty member's balance in one of three layouts (a stamp grid, a card with points over
 * a maximum, or plain points text), plus one row per counter configured under "MULTI_CN".
 * onCreateView reads the member, binds the views, turns on point management when allowed and
 * inflates the counter rows. onActivityCreated then starts GetGroupCardImage2, whose callback
 * stores the stamp image URL and stamp count before calling reload. reload picks the layout from
 * nbStamps and refreshes each counter row through its tag. getValue reads the visible layout back
 * as the amount the hosting ShowMember activity records.
 */
package com.obrorix.loyaltyoperator.fragments;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.ShowMember;
import com.obrorix.loyaltyoperator.adapter.StampAdapter;
import com.obrorix.loyaltyoperator.controller.CompParamController;
import com.obrorix.loyaltyoperator.controller.CompParamManager;
import com.obrorix.loyaltyoperator.listener.GetGroupCardImageListener;
import com.obrorix.loyaltyoperator.listener.StampListener;
import com.obrorix.loyaltyoperator.thread.GetGroupCardImage2;
import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.loyaltyoperator.util.LoadImage;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.common.Card;
import com.obrorix.smartLib.common.Card2;
import com.obrorix.smartLib.controller.CustoController;
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.DisplayErrorsKt;
import com.obrorix.smartLib.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

public class PointFragment extends Fragment implements GetGroupCardImageListener, ShowMember.FragmentInteraction, GetGroupCardImage2.Listener {

    private Activity mainActivity = null;
    private FidelityMember fm;
    private Group group;
    private ProgressBar loading;
    private TextView cardDescription;
    /**
     * Stamp image URL handed to StampAdapter; it stays null until processResponse has run.
     */
    private String urlCardStamp;
    private RelativeLayout layoutManagePoints;
    private ImageView cardLogo;
    private LinearLayout mainCard;
    private LinearLayout mainCn;
    private GridView gridStamp;
    /**
     * Set only in processResponse and 0 before that, so a reload that runs first takes the
     * zone-action branch.
     */
    private int nbStamps;
    private TextView nbPoints;
    private TextView maxPoints;
    private Button btnAddPT;
    private Button btnAddPTSimple;
    private View pointSurMaxpointLigne;
    private Button btnRemovePT;
    private Button btnRemovePTSimple;
    private ConstraintLayout pointsLayout;
    private TextView tvPoints;
    private ShowMember parent;
    private CompParamManager manager;

    /**
     * Created only when point management is enabled in onCreateView; while it is null, getValue
     * skips the stamp-grid case.
     */
    private StampListener listener;

    public PointFragment() {
        // Required empty public constructor
    }

    /**
     * onCreateView replaces this value with the "fm" argument, so a member set here lasts only
     * until the view is built.
     */
    public void setMember(FidelityMember fm) {
        this.fm = fm;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        mainActivity = getActivity();
        group = LoUtil.getConnectedGroup(mainActivity);
        Bundle bundle = getArguments();
        // The member must be supplied as a Serializable argument under the key "fm".
        fm =  (FidelityMember) bundle.getSerializable("fm");
        // The host activity must be a ShowMember, or this cast fails.
        parent = ((ShowMember) getActivity());

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.point_fragment, container, false);
        loading = rootView.findViewById(R.id.progress);
        mainCard = rootView.findViewById(R.id.mainCard);
        layoutManagePoints = rootView.findViewById(R.id.layoutManagePoints);
        cardLogo = rootView.findViewById(R.id.card_logo);
        cardDescription = rootView.findViewById(R.id.card_description);
        pointSurMaxpointLigne = rootView.findViewById(R.id.pointSurMaxpointLigne);
        gridStamp = rootView.findViewById(R.id.gridStamp);
        nbPoints = rootView.findViewById(R.id.nbPoints);
        maxPoints= rootView.findViewById(R.id.maxPoints);
        btnAddPT = rootView.findViewById(R.id.btnAddPT);
        btnRemovePT = rootView.findViewById(R.id.btnRemovePT);
        btnAddPTSimple = rootView.findViewById(R.id.btnAddPTSimple);
        btnRemovePTSimple = rootView.findViewById(R.id.btnRemovePTSimple);

        pointsLayout = rootView.findViewById(R.id.points_layout);
        tvPoints = rootView.findViewById(R.id.tvPoints);
        TextView titlePoints = rootView.findViewById(R.id.titlePoints);
        manager = new CompParamManager(requireContext());

        // Management needs three things: MANAGE_PT is editable, the "mode" preference is not
        // PRESENTATION, and a network is available. An unset preference defaults to PRESENTATION
        // and so keeps management off.
        if (
                CompParamController.isEditable(parent, group, fm,"MANAGE_PT") &&
                        !"PRESENTATION".equals(ObrorixUtil.getPreferences(mainActivity, "mode", "PRESENTATION")) &&
                        NetworkUtil.isNetworkAvailable(parent)
        ) {
            listener = new StampListener( parent);
            gridStamp.setOnItemClickListener(listener);

            // The plain and the "Simple" variants of each button share one flag, so add and remove
            // show or hide in pairs.
            CompParamManager.ManageDisplay manageDisplay = manager.managePt(fm, null);
            visibleGone(btnAddPT, manageDisplay.getAjout());
            visibleGone(btnRemovePT, manageDisplay.getRetrait());
            visibleGone(btnAddPTSimple, manageDisplay.getAjout());
            visibleGone(btnRemovePTSimple, manageDisplay.getRetrait());

        }

        List<String> cns = CompParamController.getParamList(mainActivity, group, fm, "MULTI_CN");

        if (!ObrorixUtil.isEmpty(cns)) {
            mainCn = rootView.findViewById(R.id.mainCn);
            final FragmentActivity activity = getActivity();
            if (cns != null && activity != null) {
                for (String cn : cns) {
                    // Format: id;max;title;amountIcon;addIcon
                    String[] sp = cn.split(";", -1);
                    if (sp.length != 0) {
                        if (!ObrorixUtil.isEmpty(sp[0])) {
                            int cnId = Integer.valueOf(sp[0]);
                            // An empty maximum becomes -1, which later drops the " / max" suffix.
                            int maxAmount = ObrorixUtil.isEmpty(sp[1]) ? -1 : Integer.valueOf(sp[1]);
                            String title = sp[2];
                            String amountIcon = sp[3];
                            String addIcon = sp[4];

                            View layout = inflater.inflate(R.layout.multi_cn, container, false);
                            final ImageView img = layout.findViewById(R.id.imgMultiCnAmount);
                            final ImageView imgAdd = layout.findViewById(R.id.imgMultiCnAdd);
                            LoadImage.INSTANCE.loadImage(activity, img, amountIcon);
                            LoadImage.INSTANCE.loadImage(activity, imgAdd, addIcon);
                            TextView txtTitle = layout.findViewById(R.id.txtCnTitle);
                            // The title is both the customisation key and its fallback text.
                            txtTitle.setText(CustoController.getCustoValue(mainActivity, title, title));

                            // A counter the member doesn't have yet shows as 0.
                            Double amount = fm.getCriteria().getCn(cnId);
                            if (amount == null) {
                                amount = 0d;
                            }

                            TextView txtAmount = layout.findViewById(R.id.txtCnCount);
                            // Amount 3.0 with maximum 10 gives "3.0 / 10"; with maximum -1 it
                            // gives just "3.0".
                            txtAmount.setText(getString(R.string.string_value, amount + (maxAmount > 0 ? " / " + maxAmount : "")));

                            mainCn.addView(layout);

                            // reload finds this count view again through the "countCn" + id tag;
                            // both add controls are tagged with the raw title.
                            layout.findViewById(R.id.txtCnCount).setTag("countCn" + cnId);
                            layout.findViewById(R.id.imgMultiCnAdd).setTag(title);
                            layout.findViewById(R.id.txtCnAdd).setTag(title);
                        }
                    }
                }
            }
        }

        // The heading is customised through "mot.points", falling back to the text from the
        // layout.
        titlePoints.setText(CustoController.getCustoValue(mainActivity, "mot.points", titlePoints.getText().toString()));

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // refresh card
        Log.d("PointFragment", "Retrieving card image");
        // The card fetch runs asynchronously and reports back through processResponse,
        // processResult or processError.
        GetGroupCardImage2 getCardImage2 = new GetGroupCardImage2(mainActivity, this);
        getCardImage2.execute(group);
    }

    public void reload(FidelityMember fm) {
        // Callbacks can arrive after the fragment is detached; in that case this returns before
        // any resources or views are touched.
        if (!isAdded()) {
            return ;
        }

        this.fm = fm;
        loading.setVisibility(View.GONE);
        String nbPointStr = CustoController.getCustoValue(mainActivity, "mot.points", getResources().getString(R.string.mot_pts));

        ViewGroup.LayoutParams layoutParams = mainCard.getLayoutParams();
        layoutParams.width = mainCard.getWidth();
        // The height is half the card's current width, e.g. 800 px wide gives 400 px high.
        layoutParams.height = Double.valueOf(mainCard.getWidth() * 0.5).intValue();
        // With 1 to 20 stamps a grid is shown, one cell per stamp numbered from 1, e.g. 5 stamps
        // give [1, 2, 3, 4, 5].
        if (nbStamps > 0 && nbStamps <= 20) {
            mainCard.setVisibility(View.VISIBLE);
            pointsLayout.setVisibility(View.GONE);
            gridStamp.setVisibility(View.VISIBLE);
            layoutManagePoints.setVisibility(View.GONE);
            List<Integer> list = new ArrayList<>();
            for (int i = 0; i < nbStamps; i++) {
                list.add(i + 1);
            }
            // The adapter receives the current point count and the stamp image URL.
            StampAdapter adapter = new StampAdapter(mainActivity, R.layout.stamp_item, list, fm.getNbPoint(), urlCardStamp);
            gridStamp.setAdapter(adapter);

            LayoutAnimationController animation = new LayoutAnimationController(AnimationUtils.loadAnimation(mainActivity.getApplicationContext(), R.anim.fill_list));
            gridStamp.setLayoutAnimation(animation);
        } else if (nbStamps > 0) {
            mainCard.setVisibility(View.VISIBLE);
            gridStamp.setVisibility(View.GONE);
            pointsLayout.setVisibility(View.GONE);
            layoutManagePoints.setVisibility(View.VISIBLE);
            nbPoints.setText(getString(R.string.string_value, fm.getNbPoint() + " " + nbPointStr));
            maxPoints.setText(getString(R.string.integer_value, nbStamps));

            // INVISIBLE keeps the button's space in the layout. Unlike onCreateView, this branch
            // tests isParamTrue rather than isEditable and checks no network.
            if (fm.getNbPoint() <= 0) {
                btnRemovePT.setVisibility(View.INVISIBLE);
            } else if (
                    CompParamController.isParamTrue(parent, group, fm,"MANAGE_PT") &&
                            !"PRESENTATION".equals(ObrorixUtil.getPreferences(mainActivity, "mode", "PRESENTATION"))) {

                CompParamManager.ManageDisplay manageDisplay = manager.managePt(fm, null);
                visibleGone(btnAddPT, manageDisplay.getAjout());
                visibleGone(btnRemovePT, manageDisplay.getRetrait());
                visibleGone(btnAddPTSimple, manageDisplay.getAjout());
                visibleGone(btnRemovePTSimple, manageDisplay.getRetrait());
            }

        } else {
            // The program-level MODE_ZONE_ACTION wins, and SYS is consulted only when that is
            // empty. Only "CARD" shows the card; any other value, or none, shows the plain points
            // text.
            String zoneAction = CompParamController.getParamValue(parent, group.getId(), "FID_PROGRAM", "MODE_ZONE_ACTION", fm.getFidProgramCode());
            if (ObrorixUtil.isEmpty(zoneAction))
                zoneAction = CompParamController.getParamValue(parent, group.getId(), "SYS", "MODE_ZONE_ACTION", fm.getFidProgramCode());

            if (zoneAction != null && zoneAction.equals("CARD")) {
                mainCard.setVisibility(View.VISIBLE);
                layoutManagePoints.setVisibility(View.VISIBLE);
                nbPoints.setText(getString(R.string.string_value, fm.getNbPoint() + " " + nbPointStr));
                // With no maximum, the separator line is hidden and the count is enlarged to fill
                // the card.
                nbPoints.setTextSize(50f);
                pointSurMaxpointLigne.setVisibility(View.INVISIBLE);
                pointsLayout.setVisibility(View.GONE);
            } else {
                pointsLayout.setVisibility(View.VISIBLE);
                mainCard.setVisibility(View.GONE);
                layoutManagePoints.setVisibility(View.GONE);
                tvPoints.setText(getString(R.string.string_value, fm.getNbPoint() + " " + nbPointStr));
            }
        }

        // Rows are only updated here, never created, so this relies on onCreateView having made a
        // row tagged for every counter id.
        List<String> cns = CompParamController.getParamList(mainActivity, group, fm, "MULTI_CN");

        if (!ObrorixUtil.isEmpty(cns)) {
            if (cns != null) {
                for (String cn : cns) {
                    String[] sp = cn.split(";", -1);
                    if (sp.length != 0) {
                        if (!ObrorixUtil.isEmpty(sp[0])) {
                            int cnId = Integer.valueOf(sp[0]);
                            int maxAmount = ObrorixUtil.isEmpty(sp[1]) ? -1 : Integer.valueOf(sp[1]);

                            Double amount = fm.getCriteria().getCn(cnId);
                            if (amount == null) {
                                amount = 0d;
                            }

                            TextView txtAmount = mainCn.findViewWithTag("countCn" + cnId);
                            txtAmount.setText(getString(R.string.string_value, amount + (maxAmount > 0 ? " / " + maxAmount : "")));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void processResult(Card card) {

        // processResult gets bitmaps directly, unlike processResponse, which loads images from
        // URLs; it leaves nbStamps and urlCardStamp unchanged.
        mainCard.setBackgroundDrawable(new BitmapDrawable(mainActivity.getResources(), card.getBackground()));
        cardLogo.setImageBitmap(card.getLogo());
        cardDescription.setText(card.getDescription());
        reload(fm);
    }

    @Override
    public void processResponse(Card2 response) {
        Log.d("processResponse", String.valueOf(response.getUrlBackground()));
        final FragmentActivity activity = getActivity();
        // Without an activity it returns early, with nothing loaded and no reload.
        if (activity == null) {
            return ;
        }
        LoadImage.INSTANCE.loadImage(activity, mainCard, response.getUrlBackground());
        LoadImage.INSTANCE.loadImage(activity, cardLogo, response.getUrlLogo());
        urlCardStamp = response.getUrlStamp();
        cardDescription.setText(response.getDescription());
        // This stamp count decides which layout reload shows.
        nbStamps = response.getNbStamps();

        reload(fm);
    }


    @Override
    public void processError(ObrorixUnexpectedException error) {
        // Errors are only displayed; nbStamps stays as it was and reload is not called.
        DisplayErrorsKt.display(error, mainActivity);
    }
    
    /**
     * Retourne la valeur à enregistrer pour la loyalty. Selon le type du composant (Stamp ou autre).
     * Retourne null si aucune valeur.
     */
    @Override
    public Double getValue() {
        if (gridStamp.getVisibility() == View.VISIBLE) {
            if (listener != null) {
                // The result is the gap between the chosen stamp number (a string from the
                // listener) and the current points, e.g. "7" with 4 points gives 3.0. It is null
                // when nothing has been chosen. With no listener, the checks below run instead.
                return listener.getNewNbPoints() == null ? null : Double.parseDouble(listener.getNewNbPoints()) - fm.getNbPoint();
            }
        }
        
        // The points-text and card layouts always report a fixed amount of 1.
        if (pointsLayout.getVisibility() == View.VISIBLE) {
            return 1d;
        }
        // Récupération du manage pt
        if (layoutManagePoints.getVisibility() == View.VISIBLE) {
            return 1d;
        }

        // Récupération du multi cn
        String multicns = CompParamController.getParamValue(mainActivity, group.getId(), "FID_PROGRAM", "MULTI_CN", fm.getFidProgramCode());
        if (!ObrorixUtil.isEmpty(multicns)) {
            return 1d;
        }
        multicns = CompParamController.getParamValue(mainActivity, group.getId(), "SYS", "MULTI_CN", fm.getFidProgramCode());
        if (!ObrorixUtil.isEmpty(multicns)) {
            return 1d;
        }

        return null;
    }

    public void showValueError() {
        // Shows a toast with the input-value error message.
        LoUtil.showErrorToast(mainActivity, getString(R.string.error_input_value));
    }

    @Override
    public void updateMember(FidelityMember fm) {
        // A member update from the host rebuilds the display through reload.
        reload(fm);
    }

    /**
     * GONE, unlike INVISIBLE, frees the view's space so the remaining buttons close up.
     */
    private void visibleGone(View view, boolean value) {
        if (value) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }
}
