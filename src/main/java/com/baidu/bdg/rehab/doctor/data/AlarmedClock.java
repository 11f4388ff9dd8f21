package com.baidu.bdg.rehab.doctor.data;

/**
 * Stored reminder record. Its int id comes from DBObject.
 */
public class AlarmedClock extends DBObject{
    public String date; //日期
    public String time; //时间
    public String week; //周
    public String event; //事项
    public boolean isAlarmed;  //是否开启闹铃
    public int period; //提醒周期
    public long alarmTime; //闹铃触发时间
	public long createTime; //创建时间
}
