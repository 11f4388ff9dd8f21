/*
 * App-wide helpers that reach the Context through DoctorApplication. They cover toasts moved to
 * the main thread when needed, the soft keyboard, phone and sex checks, timestamp text, the login
 * cookie and chosen group kept in ValueStorage, and a streaming file MD5. The cookie and group
 * getters turn a missing value into an empty string, so callers never see null from them.
 */
package com.baidu.bdg.rehab.doctor.util;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.baidu.bdg.rehab.doctor.DoctorApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

/**
 * Helpers used everywhere. No Context is passed in: they use DoctorApplication.getContext(), and
 * the stored values need ValueStorage.init first.
 */
public class MethodUtils {

    // 登录cookie，形如 "ylUserId=xxx"
    private static final String KEY_COOKIE = "cookie";
    // 当前选中的医生分组
    private static final String KEY_SELECTED_GROUP_ID = "selected_group_id";

    // 11位手机号，1开头
    private static final Pattern PHONE_PATTERN = Pattern.compile("^1\\d{10}$");

    /**
     * Lower-case table indexed by a nibble from 0 to 15.
     */
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Shows a toast, long when isLong. From another thread it is posted to the main thread.
     */
    public static void showToast(final String msg, final boolean isLong) {
        final Context context = DoctorApplication.getContext();
        final int duration = isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        // Comparing the loopers decides between showing the toast directly on the main thread and
        // posting it to the application handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msg, duration).show();
        } else {
            // The message and duration are final so the posted Runnable can capture them.
            DoctorApplication.getApplicationHandler().post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, duration).show();
                }
            });
        }
    }

    public static int dip2px(int dip) {
        // The int widens to float and is converted with DisplayUtil's cached density.
        return DisplayUtil.dip2px(dip);
    }

    public static void showSoftInput(View view) {
        // Focus is requested first because the keyboard attaches to the focused view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) DoctorApplication.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) DoctorApplication.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // With flags 0, the keyboard is hidden however it was shown.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * An 11-digit mobile number starting with 1.
     */
    public static boolean isPhoneValid(String phone) {
        // matches must cover the whole string, so 10 or 12 digits, a leading "+" or a first digit
        // other than 1 all fail.
        return phone != null && PHONE_PATTERN.matcher(phone).matches();
    }

    /**
     * "2" is 女, anything else 男 (as PatientProperty.getSexString).
     */
    public static String getDispSex(String sex) {
        // null and any value other than "2" give 男.
        return "2".equals(sex) ? "女" : "男";
    }

    /**
     * A unix time in seconds shown as AppUtils.getFormatTime does (HH:mm today, yyyy-MM-dd
     * otherwise); "" when it is empty or not a number.
     */
    public static String getTimeFromTs(String ts) {
        if (TextUtils.isEmpty(ts)) {
            return "";
        }
        try {
            // Converts seconds to milliseconds; for example, "60" becomes 60000. trim lets padded
            // input parse.
            return AppUtils.getFormatTime(Long.parseLong(ts.trim()) * 1000L);
        } catch (NumberFormatException e) {
            // A non-numeric value such as "abc" ends up as "".
            return "";
        }
    }

    /**
     * The stored login cookie, "" when signed out (it goes into every request's Cookie header).
     */
    public static String getCookie() {
        String cookie = ValueStorage.getString(KEY_COOKIE);
        // Callers can concatenate the result directly because it is never null.
        return cookie == null ? "" : cookie;
    }

    public static void saveCookie(String cookie) {
        ValueStorage.put(KEY_COOKIE, cookie);
    }

    public static void cleanCookie() {
        // Writes null under the cookie key. getCookie then turns a null read into "".
        ValueStorage.put(KEY_COOKIE, null);
    }

    /**
     * The stored group id, "" when none is chosen.
     */
    public static String getSelectedGroupId() {
        String id = ValueStorage.getString(KEY_SELECTED_GROUP_ID);
        return id == null ? "" : id;
    }

    public static void setSelectedGroupId(String groupId) {
        ValueStorage.put(KEY_SELECTED_GROUP_ID, groupId);
    }

    /**
     * The MD5 of the file's bytes as 32 lower-case hex digits, null when it cannot be read.
     */
    public static String getFileMD5(File file) {
        InputStream in = null;
        try {
            // Inside the try, so a missing algorithm ends the same way as a read error: with a
            // null return.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                // Feeds the file in 8 KB chunks, so the whole file is never held in memory.
                digest.update(buffer, 0, len);
            }
            byte[] md5 = digest.digest();
            char[] hex = new char[md5.length * 2];
            for (int i = 0; i < md5.length; i++) {
                // Writes the high nibble, then the low one; the mask undoes sign extension. For
                // example, byte -85 (0xAB) shifted right by 4 is -6, and masking gives 10, 'a';
                // -85 & 0x0f is 11, 'b'.
                hex[i * 2] = HEX_DIGITS[(md5[i] >> 4) & 0x0f];
                hex[i * 2 + 1] = HEX_DIGITS[md5[i] & 0x0f];
            }
            return new String(hex);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after one of the caught exceptions. The finally block has already closed
        // the stream.
        return null;
    }
}
