/*
 * Binds MKeyItem objects into rows of the listitem_mkey layout, showing each key's name and a
 * status text that is red when the item reports a warning and grey otherwise. Rows are reused
 * through a ViewHolder stored in the view tag, so the view lookups run only when a row is first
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
import com.norrira.ddzm.utils.item.MKeyItem;

import java.util.List;

public class MKeyItemAdapter extends ArrayAdapter<MKeyItem> {

    static class ViewHolder{
        ImageView mkeyStatusImage;
        TextView mkeyStatus;
        TextView mkeyName;
    }
    public MKeyItemAdapter(Context context, int resource, List<MKeyItem> objects) {
        // The resource passed in goes only to ArrayAdapter; getView always inflates listitem_mkey,
        // so that layout must hold mkey_status_image, mkey_status and mkey_name.
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MKeyItem mKeyItem = getItem(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listitem_mkey, null);
            viewHolder = new ViewHolder();
            viewHolder.mkeyStatusImage = (ImageView) convertView.findViewById(R.id.mkey_status_image);
            viewHolder.mkeyStatus = (TextView) convertView.findViewById(R.id.mkey_status);
            viewHolder.mkeyName = (TextView) convertView.findViewById(R.id.mkey_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The colour is set in both branches, so a reused row that showed a warning goes back to
        // grey.
        if(mKeyItem.getIsWarn())
        {
            viewHolder.mkeyStatus.setTextColor(getContext().getResources().getColor(R.color.red));
        }else {
            viewHolder.mkeyStatus.setTextColor(getContext().getResources().getColor(R.color.fontColor_grey));
        }

        viewHolder.mkeyStatus.setText(mKeyItem.getMkeyStatus());
        viewHolder.mkeyName.setText(mKeyItem.getMkeyName());
        return convertView;

    }
}
