/*
 * Binds CardItem objects into rows of the layout given to the constructor, showing the added
 * image, the card name and the card ID prefixed with "ID : ". Row views are reused through a
 * ViewHolder kept in the view tag, so the findViewById lookups run only when a row is first
 * inflated.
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
import com.norrira.ddzm.utils.item.CardItem;

import java.util.List;

public class CardItemAdapter extends ArrayAdapter<CardItem> {
    private int layoutResourceID;
    static class ViewHolder{
        ImageView addedImageView;
        TextView cardNameView;
        TextView cardIDView;
    }
    public CardItemAdapter(Context context, int resource, List<CardItem> objects) {
        super(context, resource, objects);
        // The same resource is kept for inflation in getView, so that layout must contain
        // id_added_image, id_card_name and id_card.
        layoutResourceID = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CardItem item = getItem(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutResourceID, null);
            viewHolder = new ViewHolder();
            viewHolder.addedImageView = (ImageView) convertView.findViewById(R.id.id_added_image);
            viewHolder.cardNameView = (TextView) convertView.findViewById(R.id.id_card_name);
            viewHolder.cardIDView = (TextView) convertView.findViewById(R.id.id_card);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.addedImageView.setImageResource(item.getAddedImageId());
        viewHolder.cardNameView.setText(item.getCardName());
        // A card ID of 42 makes the row read "ID : 42".
        viewHolder.cardIDView.setText("ID : " + item.getCardID());
        return convertView;

    }
}
