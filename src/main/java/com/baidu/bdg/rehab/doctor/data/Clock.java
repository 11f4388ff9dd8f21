package com.baidu.bdg.rehab.doctor.data;

import java.io.Serializable;

/**
 * DBObject is not Serializable, so the inherited id is not serialized and reads back as 0.
 */
public class Clock extends DBObject implements Serializable {
    public long createTime; //设闹钟时间
    public String date; //日期
    public String time; //时间
    public String week; //周
    public String event; //事项
    public String remindType; //提醒类型
    public String text; //备注
    public boolean isAlarmed;  //是否开启闹铃
    public int period; //提醒周期
    public long alarmTime; //闹铃触发时间


}
