/*
 * Holds static speech-recognition settings: the recognition language, the input model number, and
 * flags for start, end and dialog tip sounds and for showing volume.
 */
package com.baidu.bdg.rehab.doctor.baidu.voice;

/**
 * 语音识别的参数配置
 */
public class Config {
    /**
     * 识别语言:
     * 普通话 ： cmn-Hans-CN
     */
    public static String CURRENT_LANGUAGE = "cmn-Hans-CN";

    /**
     * 识别的输入模型
     */
    public static int CURRENT_PROP = 20000;

    public static boolean PLAY_START_SOUND = true;
    public static boolean PLAY_END_SOUND = true;
    public static boolean DIALOG_TIPS_SOUND = true;
    public static boolean SHOW_VOL = true;

}
