/*
 * Finishes a phone-number login: the user types the code sent by SMS, and it is posted with the
 * phone number and the transaction id passed in by the caller. On success the session cookie store
 * is kept, the ylUserId cookie is saved, and then the doctor profile is fetched. The user id and
 * token from the login answer are stored and used to connect and log in to the IM client. The user
 * then goes to MainActivity when the profile is complete and to UserInfoActivity otherwise. A
 * 60-second countdown, started on entry and on each resend, keeps the resend button locked.
 */
package com.baidu.bdg.rehab.doctor;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.bdg.rehab.doctor.data.LoginData;
import com.baidu.bdg.rehab.doctor.data.NDocterInfo;
import com.baidu.bdg.rehab.doctor.data.VerifyData;
import com.baidu.bdg.rehab.doctor.manager.AccountManager;
import com.baidu.bdg.rehab.doctor.network.HTTPManager;
import com.baidu.bdg.rehab.doctor.network.NetworkCallbackListener;
import com.baidu.bdg.rehab.doctor.network.NetworkProvider;
import com.baidu.bdg.rehab.doctor.util.ActivityUtil;
import com.baidu.bdg.rehab.doctor.util.MethodUtils;
import com.baidu.bdg.rehab.doctor.util.ValueStorage;
import com.baidu.imc.IMPlusSDK;
import com.lidroid.xutils.HttpUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

public class VerifyActivity extends BaseActivity {
    public TextView mPhoneTextView;
    public EditText mVerifyEditText;
    public Button mButton;
    public Button mVerifyButton;
    public String mPhoneNumber;
    public String mTransId;
    public TimeCount mTimeCount;
    /**
     * Intent extra keys; TRANS_ID and PHONE_NUMBER are read in onCreate.
     */
    public static final String TRANS_ID = "trans_id";
    public static final String PHONE_NUMBER = "phone_number";
    public static final String VALIDATE_TIME = "validate_time";
    private ProgressBar mProgressBar;
    /**
     * When not null, this screen is finished once login and the profile fetch have both succeeded,
     * so it does not stay under the next screen.
     */
    public static LoginActivity loginActivity = null;

    /**
     * Builds the login form from the stored phone number and the current transaction id, so
     * mTransId must hold the id of the code being entered.
     */
    public Map<String,String> getParams(String code) {
        Map<String,String> params = new HashMap<String, String>();
        params.put("userId", mPhoneNumber);
        params.put("transId", mTransId);
        params.put("code", code);
        params.put("identity","2");
        params.put("client","wise");
        return params;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_verify);
        Intent intent = getIntent();
        mPhoneTextView = (TextView)findViewById(R.id.phone_number);
        mVerifyEditText = (EditText)findViewById(R.id.verify_code);
        mVerifyEditText.requestFocus();
        // The listener is added before mButton is assigned; it only runs on typing, which happens
        // after onCreate has set mButton.
        mVerifyEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if(s.length() > 0) {
                    mButton.setClickable(true);
                } else {
                    mButton.setClickable(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mButton = (Button)findViewById(R.id.button);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mProgressBar.setVisibility(View.VISIBLE);
                // All whitespace is stripped, so a code typed as 12 34 is sent as 1234, and a code
                // of only spaces counts as empty.
                String code = mVerifyEditText.getText().toString().replaceAll("\\s","");
                if (!TextUtils.isEmpty(code)) {
                    Map<String,String> params = getParams(code);

                    NetworkProvider.login(params, LoginData.class, new NetworkCallbackListener<LoginData>() {

                        @Override
                        public void onSuccess(LoginData data) {
                            if (data != null && data.error == 0) {
                                // The cookie store of the shared HTTP client holds the session set
                                // by the login reply. It is kept in AccountManager, and only the
                                // first ylUserId cookie is saved, as name=value.
                                HttpUtils httpUtils = HTTPManager.getInsHttpManager().httpUtils;
                                DefaultHttpClient httpClient = (DefaultHttpClient) httpUtils.getHttpClient();
                                AccountManager.shareManager().cookieStore = httpClient.getCookieStore();
                                List<Cookie> cookies = AccountManager.shareManager().cookieStore.getCookies();
                                for(Cookie cookie: cookies) {
                                    if(cookie.getName().equals("ylUserId")) {
                                        MethodUtils.saveCookie("ylUserId=" + cookie.getValue());
                                        break;
                                    }
                                }
                                // The progress bar stays visible here; getUserInfo hides it only
                                // on failure, since success leaves the screen.
                                getUserInfo(data);
                            } else {
                                mProgressBar.setVisibility(View.GONE);
                                // An empty (null) answer carries no message of its own.
                                MethodUtils.showToast(data != null ? data.errorMessage : "登录失败！", true);
                            }
                        }

                        @Override
                        public void onFailure(String msg) {
                            mProgressBar.setVisibility(View.GONE);
                            MethodUtils.showToast(getResources().getString(R.string.no_network_toast), false);
                        }
                    });
                } else {
                    mProgressBar.setVisibility(View.GONE);
                	MethodUtils.showToast("验证码不能为空",true);
                }
            }
        });
        mTransId = intent.getStringExtra(TRANS_ID);
        mPhoneNumber = intent.getStringExtra(PHONE_NUMBER);
        // The later offset goes in first so the earlier insert does not shift it: 13812345678
        // becomes 1381234 5678, then 138 1234 5678. The number must not be null and must have at
        // least 7 characters, or this throws.
        StringBuffer stringBuffer = new StringBuffer(mPhoneNumber);
        stringBuffer.insert(7, " ");
        stringBuffer.insert(3, " ");
        mPhoneTextView.setText(stringBuffer.toString());
        mVerifyButton = (Button)findViewById(R.id.get_verify_code);
        mVerifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The countdown starts before the request, so the button is locked even if sending
                // fails.
                mTimeCount.start();
                mProgressBar.setVisibility(View.VISIBLE);
                NetworkProvider.getVerifyCode(new NetworkCallbackListener<VerifyData>() {
                    @Override
                    public void onSuccess(VerifyData data) {
                        if(data != null) {
                            if(data.error == 0) {
                                // Only a successful answer replaces the transaction id, so the
                                // next login uses the newest code; an answer with an error code
                                // keeps the old id and shows no message.
                                mTransId = data.data.transID;
                            }
                        } else {
                            MethodUtils.showToast("验证码发送失败", false);
                        }
                        mProgressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(String msg) {
                        mProgressBar.setVisibility(View.GONE);
                        MethodUtils.showToast("网络异常，请检查网络情况",
                                false);
                    }
                }, VerifyData.class,mPhoneNumber, 1);
            }
        });
        // Runs for 60 seconds in 1-second ticks and is started at once, so the resend button is
        // locked on entry as well.
        mTimeCount = new TimeCount(60000, 1000);
        mTimeCount.start();
        // The progress bar is found last, but the click handlers that use it only run after
        // onCreate returns.
        mProgressBar = (ProgressBar)findViewById(R.id.progress);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown would go on updating this screen's button after it has gone.
        mTimeCount.cancel();
    }

    @Override
    protected void setTitle() {
        super.setTitle();
        mTitle.setText("手机验证");
    }

    public void getUserInfo(final LoginData loginData) {
        NetworkProvider.getLoginInfo(new NetworkCallbackListener<NDocterInfo>() {

            @Override
            public void onSuccess(NDocterInfo data) {
                if(data != null && data.error == 0) {
                    AccountManager.shareManager().docterInfo = data.data;

                    // The login answer's data is read as a map holding id and token; both are
                    // stored before connecting the IM client.
                    HashMap<String,Object> dataMap = (HashMap)loginData.data;
                    String id = (String)dataMap.get("id");
                    String token = (String)dataMap.get("token");
                    ValueStorage.put("hi_current_user_id", id);
                    ValueStorage.put("login_token",token);

                    IMPlusSDK.getImpClient().connect();
                    // IM login is attempted only when both values came back; connect is called
                    // either way.
                    if (id != null && token != null) {
                        IMPlusSDK.getImpClient().login(id, token);
                    }
                    
                    Log.d("TTTT", id + " vertify");
                    Log.d("TTTT", IMPlusSDK.getImpClient().getCurrentClientConnectStatus() + "\n" + IMPlusSDK.getImpClient().getCurrentUserStatus());
                    
                    if(loginActivity != null) {
                    	loginActivity.finish();
                    }

                    // docterInfo was just set to data.data, so the null check guards the
                    // isFinishUserInfo call; a missing or incomplete profile leads to
                    // UserInfoActivity.
                    if (data.data != null && AccountManager.shareManager().docterInfo.isFinishUserInfo()) {
                        ActivityUtil.showActivity(VerifyActivity.this, MainActivity.class, true);
                    } else {
                        ActivityUtil.showActivity(VerifyActivity.this, UserInfoActivity.class, true);
                    }

                } else {
                    mProgressBar.setVisibility(View.GONE);
                    MethodUtils.showToast("登录失败！",true);
                }
            }

            @Override
            public void onFailure(String errorMsg) {

                MethodUtils.showToast(getResources().getString(R.string.no_network_toast),false);
                mProgressBar.setVisibility(View.GONE);
            }
        }, NDocterInfo.class);
    }

    private class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds left, e.g. 42700 ms left shows 42, and keeps the button locked
            // and grey on every tick.
            mVerifyButton.setText("重新发送(" + millisUntilFinished / 1000 + ")秒");
            mVerifyButton.setClickable(false);
            mVerifyButton.setBackgroundResource(R.drawable.verify_round_gray);
        }

        @Override
        public void onFinish() {
            // Unlocks the button so a new code can be asked for.
            mVerifyButton.setText("获取验证码");
            mVerifyButton.setClickable(true);
            mVerifyButton.setBackgroundResource(R.drawable.verify_round_bg_blue);
        }
    }
}
