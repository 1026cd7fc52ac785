/*
 * Lists FidResa reservations in rows built from the layout given by the caller, showing the
 * reserved item's description, detail and image, with the reserve button always hidden. It also
 * implements GetImageListener so that a loaded drawable can be set on a row's ImageView.
 */
package com.obrorix.loyaltyoperator.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.listener.GetImageListener;
import com.obrorix.loyaltyoperator.util.LoadImage;
import com.obrorix.smartLib.bean.FidResa;

import java.util.List;

public class GiftAdaptater extends ArrayAdapter<FidResa> implements GetImageListener{

    private Activity parent;
    private List<FidResa> items;
    /**
     * The same layout id is given to the super class and used to inflate new rows.
     */
    private int viewResourceId;

    public GiftAdaptater(Activity context, int textViewResourceId, List<FidResa> objects) {
        super(context, textViewResourceId, objects);
        this.parent = context;
        this.items = objects;
        this.viewResourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View viewParam, ViewGroup parent) {
        View v = viewParam;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) this.parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // When there is no convert view and no inflater is returned, v stays null and getView
            // returns null.
            if (vi != null)
                v = vi.inflate(viewResourceId, null);
        }

        final FidResa o = items.get(position);
        if (o != null && v != null) {
            // The layout must contain imgGift, txtGift, txtDescr and btnReserve, because each is
            // used without a null check.
            ImageView bImg = v.findViewById(R.id.imgGift);
            TextView txtGift = v.findViewById(R.id.txtGift);
            TextView txtDescr = v.findViewById(R.id.txtDescr);
            View btnReserve = v.findViewById(R.id.btnReserve);
            btnReserve.setVisibility(View.GONE);

            txtGift.setText(o.getItem().getDescr());
            txtDescr.setText(o.getItem().getDetail());
            // The image is requested on every bind, including for recycled rows.
            LoadImage.INSTANCE.loadImage(this.parent, bImg, o.getItem().getImage());

        }
        return v;
    }

    @Override
    public void processResult(ImageView iv, Drawable d) {
        // Sets the drawable on the ImageView it is given.
        iv.setImageDrawable(d);
    }
}
