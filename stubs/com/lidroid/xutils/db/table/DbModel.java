/*
 * Stand-in for the xUtils library, written from this app's calls: one row of a grouped query,
 * its values by result column name (or alias).
 */
package com.lidroid.xutils.db.table;

import java.util.HashMap;
import java.util.Map;

/**
 * Only getString is here; xUtils' DbModel also has typed getters such as getInt and getLong.
 */
public class DbModel {

    private final Map<String, String> mValues = new HashMap<String, String>();

    public void add(String columnName, String value) {
        mValues.put(columnName, value);
    }

    public String getString(String columnName) {
        return mValues.get(columnName);
    }
}
