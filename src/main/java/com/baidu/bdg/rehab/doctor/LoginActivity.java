/*
 * Logs a doctor in with a phone number and a verification code. The button strips whitespace,
 * checks the number and asks the server for a code. On success it opens VerifyActivity with the
 * phone number, transaction id and expiry time. When a cookie is already stored, checkLoginInfo
 * fetches the doctor's info instead and goes to MainActivity or to UserInfoActivity. The screen
 * also stores itself in VerifyActivity.loginActivity.
 */
package com.baidu.bdg.rehab.doctor;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.bdg.rehab.doctor.data.NDocterInfo;
import com.baidu.bdg.rehab.doctor.data.VerifyData;
import com.baidu.bdg.rehab.doctor.manager.AccountManager;
import com.baidu.bdg.rehab.doctor.network.NetworkCallbackListener;
import com.baidu.bdg.rehab.doctor.network.NetworkProvider;
import com.baidu.bdg.rehab.doctor.util.ActivityUtil;
import com.baidu.bdg.rehab.doctor.util.MethodUtils;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends BaseActivity {
    public static final String LOGOIN_ACTION = "login";

    public EditText mPhoneText;

    public Button mButton;

    private TextView mProtocolText;

    private ProgressBar mProgressBar;

    private String phoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_login);

        mPhoneText = (EditText) findViewById(R.id.phone_number);
        mPhoneText.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mButton = (Button) findViewById(R.id.button);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All whitespace is removed before the check and the request, so "138 0013 8000"
                // is sent as "13800138000".
                phoneNumber = mPhoneText.getText().toString().replaceAll("\\s", "");
                if (MethodUtils.isPhoneValid(phoneNumber)) {
                    getVerifyCode();
                } else {
                    MethodUtils.showToast("请输入正确的手机号码", true);
                }
            }
        });

        mProtocolText = (TextView) findViewById(R.id.protocol);
        mProtocolText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the consent page URL as web content in LearnActivity.
                LearnActivity.show(LoginActivity.this, NetworkProvider.getProtocolURL(), "知情同意书", true);
            }
        });
        mProgressBar = (ProgressBar) findViewById(R.id.progress);

        // Runs only when a cookie is stored; a first launch just shows the phone form.
        if (!TextUtils.isEmpty(MethodUtils.getCookie())) {
            checkLoginInfo();
        }

        // Static reference to this screen, available to VerifyActivity.
        VerifyActivity.loginActivity = this;
    }

    public void getVerifyCode() {
        mProgressBar.setVisibility(View.VISIBLE);
        NetworkProvider.getVerifyCode(new NetworkCallbackListener<VerifyData>() {
            @Override
            public void onSuccess(VerifyData response) {
                if (response != null) {
                    if (response.error == 0) {
                        // The expiry is absolute: current millis plus overTime. With overTime
                        // 60000 at time 1000000, it is 1060000. The empty string turns the sum
                        // into text for the string map.
                        String validateTime = "" + (System.currentTimeMillis() + Integer.valueOf(response.data.overTime));
                        Map<String, String> data = new HashMap<>();
                        data.put("phone_number", phoneNumber);
                        data.put("trans_id", response.data.transID);
                        data.put("validate_time", validateTime);
                        // The map entries become the extras that VerifyActivity receives.
                        ActivityUtil.showActivity(LoginActivity.this, VerifyActivity.class, data);
                    } else {
                        MethodUtils.showToast(response.errorMessage, false);
                    }
                } else {
                    MethodUtils.showToast("验证码发送失败", false);
                }
                // Hidden after every branch of the response, including server errors.
                mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(String errorMsg) {
                mProgressBar.setVisibility(View.GONE);
                MethodUtils.showToast(getResources().getString(R.string.no_network_toast), false);
            }
        }, VerifyData.class, phoneNumber, 1);
    }

    @Override
    protected boolean showActionBar() {
        // No action bar on the login screen.
        return false;
    }

    private void checkLoginInfo() {
        mProgressBar.setVisibility(View.VISIBLE);
        NetworkProvider.getLoginInfo(new NetworkCallbackListener<NDocterInfo>() {

            @Override
            public void onSuccess(final NDocterInfo response) {
                // For a null response or a nonzero error, the user simply stays on the form once
                // the progress bar is hidden.
                if (response != null && response.error == 0) {
                    AccountManager.shareManager().docterInfo = response.data;
                    Handler handler = new Handler();
                    // Navigation is posted 10 ms later instead of running inside the network
                    // callback.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // A complete profile goes to MainActivity; missing data or an
                            // unfinished profile goes to the profile form.
                            if (response.data != null && AccountManager.shareManager().docterInfo.isFinishUserInfo()) {
                                ActivityUtil.showActivity(LoginActivity.this, MainActivity.class, true);
                            } else {
                                ActivityUtil.showActivity(LoginActivity.this, UserInfoActivity.class, true);
                            }
                        }
                    }, 10);
                }
                mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(String errorMsg) {
                // The no-network text is shown for every failure and errorMsg is not used.
                MethodUtils.showToast(getResources().getString(R.string.no_network_toast), false);
                mProgressBar.setVisibility(View.GONE);
            }
        }, NDocterInfo.class);
    }
}
