/*
 * Stand-in for the xUtils library, written from this app's calls: a SELECT of whole rows of one
 * entity's table (the table named after the class), with an optional WHERE and ORDER BY.
 */
package com.lidroid.xutils.db.sqlite;

public class Selector {

    private final Class<?> mEntityType;
    private WhereBuilder mWhere;
    private String mOrderBy;

    private Selector(Class<?> entityType) {
        mEntityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    /**
     * Sets the WHERE clause to the one term "columnName op ?" with value bound.
     */
    public Selector where(String columnName, String op, Object value) {
        mWhere = WhereBuilder.b(columnName, op, value);
        return this;
    }

    public Selector where(WhereBuilder whereBuilder) {
        mWhere = whereBuilder;
        return this;
    }

    /**
     * Ascending order by the column.
     */
    public Selector orderBy(String columnName) {
        mOrderBy = columnName;
        return this;
    }

    /**
     * Turns this into a query of grouped columns, read back as DbModels.
     */
    public DbModelSelector groupBy(String columnName) {
        return new DbModelSelector(this, columnName);
    }

    public Class<?> getEntityType() {
        return mEntityType;
    }

    private String getTableName() {
        // The simple class name matches DbUtils here; xUtils, when there is no Table annotation,
        // uses the full class name with dots turned into underscores.
        return mEntityType.getSimpleName();
    }

    public SqlInfo toSqlInfo() {
        return buildSql("*", null);
    }

    /**
     * SELECT columns FROM table [WHERE ...] [GROUP BY groupBy] [ORDER BY ...].
     */
    SqlInfo buildSql(String columns, String groupBy) {
        StringBuilder sql = new StringBuilder("SELECT ").append(columns).append(" FROM ").append(getTableName());
        Object[] args = new Object[0];
        if (mWhere != null && mWhere.toString().length() > 0) {
            sql.append(" WHERE ").append(mWhere.toString());
            args = mWhere.getArgs();
        }
        if (groupBy != null) {
            sql.append(" GROUP BY ").append(groupBy);
        }
        if (mOrderBy != null) {
            sql.append(" ORDER BY ").append(mOrderBy);
        }
        return new SqlInfo(sql.toString(), args);
    }
}
