/*
 * Describes one table column (its name, SQL type and primary-key flag), which BaseDAO turns into
 * projections and CREATE TABLE text. It also holds shared type names and date patterns.
 */
package com.raltavel.taxiapp.taxiappdriver.db;

public class DBColumn {
    public static final String INTEGER = "INTEGER";
    public static final String TEXT = "TEXT";

    public static final String DATEFORMAT = "yyyy-MM-dd";
    public static final String DATETIMEFORMAT = "yyyy-MM-dd HH:mm";

    public final String columnName;
    public final String dataType;
    public final boolean isPrimary;

    public DBColumn (String columnName, String dataType, boolean isPrimary) {
        this.columnName = columnName;
        this.dataType = dataType;
        this.isPrimary = isPrimary;
    }
}
