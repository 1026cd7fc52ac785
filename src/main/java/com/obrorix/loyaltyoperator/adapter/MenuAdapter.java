/*
 * Backs a side menu in which one entry is marked as selected with a visible marker image and bold
 * text. itemToggled holds the selection, and select() updates it and asks the list to rebind. The
 * new-member entry is disabled and cannot be selected when the "menu_card.addMember" customization
 * value is an empty string.
 */
package com.obrorix.loyaltyoperator.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.util.ObrorixConstants;
import com.obrorix.smartLib.controller.CustoController;

import java.util.List;

public class MenuAdapter extends ArrayAdapter<String>{

    private final Context context;
    /**
     * Sized once from the constructor's list, so positions must stay below that initial size.
     */
    private final boolean[] itemToggled;
    private boolean canAddMember = true;

    public MenuAdapter(Context context, List<String> values){
        super(context, R.layout.menu_item, values);
        this.context = context;
        itemToggled = new boolean[values.size()];

        String addMember = CustoController.getCustoValue(context, "menu_card.addMember", null);
        // Only an exactly empty string disables adding members; any other result, including null,
        // leaves it enabled.
        if("".equals(addMember)){
            canAddMember = false;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout item = null;
        if(convertView != null){
            // Recycled rows are reused, and the code below rewrites the text, marker and typeface
            // on every bind.
            item = (RelativeLayout) convertView;
        }else{
            item = createView(parent);
        }

        TextView textView = (TextView) item.findViewById(R.id.txtMenuItem);
        textView.setText(this.getItem(position));

        RelativeLayout view = (RelativeLayout) item.findViewById(R.id.layoutMenuParent);
        ImageView imageView = (ImageView) item.findViewById(R.id.imgMenuSelection);

        // Unselected rows get a fully transparent background (alpha 0), clearing any background
        // left on a recycled row; the selected branch leaves the background as it is.
        if (itemToggled[position]) {
            imageView.setVisibility(View.VISIBLE);
            ((TextView)item.findViewById(R.id.txtMenuItem)).setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            imageView.setVisibility(View.INVISIBLE);
            view.setBackgroundColor(Color.argb(0, 255, 255, 255));
            ((TextView)item.findViewById(R.id.txtMenuItem)).setTypeface(Typeface.DEFAULT);
        }

        // Only the label is disabled here; the row's clicks are handled elsewhere.
        if(!canAddMember && position == ObrorixConstants.MENU_ITEM_NEW_MEMBRE){
            item.findViewById(R.id.txtMenuItem).setEnabled(false);
        }

        return item;
    }

    private RelativeLayout createView(ViewGroup pRoot) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return (RelativeLayout) inflater.inflate(R.layout.menu_item, pRoot, false);
    }

    public void select(int pPosition){

        // A request to select the disabled new-member entry is ignored, and the previous selection
        // stays.
        if(!canAddMember && pPosition == ObrorixConstants.MENU_ITEM_NEW_MEMBRE){
            return;
        }

        for (int i = 0; i < this.getCount(); i++) {
            // These views are built fresh with no parent and are not the ones on screen; only the
            // itemToggled flags set here affect what the user sees.
            View v = this.getView(i, null, null);
            RelativeLayout view = (RelativeLayout) v.findViewById(R.id.layoutMenuParent);
            ImageView imageView = (ImageView) v.findViewById(R.id.imgMenuSelection);

            if (i == pPosition){
                itemToggled[i] = true;
                imageView.setVisibility(View.VISIBLE);
                ((TextView)v.findViewById(R.id.txtMenuItem)).setTypeface(Typeface.DEFAULT_BOLD);
            }else {
                itemToggled[i] = false;
                imageView.setVisibility(View.INVISIBLE);
                view.setBackgroundColor(Color.argb(0, 255, 255, 255));
                ((TextView)v.findViewById(R.id.txtMenuItem)).setTypeface(Typeface.DEFAULT);
            }
        }
        // Makes the list call getView again, which reapplies the marker and typeface from
        // itemToggled.
        notifyDataSetChanged();
    }
}
