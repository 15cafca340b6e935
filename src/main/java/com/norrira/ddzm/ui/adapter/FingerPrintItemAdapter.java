/*
 * Binds FingerPrintItem values to rows of the card_item layout, the same layout
 * IDCardManageInfoActivity gives CardItemAdapter. Recycled rows are reused through a ViewHolder
 * stored in each row's tag.
 */
package com.norrira.ddzm.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrira.ddzm.R;
import com.norrira.ddzm.utils.item.FingerPrintItem;

import java.util.List;

/**
 * Row adapter for FingerPrintItem lists, on the card row layout: fingerprint image, name and
 * "ID : n".
 */
public class FingerPrintItemAdapter extends ArrayAdapter<FingerPrintItem> {
    /**
     * Holds the row's three views so a recycled row is not searched with findViewById again.
     */
    static class ViewHolder {
        ImageView fingerImageView;
        TextView nameView;
        TextView idView;
    }

    public FingerPrintItemAdapter(Context context, List<FingerPrintItem> objects) {
        super(context, R.layout.card_item, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FingerPrintItem item = getItem(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflated without a parent, so the root's layout parameters from the XML are not
            // applied.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.card_item, null);
            viewHolder = new ViewHolder();
            viewHolder.fingerImageView = (ImageView) convertView.findViewById(R.id.id_added_image);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.id_card_name);
            viewHolder.idView = (TextView) convertView.findViewById(R.id.id_card);
            convertView.setTag(viewHolder);
        } else {
            // A recycled row already carries its holder from the branch above.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.fingerImageView.setImageResource(R.mipmap.ic_finger_small);
        viewHolder.nameView.setText(item.commentName);
        // An item with id 3 shows "ID : 3".
        viewHolder.idView.setText("ID : " + item.id);
        return convertView;
    }
}
