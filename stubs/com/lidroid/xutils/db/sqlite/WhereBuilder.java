/*
 * Stand-in for the xUtils library, written from this app's calls: a WHERE clause built from
 * "column operator value" terms joined by AND, the values kept apart as bound arguments.
 */
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class WhereBuilder {

    private final StringBuilder mClause = new StringBuilder();
    private final List<Object> mArgs = new ArrayList<Object>();

    private WhereBuilder() {
    }

    public static WhereBuilder b() {
        return new WhereBuilder();
    }

    /**
     * One term, e.g. b("period", "=", 4). A null value compares with IS NULL ("=") or
     * IS NOT NULL (any other operator).
     */
    public static WhereBuilder b(String columnName, String op, Object value) {
        return new WhereBuilder().and(columnName, op, value);
    }

    public WhereBuilder and(String columnName, String op, Object value) {
        joinAnd();
        mClause.append(columnName);
        if (value == null) {
            mClause.append("=".equals(op) ? " IS NULL" : " IS NOT NULL");
        } else {
            // The operator is written as given with one bound value, so an "in" or "between" term
            // with a list or array does not work here, unlike xUtils, which expands the collection
            // into the clause.
            mClause.append(' ').append(op).append(" ?");
            mArgs.add(value instanceof Boolean ? (((Boolean) value) ? 1 : 0) : value);
        }
        return this;
    }

    /**
     * A raw SQL expression, taken as written.
     */
    public WhereBuilder expr(String expr) {
        joinAnd();
        mClause.append('(').append(expr).append(')');
        return this;
    }

    private void joinAnd() {
        if (mClause.length() > 0) {
            mClause.append(" AND ");
        }
    }

    /**
     * The clause without the WHERE keyword; empty when no term was added.
     */
    @Override
    public String toString() {
        return mClause.toString();
    }

    public Object[] getArgs() {
        return mArgs.toArray();
    }
}
