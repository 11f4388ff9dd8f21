/*
 * Lets a doctor fill in or edit their profile. Tapping a row opens the name input screen, the
 * image picker, or a pick list of hospitals, departments or titles loaded from the server, and
 * each answer is shown in its row. Picked list entries keep their ids in fields and the chosen
 * image keeps its file path. The save button checks that the name and all three ids are set, then
 * sends everything in one request. A successful save caches the returned profile in AccountManager
 * and opens MainActivity, while the left button logs out and returns to LoginActivity.
 */
package com.baidu.bdg.rehab.doctor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.bdg.rehab.doctor.data.ItemData;
import com.baidu.bdg.rehab.doctor.data.NDocterInfo;
import com.baidu.bdg.rehab.doctor.manager.AccountManager;
import com.baidu.bdg.rehab.doctor.network.NetworkCallbackListener;
import com.baidu.bdg.rehab.doctor.network.NetworkProvider;
import com.baidu.bdg.rehab.doctor.util.ActivityUtil;
import com.baidu.bdg.rehab.doctor.util.MethodUtils;
import com.baidu.bdg.rehab.doctor.util.ParamOddException;
import com.baidu.bdg.rehab.doctor.view.photogallery.MediaChoseActivity;
import com.baidu.imc.IMPlusSDK;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户基本信息页面
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener {
	private ImageView headImageView;
	private TextView nameTextView;
	private TextView hospitalTextView;
	private TextView departmentTextView;
	private TextView titleTextView;
	/**
	 * Path of the newly chosen head image; it stays null until one is picked and is sent as is
	 * when saving.
	 */
	private String headimgUrl = null;
	/**
	 * Row that the open pick list writes into; selectData sets it and title before its request,
	 * and the list's callbacks read both.
	 */
	private TextView tempTextView;
	private String title;
	/**
	 * Ids start empty rather than null so the save check can call isEmpty on them; an empty id
	 * means nothing has been picked yet.
	 */
	private String hospitalId = "";
	private String departmentId = "";
	private String titleId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo_layout);

		headImageView = (ImageView) findViewById(R.id.head_image);
		nameTextView = (TextView) findViewById(R.id.name);
		hospitalTextView = (TextView) findViewById(R.id.hospital);
		departmentTextView = (TextView) findViewById(R.id.department);
		titleTextView = (TextView) findViewById(R.id.doctor_title);

		View headImageRelative = findViewById(R.id.relative_headimage);
		View nameRelative = findViewById(R.id.relative_name);
		View hospitalRelative = findViewById(R.id.relative_hospital);
		View departmentRelative = findViewById(R.id.relative_department);
		View titleRelative = findViewById(R.id.relative_title);

		headImageRelative.setOnClickListener(this);
		nameRelative.setOnClickListener(this);
		hospitalRelative.setOnClickListener(this);
		departmentRelative.setOnClickListener(this);
		titleRelative.setOnClickListener(this);
	}

	@Override
	protected void setLeftView() {
		super.setLeftView();
		mLeftView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Leaving this screen ends the session: the IM client is logged out and the saved
				// cookie cleared before the login screen is shown.
				IMPlusSDK.getImpClient().logout();
				MethodUtils.cleanCookie();
				ActivityUtil.showActivity(UserInfoActivity.this,
						LoginActivity.class, true);

			}
		});
	}

	@Override
	protected void setRightView() {
		super.setRightView();
		mRightText.setVisibility(View.VISIBLE);
		mRightText.setText("保存");
		mRightText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in the order name, hospital, department, title, and only the first
				// missing one is reported; e.g. with a name but no hospital, only the hospital
				// prompt appears.
				if (nameTextView.getText().toString().isEmpty()) {
					MethodUtils.showToast("名字不能为空", false);
				} else if (hospitalId.isEmpty()) {
					MethodUtils.showToast("请选择医院", false);
				} else if (departmentId.isEmpty()) {
					MethodUtils.showToast("请选择科室", false);
				} else if (titleId.isEmpty()) {
					MethodUtils.showToast("请选择职称", false);
				} else {
					// No skill value is collected on this screen, so null is passed for it.
					modifyUserInfo(headimgUrl, nameTextView.getText()
							.toString(), hospitalId, departmentId, titleId,
							null);
				}
			}
		});
	}

	@Override
	protected void setTitle() {
		super.setTitle();
		mTitle.setText("基本资料");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.relative_name: {
			changeUserName();
		}
			break;
		case R.id.relative_headimage: {
			selectHeadImage();
		}
			break;
		// The numbers 0, 1 and 2 choose both the list that getItemList fetches and which id field
		// the picked entry fills.
		case R.id.relative_hospital:
			selectData(0);
			break;
		case R.id.relative_department:
			selectData(1);
			break;
		case R.id.relative_title:
			selectData(2);
			break;
		default:
			break;
		}
	}

	private void selectHeadImage() {
		Intent intent = new Intent(this, MediaChoseActivity.class);
		// Request code 1 ties the picker's answer to the image branch of onActivityResult.
		intent.putExtra("chose_mode", 0);
		intent.putExtra("crop", true);
		startActivityForResult(intent, 1);
	}

	private void changeUserName() {
		String tempName = nameTextView.getText().toString();
		try {
			// Request code 2 ties the returned text to the name branch of onActivityResult.
			ActivityUtil.showActivity(this, TextInputActivity.class, 2,
					new String[] { "content", tempName, "title", "修改姓名",
							"limit", "16" });
		} catch (ParamOddException e) {
			e.printStackTrace();
		}
	}

	private void selectData(final int type) {
		switch (type) {
		case 0:
			title = "医院";
			tempTextView = hospitalTextView;
			break;
		case 1:
			title = "科室";
			tempTextView = departmentTextView;
			break;
		case 2:
			title = "职称";
			tempTextView = titleTextView;
			break;
		}
		// For type 1 the dialog title becomes 请选择科室.
		title = "请选择" + title;
		NetworkProvider.getItemList(type, ItemData.class,
				new NetworkCallbackListener<ItemData>() {

					@Override
					public void onSuccess(ItemData data) {
						if (data != null && data.error == 0) {
							final List<ItemData.Item> items = data.data;
							// Names are copied in the same order as items, so the index the dialog
							// reports picks both the shown name and its id.
							final String[] arrayItems = new String[items.size()];
							for (int i = 0; i < items.size(); i++) {
								ItemData.Item item = items.get(i);
								arrayItems[i] = item.name;
							}

							Dialog dialog = new AlertDialog.Builder(
									UserInfoActivity.this)
									.setTitle(title)
									.setItems(arrayItems,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													String content = arrayItems[which];
													tempTextView
															.setText(content);
													ItemData.Item selectItem = items
															.get(which);
													// type is final so the dialog listener can still
													// tell which id field to fill when an entry is
													// chosen later.
													if (type == 0) {
														hospitalId = selectItem.id;
													} else if (type == 1) {
														departmentId = selectItem.id;
													} else {
														titleId = selectItem.id;
													}
												}
											}).create();
							dialog.show();
						} else {
							MethodUtils.showToast("获取信息失败", false);
						}
					}

					@Override
					public void onFailure(String msg) {
						MethodUtils.showToast(getResources().getString(
								R.string.no_network_toast), false);
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, leaving the shown values unchanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				ArrayList<String> pics = data.getStringArrayListExtra("data");
				if (pics != null && pics.size() > 0) {
					// Only the first returned path is used; the file is decoded to show a preview
					// now, and the path is kept so it can be sent on save.
					String url = pics.get(0);
					if (!TextUtils.isEmpty(url)) {
						headimgUrl = url;
						BitmapDrawable bitmapDrawable = new BitmapDrawable(
								getResources(), BitmapFactory.decodeFile(url));
						headImageView.setImageDrawable(bitmapDrawable);
					}
				}
			} else if (requestCode == 2) {
				String content = data.getStringExtra("data");
				nameTextView.setText(content);
			}
		}
	}

	private void modifyUserInfo(String headFilePath, String name,
			String hospitalId, String departmentId, String titleId, String skill) {
		NetworkProvider.modifyDocterInfo(headFilePath, name, hospitalId,
				departmentId, titleId, skill, NDocterInfo.class,
				new NetworkCallbackListener<NDocterInfo>() {

					@Override
					public void onSuccess(NDocterInfo data) {
						if (data != null && data.error == 0) {
							// Caching the server's updated profile keeps the shared account data
							// in step with what was saved.
							AccountManager.shareManager().docterInfo = data.data;
							MethodUtils.showToast("修改信息成功", false);
							ActivityUtil.showActivity(UserInfoActivity.this,
									MainActivity.class, true);
						} else {
							MethodUtils.showToast("修改信息失败", false);
						}
					}

					@Override
					public void onFailure(String msg) {
						MethodUtils.showToast(getResources().getString(
								R.string.no_network_toast), false);
					}
				});

	}
}
