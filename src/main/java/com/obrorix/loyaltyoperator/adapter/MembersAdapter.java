/*
 * Lists fidelity members with full name, card number, one balance line and a picture. Three flags
 * read once in the constructor from the connected group's "SYS" parameters decide which balance is
 * shown. Each position's row is built once from list_members and cached, so later calls return the
 * cached view.
 */
package com.obrorix.loyaltyoperator.adapter;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.controller.CompParamController;
import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.loyaltyoperator.util.LoadImage;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.controller.CustoController;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.List;

public class MembersAdapter extends ArrayAdapter<FidelityMember>{

    /**
     * Cache of built rows by position; convertView is never used, and entries are not removed.
     */
    private SparseArray<View> views = new SparseArray<>();
    /**
     * The three flags are true only when CompParamController reports the matching parameter
     * (MANAGE_CA, MANAGE_CREDIT, MANAGE_PT) as editable for the connected group.
     */
    private boolean isCA = false;
    private boolean isCredit = false;
    private boolean isPoint = false;
    private Activity mActivity;

    public MembersAdapter(Activity pContext, List<FidelityMember> pList) {
        // The simple_list_item_activated_1 layout is only handed to the super class; rows are
        // actually inflated from list_members in createView.
        super(pContext, android.R.layout.simple_list_item_activated_1, pList);
        mActivity = pContext;

        Group connectedGroup = LoUtil.getConnectedGroup(pContext);

        if(CompParamController.isEditable(mActivity, connectedGroup.getId(), "SYS", "MANAGE_CA")){
            isCA = true;
        }

        if(CompParamController.isEditable(mActivity, connectedGroup.getId(), "SYS", "MANAGE_CREDIT")){
            isCredit = true;
        }

        if(CompParamController.isEditable(mActivity, connectedGroup.getId(), "SYS", "MANAGE_PT")){
            isPoint = true;
        }
    }

    @Override
    public View getView(int pPosition, View pConvertView, ViewGroup pRoot) {
        View v = views.get(pPosition);
        if (v == null) {
            v = createView(pRoot);
            FidelityMember item = getItem(pPosition);

            TextView label = v.findViewById(R.id.titre);
            label.setText(item.getFirstname() + " " + item.getName());

            TextView label1 = v.findViewById(R.id.cardnumber);
            // Members without a card number get a blank label rather than the label prefix alone.
            label1.setText(ObrorixUtil.isEmpty(item.getCardnumber()) ? "" : mActivity.getString(R.string.badgage_cardNumber) + " " + item.getCardnumber());

            TextView sublabel = v.findViewById(R.id.description);
            String txt = "";
            // The checks run in the order CA, credit, points, and each overwrites txt, so the last
            // enabled one wins: with CA and points both enabled and nbPoint 120, the row shows the
            // points label followed by ": 120". With none enabled the line is blank.
            if(isCA) {
                txt = CustoController.getCustoValue(mActivity, "mot.CA", "CA") + ": " + item.getMontantCA();
            }
            if(isCredit){
                txt = mActivity.getString(R.string.mot_credit) + ": " + item.getNbCredit();
            }
            if(isPoint){
                txt = mActivity.getString(R.string.mot_points) + ": " + item.getNbPoint();
            }
            sublabel.setText(txt);

            ImageView icon = v.findViewById(R.id.img);
            LoadImage.INSTANCE.loadImageFM(mActivity, icon, item);
        }
        return v;
    }

    private LinearLayout createView(ViewGroup pRoot) {
        // The list is passed as root with attachToRoot false, so the list's layout params are
        // applied without adding the row yet.
        return (LinearLayout) mActivity.getLayoutInflater().inflate(R.layout.list_members, pRoot, false);
    }
}
