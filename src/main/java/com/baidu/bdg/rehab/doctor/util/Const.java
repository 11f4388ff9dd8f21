/*
 * String keys shared between ValueStorage entries and Intent extras in the app.
 */
package com.baidu.bdg.rehab.doctor.util;

public class Const {
    // 存储在本地的用户id
    public static final String HI_CURRENT_USER_ID = "hi_current_user_id";
    
    public static final String CURRENT_IS_HI_FRAGMENT = "current_is_hi_fragment";
    
    
    
    
    // 存储在本地的用户login——token
    public static final String LOGIN_TOKEN = "login_token";
    // 网络是否有变化
    public static final String NETWORK_IS_CHANGE = "network_is_change";
    
    
    /**
     * Key used for the show-help-tips setting.
     */
    public static final String IS_FIRST_SHOW_HELP_TIPS = "show_help_tips";
    
    public static final String INTENT_EXTRA_ALARM_ID = "intent_extra_alarm_id";
    
    /**
     * Key of a page-origin extra; the COM_FROM values below name pages by their string value.
     */
    public static final String PREVIEW_COME_FROME = "preview_come_from";
    // come from Calender page
    public static final String COM_FROM_CALENDER_PAGE = "calender_page";
    // come from first page
    public static final String COM_FROM_FIRST_PAGE = "first_page";
    // come from chat page
    public static final String COM_FROM_CHAT_PAGE = "chat_page";
    
}
