/*
 * Gives the app a single shared gateway to its local SQLite database through the xUtils DbUtils
 * helper: objects are added, looked up, updated and deleted, and alarm (Clock and AlarmedClock)
 * rows are queried. getInstance returns one lazily built instance, and every method goes through
 * its one dbUtils field. Most methods catch DbException, log it and return false or null instead
 * of throwing. getClocks(Class, String), getAlarmedClocks and getLastAutoIncrementId are the
 * exceptions and pass DbException to the caller. Alarm queries compare the alarmTime column with
 * the current time in milliseconds, so rows whose alarm has already fired drop out of the results.
 */
package com.baidu.bdg.rehab.doctor.data;

import android.database.Cursor;
import android.util.Log;

import com.baidu.bdg.rehab.doctor.DoctorApplication;
import com.baidu.bdg.rehab.doctor.utils.DateUtil;
import com.baidu.bdg.rehab.doctor.utils.ScheduleUtil;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.IOUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 *  数据库提供者
 */
public class DBProvider {

    private static final String LOG_TAG = "DBProvider";

    /**
     * Holder idiom: the JVM initializes this nested class only when getInstance first reads it,
     * and class initialization runs once, so only one DBProvider is built even if the first calls
     * happen at the same time.
     */
    private static class DBProviderCreator {

        private static final DBProvider M_DB_PROVIDER_INSTANCE = new DBProvider();

    }

    /**
     * The one DbUtils used by every method, so all reads and writes go to the same database.
     */
    protected DbUtils dbUtils;

    private DBProvider() {
        // Needs DoctorApplication's context to be available before the first getInstance call,
        // because the database is opened from it here.
        dbUtils = DbUtils.create(DoctorApplication.getContext());
    }

    public static DBProvider getInstance() {
        return DBProviderCreator.M_DB_PROVIDER_INSTANCE;
    }

    /**
     * 添加对象
     *
     * @param object
     * @return
     */
    public <T extends DBObject> boolean add(T object) {
        // Returns true unless save throws; the failure is logged and not rethrown.
        boolean ret = true;
        try {
            dbUtils.save(object);
        }
        catch (DbException e) {
            ret = false;
            Log.e(LOG_TAG, e.getMessage());
        }
        return ret;
    }

    /**
     * 添加多个对象
     *
     * @param list
     * @param <T>
     * @return
     */
    public <T extends DBObject> boolean addAll(List<T> list) {
        // As add: false when saveAll throws; the exception is printed, not rethrown.
        boolean ret = true;
        try {
            dbUtils.saveAll(list);
        } catch (DbException e) {
            ret = false;
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 根据主键id查询对象
     *
     * @param claz
     * @param pid
     * @param <T>
     * @return
     */
    public <T extends DBObject> T getObjectById(Class claz, int pid) {
        T ret = null;
        Selector selector;
        try {
            // Matches on the "id" column only. findFirst gives the first matching row, and ret
            // stays null when nothing matches or the query throws.
            selector = Selector.from(claz).where("id", "=", pid);
            // Unchecked cast: the caller's T must be the type mapped by claz, or the mismatch only
            // surfaces where the result is used.
            ret = (T) dbUtils.findFirst(selector);
        } catch (DbException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        return ret;
    }

    /**
     * 根据where语句查询对象
     *
     * @param claz
     * @param selection
     * @param <T>
     * @return
     */
    public <T extends DBObject> T selectObjectUseWhere(Class claz,
                                                       String selection) {
        T t = null;

        try {
            // The selection text is passed through as a raw SQL expression, for example "period =
            // 4", so it must be valid SQL for the table of claz.
            t = (T) dbUtils.findFirst(Selector.from(claz).where(WhereBuilder.b().expr(selection)));
        } catch (DbException e) {
            e.printStackTrace();
        }

        return t;
    }

    /**
     * 根据类型查询所有对象
     *
     * @param claz 对象类型
     * @return
     */
    public <T extends DBObject> List<T> getAllObjects(Class claz) {
        List<T> ret = null;
        try {
            // On DbException the result is null rather than an empty list, so callers must check
            // for null.
            ret = dbUtils.findAll(claz);
        } catch (DbException e) {
            Log.e(LOG_TAG, e.getMessage());
            ret = null;
        }
        return ret;
    }

    /**
     * 根据属性名称查找所有对象
     *
     * @param claz
     * @param attrName
     * @param attrValue
     * @param <T>
     * @return
     */
    public <T extends DBObject> List<T> getObjectsByAttr(Class claz,
                                                         String attrName,
                                                         long attrValue) {
        List<T> ret = null;
        Selector selector;
        try {
            // Equality test against a numeric value. Null is returned when the query throws.
            selector = Selector.from(claz).where(attrName, "=", attrValue);
            ret = dbUtils.findAll(selector);
        } catch (DbException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        return ret;
    }

    /**
     *  根据属性查找所有对象（指定操作符，如！=）
     *
     * @param claz
     * @param attrName
     * @param symbol
     * @param attrValue
     * @param <T>
     * @return
     */
    public <T extends DBObject> List<T> getObjectsByAttr(Class claz, String attrName, String symbol, String attrValue) {
        List<T> ret = null;
        Selector selector;
        try {
            // symbol goes between column and value, so symbol "!=" with attrValue "0" selects rows
            // where attrName != '0'.
            selector = Selector.from(claz).where(attrName, symbol, attrValue);
            ret = dbUtils.findAll(selector);
        } catch (DbException e) {
            Log.e(LOG_TAG, e.getMessage());
        }

        return ret;
    }

    /**
     * 更新对象
     *
     * @param object
     * @return
     */
    public <T extends DBObject> boolean update(T object) {
        boolean ret = true;
        try {
            // Returns false when update throws; the object itself is left unchanged.
            dbUtils.update(object);
        } catch (DbException e) {
            ret = false;
            Log.e(LOG_TAG, e.getMessage());
        }
        return ret;
    }

    /**
     * 删除对象
     *
     * @param object
     * @return
     */
    public <T extends DBObject> boolean delete(T object) {
        boolean ret = true;
        try {
            dbUtils.delete(object);
        } catch (DbException e) {
            ret = false;
            Log.e(LOG_TAG, e.getMessage());
        }
        return ret;
    }

    /**
     * 根据主键删除对象
     * @param claz
     * @param id
     * @return
     */
    public <T extends DBObject> boolean deleteById(Class claz, int id) {
        boolean ret = true;
        try {
            dbUtils.deleteById(claz, id);
        } catch (DbException e) {
            ret = false;
            Log.e(LOG_TAG, e.getMessage());
        }
        return ret;
    }

    /**
     * 删除表里
     * @param claz
     * @param <T>
     * @return
     */
    public <T extends DBObject> boolean deleteAll(Class claz) {
        boolean ret = true;
        try {
            // Removes every row of the table mapped to claz, not only selected ones.
            dbUtils.deleteAll(claz);
        } catch (DbException e) {
            ret = false;
            Log.e(LOG_TAG, e.getMessage());
        }
        return ret;
    }

    public <T extends DBObject> boolean deleteAll(List<T> list) {
        boolean ret = true;
        try {
            // Deletes exactly the listed objects; false if DbUtils reports a failure.
            dbUtils.deleteAll(list);
        } catch (DbException e) {
            ret = false;
            Log.e(LOG_TAG, e.getMessage());
        }
        return ret;
    }

    /**
     *  根据属性删除多个对象
     * @param claz
     * @param attrName
     * @param attrValue
     * @return
     */
    public <T extends DBObject> boolean deleteByAttr(Class claz, String attrName, int attrValue) {
        // attrName is the column name and attrValue the value it must equal, e.g.
        // deleteByAttr(Clock.class, "period", 4) removes every row with period 4.
        boolean ret = true;
        try {
            dbUtils.delete(claz, WhereBuilder.b(attrName, "=", attrValue));
        } catch (DbException e) {
            ret = false;
            Log.e(LOG_TAG, e.getMessage());
        }
        return ret;
    }


    /**
     *   根据属性删除多个对象
     * @param claz
     * @param attrName
     * @param attrValue
     * @return
     */
    public <T extends DBObject> boolean deleteByAttr(Class claz, String attrName, String attrValue) {
        boolean ret = true;
        try {
            // Same as the int overload, but compares the column with a string value.
            dbUtils.delete(claz, WhereBuilder.b(attrName, "=", attrValue));
        } catch (DbException e) {
            ret = false;
            Log.e(LOG_TAG, e.getMessage());
        }
        return ret;
    }

    public <T extends DBObject> List<DbModel> getModels(Class claz, String date) {
        List<DbModel> list = null;
        try {
            // Keeps only alarms still ahead (alarmTime > now), groups them by the column named in
            // date, and returns one DbModel per group with that column, the group's count(date)
            // aliased as count, and week, sorted by the grouping column. For example, three future
            // rows on days A, A and B give two models: A with count 2 and B with count 1.
            list = dbUtils.findDbModelAll(Selector.from(claz).groupBy(date).where("alarmTime", ">", Calendar.getInstance().getTimeInMillis()).select(date, "count(date) as count", "week").orderBy(date));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 根据某天获取所有的用药
     * @param claz
     * @param field 根据该字段来进行排序
     * @param date 获取所有日期为date的用药
     * @param <T>
     * @return 包含所有要用药的集合
     */
    public <T extends DBObject> List<Clock> getClocks(Class claz, String field, String date) {
        List<Clock> list = null;
        try {
            // Both conditions must hold: the date column equals date, and alarmTime is later than
            // the moment of the query. Results are sorted by field.
            list = dbUtils.findAll(Selector.from(claz)
                            .where(WhereBuilder.b("date", "=", date).and("alarmTime", ">", Calendar.getInstance().getTimeInMillis()))
                            .orderBy(field)
            );
        } catch (DbException e) {
            e.printStackTrace();
        }
        return list;
    }

    public <T extends DBObject> List<Clock> getClocks(Class claz, String selection) throws DbException {
        // Today's date as yyyy-MM-dd, the format stored in the date column. DbException propagates
        // to the caller.
        String dateString = DateUtil.formatDateTime(Calendar.getInstance().getTimeInMillis(), "yyyy-MM-dd");
        return dbUtils.findAll(Selector.from(claz).where("date", "=", dateString));
    }

    public <T extends DBObject> List<Clock> getCurrentDayNotice(Class claz, Calendar today) {
        // ret starts empty and is never null, so a failed load of all clocks yields an empty list.
        List<Clock> ret = new ArrayList<Clock>();
        List<Clock> list = getAllObjects(Clock.class);
        // todayDate and todayWeek describe the day being viewed; sysDate is the device's actual
        // current day. The branches below compare the two.
        String todayDate = DateUtil.formatDateTime(today.getTimeInMillis(), "yyyy-MM-dd");
        String todayWeek = DateUtil.getWeek(DoctorApplication.getContext(), today.getTimeInMillis());
        String sysDate = DateUtil.formatDateTime(Calendar.getInstance().getTimeInMillis(), "yyyy-MM-dd");
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                Clock clock = list.get(i);
                // 过滤掉已经过去的闹钟
                if (Calendar.getInstance().getTimeInMillis() < clock.alarmTime) {
                    // 如果闹钟为单次闹钟
                    if (clock.period == ScheduleUtil.ONLY_ONCE_PERIOD && todayDate.equals(clock.date)) {
                        ret.add(clock);
                        Log.d("AAAA", "1");
                    }
                    // 如果闹钟为每周提醒
                    else if (clock.period == ScheduleUtil.EVERY_WEEK_PERIOD && todayWeek.equals(clock.week)) {
                        // When the viewed day is the real today, a repeating clock is kept only if
                        // its stored date is also today. For a later viewed day, a matching
                        // weekday is enough. Example: viewing next Monday, a weekly Monday clock
                        // with a future alarmTime is listed whatever its stored date.
                        if (sysDate.equals(todayDate)) {
                            // 如果为今天，检验闹钟是否即使今天提醒
                            if (sysDate.equals(clock.date)) {
                                ret.add(clock);
                            }
                        } else {
                            ret.add(clock);
                        }
                        Log.d("AAAA", "2");
                    }
                    // 如果闹钟为每天提醒
                    else if (clock.period == ScheduleUtil.EVERY_DAY_PERIOD) {
                        // Same today-versus-other-day rule as the weekly case, but without a
                        // weekday check, so a daily clock appears on every future viewed day.
                        if (sysDate.equals(todayDate)) {
                            // 如果为今天，检验闹钟是否即使今天提醒
                            if (sysDate.equals(clock.date)) {
                                ret.add(clock);
                            }
                        } else {
                            ret.add(clock);
                        }
                        Log.d("AAAA", "3");
                    }
                }
            }
        }
        if (list != null) {
            Log.d("AAAA", todayDate + "  " + todayWeek + "  " + list.size() + "  " + ret.size());
        }
        return ret;
    }

    public <T extends DBObject> List<AlarmedClock> getAlarmedClocks(Class claz, String selection) throws DbException {
        // Fetches today's AlarmedClock rows by the date column; DbException propagates.
        String dateString = DateUtil.formatDateTime(Calendar.getInstance().getTimeInMillis(), "yyyy-MM-dd");
        return dbUtils.findAll(Selector.from(claz).where("date", "=", dateString));
    }


    /**
     * 获取数据库表自增长的id
     *
     * @param tableName 表名
     * @return
     * @throws DbException
     */
    public int getLastAutoIncrementId(String tableName) throws DbException {
        // SQLite keeps the last AUTOINCREMENT value of each table in sqlite_sequence. A table that
        // has never received an autoincremented row has no entry here, so the method returns -1.
        SqlInfo sql = new SqlInfo("SELECT seq FROM sqlite_sequence WHERE name=?", tableName);
        Cursor cursor = dbUtils.execQuery(sql);
        long sequence = -1;
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    sequence = cursor.getLong(0);
                }
            } catch (Throwable e) {
                // Any failure while reading the row is wrapped as a DbException; the finally block
                // still closes the cursor.
                throw new DbException(e);
            } finally {
                IOUtils.closeQuietly(cursor);
            }
        }
        // The long sequence value is narrowed to int.
        return (int)sequence;
    }

    public boolean updateAll(List<Clock> list) {
        boolean ret = false;
        try {
            dbUtils.updateAll(list);
            // Set only after updateAll returns, so an exception leaves ret false.
            ret = true;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public List<AlarmedClock> getAlarmedClock(Class aClass, int day) {
        List<AlarmedClock> list = null;
        Calendar cal = Calendar.getInstance();
        // Moves the cutoff back by day days. With day 7, the query returns rows whose alarmTime is
        // earlier than exactly seven days before now.
        cal.add(Calendar.DATE, -day);
        try {
            list = dbUtils.findAll(Selector.from(aClass).where("alarmTime", "<", cal.getTimeInMillis()));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return list;
    }

}
