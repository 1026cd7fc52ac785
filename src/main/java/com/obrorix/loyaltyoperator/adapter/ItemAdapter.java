/*
 * Shows catalogue items as "description - points" rows with a detail line and an image. Each
 * position's row is inflated and filled only the first time it is requested and then cached in a
 * SparseArray, so convertView is ignored and later calls return the cached view.
 */
package com.obrorix.loyaltyoperator.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.listener.GetImageListener;
import com.obrorix.loyaltyoperator.util.LoadImage;
import com.obrorix.smartLib.bean.Item;

import java.util.List;

public class ItemAdapter extends ArrayAdapter<Item> implements GetImageListener{

    /**
     * Row cache keyed by position; nothing removes entries, so a row keeps the content of the item
     * that was at its position when it was first built.
     */
    private SparseArray<View> views = new SparseArray<>();
    private int viewResourceId;

    public ItemAdapter(Context context, int layoutId, List<Item> objects) {
        super(context, layoutId, objects);
        this.viewResourceId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup root) {

        View v = views.get(position);
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null root, so the root layout params of the layout are not applied
            // by the list.
            v = vi.inflate(viewResourceId, null);
            final Item o = getItem(position);
            if (o != null) {
                ImageView bImg = v.findViewById(R.id.imgGift);
                TextView txtGift = v.findViewById(R.id.txtGift);
                TextView txtDescr = v.findViewById(R.id.txtDescr);
                // For example, descr "Mug" and point 150 give "Mug - 150 " followed by the mot_pts
                // string.
                txtGift.setText(o.getDescr()+" - "+o.getPoint()+" "+getContext().getString(R.string.mot_pts));
                txtDescr.setText(o.getDetail());
                // The image load starts only when the row is first built, not on later calls.
                LoadImage.INSTANCE.loadImage(getContext(), bImg, o.getImage());
            }

            views.put(position, v);
        }

        return v;
    }

    @Override
    public void processResult(ImageView iv, Drawable d) {
        iv.setImageDrawable(d);
    }
}
