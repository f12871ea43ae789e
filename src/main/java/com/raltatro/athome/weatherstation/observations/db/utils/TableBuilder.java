/*
 * Builds a CREATE TABLE statement line by line. Each column, UNIQUE constraint or raw line is
 * indented, and a comma is inserted before every line after the first. The methods return this so
 * calls chain, and getSql closes the parenthesis.
 */
package com.raltatro.athome.weatherstation.observations.db.utils;

import com.raltatro.athome.weatherstation.utils.StringUtils;

public class TableBuilder {

    private final StringBuilder mSqlBuilder;
    /**
     * Counts the lines written so far; only zero versus nonzero matters, for the separator.
     */
    private int mContentCount;

    public TableBuilder(String tableName) {
        mSqlBuilder = new StringBuilder("CREATE TABLE ").append(tableName).append(" (\n");
    }

    private void beforeLine() {
        if (mContentCount > 0) {
            mSqlBuilder.append(",\n");
        }
    }

    private TableBuilder afterLine() {
        mContentCount++;
        return this;
    }

    public TableBuilder column(String columnName, String columnDef) {
        beforeLine();
        mSqlBuilder.append("    ").append(columnName).append("  ").append(columnDef);
        return afterLine();
    }

    public TableBuilder uniqueConstraint(String... columns) {
        beforeLine();
        mSqlBuilder.append("    UNIQUE ( ");
        StringUtils.concatWithSeparator(mSqlBuilder, ", ", columns);
        mSqlBuilder.append(" )");
        return afterLine();
    }

    public TableBuilder genericLine(String def) {
        beforeLine();
        mSqlBuilder.append("    ").append(def);
        return afterLine();
    }

    /**
     * Appends the closing text to the shared builder each time, so call it once. Example: new
     * TableBuilder("t").column("id", "INTEGER") yields "CREATE TABLE t (\n    id  INTEGER\n)".
     */
    public String getSql() {
        return mSqlBuilder.append("\n)").toString();
    }
}
