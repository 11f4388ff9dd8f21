/*
 * Shows the activity_test_explv layout and does nothing else.
 */
package com.baidu.bdg.rehab.doctor;

import android.app.Activity;
import android.os.Bundle;

public class TestExplvActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_explv);
    }
}
