/*
 * Stand-in for the xUtils library, written from this app's calls: one SQL statement with the
 * values bound to its ? marks.
 */
package com.lidroid.xutils.db.sqlite;

public class SqlInfo {

    private final String mSql;
    private final Object[] mBindArgs;

    public SqlInfo(String sql, Object... bindArgs) {
        mSql = sql;
        mBindArgs = bindArgs != null ? bindArgs : new Object[0];
    }

    public String getSql() {
        return mSql;
    }

    /**
     * The bound values as text, for queries (SQLite compares them by the column's type).
     */
    public String[] getBindArgsAsStrings() {
        String[] args = new String[mBindArgs.length];
        for (int i = 0; i < mBindArgs.length; i++) {
            args[i] = String.valueOf(mBindArgs[i]);
        }
        return args;
    }
}
