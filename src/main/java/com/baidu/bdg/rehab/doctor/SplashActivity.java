/*
 * Shows the splash screen, asks the server whether a newer app version exists, and only then moves
 * on to the guide or login screen. onCreate posts checkUpdate after a short delay, and
 * NetworkProvider.checkUpdate reports back with an UpdateInfo or an error. A failed check or no
 * update goes straight to pushActivity. An optional update shows a dialog unless it was cancelled
 * within the last day. A forced update shows a dialog whose dismissal closes the splash. The
 * update button starts the download and finishes the splash instead of moving on.
 */
package com.baidu.bdg.rehab.doctor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.baidu.bdg.rehab.doctor.data.UpdateInfo;
import com.baidu.bdg.rehab.doctor.network.DownloadService;
import com.baidu.bdg.rehab.doctor.network.NetworkCallbackListener;
import com.baidu.bdg.rehab.doctor.network.NetworkProvider;
import com.baidu.bdg.rehab.doctor.util.ActivityUtil;
import com.baidu.bdg.rehab.doctor.util.ValueStorage;
import com.baidu.bdg.rehab.doctor.util.Variables;

public class SplashActivity extends BaseActivity {
    /**
     * Seconds in a day (24 * 3600 = 86400). It is compared with seconds because the stored cancel
     * time is System.currentTimeMillis() / 1000.
     */
    private static final int CANCEL_AUTOUPDATE_INTERVAL = 24 * 3600;

    private Context mContext;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.fragment_splash);
        Handler handler = new Handler();
        // The delay lets the splash layout appear before the network call starts. A splash left
        // with back in the meantime checks nothing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    checkUpdate();
                }
            }
        }, 500); 
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected boolean showActionBar() {
        return false;
    }

    /**
     * Opens the guide until the stored "v_1_0_0_guide" flag is true, and the login screen after
     * that.
     */
    private void pushActivity() {
        if (!ValueStorage.getBoolean("v_1_0_0_guide", false)) {
            ActivityUtil.showActivity(this, GuideActivity.class, true);
        } else {
            ActivityUtil.showActivity(this, LoginActivity.class, true);
        }
    }

    /**
     * 启动页面 检查升级信息
     */
    public void checkUpdate() {
        // The current version name goes with the request, and the response is deserialized into
        // UpdateInfo.
        NetworkProvider.checkUpdate(new NetworkCallbackListener<UpdateInfo>() {

            @Override
            public void onSuccess(final UpdateInfo response) {
                // Only needUpdate "1" shows a dialog. Missing data or any other value is treated
                // as already up to date.
                if (response.data != null && response.data.needUpdate.equals("1")) {
                    String newVersionString = "检测到app有新版本";
                    final String downloadURL = response.data.url;
                    String describeString = "";
                    // Puts each description entry on its own line, with a newline after the last
                    // one too.
                    for (int i = 0; i < response.data.desc.length; i++) {
                        describeString += response.data.desc[i];
                        describeString += "\n";
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                            .setIcon(R.mipmap.logo)
                            .setTitle(newVersionString)
                            .setPositiveButton("现在更新",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        try {
                                            // From GINGERBREAD on, DownloadService fetches the
                                            // file from the url extra; older systems hand the URL
                                            // to any app that can view it. Either way, errors are
                                            // only printed and the splash finishes, so choosing
                                            // update never leads on to guide or login.
                                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
                                                Intent service = new Intent(mContext, DownloadService.class);
                                                service.putExtra("url", downloadURL);
                                                mContext.startService(service);

                                            } else {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadURL));
                                                mContext.startActivity(intent);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        finish();
                                    }
                                });
                    View describeView = LayoutInflater.from(mContext).inflate(R.layout.checkupdate_dialog_content, null);
                    TextView descTextView = (TextView) describeView.findViewById(R.id.tv_update_describe);
                    descTextView.setText(describeString.toCharArray(), 0, describeString.length());
                    builder.setView(describeView);

                    // Only "0" counts as optional; any other force value takes the forced branch.
                    if (response.data.force.equals("0")) {// 可选升级
                        String strSettingsfileRead = mContext.getResources().getString(R.string.config_filename);
                        String strSettingskeyRead = mContext.getResources().getString(
                            R.string.config_autoupdate_lasttime_cancel);
                        SharedPreferences settingsRead = mContext.getSharedPreferences(strSettingsfileRead, MODE_PRIVATE);
                        // Defaults to 0 when the user has never cancelled, so the first check
                        // always passes the one-day test.
                        long lastCancelTime = settingsRead.getLong(strSettingskeyRead, 0);
                        // Example: cancelled at 1000 s and checked at 50000 s, the difference
                        // 49000 is not over 86400, so no dialog appears and the app goes on.
                        // Checked at 90000 s, the difference 89000 is over 86400 and the dialog
                        // shows again.
                        if (System.currentTimeMillis() / 1000 - lastCancelTime > CANCEL_AUTOUPDATE_INTERVAL) {
                            builder.setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        String strSettingsfile = mContext.getResources()
                                                .getString(R.string.config_filename);
                                        String strSettingskey = mContext.getResources().getString(
                                            R.string.config_autoupdate_lasttime_cancel);
                                        SharedPreferences settings = mContext.getSharedPreferences(strSettingsfile,
                                            MODE_PRIVATE);
                                        SharedPreferences.Editor editor = settings.edit();
                                        // Saves the cancel time in seconds, under the same file
                                        // and key read above, which starts the one-day quiet
                                        // period.
                                        editor.putLong(strSettingskey, System.currentTimeMillis() / 1000);
                                        editor.commit();
                                        pushActivity();
                                    }
                                });
                            // Dismissed with back or a touch outside, the optional offer lets the
                            // app go on as 取消 does, without putting it off for a day.
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    pushActivity();
                                }
                            });
                            builder.create().show();
                        } else {
                            pushActivity();
                        }
                    } else {// 需要强制升级
                        // A forced update gets no cancel button, and dismissing the dialog closes
                        // the splash instead of continuing into the app.
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                finish();
                            }
                        });
                        builder.create().show();
                    }
                } else {// 应用已经是最新
                    pushActivity();
                }
            }

            @Override
            public void onFailure(final String errorMsg) {
                // A failed check does not block start-up; the app goes on as if no update existed.
                pushActivity();
            }
        }, Variables.versionName, UpdateInfo.class);

    }
}
