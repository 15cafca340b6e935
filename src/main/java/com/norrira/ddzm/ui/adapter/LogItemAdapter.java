/*
 * Turns M2MLog entries into log rows: an icon and description chosen by key ID, a line naming the
 * key, and the timestamp formatted as date and time. Key ID 1 is the admin, and IDs 200, 201 and
 * 202 are fingerprint, password and RFID. The remaining IDs are split into ranges sized by the
 * capacities of the M2MLock passed to setDevice. getCmdComment maps the logged command type to the
 * text appended after a colon.
 */
package com.norrira.ddzm.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrira.ddzm.R;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MLock;
import com.norrira.stcontrol.M2MLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LogItemAdapter extends BaseAdapter{
    private Context mContext;
    private ArrayList<M2MLog> mLogList;
    /**
     * Must be set through setDevice before any row with a key ID other than 1 is bound, because
     * getView reads its key capacities for those rows.
     */
    private M2MLock mDevice;

    public LogItemAdapter(Context context, ArrayList<M2MLog> logList) {
        this.mContext = context;
        this.mLogList = logList;
    }

    public void setDevice(M2MLock device){
        mDevice = device;
    }

    @Override
    public int getCount() {
        return mLogList.size();
    }

    @Override
    public Object getItem(int position) {
        return mLogList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LogViewHolder viewHolder;
        if(convertView == null)
        {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_log, null);
            viewHolder = new LogViewHolder();
            viewHolder.mImageView = (ImageView) convertView.findViewById(R.id.log_image);
            viewHolder.mDescription = (TextView) convertView.findViewById(R.id.log_desc);
            viewHolder.mKeyUuid = (TextView) convertView.findViewById(R.id.tv_key_uuid);
            viewHolder.mTime = (TextView) convertView.findViewById(R.id.log_time);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (LogViewHolder)convertView.getTag();
        }

        M2MLog log = mLogList.get(position);
        String strDesc = "";
        // Admin rows take their description from the key comment as it is, even when that is
        // empty, so the text can start with the colon.
        if(1 == log.mKeyId){
            viewHolder.mImageView.setImageResource(R.mipmap.ic_user_small);
            viewHolder.mDescription.setText(log.mKeyComment);

            strDesc = viewHolder.mDescription.getText().toString();
            strDesc += ":" + getCmdComment(log.mCmdType);
            viewHolder.mDescription.setText(strDesc);
        }else {
            // An empty comment falls back to the unknown-user text; a non-empty one becomes the
            // description unchanged.
            if(log.mKeyComment.isEmpty())
            {
                viewHolder.mDescription.setText(R.string.cn_lla_unkown_user);
                viewHolder.mImageView.setImageResource(R.mipmap.ic_warnning_samll);
                strDesc = viewHolder.mDescription.getText().toString();
            }
            else
                strDesc = log.mKeyComment;

            // With mKeyCapacity 10, IDs 1 to 11 fall in the first range. With sKeyCapacity 5, IDs
            // 129 to 133 fall in the second. Second-range rows show no image, also on a recycled row.
            if(log.mKeyId <= mDevice.getmKeyCapacity() + 1 && log.mKeyId >= 1) //A Keys displayed.
            {
                viewHolder.mImageView.setImageResource(R.mipmap.ic_mkey_small);
            }
            else if(log.mKeyId <= (mDevice.getsKeyCapacity() + 129 - 1) && log.mKeyId >= 129) //S Keys show no image.
            {
                viewHolder.mImageView.setImageDrawable(null);
            }
            else {
                if(log.mKeyId == 200)       //Finger print
                    viewHolder.mImageView.setImageResource(R.mipmap.ic_finger_small);
                else if(log.mKeyId == 201) //Password
                {
                    viewHolder.mImageView.setImageResource(R.mipmap.ic_pwd);
                    // Password entries always read as unknown user, whatever their key comment
                    // holds.
                    strDesc = mContext.getResources().getString(R.string.cn_lla_unkown_user);
                }
                else if(log.mKeyId == 202) //RFID
                    viewHolder.mImageView.setImageResource(R.mipmap.ic_log_rfid);
                else
                    viewHolder.mImageView.setImageResource(R.mipmap.ic_warnning_samll);
            }

            // A key with comment "Door" and command CMDTYPE_UNLOCK yields "Door:" followed by the
            // unlock text.
            strDesc += ":" + getCmdComment(log.mCmdType);
            viewHolder.mDescription.setText(strDesc);
        }

        // The timestamp is in seconds and is widened to milliseconds as a long before the Date is
        // built, so 1 becomes 1000 ms. SimpleDateFormat uses the device's default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String str = formatter.format(new Date(log.mTimeStp*1000L));
        viewHolder.mTime.setText(" " + str);

        // The UUID line prefers the log's own UUID for any non-admin key, so the fixed labels for
        // 200 to 202 show only when that UUID is null. In the last case the text is cleared, so a
        // reused row loses its old label.
        if(log.mKeyUuid != null && 1 != log.mKeyId)
        {
            viewHolder.mKeyUuid.setText(log.mKeyUuid);
        }
        else if(1 == log.mKeyId)
        {
            viewHolder.mKeyUuid.setText("admin");
        }
        else if(log.mKeyId == 200) //Finger print (Ultra Mkey)
        {
            viewHolder.mKeyUuid.setText("finger");
        }
        else if(log.mKeyId == 201) //Password (Ultra Mkey)
        {
            viewHolder.mKeyUuid.setText("password");
        }
        else if(log.mKeyId == 202) //RFID (Ultra mkey)
        {
            viewHolder.mKeyUuid.setText("IDCard");
        }
        else
        {
            viewHolder.mKeyUuid.setText("");
        }

        return convertView;
    }

    /**
     * Maps a command type to its display text. Unlisted types, and null, fall back to the unlock
     * text, since every comparison uses == and none matches.
     */
    private String getCmdComment(M2MBLEController.CmdType cmd_type)
    {
        String cmd_desc = "";

        if( M2MBLEController.CmdType.CMDTYPE_UNLOCK == cmd_type) {
            cmd_desc = mContext.getString(R.string.cn_lla_unlock);
        }
        else if( M2MBLEController.CmdType.CMDTYPE_ALARMON == cmd_type){
            cmd_desc = mContext.getString(R.string.cn_lla_unalarm);
        }
        else if(M2MBLEController.CmdType.CMDTYPE_ALARMOFF == cmd_type){
            cmd_desc = mContext.getString(R.string.cn_lla_alarm);
        }
        else if(M2MBLEController.CmdType.CMDTYPE_OFFICEMODE == cmd_type){
            cmd_desc = mContext.getString(R.string.cn_lla_on_office);
        }
        else if(M2MBLEController.CmdType.CMDTYPE_HOMEMODE == cmd_type){
            cmd_desc = mContext.getString(R.string.cn_lla_on_home);
        }
        else if(M2MBLEController.CmdType.CMDTYPE_SYNCTIME == cmd_type){
            cmd_desc = mContext.getString(R.string.cn_lla_sync);
        }
        else if(M2MBLEController.CmdType.CMDTYPE_ILLEGAL_UNLOCK == cmd_type){
            cmd_desc = mContext.getString(R.string.cn_lla_illegal_operate);
        }
        else if(M2MBLEController.CmdType.CMDTYPE_ILLEGAL_TRIES == cmd_type){
            cmd_desc = mContext.getString(R.string.cn_lla_illegal_key_tries);
        }
        else{
            cmd_desc = mContext.getString(R.string.cn_lla_unlock);
        }

        return cmd_desc;
    }

    static class LogViewHolder {
        ImageView mImageView;
        TextView  mDescription;
        TextView  mKeyUuid;
        TextView  mTime;
    }

}
