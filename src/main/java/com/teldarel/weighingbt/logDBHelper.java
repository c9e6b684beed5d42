/*
 * Keeps the weight log in one SQLite table with an id plus date, time and weight text columns,
 * which SQLiteOpenHelper builds on first open. Callers add a reading, read one by id or all of
 * them, and clear the log; clearing and a version upgrade both drop and recreate the table, so
 * every row is lost.
 */
package com.teldarel.weighingbt;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class logDBHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "logDB.db";
    public static final String PRIMARY_ID_KEY = "id";
    public static final String WEIGHT_LOG_TABLE_NAME = "weightLogTable";
    public static final String DATE = "date";
    public static final String TIME = "time";
    public static final String WEIGHT_STR = "weight";

    public logDBHelper(Context context) {
        // Schema version 1; raising it runs onUpgrade, which discards all stored rows.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // An integer primary key becomes the rowid alias, so SQLite assigns the id when an insert
        // leaves it out.
        db.execSQL(
        "create table " + WEIGHT_LOG_TABLE_NAME +
                " (" + PRIMARY_ID_KEY + " integer primary key, " +
                DATE + " text," + TIME + " text," + WEIGHT_STR + " text" + ")"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + WEIGHT_LOG_TABLE_NAME);
        onCreate(db);
    }

    public void addWeightCaptureInstanceToLog(WeightCaptureInstance instance) {
        // SQLiteOpenHelper caches the opened handle, so calling this on every insert reuses one
        // connection.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(DATE,instance.getDate());
        contentValues.put(TIME,instance.getTime());
        contentValues.put(WEIGHT_STR,instance.getWeight());
        db.insert(WEIGHT_LOG_TABLE_NAME,null,contentValues);
    }

    /**
     * With no matching row moveToFirst returns false and the column reads throw, while the finally
     * block still closes the cursor; the result's instanceId is empty because the id column is not
     * selected.
     */
    public WeightCaptureInstance getWeightCaptureInstanceFromLogById(int instanceId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor curs = db.query(WEIGHT_LOG_TABLE_NAME,new String[] {DATE, TIME, WEIGHT_STR}, PRIMARY_ID_KEY + "=?", new String[] { String.valueOf(instanceId)}, null, null, null);
        try {
            curs.moveToFirst();
            String date = curs.getString(curs.getColumnIndexOrThrow(DATE));
            String time = curs.getString(curs.getColumnIndexOrThrow(TIME));
            String weight = curs.getString(curs.getColumnIndexOrThrow(WEIGHT_STR));
            return new WeightCaptureInstance(date,time,weight);
        } finally {
            curs.close();
        }
    }

    public ArrayList<WeightCaptureInstance> getAllWeightCaptureInstanceFromLog() {
        SQLiteDatabase db = this.getReadableDatabase();
        // With no ORDER BY, rows come in whatever order SQLite returns them, and each instance
        // gets an empty instanceId.
        Cursor curs = db.query(WEIGHT_LOG_TABLE_NAME,new String[] {DATE, TIME, WEIGHT_STR},null, null, null, null, null);
        ArrayList<WeightCaptureInstance> logList = new ArrayList<>();
        while (curs.moveToNext()) {
            String date = curs.getString(curs.getColumnIndexOrThrow(DATE));
            String time = curs.getString(curs.getColumnIndexOrThrow(TIME));
            String weight = curs.getString(curs.getColumnIndexOrThrow(WEIGHT_STR));
            logList.add(new WeightCaptureInstance(date, time, weight));
        }
        curs.close();
        return logList;
    }

    public void clearLog() {
        // getReadableDatabase normally returns the same writable handle, which the DROP needs;
        // onCreate then rebuilds an empty table with the same schema.
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + WEIGHT_LOG_TABLE_NAME);
        onCreate(db);
    }
}
