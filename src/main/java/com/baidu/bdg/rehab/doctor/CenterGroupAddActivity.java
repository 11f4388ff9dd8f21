/*
 * Lets a user add a doctor to a medical group by phone number. The group id comes from an intent
 * extra and the phone field is checked locally. Both are then posted to the add-member endpoint on
 * a background thread. On success, the new member's name, picture and passport id go back to the
 * caller as the activity result, with is_admin fixed at "0", and the screen closes. On a server
 * error or an unreadable answer, a toast is shown instead.
 */
package com.baidu.bdg.rehab.doctor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.baidu.bdg.rehab.doctor.network.HttpPostSimple;
import com.baidu.bdg.rehab.doctor.util.MethodUtils;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CenterGroupAddActivity extends BaseActivity {

    private Context mContext;
    /**
     * Group the number is added to, read from the "group_id" extra; it stays null when no extra
     * has carried it.
     */
    private String mGroupId;
    /**
     * Created while the activity is built on the main thread, so runnables posted to it run on the
     * UI thread; both the delayed keyboard call and the server answer go through it.
     */
    private Handler handler = new Handler();
    private View editPhone;

    /**
     * The server's message (empty when the answer did not parse) follows the fixed text.
     */
    private void onError(String errorMsg) {
        MethodUtils.showToast("添加用户失败：" + errorMsg, false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Also called from onCreate with the launching intent, so the id is read either way; a
        // later intent without the extra keeps the previous id.
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            if (bundle.get("group_id") != null) {
                mGroupId = (String) bundle.get("group_id");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Focus is requested below straight away and the keyboard is asked for 200 ms later, so by
        // then the phone field holds focus.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MethodUtils.showSoftInput(editPhone);
            }
        }, 200);
        editPhone.requestFocus();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;
        setContentView(R.layout.activity_center_group_add);
        // onNewIntent is called by hand because Android only delivers later intents to it; this
        // fills mGroupId before save can be tapped.
        Intent intent = getIntent();
        if (intent != null) {
            onNewIntent(intent);
        }
        View btnSave = findViewById(R.id.btn_save);
        editPhone = findViewById(R.id.edit_phone);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // editPhone is kept as a plain View, so the cast is needed to read its text.
                String phone = ((EditText) editPhone).getText().toString();
                if (!MethodUtils.isPhoneValid(phone)) {
                    MethodUtils.showToast("请输入正确的手机号码", false);
                } else {
                    final HttpPostSimple httpPost = new HttpPostSimple("/doctor/api/app_adddoctorgroup");
                    httpPost.nameValuePair.add(new BasicNameValuePair("group_id", mGroupId));
                    httpPost.nameValuePair.add(new BasicNameValuePair("mobile", phone));
                    // The request runs on its own thread and its answer is read on the UI thread,
                    // so the screen stays responsive while the server answers; save waits for it.
                    v.setEnabled(false);
                    new Thread() {
                        @Override
                        public void run() {
                            // Blocking network call, kept off the UI thread; its string answer is
                            // handed back through the handler.
                            final String response = httpPost.makePostRequest();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The button is enabled again before parsing, so the user can
                                    // retry after any failure; on success the activity finishes
                                    // anyway.
                                    v.setEnabled(true);
                                    try {
                                        JSONObject json = new JSONObject(response);
                                        int errno = json.getInt("errno");
                                        if (errno == 0) {
                                            // Only the first entry of data.success is used, as in
                                            // {"errno":0,"data":{"success":[{"doctor_name":..,"pic":..,"passport_id":..}]}};
                                            // a missing key or an empty array throws JSONException
                                            // and lands in the catch.
                                            JSONObject doctorInfo = json.getJSONObject("data").getJSONArray("success").getJSONObject(0);
                                            // These extra keys match the grid map keys of
                                            // CenterGroupDetailActivity, which copies every extra
                                            // of this result into a new member cell.
                                            Intent intent = new Intent();
                                            intent.putExtra("name", doctorInfo.getString("doctor_name"));
                                            intent.putExtra("thumb", doctorInfo.getString("pic"));
                                            // A member added here is never marked as admin.
                                            intent.putExtra("is_admin", "0");
                                            intent.putExtra("passport_id", doctorInfo.getString("passport_id"));
                                            setResult(RESULT_OK, intent);
                                            finish();
                                        } else {
                                            // A non-zero errno is expected to come with msg; if
                                            // msg is absent, getString throws and the catch shows
                                            // the toast without server text.
                                            String msg = json.getString("msg");
                                            onError(msg);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        onError("");
                                    }
                                }
                            });
                        }
                    }.start();
                }
            }
        });
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_center_group_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void setTitle() {
        super.setTitle();
        // Replaces the title text set up by the base class.
        mTitle.setText("添加成员");
    }
}
