/*
 * Small helpers for the doctor app. They format and compare times in the CHINA locale, enlarge a
 * view's touch area through its parent, and show a dialog that refreshes the IM token and logs the
 * IM client back in.
 */
package com.baidu.bdg.rehab.doctor.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.Toast;

import com.baidu.bdg.rehab.doctor.data.TokenProperty;
import com.baidu.bdg.rehab.doctor.network.NetworkCallbackListener;
import com.baidu.bdg.rehab.doctor.network.NetworkProvider;
import com.baidu.imc.IMPlusSDK;
import com.baidu.imc.type.ClientConnectStatus;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AppUtils {
    public static String formatTime(long time, String format) {
        // A new formatter is built per call and uses the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
        return sdf.format(new Date(time));
    }

    /**
     * Today's times show as "HH:mm", for example "09:05". Any other day shows as "yyyy-MM-dd".
     */
    public static String getFormatTime(long time) {
        Date date = new Date(time);
        Calendar mCalendar = Calendar.getInstance(Locale.CHINA);

        if (isSameDay(date, mCalendar.getTime())) {
            return formatTime(time, "HH:mm");
        } else {
            return formatTime(time, "yyyy-MM-dd");
        }
    }

    /**
     * Compares year, month and day-of-month in the default time zone, so the time of day is
     * ignored.
     */
    public static boolean isSameDay(Date date1, Date date2) {
        Calendar calDateA = Calendar.getInstance(Locale.CHINA);
        calDateA.setTime(date1);

        Calendar calDateB = Calendar.getInstance(Locale.CHINA);
        calDateB.setTime(date2);

        return calDateA.get(Calendar.YEAR) == calDateB.get(Calendar.YEAR)
                && calDateA.get(Calendar.MONTH) == calDateB.get(Calendar.MONTH)
                && calDateA.get(Calendar.DAY_OF_MONTH) == calDateB.get(Calendar.DAY_OF_MONTH);
    }

    public static boolean isToday(String timestamp) {
        // The string is taken as seconds since the epoch and scaled to milliseconds. Non-numeric
        // text throws NumberFormatException.
        long timestampLong = Long.parseLong(timestamp) * 1000;
        Calendar mCalendar = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(timestampLong);
        return mCalendar.get(Calendar.YEAR) == cal.get(Calendar.YEAR)
                && mCalendar.get(Calendar.MONTH) == cal.get(Calendar.MONTH)
                && mCalendar.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The margins are in pixels and widen each side of the view's hit rectangle. The work is
     * posted to the parent so that it runs after layout, when getHitRect has real bounds. The view
     * is also enabled, and any TouchDelegate the parent already had is replaced.
     */
    public static void expandViewTouchDelegate(final View view, final int top, final int bottom, final int left,
            final int right) {

        ((View) view.getParent()).post(new Runnable() {
            @Override
            public void run() {
                Rect bounds = new Rect();
                view.setEnabled(true);
                view.getHitRect(bounds);
                bounds.top -= top;
                bounds.bottom += bottom;
                bounds.left -= left;
                bounds.right += right;
                TouchDelegate touchDelegate = new TouchDelegate(bounds, view);
                if (View.class.isInstance(view.getParent())) {
                    ((View) view.getParent()).setTouchDelegate(touchDelegate);
                }
            }
        });

    }

    /**
     * Shows a dialog only when MainActivity of this package resolves, and context must be an
     * Activity. Confirming refreshes the IM token and stores the new id and token, then logs in,
     * connecting first when the client is not already connected.
     */
    public static void showEroDialog(String title, final Context context) {
        Intent intent = new Intent();
        intent.setClassName("com.baidu.bdg.rehab.doctor", "com.baidu.bdg.rehab.doctor.MainActivity");
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            final Dialog alertDialog = new AlertDialog.Builder(context).setMessage(title)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(context, "正在连接聊天服务，请稍后", Toast.LENGTH_LONG).show();
                            NetworkProvider.refreshHiToken("2",
                                    TokenProperty.class, new NetworkCallbackListener<TokenProperty>() {
                                        @Override
                                        public void onSuccess(TokenProperty response) {
                                            ValueStorage.put(Const.HI_CURRENT_USER_ID, response.data.id);
                                            ValueStorage.put(Const.LOGIN_TOKEN, response.data.token);
                                            // A login alone is enough when the client is already
                                            // connected; otherwise connect() runs first.
                                            if (IMPlusSDK.getImpClient().getCurrentClientConnectStatus() == ClientConnectStatus.CONNECTED) {
                                                IMPlusSDK.getImpClient().login(response.data.id, response.data.token);
                                            } else {
                                                IMPlusSDK.getImpClient().connect();
                                                IMPlusSDK.getImpClient().login(response.data.id, response.data.token);
                                            }
                                        }

                                        @Override
                                        public void onFailure(String errorMsg) {
                                            // The user was told a connection is under way.
                                            Toast.makeText(context, "连接聊天服务失败，请稍后重试", Toast.LENGTH_LONG).show();
                                        }
                                    });
                            
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
            // Showing a dialog on a finishing Activity is avoided here.
            if (!((Activity) context).isFinishing() && !alertDialog.isShowing()) {
                alertDialog.show();
            }
        }
    }
}
