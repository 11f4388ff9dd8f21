/*
 * Stand-in for the xUtils library, written from this app's calls: a grouped SELECT of chosen
 * columns or expressions (e.g. "count(date) as count"), read back as DbModels.
 */
package com.lidroid.xutils.db.sqlite;

import android.text.TextUtils;

public class DbModelSelector {

    private final Selector mSelector;
    private final String mGroupBy;
    private String[] mColumns;

    DbModelSelector(Selector selector, String groupByColumnName) {
        mSelector = selector;
        mGroupBy = groupByColumnName;
    }

    public DbModelSelector where(String columnName, String op, Object value) {
        mSelector.where(columnName, op, value);
        return this;
    }

    /**
     * The result columns; without a call, the group column alone.
     */
    public DbModelSelector select(String... columnExpressions) {
        mColumns = columnExpressions;
        return this;
    }

    public DbModelSelector orderBy(String columnName) {
        mSelector.orderBy(columnName);
        return this;
    }

    public Class<?> getEntityType() {
        return mSelector.getEntityType();
    }

    public SqlInfo toSqlInfo() {
        String columns = mGroupBy;
        if (mColumns != null && mColumns.length > 0) {
            columns = TextUtils.join(", ", mColumns);
        }
        return mSelector.buildSql(columns, mGroupBy);
    }
}
