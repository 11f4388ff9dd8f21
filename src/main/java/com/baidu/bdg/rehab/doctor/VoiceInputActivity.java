/*
 * Lets the user edit a piece of text and hands it back to the caller as an activity result.
 */
package com.baidu.bdg.rehab.doctor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * 语音输入页：标题为 title，初始文字为 content，type "1" 为多行。
 * Speech recognition is a stand-in here: the words are typed into the text field. "完成"
 * returns the text, blank or not, in "data".
 */
public class VoiceInputActivity extends BaseActivity {
    /**
     * Extra keys: CONTENT, TITLE and TYPE are read from the launching intent, and DATA is written
     * to the result.
     */
    public static final String DATA = "data";
    public static final String CONTENT = "content";
    public static final String TITLE = "title";
    public static final String TYPE = "type";

    private EditText mInputView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inputtext_layout);
        Intent intent = getIntent();
        mInputView = (EditText) findViewById(R.id.input_text);
        // Any TYPE other than "1", including none, leaves the single-line setting from the layout.
        if ("1".equals(intent.getStringExtra(TYPE))) {
            mInputView.setSingleLine(false);
        }
        mInputView.setText(intent.getStringExtra(CONTENT));
        // Puts the cursor after the preset text; a missing CONTENT shows as empty, so the length
        // is then 0.
        mInputView.setSelection(mInputView.getText().length());
        mTitle.setText(intent.getStringExtra(TITLE));
    }

    @Override
    protected void setRightView() {
        super.setRightView();
        mRightText.setText("完成");
        mRightText.setVisibility(View.VISIBLE);
        mRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving by back skips this, so the caller then gets the default cancelled result
                // with no data.
                Intent intent = new Intent();
                intent.putExtra(DATA, mInputView.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
