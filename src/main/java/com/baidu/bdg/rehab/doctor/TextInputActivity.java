/*
 * Generic text input screen. The caller passes the type, title, initial content and a maximum
 * length as string extras, and gets the entered text back as the result. getOriginDataFromIntent
 * reads the extras, updateUI sets up the EditText for the type, and the "完成" button added in
 * setRightView checks the input and returns DATA together with an IS_EDIT flag.
 */
package com.baidu.bdg.rehab.doctor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.baidu.bdg.rehab.doctor.util.MethodUtils;

public class TextInputActivity extends BaseActivity {
    /**
     * Extra keys shared with callers. TYPE and LIMIT are read with getStringExtra, so callers must
     * put decimal strings, not ints.
     */
    public static final String DATA = "data";
    public static final String CONTENT = "content";
    public static final String LIMIT = "limit";
    public static final String TITLE = "title";
    public static final String TYPE = "type";
    public static final String IS_EDIT = "is_edit";
    public static final int SINGLELINE_TEXT_TYPE = 0; // 单行文本输入
    public static final int MULTILINE_TEXT_TYPE = 1; // 多行文本输入
    public static final int IPHONE_TYPE = 2; // 手机类型
    public static final int NUMBER_TYPE = 3; // 数字类型

    public EditText inputEditView; 

    /**
     * Stays at 0 (single-line) when the TYPE extra is absent.
     */
    private int type;
    
    public int limitNum; // 限制字数

    private String title; // 标题栏

    private String mContent; // 初始文字串

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inputtext_layout);
        inputEditView = (EditText)findViewById(R.id.input_text);
        getOriginDataFromIntent();
        updateUI();
    }

    private void getOriginDataFromIntent() {
        Intent intent = getIntent();
        String stringType = intent.getStringExtra(TYPE);
        title = intent.getStringExtra(TITLE);
        mContent = intent.getStringExtra(CONTENT);
        if (stringType != null) {
            type = Integer.parseInt(stringType);
        }
        String wordLimit = intent.getStringExtra(LIMIT);
        if (wordLimit != null) {
            try {
                // A non-numeric limit is only logged and leaves limitNum at 0, which means no
                // length limit.
                limitNum = Integer.parseInt(wordLimit);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    private void updateUI() {
        if (type == TextInputActivity.SINGLELINE_TEXT_TYPE) {
            Log.d("===", "SINGLELINE_TEXT_TYPE");
        } else if (type == TextInputActivity.MULTILINE_TEXT_TYPE) {
            inputEditView.setSingleLine(false);
        } else {
            // Phone and number types both get the numeric keyboard; only the phone type is also
            // capped at 11 characters.
            inputEditView.setInputType(InputType.TYPE_CLASS_NUMBER);
            if (type == TextInputActivity.IPHONE_TYPE) {
                InputFilter[] filters = { new InputFilter.LengthFilter(11) };
                inputEditView.setFilters(filters);
            }
        }
        inputEditView.setText(mContent);
        Handler handler = new Handler();
        // The delay lets onCreate finish before the keyboard is requested for the field.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                MethodUtils.showSoftInput(inputEditView);
            }
        }, 100);
        mTitle.setText(title);
        // setFilters replaces the whole filter array, so a non-zero limit takes the place of the
        // 11-character phone cap rather than adding to it.
        if (limitNum != 0) {
            InputFilter[] filters = { new InputFilter.LengthFilter(limitNum) };
            inputEditView.setFilters(filters);
        }
    }

    @Override
    protected void setLeftView() {
        super.setLeftView();
    }

    @Override
    protected void setRightView() {
        super.setRightView();
        mRightText.setText("完成");
        mRightText.setVisibility(View.VISIBLE);
        mRightText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                String content = inputEditView.getText().toString();
                // With empty input the button does nothing and gives no message.
                if (!TextUtils.isEmpty(content)) {
                    if (type == IPHONE_TYPE && !MethodUtils.isPhoneValid(content)) {
                        MethodUtils.showToast("请输入正确的手机号码", true);
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra(DATA, content.trim());
                        // IS_EDIT compares the untrimmed text with the initial content. For
                        // example, "abc " against "abc" gives true while DATA is "abc". A null
                        // initial content always gives true.
                        if (content.equals(mContent)) {
                            intent.putExtra(IS_EDIT, false);
                        } else {
                            intent.putExtra(IS_EDIT, true);
                        }
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }
        });
    }

    @Override
    protected void setTitle() {
        super.setTitle();
    }

}
