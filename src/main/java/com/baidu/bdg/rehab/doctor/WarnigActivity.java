/*
 * Shows one fired reminder by its database id and, before the user closes it, records it and
 * updates the reminder tables through ClockMgr.
 */
package com.baidu.bdg.rehab.doctor;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.baidu.bdg.rehab.doctor.data.AlarmedClock;
import com.baidu.bdg.rehab.doctor.data.Clock;
import com.baidu.bdg.rehab.doctor.data.DBProvider;
import com.baidu.bdg.rehab.doctor.util.Const;
import com.baidu.bdg.rehab.doctor.utils.ClockMgr;

/**
 * 闹钟响起时的提醒界面。AlarmManagerUtil以提醒的数据库id（intent_extra_alarm_id）启动它：显示该提醒，
 * 记入已提醒表，再让ClockMgr把过期的提醒推到下一周期（单次提醒被删除）并清理30天前的已提醒记录。
 */
public class WarnigActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warning);
        findViewById(R.id.clock_close).setOnClickListener(this);

        // A missing extra gives id 0, which goes through the same lookup as any other id.
        int id = getIntent().getIntExtra(Const.INTENT_EXTRA_ALARM_ID, 0);
        Clock clock = DBProvider.getInstance().getObjectById(Clock.class, id);
        // the reminder may have been removed since its alarm was set
        if (clock == null) {
            finish();
            return;
        }
        // Built as time, two spaces, then event when set; for example time "08:00" with event "服药"
        // and empty text gives "08:00  服药" on a single line.
        String content = clock.time + "  " + (TextUtils.isEmpty(clock.event) ? "" : clock.event);
        if (!TextUtils.isEmpty(clock.text)) {
            content += "\n" + clock.text;
        }
        ((TextView) findViewById(R.id.clock_warning)).setText(content);

        // The record is copied from the clock already loaded, so it does not depend on whether
        // updateAllClock then moves or deletes that row.
        addAlarmedClock(clock);
        ClockMgr.getInstance().updateAllClock();
        ClockMgr.getInstance().deleteAlarmedClock();
    }

    /**
     * 记录已经提醒过的闹钟
     */
    private void addAlarmedClock(Clock clock) {
        // Copies the schedule fields and event but not clock.text, and marks the entry as alarmed.
        AlarmedClock alarmedClock = new AlarmedClock();
        alarmedClock.date = clock.date;
        alarmedClock.time = clock.time;
        alarmedClock.week = clock.week;
        alarmedClock.event = clock.event;
        alarmedClock.isAlarmed = true;
        alarmedClock.period = clock.period;
        alarmedClock.alarmTime = clock.alarmTime;
        alarmedClock.createTime = clock.createTime;
        DBProvider.getInstance().add(alarmedClock);
    }

    @Override
    public void onClick(View v) {
        // Closing only finishes the screen; all database work was already done in onCreate.
        if (v.getId() == R.id.clock_close) {
            finish();
        }
    }

    @Override
    protected boolean showActionBar() {
        return false;
    }
}
