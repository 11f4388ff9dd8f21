/*
 * Stand-in for the xUtils library, written from this app's calls: stores plain entity objects in
 * Android's SQLite (database "xUtils.db"). An entity's table is named after its class's simple
 * name and is created on first use; its int field "id" is the INTEGER PRIMARY KEY AUTOINCREMENT
 * and every other public instance field is a column. Values always go in as bound arguments.
 */
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.sqlite.DbModelSelector;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.IOUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DbUtils {

    private static final String DB_NAME = "xUtils.db";

    private static final String ID = "id";

    private final SQLiteDatabase mDatabase;

    private final Set<Class<?>> mCreatedTables = new HashSet<Class<?>>();

    private DbUtils(Context context) {
        mDatabase = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
    }

    public static DbUtils create(Context context) {
        return new DbUtils(context);
    }

    /**
     * Inserts the entity and sets its id to the new row's id.
     */
    public void save(Object entity) throws DbException {
        try {
            // Setting the new row's id on the entity goes beyond xUtils, whose save leaves the id
            // field as it was; there, saveBindingId is the call that fills it in.
            insert(entity);
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    public void saveAll(List<?> entities) throws DbException {
        eachInTransaction(entities, this::insert);
    }

    /**
     * Writes the entity's fields to its row (the row with its id).
     */
    public void update(Object entity) throws DbException {
        try {
            updateRow(entity);
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    public void updateAll(List<?> entities) throws DbException {
        eachInTransaction(entities, this::updateRow);
    }

    /**
     * Deletes the entity's row (the row with its id).
     */
    public void delete(Object entity) throws DbException {
        try {
            deleteRow(entity.getClass(), idOf(entity));
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    public void deleteById(Class<?> entityType, Object idValue) throws DbException {
        try {
            deleteRow(entityType, idValue);
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Deletes every row of the entity's table.
     */
    public void deleteAll(Class<?> entityType) throws DbException {
        delete(entityType, null);
    }

    /**
     * Deletes the rows of the listed entities; a null list deletes nothing.
     */
    public void deleteAll(List<?> entities) throws DbException {
        eachInTransaction(entities, entity -> deleteRow(entity.getClass(), idOf(entity)));
    }

    /**
     * Deletes the rows that whereBuilder matches; all rows when it is null or empty.
     */
    public void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
        try {
            ensureTable(entityType);
            String sql = "DELETE FROM " + tableName(entityType);
            Object[] args = new Object[0];
            if (whereBuilder != null && whereBuilder.toString().length() > 0) {
                sql += " WHERE " + whereBuilder.toString();
                args = whereBuilder.getArgs();
            }
            mDatabase.execSQL(sql, args);
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * The first row the selector finds, as an entity, or null when it finds none.
     */
    @SuppressWarnings("unchecked")
    public <T> T findFirst(Selector selector) throws DbException {
        List<Object> list = query(selector.getEntityType(), selector.toSqlInfo(), " LIMIT 1");
        return list.isEmpty() ? null : (T) list.get(0);
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> findAll(Class<T> entityType) throws DbException {
        return (List<T>) query(entityType, Selector.from(entityType).toSqlInfo(), "");
    }

    /**
     * Every row the selector finds, as entities; an empty list when it finds none.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> findAll(Selector selector) throws DbException {
        return (List<T>) query(selector.getEntityType(), selector.toSqlInfo(), "");
    }

    /**
     * The grouped query's rows, each with its values by result column name.
     */
    public List<DbModel> findDbModelAll(DbModelSelector selector) throws DbException {
        List<DbModel> list = new ArrayList<DbModel>();
        Cursor cursor = null;
        try {
            ensureTable(selector.getEntityType());
            SqlInfo sqlInfo = selector.toSqlInfo();
            cursor = mDatabase.rawQuery(sqlInfo.getSql(), sqlInfo.getBindArgsAsStrings());
            while (cursor.moveToNext()) {
                DbModel model = new DbModel();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    model.add(cursor.getColumnName(i), cursor.getString(i));
                }
                list.add(model);
            }
        } catch (Exception e) {
            throw wrap(e);
        } finally {
            IOUtils.closeQuietly(cursor);
        }
        return list;
    }

    /**
     * Runs the query as given; the caller closes the cursor.
     */
    public Cursor execQuery(SqlInfo sqlInfo) throws DbException {
        try {
            return mDatabase.rawQuery(sqlInfo.getSql(), sqlInfo.getBindArgsAsStrings());
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    // ---- tables and columns ----

    private static String tableName(Class<?> entityType) {
        // Only the simple class name is used, so two entity classes with one simple name share a
        // table here; xUtils, when there is no Table annotation, names the table after the full
        // class name with dots turned into underscores.
        return entityType.getSimpleName();
    }

    /**
     * The entity's columns: its public instance fields, "id" included.
     */
    private static List<Field> columns(Class<?> entityType) {
        List<Field> fields = new ArrayList<Field>();
        // getFields sees only public fields, inherited ones included, so a private field is never
        // a column here; xUtils also maps non-public fields of the class and its superclasses.
        for (Field field : entityType.getFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
                fields.add(field);
            }
        }
        return fields;
    }

    private static String columnType(Field field) throws DbException {
        Class<?> type = field.getType();
        if (type == int.class || type == long.class || type == boolean.class) {
            return "INTEGER";
        } else if (type == float.class || type == double.class) {
            return "REAL";
        } else if (type == String.class) {
            return "TEXT";
        }
        // Any other field type, such as Integer, Long, Date or byte[], makes table creation fail
        // here, while xUtils has column converters for these types.
        throw new DbException(new IllegalArgumentException("no column type for field " + field));
    }

    private synchronized void ensureTable(Class<?> entityType) throws DbException {
        if (mCreatedTables.contains(entityType)) {
            return;
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(tableName(entityType)).append(" (");
        sql.append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns(entityType)) {
            if (!ID.equals(field.getName())) {
                sql.append(", ").append(field.getName()).append(' ').append(columnType(field));
            }
        }
        sql.append(')');
        mDatabase.execSQL(sql.toString());
        mCreatedTables.add(entityType);
    }

    private static int idOf(Object entity) throws Exception {
        // The id must be a public int field named exactly "id"; xUtils also accepts "_id", a field
        // marked with its Id annotation, and long ids.
        return entity.getClass().getField(ID).getInt(entity);
    }

    /**
     * The entity's column values, "id" left out.
     */
    private static ContentValues valuesOf(Object entity) throws Exception {
        ContentValues values = new ContentValues();
        for (Field field : columns(entity.getClass())) {
            String name = field.getName();
            if (ID.equals(name)) {
                continue;
            }
            Object value = field.get(entity);
            if (value == null) {
                values.putNull(name);
            } else if (value instanceof Boolean) {
                values.put(name, ((Boolean) value) ? 1 : 0);
            } else if (value instanceof Integer) {
                values.put(name, (Integer) value);
            } else if (value instanceof Long) {
                values.put(name, (Long) value);
            } else if (value instanceof Float) {
                values.put(name, (Float) value);
            } else if (value instanceof Double) {
                values.put(name, (Double) value);
            } else {
                values.put(name, (String) value);
            }
        }
        return values;
    }

    private void insert(Object entity) throws Exception {
        Class<?> entityType = entity.getClass();
        ensureTable(entityType);
        long rowId = mDatabase.insertOrThrow(tableName(entityType), null, valuesOf(entity));
        entityType.getField(ID).setInt(entity, (int) rowId);
    }

    private void updateRow(Object entity) throws Exception {
        Class<?> entityType = entity.getClass();
        ensureTable(entityType);
        mDatabase.update(tableName(entityType), valuesOf(entity), ID + "=?",
                new String[]{String.valueOf(idOf(entity))});
    }

    private void deleteRow(Class<?> entityType, Object idValue) throws Exception {
        ensureTable(entityType);
        mDatabase.delete(tableName(entityType), ID + "=?", new String[]{String.valueOf(idValue)});
    }

    /**
     * One step of a list operation: insert, update or delete one entity's row.
     */
    private interface RowOp {
        void apply(Object entity) throws Exception;
    }

    /**
     * Applies op to each entity in list order, all in one transaction; a null or empty list does
     * nothing.
     */
    private void eachInTransaction(List<?> entities, RowOp op) throws DbException {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        mDatabase.beginTransaction();
        try {
            for (Object entity : entities) {
                op.apply(entity);
            }
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            throw wrap(e);
        } finally {
            mDatabase.endTransaction();
        }
    }

    /**
     * Runs a SELECT of whole rows and reads each row into a new entityType object.
     */
    private List<Object> query(Class<?> entityType, SqlInfo sqlInfo, String suffix) throws DbException {
        List<Object> list = new ArrayList<Object>();
        Cursor cursor = null;
        try {
            ensureTable(entityType);
            cursor = mDatabase.rawQuery(sqlInfo.getSql() + suffix, sqlInfo.getBindArgsAsStrings());
            Map<String, Field> fields = new HashMap<String, Field>();
            for (Field field : columns(entityType)) {
                fields.put(field.getName(), field);
            }
            while (cursor.moveToNext()) {
                Object entity = entityType.newInstance();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    Field field = fields.get(cursor.getColumnName(i));
                    if (field != null) {
                        setField(entity, field, cursor, i);
                    }
                }
                list.add(entity);
            }
        } catch (Exception e) {
            throw wrap(e);
        } finally {
            IOUtils.closeQuietly(cursor);
        }
        return list;
    }

    private static void setField(Object entity, Field field, Cursor cursor, int index) throws Exception {
        Class<?> type = field.getType();
        if (type == int.class) {
            field.setInt(entity, cursor.getInt(index));
        } else if (type == long.class) {
            field.setLong(entity, cursor.getLong(index));
        } else if (type == boolean.class) {
            field.setBoolean(entity, cursor.getInt(index) != 0);
        } else if (type == float.class) {
            field.setFloat(entity, cursor.getFloat(index));
        } else if (type == double.class) {
            field.setDouble(entity, cursor.getDouble(index));
        } else {
            field.set(entity, cursor.isNull(index) ? null : cursor.getString(index));
        }
    }

    private static DbException wrap(Exception e) {
        return e instanceof DbException ? (DbException) e : new DbException(e);
    }
}
