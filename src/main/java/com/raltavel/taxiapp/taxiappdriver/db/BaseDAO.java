/*
 * Abstract base for a DAO backed by one table of the app's SQLite database. Subclasses give the
 * table name, the ordered column list and the read, insert, delete and preload logic. The base
 * turns the columns into a query projection and CREATE/DROP statements for DBHelper, and opens
 * databases through the DBHelper singleton. It keeps the list returned by getFromDB in memory
 * until invalidate is called.
 */
package com.raltavel.taxiapp.taxiappdriver.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDAO<T> {
    protected abstract String getTableName ();
    public abstract List<DBColumn> getColumns ();

    /**
     * Returns the column names in getColumns order, for use as a query projection.
     */
    public String[] getProjection () {
        String[] projection = new String[this.getColumns().size()];
        for (int i = 0; i < this.getColumns().size(); i++) {
            projection[i] = this.getColumns().get(i).columnName;
        }
        return projection;
    }

    /**
     * Example: columns id INTEGER (primary) and name TEXT on table t give CREATE TABLE t(id
     * INTEGER PRIMARY KEY,name TEXT ). An empty column list gives CREATE TABLE t().
     */
    public String getCreateTableSQL () {
        StringBuffer sb = new StringBuffer(256);
        sb.append("CREATE TABLE " + this.getTableName()+"(");
        boolean first = true;
        for (DBColumn col : this.getColumns()) {
            if (!first) {
                sb.append(",");
            }

            sb.append(col.columnName + " ");
            sb.append(col.dataType + " ");
            sb.append(col.isPrimary ? "PRIMARY KEY" : "");
            first = false;
        }

        sb.append(")");
        return sb.toString();
    }

    public String getDropTableSQL () {
        StringBuffer sb = new StringBuffer();
        sb.append("DROP TABLE IF EXISTS " + this.getTableName());

        return sb.toString();
    }
    public SQLiteDatabase getWritableDatabase (Context context) {
        DBHelper dbHelper = DBHelper.getInstance(context);
        return dbHelper.getWritableDatabase();
    }

    public SQLiteDatabase getReadableDatabase (Context context) {
        DBHelper dbHelper = DBHelper.getInstance(context);
        return dbHelper.getReadableDatabase();
    }

    /**
     * Makes the next get reread from the database. DBHelper.clearAllData calls it after deleting
     * the rows.
     */
    public void invalidate () {
        this.isValid = false;
    }

    private boolean isValid () {
        return this.isValid;
    }

    private void setValid () {
        this.isValid = true;
    }

    protected abstract List<T> getFromDB (SQLiteDatabase db, Context context);

    /**
     * Later calls return the same cached list. create and delete leave the cache as it is, so rows
     * they write show up in get only after invalidate.
     */
    public List<T> get (Context context) {
        if (this.isValid()) {
            return this.records;
        }

        this.records = getFromDB(this.getReadableDatabase(context), context);
        this.setValid();
        return this.records;
    }

    public void create (List<T> records, Context context) {
        SQLiteDatabase db = this.getWritableDatabase(context);
        create(records, db, context);
    }

    public void delete (int id, Context context) {
        SQLiteDatabase db = this.getWritableDatabase(context);
        delete(id, db, context);
    }

    public abstract void preload (SQLiteDatabase db, Context mContext);

    protected abstract void create (List<T> records, SQLiteDatabase db, Context context);

    protected abstract void delete (int id, SQLiteDatabase db, Context context);

    private boolean isValid = false;

    private List<T> records = new ArrayList<T>();

    /**
     * Defaults to true, so clearAllData(false) empties this table unless a subclass returns false.
     */
    public boolean needClear() {
        return true;
    }
}
