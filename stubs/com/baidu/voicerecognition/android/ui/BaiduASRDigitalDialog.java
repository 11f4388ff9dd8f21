/*
 * Plain stand-in for the speech recognition SDK's dialog, written from this app's calls
 * (PreviewNoticeActivity, parse/BaiduVoiceParser). Nothing is heard: the words are typed into the
 * dialog's text field (id android.R.id.edit) and handed on with its OK button
 * (id android.R.id.button1).
 *
 * A line in this one form becomes an alarm result, as the recognizer's understanding would:
 *
 *     DAY HH:mm EVENT
 *
 * where DAY is a date yyyy-MM-dd (once, e.g. "2026-12-20 08:30 复诊") or seven 0/1 flags for
 * Monday to Sunday (repeating; "1111111 07:00 吃药" every day, "1000000 09:00 复查" on Mondays).
 * Its json_res is {"raw_text": the whole line, "results": [{"domain": "alarm", "intent":
 * "insert", "object": {"type": "absolute", "date": "2026-12-20", "time": "08:30:00", "event":
 * "复诊"}}]} (for flags: "type": "repeat", "repeat": "1111111", no date). Any other text goes on
 * as {"raw_text": text, "results": []}.
 */
package com.baidu.voicerecognition.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's dialog records speech and recognizes it; this stub hears nothing and only passes on
 * text typed into its field.
 */
public class BaiduASRDigitalDialog extends Dialog {

    private static final Pattern ALARM = Pattern
            .compile("^(\\d{4}-\\d{2}-\\d{2}|[01]{7})\\s+(\\d{1,2}):(\\d{2})\\s+(\\S.*)$");

    private final Bundle mParams;
    private final EditText mInput;
    private DialogRecognitionListener mListener;

    public BaiduASRDigitalDialog(Context context, Bundle params) {
        super(context);
        mParams = params;
        setTitle("请输入要说的话");
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        mInput = new EditText(context);
        mInput.setId(android.R.id.edit);
        mInput.setHint("例：2026-12-20 08:30 复诊");
        layout.addView(mInput);
        Button ok = new Button(context);
        ok.setId(android.R.id.button1);
        ok.setText("确定");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty entry only closes the dialog and never reaches the listener, whereas
                // the SDK dialog reports what it recognized from speech.
                String text = mInput.getText().toString().trim();
                mInput.setText("");
                dismiss();
                if (!TextUtils.isEmpty(text) && mListener != null) {
                    Bundle results = new Bundle();
                    ArrayList<String> list = new ArrayList<String>();
                    list.add(toResult(text));
                    results.putStringArrayList("results_recognition", list);
                    mListener.onResults(results);
                }
            }
        });
        layout.addView(ok);
        setContentView(layout);
    }

    public void setDialogRecognitionListener(DialogRecognitionListener listener) {
        mListener = listener;
    }

    /**
     * The Bundle given to the constructor; changes to it are kept and not used.
     */
    public Bundle getParams() {
        return mParams;
    }

    /**
     * {"json_res": "..."} as described at the top of this file.
     */
    private static String toResult(String text) {
        try {
            JSONArray results = new JSONArray();
            Matcher m = ALARM.matcher(text);
            if (m.matches()) {
                JSONObject object = new JSONObject();
                String day = m.group(1);
                if (day.contains("-")) {
                    object.put("type", "absolute");
                    object.put("date", day);
                } else {
                    object.put("type", "repeat");
                    object.put("repeat", day);
                }
                object.put("time", String.format(Locale.US, "%02d:%s:00", Integer.parseInt(m.group(2)), m.group(3)));
                object.put("event", m.group(4).trim());
                JSONObject result = new JSONObject();
                result.put("domain", "alarm");
                result.put("intent", "insert");
                result.put("object", object);
                results.put(result);
            }
            JSONObject jsonRes = new JSONObject();
            jsonRes.put("raw_text", text);
            jsonRes.put("results", results);
            JSONObject data = new JSONObject();
            data.put("json_res", jsonRes.toString());
            return data.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
