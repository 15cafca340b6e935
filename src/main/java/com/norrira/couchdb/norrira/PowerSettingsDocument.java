/*
 * Stores a 24-slot on/off mask of WiFi off time for each lock. The mask is packed into start/end
 * pairs, saved as a JSON array string in a property named by the lock id, and expanded back into a
 * mask when read. Both static converters log their input and output.
 */
package com.norrira.couchdb.norrira;

import android.util.Log;

import com.norrira.couchdb.M2MDatabase;
import com.norrira.couchdb.M2MDocumentBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PowerSettingsDocument extends M2MDocumentBase {
    private static final String TAG = "PowerSettingsDocument";


    public PowerSettingsDocument(M2MDatabase db, String doc_id) {
        super(db, doc_id);
    }

    /**
     * A null or wrong-length mask yields no periods, so "[]" is stored; that reads back as an
     * all-zero mask.
     */
    public void setWiFiOffTimePeriod(String lock_id, int time_mask[]) {
        int[] time_period = convertTimeMaskToTimePeriod(time_mask);
        JSONArray period_list = new JSONArray();
        if (null != time_period && 0 != time_period.length) {
            for(int i = 0; i < time_period.length; i ++){
                period_list.put(time_period[i]);
            }
        }

        setProperty(lock_id, period_list.toString());
    }

    /**
     * A missing, empty or unparsable value yields a fresh all-zero 24-slot mask, so callers never
     * get null.
     */
    public int[] getWiFiOffTimePeriod(String lock_id) {
        int[] time_mask = null;
        String tmp = (String) getProperty(lock_id);
        if(null != tmp){
            try {
                JSONArray ja = new JSONArray(tmp);
                if (0 != ja.length()) {
                    int time_period[] = new int[ja.length()];
                    for (int i = 0; i < ja.length(); i++) {
                        time_period[i] = ja.getInt(i);
                    }
                    time_mask = convertTimePeriodToTimeMask(time_period);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(null == time_mask) {
            time_mask = new int[24];
            for(int i = 0; i < time_mask.length; i ++) {
                time_mask[i] = 0;
            }
        }
        return time_mask;
    }

    /**
     * Each run of slots equal to 1 becomes a half-open [start, end) pair, e.g. ones at 2, 3, 4 and
     * 10 give [2,5,10,11]. A run that reaches the last slot is closed after the loop, e.g. ones at
     * 22 and 23 give [22,24]. Any value other than 1 ends a run. Null or non-24-length input
     * returns null.
     */
    public static int[] convertTimeMaskToTimePeriod(int time_mask[]) {
        int time_period[] = null;

        if(null == time_mask || 24 != time_mask.length) {
            return time_period;
        }

        int period_start = -1;
        int period_end = -1;

        List<Integer> time_period_tmp = new ArrayList<Integer>();
        String debug = "";
        for(int i = 0; i < time_mask.length; i ++) {
            debug += time_mask[i] + (" ");
            if(1 == time_mask[i]) {
                if(-1 == period_start) {
                    period_start = i;
                }
                period_end = i + 1;
            } else {
                if(-1 != period_start) {
                    time_period_tmp.add(period_start);
                    time_period_tmp.add(period_end);
                    period_start = -1;
                    period_end = -1;
                }
            }
        }
        if(-1 != period_start) {
            time_period_tmp.add(period_start);
            time_period_tmp.add(period_end);
        }
        Log.d("kestrel", "[0]time mask: " + debug);

        debug = "";
        time_period = new int[time_period_tmp.size()];
        for(int i = 0; i < time_period.length; i ++) {
            time_period[i] = time_period_tmp.get(i);
            debug += time_period[i] + (" ");
        }
        Log.d("kestrel", "[0]time period: " + debug);

        return time_period;
    }

    /**
     * Pairs are read as half-open ranges, and each covered slot is set to 1, e.g. [2,5] sets slots
     * 2, 3 and 4. A trailing odd element is ignored. A bound outside 0..24 throws
     * ArrayIndexOutOfBoundsException, and a null array throws at the length access.
     */
    public static int[] convertTimePeriodToTimeMask(int time_period[]) {
        int time_mask[] = new int[24];

        String debug = "";
        for(int i = 0; i < time_period.length; i ++) {
            debug += time_period[i] + (" ");
        }
        Log.d("kestrel", "[1]time period: " + debug);

        for(int i = 0; i < (time_period.length - 1); i += 2) {
            for(int j = time_period[i]; j < time_period[i + 1]; j ++) {
                time_mask[j] = 1;
            }
        }
        debug = "";
        for(int i = 0; i < time_mask.length; i ++) {
            debug += time_mask[i] + (" ");
        }
        Log.d("kestrel", "[1]time mask: " + debug);


        return time_mask;
    }
}
