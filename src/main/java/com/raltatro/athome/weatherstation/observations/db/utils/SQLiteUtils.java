/*
 * Static helpers that build SQL text: one runs ALTER TABLE to add a column, and the other builds
 * an AND-joined WHERE clause with placeholders.
 */
package com.raltatro.athome.weatherstation.observations.db.utils;

import android.database.sqlite.SQLiteDatabase;

public class SQLiteUtils {

    public static void addColumn(SQLiteDatabase db,
                                 String tableName,
                                 String columnName,
                                 String columnDef) {
        // The names and the definition go into the statement exactly as given, so each must
        // already be valid SQL text.
        db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnDef);
    }

    /**
     * Example: ("a", "b") gives "a=? AND b=?"; with no columns the result is empty. Arguments must
     * be bound in the same order as the columns.
     */
    public static String whereColumnsAND(String... columns) {
        String separator = "";
        StringBuilder sb = new StringBuilder();
        for (String column : columns) {
            sb.append(separator);
            separator = " AND ";
            sb.append(column).append("=?");
        }
        return sb.toString();
    }

    private SQLiteUtils() {
        // Do nothing
    }
}
