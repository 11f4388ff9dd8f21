package com.baidu.bdg.rehab.doctor;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.bdg.rehab.doctor.network.NetworkProvider;
import com.baidu.bdg.rehab.doctor.util.Variables;
import com.baidu.ufosdk.UfoSDK;

import java.util.ArrayList;

/**
 * 设置页面的Activity
 */
public class CenterSettingActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_center_setting);
		initView();
		super.onCreate(savedInstanceState);
	}

	private void initView() {
		ArrayList<View> arrowViews = new ArrayList<View>();
		// Every TextView whose content description contains "clickarrow" makes its parent row
		// clickable, so rows are wired from the layout alone. The parent must be a ViewGroup or
		// the cast fails.
		getWindow().getDecorView().getRootView()
				.findViewsWithText(arrowViews, "clickarrow", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		for (View v : arrowViews) {
			if (v instanceof TextView) {
				ViewGroup parent = (ViewGroup) v.getParent();
				parent.setClickable(true);
				parent.setOnClickListener(this);
			}
		}
		mTvVersion = (TextView) findViewById(R.id.tv_version);
		mTvVersion.setText(Variables.versionName);
	}

	private TextView mTvVersion;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_center_setting, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed here without any action.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		// The ids are those of the parent rows registered in initView, not the TextViews. A marked
		// row with any other id lands in default and does nothing.
		int id = view.getId();
		switch (id) {
			// 意见反馈 交给由百度的那UFO SDK 处理
			case R.id.layout_feedback:
				Intent i = UfoSDK.getStartFaqIntent(this);
				startActivity(i);
				break;

			// 用户协议
			case R.id.layout_term:
				LearnActivity.show(this, NetworkProvider.getProtocolURL(), "知情同意书", true);
				break;

			default:
				break;
		}
	}

	@Override
	protected void setTitle() {
		super.setTitle();
		mTitle.setText("设置");
	}
}
