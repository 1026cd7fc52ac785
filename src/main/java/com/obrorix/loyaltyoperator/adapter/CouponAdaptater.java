/*
 * Binds coupons sent to a member (Sent objects) into item_coupon rows showing a title, a value
 * with its unit, the end date, the sales description and an optional campaign image. The connected
 * Group is read once in the constructor and supplies the currency for "addCA" coupons. Rows are
 * recycled through the convert view.
 */
package com.obrorix.loyaltyoperator.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.ShowMember;
import com.obrorix.loyaltyoperator.util.LoUtil;
import com.obrorix.loyaltyoperator.util.LoadImage;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.bean.Sent;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.Currency;
import java.util.List;

public class CouponAdaptater extends ArrayAdapter<Sent> {

    /**
     * The hosting ShowMember activity. Inside getView the parameter named parent shadows this
     * field, so there only this.parent refers to the activity.
     */
    private ShowMember parent;
    private List<Sent> items;
    private Group mGroup;

    public CouponAdaptater(ShowMember context, int textViewResourceId, List<Sent> objects) {
        super(context, textViewResourceId, objects);
        this.parent = context;
        this.items = objects;
        mGroup = LoUtil.getConnectedGroup(parent);
    }

    @Override
    public View getView(int position, View viewParam, ViewGroup parent) {
        View v = viewParam;
        // A recycled row is reused as is; otherwise item_coupon is inflated with no parent, so its
        // root layout params are not taken from the list.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) this.parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.item_coupon, null);
        }

        final Sent o = items.get(position);
        if (o != null) {
            ImageView bImg = v.findViewById(R.id.imgCoupon);
            TextView txtCoupon = v.findViewById(R.id.txtCoupon);
            TextView txtCouponValue = v.findViewById(R.id.txtCouponValue);
            TextView txtCenter = v.findViewById(R.id.txtCenter);
            TextView txtEndDate = v.findViewById(R.id.txtEndDate);
            txtEndDate.setText(ObrorixUtil.formatDate(o.getEndDate()));
            // The campaign description is preferred as the title, and the sent message is used
            // when there is no campaign.
            txtCoupon.setText(o.getCampaign() != null ? o.getCampaign().getDescr() : o.getMessage());
            String value = "";
            // Value precedence: the coupon's own fvalue, then the campaign's couponValue, else an
            // empty string; for example fvalue 5 gives "5 " before the unit is added.
            if(o.getFvalue() != null){
                value = o.getFvalue() + " ";
            }else if(o.getCampaign() != null && o.getCampaign().getCouponValue() != null){
                value = o.getCampaign().getCouponValue() + " ";
            }

            if(o.getCampaign() != null && o.getCampaign().getCouponUnit() != null){
                // "addCA" units append the currency symbol of the group's default currency code,
                // so 5 becomes "5 " followed by that symbol.
                if("addCA".equals(o.getCampaign().getCouponUnit())){
                    value += Currency.getInstance(mGroup.getDefaultCurrency()).getSymbol();
                }else{
                    // Any other unit is looked up as a string resource named "event.<unit>". Here
                    // parent is the ViewGroup argument, so the resources and package come from the
                    // list view's context.
                    String transu = "event." + o.getCampaign().getCouponUnit();
                    int resId = parent.getResources().getIdentifier(transu, "string", parent.getContext().getApplicationInfo().packageName);

                    // getIdentifier returns 0 when no such resource exists, and then the value is
                    // shown without a unit.
                    if(resId != 0){
                        value +=  parent.getContext().getString(resId);
                    }
                }
            }

            txtCouponValue.setText(value);
            txtCenter.setText(o.getGroup().getSalesDescr());

            if (o.getCampaign() != null && !ObrorixUtil.isEmpty(o.getCampaign().getImage())) { //Campaign Image
                Context context = parent.getContext();
                String aurl = o.getCampaign().getImage();
                // The image reference decides the URL. With neither "http" nor "loyaltyoperator"
                // it is a bare file name served through ImageProducer.do on the base URL. With
                // "loyaltyoperator" but no "http" it is a path appended to the base URL. Otherwise
                // it is used unchanged.
                if(!aurl.contains("http") && !aurl.contains("loyaltyoperator"))
                    aurl = ObrorixUtil.loadUrlWithPref(context, "https://asp.host.example") + "/loyaltyoperator/ImageProducer.do?filename=" + aurl;
                else if(!aurl.contains("http")){
                    aurl = ObrorixUtil.loadUrlWithPref(context, "https://asp.host.example") + aurl;
                }
                LoadImage.INSTANCE.loadImage(context, bImg, aurl);
            }
        }
        return v;
    }
}
