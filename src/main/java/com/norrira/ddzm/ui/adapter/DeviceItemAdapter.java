/*
 * Renders DeviceItem entries as device rows: a name, a MAC line whose text and colour reflect the
 * key's status, two tag icons, and a Bluetooth icon that is coloured or grey depending on whether
 * the device was discovered. Taps on the Bluetooth button and on the row body go to two separate
 * ClickCallBack instances with the row position, and the caller looks up the item. Key status is
 * found by checking the MAC against the current user's latest received key list from LSTO and
 * comparing the item's endTime, in seconds, with the clock.
 */
package com.norrira.ddzm.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrira.androidutils.utlis.M2MStringUtils;
import com.norrira.ddzm.R;
import com.norrira.ddzm.utils.app.GlobalParameter;
import com.norrira.ddzm.utils.callback.ClickCallBack;
import com.norrira.ddzm.utils.db.LSTO;
import com.norrira.ddzm.utils.item.DeviceItem;

import java.util.List;

public class DeviceItemAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * The list is held by reference, so changes the caller makes appear after
     * notifyDataSetChanged.
     */
    private List<DeviceItem> objects;
    /**
     * Receives the position when a row's Bluetooth button is tapped.
     */
    private ClickCallBack clickCallBack;
    /**
     * Receives the position when a row body is tapped.
     */
    private ClickCallBack itemclickCallBack;

    public DeviceItemAdapter(Context context, List<DeviceItem> objects, ClickCallBack clickCallBack, ClickCallBack itemclickCallBack) {
        super();
        this.mContext = context;
        this.objects = objects;
        this.clickCallBack = clickCallBack;
        this.itemclickCallBack = itemclickCallBack;
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_device, null);
            viewHolder = new ViewHolder();
            viewHolder.deviceName = (TextView)convertView.findViewById(R.id.device_name);
            viewHolder.commonTagImage = (ImageView)convertView.findViewById(R.id.common_tag);
            viewHolder.quickTagImage = (ImageView)convertView.findViewById(R.id.quick_tag);
            viewHolder.deviceMac = (TextView)convertView.findViewById(R.id.device_mac);
            viewHolder.bluetoothImage = (ImageButton)convertView.findViewById(R.id.bluetooth_image);
            viewHolder.item = (RelativeLayout) convertView.findViewById(R.id.item);
            viewHolder.bluetoothButton = (Button) convertView.findViewById(R.id.bluetooth_button);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A null name leaves whatever text and colour the reused row already had.
        if(objects.get(position).deviceName != null){
            viewHolder.deviceName.setText(objects.get(position).deviceName);
            // The placeholder name from cn_mda_get_remote is drawn in red and every other name in
            // grey. The colour is set on each bind, so a reused row does not keep an earlier red.
            if(objects.get(position).deviceName.equals(mContext.getString(R.string.cn_mda_get_remote))) {
                viewHolder.deviceName.setTextColor(mContext.getResources().getColor(R.color.red_list));
            }else {
                viewHolder.deviceName.setTextColor(mContext.getResources().getColor(R.color.fontColor_grey));
            }
        }
        if(objects.get(position).deviceMac != null){
            // Branches are tried in order. A userId of 1 marks a master device and skips every
            // other check; otherwise a MAC missing from the user's latest received key list shows
            // as deleted before any time check.
            if(objects.get(position).userId == 1){
                viewHolder.deviceMac.setTextColor(mContext.getResources().getColor(R.color.fontColor_grey));
                viewHolder.deviceMac.setText(objects.get(position).deviceMac + mContext.getString(R.string.cn_mda_master_device));
            }else if(!LSTO.getInstance().getAppLatestReceiveMkeyList(GlobalParameter.userInfo.userId).contains(objects.get(position).deviceMac)){
                viewHolder.deviceMac.setTextColor(mContext.getResources().getColor(R.color.red_list));//该钥匙已被删除，界面列表以红色显示
                viewHolder.deviceMac.setText(objects.get(position).deviceMac + mContext.getString(R.string.cn_mda_del_mkey));
            }else if(objects.get(position).endTime != 0 && objects.get(position).endTime <= System.currentTimeMillis()/1000){
                viewHolder.deviceMac.setTextColor(mContext.getResources().getColor(R.color.red_list));//该钥匙已过期，界面列表以红色显示
                viewHolder.deviceMac.setText(objects.get(position).deviceMac + mContext.getString(R.string.cn_mda_outtime));
            }else if(objects.get(position).endTime != 0 && objects.get(position).endTime > System.currentTimeMillis()/1000){
                viewHolder.deviceMac.setTextColor(mContext.getResources().getColor(R.color.fontColor_grey));
                viewHolder.deviceMac.setText(objects.get(position).deviceMac + "  " + mContext.getString(R.string.cn_mkma_limit_time)
                        + M2MStringUtils.GetFormatDateString(objects.get(position).endTime*1000L));
            }else if(objects.get(position).endTime == 0){
                viewHolder.deviceMac.setTextColor(mContext.getResources().getColor(R.color.fontColor_grey));
                viewHolder.deviceMac.setText(objects.get(position).deviceMac + "  " + mContext.getString(R.string.cn_mkma_limit_time)
                        + mContext.getString(R.string.cn_mkma_limit_time_));
            }
        }


        // Both visibilities are set on each bind, so a reused row never keeps another item's tags.
        if(!objects.get(position).iscommonTag){
            viewHolder.commonTagImage.setVisibility(View.GONE);
        }else {
            viewHolder.commonTagImage.setVisibility(View.VISIBLE);
        }

        if(!objects.get(position).isQuickTag){
            viewHolder.quickTagImage.setVisibility(View.GONE);
        }else {
            viewHolder.quickTagImage.setVisibility(View.VISIBLE);
        }

        if(objects.get(position).isDiacovered){
            viewHolder.bluetoothImage.setBackgroundResource(R.mipmap.bluetooh);
        }else {
            viewHolder.bluetoothImage.setBackgroundResource(R.mipmap.bluetooth_grey);
        }

        // Listeners are replaced on every bind, so a reused row reports its current position, not
        // the one it was first built for.
        viewHolder.bluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickCallBack.onClick(position);
            }
        });


        viewHolder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemclickCallBack.onClick(position);
            }
        });

        return convertView;
    }

    static class ViewHolder {
        TextView deviceName;
        TextView deviceMac;
        ImageView commonTagImage;
        ImageView quickTagImage;
        ImageButton bluetoothImage;
        RelativeLayout item;
        Button bluetoothButton;
    }
}
