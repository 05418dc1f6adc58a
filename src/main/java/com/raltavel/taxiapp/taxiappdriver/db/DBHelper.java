/*
 * Process-wide SQLiteOpenHelper for the taxi database, holding the DAOs whose tables it manages.
 * Creation runs each DAO's CREATE TABLE statement. Any version change drops every registered table
 * and recreates it, so stored rows do not survive an upgrade. clearAllData empties tables and
 * resets each DAO's cache.
 */
package com.raltavel.taxiapp.taxiappdriver.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes the next open run onUpgrade, which rebuilds every table listed in
     * daos.
     */
    private static final int DATABASE_VERSION = 6;
    private static final String DATABASE_NAME = "taxi_db";
    private static final String TABLE_ROSTER = "ride";

    private static DBHelper sInstance;
    /**
     * The constructor registers only CallCarRequestDAO here.
     */
    private List<BaseDAO> daos = new ArrayList<BaseDAO>();

    private DBHelper (Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        daos.add(CallCarRequestDAO.getInstance());
    }

    public static synchronized DBHelper getInstance (Context context) {
        if (sInstance == null) {
            // Keeps the application context, not the caller's, because the instance lives as long
            // as the process.
            sInstance = new DBHelper(context.getApplicationContext());
        }

        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // create all tables
        for (BaseDAO dao : this.daos) {
            db.execSQL(dao.getCreateTableSQL());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // delete all existing tables
        // recreate new ones
        for (BaseDAO dao : this.daos) {
            db.execSQL(dao.getDropTableSQL());
        }
        onCreate (db);
    }

    public void clearAllData (boolean force) {
        for (BaseDAO dao : this.daos) {
            if (force || dao.needClear()) {
                // Removes the rows but keeps the table. invalidate makes the DAO's next get reread
                // instead of returning its cached rows.
                this.getWritableDatabase().execSQL("delete from " + dao.getTableName());
                dao.invalidate();
            }
        }
    }
}
