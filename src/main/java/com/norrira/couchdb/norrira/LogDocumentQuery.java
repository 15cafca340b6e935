/*
 * Reads stored lock logs back out of the Couchbase Lite database and filters them for display. The
 * constructor registers a map on the LOG_VIEW view that emits every document holding a LOG
 * property, keyed by the part of its id before the first underscore. exec runs that view and wraps
 * each row's document id in a LogDocument. getM2MLogList keeps one lock's documents, turns them
 * into M2MLog objects, applies the filters recorded by the fluent setters and sorts the result by
 * log id. The filter settings live in a static JSON object, so they are shared by all instances
 * and persist until clearFilter is called.
 */
package com.norrira.couchdb.norrira;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.View;
import com.norrira.couchdb.M2MDatabase;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LogDocumentQuery {

    private M2MDatabase mDatabase = null;
    private static final String VIEW_NAME = "LOG_VIEW";
    /**
     * Because this is static, a filter set through one instance applies to every instance and to
     * later calls. clearFilter resets only the flags; the stored filter values remain.
     */
    private static final JSONObject selectData = new JSONObject();
    private static final String IS_TIME_CHECKED = "isTimeChecked";
    private static final String IS_OPERATEOR_CHECKED = "isOperatorChecked";
    private static final String IS_TYPE_CHECKED = "isTypeChecked";
    private static final String TYPE = "type";
    private static final String OPERATOR = "operator";
    private static final String TIME_START = "timeStart";
    private static final String TIME_END = "timeEnd";

    public LogDocumentQuery(M2MDatabase db){
        mDatabase = db;
        if(mDatabase != null){
            // The map is registered only when no document named LOG_VIEW exists. With a null
            // database nothing is set up, and both exec methods return an empty list.
            Document doc_view = mDatabase.getCouchbase().getExistingDocument(VIEW_NAME);
            if(doc_view == null){
                View view = mDatabase.getCouchbase().getView(VIEW_NAME);
                view.setMap(new Mapper() {
                    @Override
                    public void map(Map<String, Object> document, Emitter emitter) {
                        if(document.containsKey("LOG")){
                            // Emits the id prefix as key, e.g. "L1_42" gives "L1". The emitted
                            // value is never read, because exec uses only each row's document id.
                            emitter.emit(((String) document.get("_id")).split("_")[0], document.get("LOG"));
                        }
                    }
                }, "1.0");
            }
        }
    }

    public List<LogDocument> exec(){
        List<LogDocument> log_list = new ArrayList<LogDocument>();
        if(mDatabase != null){
            // getExistingView returns null when the view was never registered, and the result is
            // then an empty list. The returned documents are not opened.
            View log_view = mDatabase.getCouchbase().getExistingView(VIEW_NAME);
            if(log_view != null){
                Query query = log_view.createQuery();
                try {
                    QueryEnumerator result = query.run();
                    for(Iterator<QueryRow> it = result; it.hasNext();){
                        QueryRow row = it.next();
                        log_list.add(new LogDocument(mDatabase, row.getDocumentId()));
                    }
                }catch (CouchbaseLiteException e){
                    // A failed query is only printed, and the rows collected so far are still
                    // returned.
                    e.printStackTrace();
                }
            }
        }
        return log_list;
    }

    public List<LogDocument> exec(String mac){
        List<LogDocument> log_list = new ArrayList<LogDocument>();
        if(mDatabase != null){
            View log_view = mDatabase.getCouchbase().getExistingView(VIEW_NAME);
            if(log_view != null){
                // The query has no key range, so every log row is opened and its stored lock id
                // compared. A null mac throws at the equals call.
                Query query = log_view.createQuery();
                try {
                    QueryEnumerator result = query.run();
                    for(Iterator<QueryRow> it = result; it.hasNext();){
                        QueryRow row = it.next();
                        LogDocument log = new LogDocument(mDatabase, row.getDocumentId());
                        log.open(false);
                        String mac_ = log.getLockId();
                        if(mac.equals(mac_)){
                            log_list.add(log);
                        }
                        // Matching documents are closed before being returned, so callers must
                        // open them again to read them, as getM2MLogList does.
                        log.close();
                    }
                }catch (CouchbaseLiteException e){
                    e.printStackTrace();
                }
            }
        }
        return log_list;
    }

    public List<M2MLog> getM2MLogList(String mac) {
        List<M2MLog> m2MLogList = new ArrayList<M2MLog>();
        List<LogDocument> logDocumentList = exec(mac);
        for (LogDocument doc : logDocumentList) {
            doc.open(false);
            M2MLog log = new M2MLog(doc.getLogId(), doc.getTimeStamp(), doc.getKeyId(),
                    doc.getKeyUuid(), doc.getKeyComment(), doc.getCmdType());
            m2MLogList.add(log);
            doc.close();
        }
        // Filters use the key comment and command type stored with each document, as written by
        // the insert side.
        m2MLogList = upDateData(m2MLogList);
        // The list is sorted with the highest log id first; see LogComparator.
        Collections.sort(m2MLogList, new LogComparator());
        return m2MLogList;
    }

    /**
     * Records a time filter and returns this for chaining. It takes effect on the next
     * getM2MLogList call, not on exec.
     */
    public final LogDocumentQuery filterTime(long start_time, long end_time) {
        try {
            selectData.put(IS_TIME_CHECKED, true);
            selectData.put(TIME_START, start_time);
            selectData.put(TIME_END, end_time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }
    public final LogDocumentQuery filterType(M2MBLEController.CmdType type){
        try {
            selectData.put(IS_TYPE_CHECKED, true);
            // The enum constant itself is stored in the JSON object and read back with a cast in
            // upDateData.
            selectData.put(TYPE,type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }
    /**
     * Records text that a log's key comment must contain to be kept.
     */
    public final LogDocumentQuery filterOperater(String operator){
        try {
            selectData.put(IS_OPERATEOR_CHECKED, true);
            selectData.put(OPERATOR,operator);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }
    /**
     * Only the three flags are reset. The stored bounds, type and operator stay in place but are
     * ignored until a setter turns their flag on again.
     */
    public final LogDocumentQuery clearFilter(){
        try {
            selectData.put(IS_TIME_CHECKED, false);
            selectData.put(IS_OPERATEOR_CHECKED, false);
            selectData.put(IS_TYPE_CHECKED,false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }
    private List<M2MLog> filterTime(List<M2MLog> log,long start_time, long end_time) {
        List<M2MLog> logReturn = new ArrayList<M2MLog>();
        for (M2MLog logItem : log) {
            // Both bounds are inclusive and are compared with mTimeStp multiplied by 1000, so they
            // must be in units 1000 times finer than the stored stamp. Example: mTimeStp 1500
            // becomes 1,500,000, which falls inside a range of 1,000,000 to 2,000,000.
            if (logItem.mTimeStp*1000L >= start_time && logItem.mTimeStp*1000L <= end_time) {
                logReturn.add(logItem);
            }
        }

        return logReturn;
    }

    private List<M2MLog> filterType(List<M2MLog> log,M2MBLEController.CmdType type){
        List<M2MLog> logReturn = new ArrayList<M2MLog>();
        for (M2MLog logItem : log) {
            // Enum constants compare by identity, so == matches exactly the requested type.
            if (logItem.mCmdType == type) {
                logReturn.add(logItem);
            }
        }
        return logReturn;
    }
    private List<M2MLog> filterOperater(List<M2MLog> log,String operator){
        List<M2MLog> logReturn = new ArrayList<M2MLog>();
        for (M2MLog logItem : log) {
            // Case-sensitive substring match, as String.contains is: "door" matches "front door"
            // but not "Door".
            if (logItem.mKeyComment.contains(operator)) {
                logReturn.add(logItem);
            }
        }
        return logReturn;
    }

    private List<M2MLog> filterType_Time(List<M2MLog> log, M2MBLEController.CmdType type,long start_time, long end_time){
        // Each combined filter only chains single filters. Each step keeps a subset of its input,
        // so the order of the steps does not change the result.
        return filterType(filterTime(log, start_time, end_time),type);
    }
    private List<M2MLog> filterType_Operater(List<M2MLog> log,M2MBLEController.CmdType type,String operator) {
        return filterType(filterOperater(log,operator),type);
    }

    private List<M2MLog> filterTime_Operater(List<M2MLog> log, String operator, long start_time,long end_time){
        return  filterOperater(filterTime(log,start_time,end_time),operator);
    }

    private List<M2MLog> filterTime_Operater_Type(List<M2MLog> log, M2MBLEController.CmdType type, String operator, long start_time, long end_time){
        return filterOperater(filterTime(filterType(log,type),start_time,end_time),operator);
    }


    /**
     * Applies whichever combination of the three filters is flagged. A flag that no setter or
     * clearFilter has set yet reads as false.
     */
    private List<M2MLog> upDateData(List<M2MLog> mBackupList){
        // Each of the seven combinations with at least one flag set has its own branch. With all
        // three flags off, the list is returned unchanged.
        boolean isTimeChecked = false;
        boolean isOperatorChecked = false;
        boolean isTypeChecked = false;
        isTimeChecked = selectData.optBoolean(IS_TIME_CHECKED);
        isOperatorChecked = selectData.optBoolean(IS_OPERATEOR_CHECKED);
        isTypeChecked = selectData.optBoolean(IS_TYPE_CHECKED);

        if(isOperatorChecked && isTimeChecked && isTypeChecked){
            try {
                long timeStart = selectData.getLong(TIME_START);
                long timeend = selectData.getLong(TIME_END);
                String operate = selectData.getString(OPERATOR);
                M2MBLEController.CmdType type = (M2MBLEController.CmdType)selectData.get(TYPE);
                mBackupList=filterTime_Operater_Type(mBackupList,type,operate,timeStart,timeend);
            } catch (JSONException e) {
                // A missing or mistyped filter value is only printed, and the list is left
                // unfiltered for this call. The other branches handle errors the same way.
                e.printStackTrace();
            }
        }else if(isOperatorChecked && !isTimeChecked && !isTypeChecked){
            try {
                String operator = selectData.getString(OPERATOR);
                mBackupList=filterOperater(mBackupList,operator);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(!isOperatorChecked && isTimeChecked && !isTypeChecked){
            try {
                long timeStart = selectData.getLong(TIME_START);
                long timeend = selectData.getLong(TIME_END);
                mBackupList=filterTime(mBackupList,timeStart,timeend);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(!isOperatorChecked && !isTimeChecked && isTypeChecked){
            try {
                M2MBLEController.CmdType type= (M2MBLEController.CmdType)selectData.get(TYPE);
                mBackupList = filterType(mBackupList, type);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(isOperatorChecked && isTimeChecked && !isTypeChecked){
            try {
                long timeStart = selectData.getLong(TIME_START);
                long timeend = selectData.getLong(TIME_END);
                String operate = selectData.getString(OPERATOR);
                mBackupList=filterTime_Operater(mBackupList,operate,timeStart,timeend);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(isOperatorChecked && !isTimeChecked && isTypeChecked){
            try {
                String operate = selectData.getString(OPERATOR);
                M2MBLEController.CmdType type = (M2MBLEController.CmdType)selectData.get(TYPE);
                mBackupList = filterType_Operater(mBackupList,type,operate);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(!isOperatorChecked && isTimeChecked && isTypeChecked){
            try {
                long timeStart = selectData.getLong(TIME_START);
                long timeend = selectData.getLong(TIME_END);
                M2MBLEController.CmdType type = (M2MBLEController.CmdType)selectData.get(TYPE);
                mBackupList=filterType_Time(mBackupList,type,timeStart,timeend);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mBackupList;
    }

    private class LogComparator implements Comparator<M2MLog> {

        @Override
        public int compare(M2MLog arg0, M2MLog arg1) {
            // Subtracting arg0's id from arg1's gives descending order, e.g. ids 3, 7, 5 sort to
            // 7, 5, 3.
            return arg1.mLogId - arg0.mLogId;
        }
    }
}
