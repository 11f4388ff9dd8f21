/*
 * Tells whether a string holds any Chinese character by searching it with one precompiled pattern
 * that all calls share.
 */
package com.baidu.bdg.rehab.doctor.util;

import java.util.regex.Pattern;

/**
 * 字符串工具类
 */
public class StringUtil {

    /**
     * The class matches a single character, so find stops at the first one in the range.
     */
    private static final Pattern CHINESE_PATTERN = Pattern.compile("[\u4e00-\u9fa5]");

    /**
     * True when the text holds at least one Chinese character; null gives false.
     */
    public static boolean isContainsChinese(String str) {
        if (str == null) {
            return false;
        }
        return CHINESE_PATTERN.matcher(str).find();
    }
}
