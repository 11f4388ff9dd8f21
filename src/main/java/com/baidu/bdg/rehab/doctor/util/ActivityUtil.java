/*
 * Starts an explicit Intent for a target Activity class, with overloads that differ only in how
 * extras are attached. Overloads that cast mContext to Activity (finish, String varargs, request
 * code) throw ClassCastException for any other Context.
 */
package com.baidu.bdg.rehab.doctor.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class ActivityUtil {

    // 直接跳转
    public static void showActivity(Context mContext, Class mClass) {
        Intent intent = new Intent();
        intent.setClass(mContext, mClass);
        mContext.startActivity(intent);
    }

    @SuppressWarnings(value = { "all" })
    // 跳转后是否结束（finish）当前的Activity,可选。
    public static void showActivity(Context mContext, Class mClass, boolean isFinish) {
        Intent intent = new Intent();
        intent.setClass(mContext, mClass);
        mContext.startActivity(intent);
        if (isFinish) {
            Activity activity = (Activity) mContext;
            activity.finish();
        }
    }

    @SuppressWarnings(value = { "all" })
    // Bundle传参可选：Bundle传递一对参数
    public static void showActivity(Context mContext, Class mClass, String key, String value) {
        Intent intent = new Intent();
        intent.setClass(mContext, mClass);
        intent.putExtra(key, value);
        mContext.startActivity(intent);
    }

    @SuppressWarnings(value = { "all" })
    // Bundle传参可选：Bundle传递一ArrayList<String>参数
    public static void showActivity(Context mContext, Class mClass, String key, ArrayList<String> mArray) {
        Intent intent = new Intent();
        intent.setClass(mContext, mClass);
        intent.putStringArrayListExtra(key, mArray);
        mContext.startActivity(intent);
    }

    @SuppressWarnings(value = { "all" })
    // Bundle传参可选：Bundle传递一个ArrayList<String>参数和一个Extra参数
    public static void showActivity(Context mContext, Class mClass, String key, ArrayList<String> mArray,
            String extraKey, String extraValue) {
        Intent intent = new Intent();
        intent.setClass(mContext, mClass);
        intent.putExtra(extraKey, extraValue);
        intent.putStringArrayListExtra(key, mArray);
        mContext.startActivity(intent);
    }

    @SuppressWarnings(value = { "all" })
    // Bundle传参可选：Bundle传递多对参数
    public static void showActivity(Context mContext, Class mClass, Map<String, String> param) {
        Intent intent = new Intent();
        intent.setClass(mContext, mClass);
        Iterator<Map.Entry<String, String>> it = param.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        mContext.startActivity(intent);
    }

    @SuppressWarnings(value = { "all" })
    // Bundle传参可选：Bundle传递多对或1对参数(String形式)
    public static void showActivity(Context mContext, Class mClass, String... params) throws ParamOddException {
        if (params.length % 2 != 0) {
            throw new ParamOddException();
        }
        Intent intent = new Intent();
        intent.setClass(mContext, mClass);
        for (int i = 0; i <= params.length - 2; i += 2) {
            intent.putExtra(params[i], params[i + 1]);
        }
        Activity tempActivity = (Activity) mContext;
        tempActivity.startActivity(intent);
    }

    @SuppressWarnings(value = { "all" })
    // 可选：Bundle传递多对或1对参数(String形式),（小于int，大于0）,用来标识请求类型
    public static void showActivity(Context mContext, Class mClass, int requestCode, String... params)
            throws ParamOddException {
        if (params.length % 2 != 0) {
            throw new ParamOddException();
        }
        Intent intent = new Intent();
        intent.setClass(mContext, mClass);
        for (int i = 0, j = 0; i < params.length / 2; i++, j += 2) {
            intent.putExtra(params[j], params[j + 1]);
        }
        Activity tempActivity = (Activity) mContext;
        tempActivity.startActivityForResult(intent, requestCode);
    }

    @SuppressWarnings(value = { "all" })
    // Bundle传参可选：Bundle传递多对或1对参数(Serializable形式)
    public static void showActivity(Context mContext, Class mClass, String key, Serializable param) {
        Intent intent = new Intent();
        intent.setClass(mContext, mClass);
        intent.putExtra(key, param);
        mContext.startActivity(intent);
    }
}
