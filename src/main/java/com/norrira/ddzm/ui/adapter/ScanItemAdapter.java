/*
 * Binds each M2MBLEDevice from a scan to a listitem_scan row showing its release name and address.
 * Recycled rows are reused through a ViewHolder kept in the row's tag.
 */
package com.norrira.ddzm.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norrira.ddzm.R;
import com.norrira.stcontrol.M2MBLEDevice;

import java.util.List;

/**
 * Rows of the locks found by a scan: the lock's name and its MAC address.
 */
public class ScanItemAdapter extends ArrayAdapter<M2MBLEDevice> {
    /**
     * Caches the two text views so rebinding a recycled row skips findViewById.
     */
    static class ViewHolder {
        TextView nameView;
        TextView macView;
    }

    public ScanItemAdapter(Context context, List<M2MBLEDevice> objects) {
        super(context, R.layout.listitem_scan, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        M2MBLEDevice device = getItem(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflated with no parent, as in FingerPrintItemAdapter.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listitem_scan, null);
            viewHolder = new ViewHolder();
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.scan_device_name);
            viewHolder.macView = (TextView) convertView.findViewById(R.id.scan_device_mac);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Both texts are set on every bind, since a recycled row still shows the previous device.
        viewHolder.nameView.setText(device.getReleaseName());
        viewHolder.macView.setText(device.getAddress());
        return convertView;
    }
}
