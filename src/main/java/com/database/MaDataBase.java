/*
 * Keeps a local SQLite copy of areas, sub-areas, devices and sub-devices, one row per map. Each
 * row holds the map's id beside the whole map as JSON text. Each insert call replaces a table's
 * contents in one transaction, and fetch calls return the rows in insertion order. Values always
 * come back as Strings, because toJson stores their toString form. Two more tables hold
 * shared-device ids and the alarm ids seen so far. All access goes through one process-wide
 * helper, rebuilt when the application context changes.
 */
package com.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.MaApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 本地数据库: areas, devices (each map kept whole as JSON text beside its NodeId or DevId),
 * the ids of devices others share with this account, and the alarm ids already delivered.
 * All instances share one SQLiteOpenHelper: its transactions and statements hold the one
 * connection, so a background thread and the main thread never interleave.
 */
public class MaDataBase {
    /**
     * Raising DB_VERSION makes onUpgrade drop every table, which loses all stored rows, including
     * the alarm ids already seen.
     */
    private static final String DB_NAME = "ma_data.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_AREA = "area_info";
    private static final String TABLE_SUB_AREA = "sub_area_info";
    private static final String TABLE_DEVICE = "device_info";
    private static final String TABLE_SUB_DEVICE = "sub_device_info";
    private static final String TABLE_SHARE_DEVICE = "share_device";
    private static final String TABLE_ALARM_ID = "alarm_id";
    private static final String COL_NODE_ID = "NodeId";
    private static final String COL_DEV_ID = "DevId";
    private static final String COL_DATA = "Data";
    private static final String COL_ALARM_ID = "AlarmId";

    /**
     * Guards m_helper and m_helperContext, so two threads asking at the same moment get the same
     * helper.
     */
    private static final Object m_lock = new Object();
    private static Context m_helperContext;
    private static DbHelper m_helper;

    // Looked up on each use: an instance kept in a static outlives its application context (a test)
    private static DbHelper helper() {
        synchronized (m_lock) {
            Context context = MaApplication.getContext();
            // A new application context (a new test) gets its own helper
            if (m_helper == null || m_helperContext != context) {
                m_helper = new DbHelper(context);
                m_helperContext = context;
            }
            return m_helper;
        }
    }

    /**
     * The maps hold String values only, in the order of the list last passed to insertAreaInfo.
     */
    public List<HashMap<String, Object>> fetchAreaAllData() {
        return fetchAll(TABLE_AREA);
    }

    public List<HashMap<String, Object>> fetchSubAreaAllData() {
        return fetchAll(TABLE_SUB_AREA);
    }

    public List<HashMap<String, Object>> fetchDeviceAllData() {
        return fetchAll(TABLE_DEVICE);
    }

    public List<HashMap<String, Object>> fetchSubDeviceAllData() {
        return fetchAll(TABLE_SUB_DEVICE);
    }

    /**
     * Replaces the whole table: areas missing from listMap are gone afterwards, and a null list
     * empties the table.
     */
    public void insertAreaInfo(List<HashMap<String, Object>> listMap) {
        replaceAll(TABLE_AREA, COL_NODE_ID, listMap);
    }

    public void insertSubAreaInfo(List<HashMap<String, Object>> listMap) {
        replaceAll(TABLE_SUB_AREA, COL_NODE_ID, listMap);
    }

    /**
     * Rows are keyed by each map's DevId; a map without DevId is stored with a null id, and
     * findDevice can never match it.
     */
    public void insertDeviceInfo(List<HashMap<String, Object>> listMap) {
        replaceAll(TABLE_DEVICE, COL_DEV_ID, listMap);
    }

    public void insertSubDeviceInfo(List<HashMap<String, Object>> listMap) {
        replaceAll(TABLE_SUB_DEVICE, COL_DEV_ID, listMap);
    }

    // 保存别人分享给我的设备id
    public void insertShareDeviceId(List<String> listDevId) {
        // The table has no unique column, so duplicates in listDevId are each inserted, and a null
        // entry becomes a null DevId.
        SQLiteDatabase db = helper().getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_SHARE_DEVICE, null, null);
            if (listDevId != null) {
                for (String strDevId : listDevId) {
                    ContentValues values = new ContentValues();
                    values.put(COL_DEV_ID, strDevId);
                    db.insert(TABLE_SHARE_DEVICE, null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // 主设备或子设备中是否有此设备
    public boolean isExistDevId(String strDevId) {
        // A null id returns false without touching the database.
        return findDevice(strDevId) != null;
    }

    public boolean isExistShareDevId(String strDevId) {
        return exists(TABLE_SHARE_DEVICE, COL_DEV_ID, strDevId);
    }

    /**
     * Returns an empty string both for an unknown device and for a map without Alias, so a caller
     * cannot tell the two apart.
     */
    public String getDevAlias(String strDevId) {
        HashMap<String, Object> hmDev = findDevice(strDevId);
        Object objAlias = hmDev == null ? null : hmDev.get("Alias");
        return objAlias == null ? "" : objAlias.toString();
    }

    /**
     * Returns -1 when the device is unknown or its DevType is missing or not a whole number.
     */
    public long getDevType(String strDevId) {
        return getDevLong(strDevId, "DevType");
    }

    /**
     * The long is cast to int, so a stored 4294967297 becomes 1, while -1 stays -1.
     */
    public int getDevAlarmStatus(String strDevId) {
        return (int) getDevLong(strDevId, "AlarmStatus");
    }

    // 报警id第一次出现时记下并返回true, 重复的返回false
    public boolean isInsertAlarmId(String strAlarmId) {
        // A null id is reported as not new, the same as a repeat.
        if (strAlarmId == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put(COL_ALARM_ID, strAlarmId);
        // The primary key makes the check and the insert one atomic statement
        long s64Row = helper().getWritableDatabase().insertWithOnConflict(TABLE_ALARM_ID, null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
        // -1 means no row was added, either because the id is already stored or because the insert
        // failed; both count as not new.
        return s64Row != -1;
    }

    // 修改主设备和子设备中此设备的一个字段
    public void updateDevice(String strDevId, String strKey, String strValue) {
        // A null id changes nothing.
        if (strDevId == null) {
            return;
        }
        SQLiteDatabase db = helper().getWritableDatabase();
        db.beginTransaction();
        try {
            // Every matching row in both tables is rewritten, so a DevId that appears in both
            // stays consistent.
            for (String strTable : new String[]{TABLE_DEVICE, TABLE_SUB_DEVICE}) {
                Cursor cursor = db.query(strTable, new String[]{"_id", COL_DATA}, COL_DEV_ID + "=?",
                        new String[]{strDevId}, null, null, null);
                try {
                    while (cursor.moveToNext()) {
                        // If the Data text fails to parse, the map is empty, and the row is
                        // rewritten holding only strKey.
                        HashMap<String, Object> hmDev = fromJson(cursor.getString(1));
                        // A null strValue is dropped later by toJson, so the key is removed from
                        // the stored JSON, not set to null.
                        hmDev.put(strKey, strValue);
                        ContentValues values = new ContentValues();
                        values.put(COL_DATA, toJson(hmDev));
                        // Rows are addressed by _id, so each one is rewritten from its own parsed
                        // map even when DevId repeats.
                        db.update(strTable, values, "_id=?", new String[]{String.valueOf(cursor.getLong(0))});
                    }
                } finally {
                    cursor.close();
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private List<HashMap<String, Object>> fetchAll(String strTable) {
        List<HashMap<String, Object>> listMap = new ArrayList<>();
        // Ordering by _id returns the rows in insertion order, which is the list order of the last
        // replaceAll.
        Cursor cursor = helper().getReadableDatabase().query(strTable, new String[]{COL_DATA}, null, null,
                null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                listMap.add(fromJson(cursor.getString(0)));
            }
        } finally {
            cursor.close();
        }
        return listMap;
    }

    private void replaceAll(String strTable, String strIdKey, List<HashMap<String, Object>> listMap) {
        SQLiteDatabase db = helper().getWritableDatabase();
        db.beginTransaction();
        try {
            // The delete and the inserts share one transaction. If anything throws, endTransaction
            // runs without setTransactionSuccessful, so the old rows are restored.
            db.delete(strTable, null, null);
            if (listMap != null) {
                for (HashMap<String, Object> hmData : listMap) {
                    // Example: {DevId=12, Alias=Door} with an Integer 12 stores "12" in the DevId
                    // column, and Data holds both keys as strings.
                    Object objId = hmData.get(strIdKey);
                    ContentValues values = new ContentValues();
                    values.put(strIdKey, objId == null ? null : objId.toString());
                    values.put(COL_DATA, toJson(hmData));
                    db.insert(strTable, null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private boolean exists(String strTable, String strColumn, String strValue) {
        if (strValue == null) {
            return false;
        }
        Cursor cursor = helper().getReadableDatabase().query(strTable, new String[]{strColumn},
                strColumn + "=?", new String[]{strValue}, null, null, null, "1");
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    // 先查主设备, 再查子设备
    private HashMap<String, Object> findDevice(String strDevId) {
        if (strDevId == null) {
            return null;
        }
        for (String strTable : new String[]{TABLE_DEVICE, TABLE_SUB_DEVICE}) {
            Cursor cursor = helper().getReadableDatabase().query(strTable, new String[]{COL_DATA},
                    COL_DEV_ID + "=?", new String[]{strDevId}, null, null, "_id", "1");
            try {
                if (cursor.moveToFirst()) {
                    return fromJson(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The value is trimmed before parsing, so "  42 " gives 42, while "4.5" or a missing key gives
     * -1, the same as an unknown device.
     */
    private long getDevLong(String strDevId, String strKey) {
        HashMap<String, Object> hmDev = findDevice(strDevId);
        Object objValue = hmDev == null ? null : hmDev.get(strKey);
        if (objValue == null) {
            return -1;
        }
        try {
            return Long.parseLong(objValue.toString().trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Values are stored as their toString, so an Integer 5 comes back as the String "5"; entries
     * with a null key or value are skipped.
     */
    private static String toJson(HashMap<String, Object> hmData) {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, Object> entry : hmData.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    json.put(entry.getKey(), entry.getValue().toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Text that is not a JSON object gives an empty map rather than an error; the exception is
     * only printed.
     */
    private static HashMap<String, Object> fromJson(String strJson) {
        HashMap<String, Object> hmData = new HashMap<>();
        try {
            JSONObject json = new JSONObject(strJson);
            Iterator<String> iterator = json.keys();
            while (iterator.hasNext()) {
                String strKey = iterator.next();
                hmData.put(strKey, json.getString(strKey));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return hmData;
    }

    /**
     * Created only by helper(). SQLiteOpenHelper runs onCreate when the file is first opened and
     * onUpgrade when DB_VERSION rises.
     */
    private static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String strTable : new String[]{TABLE_AREA, TABLE_SUB_AREA}) {
                db.execSQL("CREATE TABLE " + strTable + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + COL_NODE_ID + " TEXT, " + COL_DATA + " TEXT)");
            }
            for (String strTable : new String[]{TABLE_DEVICE, TABLE_SUB_DEVICE}) {
                db.execSQL("CREATE TABLE " + strTable + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + COL_DEV_ID + " TEXT, " + COL_DATA + " TEXT)");
            }
            db.execSQL("CREATE TABLE " + TABLE_SHARE_DEVICE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COL_DEV_ID + " TEXT)");
            // Making AlarmId the primary key is what lets isInsertAlarmId reject repeats with
            // CONFLICT_IGNORE.
            db.execSQL("CREATE TABLE " + TABLE_ALARM_ID + " (" + COL_ALARM_ID + " TEXT PRIMARY KEY)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int s32OldVersion, int s32NewVersion) {
            // The upgrade drops the tables and creates them again without migrating, so every
            // table starts empty afterwards.
            for (String strTable : new String[]{TABLE_AREA, TABLE_SUB_AREA, TABLE_DEVICE, TABLE_SUB_DEVICE,
                    TABLE_SHARE_DEVICE, TABLE_ALARM_ID}) {
                db.execSQL("DROP TABLE IF EXISTS " + strTable);
            }
            onCreate(db);
        }
    }
}
