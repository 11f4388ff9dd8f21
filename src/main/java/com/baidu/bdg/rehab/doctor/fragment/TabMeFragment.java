/*
 * Shows the signed-in doctor's profile and lets the doctor edit it: photo, name, hospital,
 * department, title and skill, plus two certification marks. The data comes from the info cached
 * in AccountManager. Photo and text edits go through activities started for a result (codes 3, 4
 * and 5). Hospital, department and title instead fetch a list from NetworkProvider and show a
 * picker. Every edit ends in modifyUserInfo, which replaces the cached info and asks the work and
 * chat fragments to refresh. If nothing is cached, createView sends the user to login and binds
 * nothing, so the view fields stay null.
 */
package com.baidu.bdg.rehab.doctor.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.baidu.bdg.rehab.doctor.LoginActivity;
import com.baidu.bdg.rehab.doctor.R;
import com.baidu.bdg.rehab.doctor.TerminalActivity;
import com.baidu.bdg.rehab.doctor.TextInputActivity;
import com.baidu.bdg.rehab.doctor.data.ErrorInfo;
import com.baidu.bdg.rehab.doctor.data.ItemData;
import com.baidu.bdg.rehab.doctor.data.NDocterInfo;
import com.baidu.bdg.rehab.doctor.manager.AccountManager;
import com.baidu.bdg.rehab.doctor.network.NetworkCallbackListener;
import com.baidu.bdg.rehab.doctor.network.NetworkProvider;
import com.baidu.bdg.rehab.doctor.util.ActivityUtil;
import com.baidu.bdg.rehab.doctor.util.MethodUtils;
import com.baidu.bdg.rehab.doctor.util.ParamOddException;
import com.baidu.bdg.rehab.doctor.view.RoundedImageView;
import com.baidu.bdg.rehab.doctor.view.photogallery.MediaChoseActivity;
import com.baidu.imc.IMPlusSDK;
import com.baidu.ufosdk.UfoSDK;
import com.lidroid.xutils.BitmapUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles clicks on every profile row itself, so onClick tells rows apart by view id.
 */
public class TabMeFragment extends BaseFragment implements View.OnClickListener{
    
	private TextView nameTextView;
	private TextView hospitalTextView;
	private TextView departmentTextView;
	private TextView titleTextView;
	private TextView goodAtTextView;
	private TextView loginOutTextView;
	/**
	 * Scratch value for selectData: the picker title being built, copied into a local before the
	 * request starts.
	 */
	private String title;
	private String headimgUrl;
	/**
	 * Read from AccountManager only in createView; modifyUserInfo replaces the manager's object,
	 * so this field keeps the earlier one until the view is created again.
	 */
	private NDocterInfo.DocterInfo docterInfo;
	private RoundedImageView headImageView;
	/**
	 * The label the current selectData call will update, also copied into a local before the
	 * request starts.
	 */
	private TextView tempTextView;
	private BitmapUtils mBitmapUtils;
	private Handler mHandler;

	private Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler() {

		};
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    // Set before the null check so the login redirect below has a context to start from.
	    this.mContext = getActivity();
		View view = inflater.inflate(R.layout.tab_me_layout, container, false);
		docterInfo = AccountManager.shareManager().docterInfo;
		// Returning early skips all findViewById and listener setup, so no row is clickable and
		// every view field stays null.
		if(docterInfo == null){
			ActivityUtil.showActivity(mContext, LoginActivity.class, true);
			return view;
		}
		mBitmapUtils = new BitmapUtils(getActivity());
		headImageView = (RoundedImageView) view.findViewById(R.id.head_image);
		nameTextView = (TextView) view.findViewById(R.id.name);
		hospitalTextView = (TextView) view.findViewById(R.id.hospital);
		departmentTextView = (TextView) view.findViewById(R.id.department);
		titleTextView = (TextView) view.findViewById(R.id.title);
		goodAtTextView = (TextView) view.findViewById(R.id.goodAt);
		loginOutTextView = (TextView) view.findViewById(R.id.exit_account);
		View headImageLayout = view.findViewById(R.id.relative_headimage);
		headImageLayout.setOnClickListener(this);
		View nameLayout = view.findViewById(R.id.relative_name);
		nameLayout.setOnClickListener(this);
		View hospitalLayout = view.findViewById(R.id.relative_hospital);
		hospitalLayout.setOnClickListener(this);
		View departmentLayout = view.findViewById(R.id.relative_department);
		departmentLayout.setOnClickListener(this);
		View titleLayout = view.findViewById(R.id.relative_title);
		titleLayout.setOnClickListener(this);
		View goodAtLayout = view.findViewById(R.id.relative_goodAt);
		goodAtLayout.setOnClickListener(this);
		View feedbackView = view.findViewById(R.id.relative_feedback);
		feedbackView.setOnClickListener(this);
		loginOutTextView.setOnClickListener(this);
		// The view is passed in because the certification views are looked up there and not kept
		// as fields.
		updateContent(view);
		return view;
	}

    private void updateContent(View view) {
        // With an empty URL no load starts, and the layout's default head image stays.
        if (!TextUtils.isEmpty(docterInfo.headPic)) {
		    Picasso.with(mContext).load(docterInfo.headPic).into(headImageView);
		}
		nameTextView.setText(docterInfo.name);
		hospitalTextView.setText(docterInfo.hospitalName);
		departmentTextView.setText(docterInfo.departmentName);
		titleTextView.setText(docterInfo.titleName);
		goodAtTextView.setText(docterInfo.skill);
		
		ImageView authImageView = (ImageView) view.findViewById(R.id.user_auth_icon);
        TextView authTextView = (TextView) view.findViewById(R.id.user_auth_title);
        ImageView baiduAuthImageView = (ImageView) view.findViewById(R.id.baidu_auth_icon);
        TextView baiduAuthTextView = (TextView) view.findViewById(R.id.baidu_auth_title);
        
		// Only the exact value "0" hides the icon and sets the "not certified" label; any other
		// value keeps the layout's defaults.
		if (docterInfo.certifyStatus.equals("0")) {
            authImageView.setVisibility(View.GONE);
            authTextView.setText("未认证");
		}
		if (docterInfo.baikeStatus.equals("0")) {
		    baiduAuthImageView.setVisibility(View.GONE);
		    baiduAuthTextView.setText("未认证");
		}
    }
	
	@Override
	protected void setTitle() {
		super.setTitle();
		// mTitle belongs to BaseFragment and is set up by super.setTitle() before it is used here.
		mTitle.setText(R.string.tab_person_center);
	}
	
	@Override
	protected void setLeftView() {
		super.setLeftView();
		mLeftView.setVisibility(View.GONE);
	}

	/**
	 * The right of the title bar opens the personal center (groups, schedule, settings).
	 */
	@Override
	protected void setRightView() {
		super.setRightView();
		mRightTextView.setVisibility(View.VISIBLE);
		mRightTextView.setText("个人中心");
		mRightTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes no arguments to CenterFragment; TerminalActivity hosts it.
				TerminalActivity.showWithFragment(getActivity(), CenterFragment.class, null);
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		
		// Hospital, department and title share selectData, told apart by type 0, 1 and 2.
		switch(v.getId()){
		case R.id.relative_name:
			changeUserName();
			break;
		case R.id.relative_headimage:
			selectHeadImage();
			break;
		case R.id.relative_hospital:
			selectData(0);
			break;
		case R.id.relative_department:
			selectData(1);
			break;
		case R.id.relative_title:
			selectData(2);
			break;
		case R.id.exit_account:
			loginOut();
			break;
		case R.id.relative_goodAt:
		    changeGoodAtContent();
		    break;
	    case R.id.relative_feedback:
	        // The colours are set before the intent is built.
	        UfoSDK.setRightBtnTextColor(R.color.black);
	        UfoSDK.setTitleTextColor(R.color.black);
            Intent intent= UfoSDK.getStartFaqIntent(getActivity());
            startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	private void selectHeadImage(){
		Intent intent = new Intent(getActivity(), MediaChoseActivity.class);
		intent.putExtra("chose_mode", 0);
		intent.putExtra("crop", true);
		// Request code 3 is matched in onActivityResult, which reads the chosen paths from the
		// "data" extra.
		startActivityForResult(intent, 3);
	}
	
	private void changeUserName(){
		String currentText = nameTextView.getText().toString();
		try {
			// The array alternates keys and values; request code 4 brings the edited name back. If
			// the call throws, the trace is only printed and no editor opens.
			ActivityUtil.showActivity(getActivity(), TextInputActivity.class, 4, new String[]{
					"content", currentText,
					"title", "修改姓名",
					"limit","16"});
		} catch (ParamOddException e) {
			e.printStackTrace();
		}
	}
	
	private void changeGoodAtContent(){
	    String currentText = goodAtTextView.getText().toString();
	    try {
	        // Same editor as for the name, but with a "type" pair instead of "limit"; request code
	        // 5 marks the result as the skill text.
	        ActivityUtil.showActivity(getActivity(), TextInputActivity.class, 5, new String[]{
	                "content", currentText,
	                "title", "修改擅长",
	                "type","1"});
	    } catch (ParamOddException e) {
	        e.printStackTrace();
	    }
	}
	
	private void loginOut(){
		final Dialog dialog = new AlertDialog.Builder(getActivity())
		.setIcon(android.R.drawable.ic_dialog_alert)            //图标
        .setMessage("确认退出医聊医生版？")
		.setNegativeButton("取消", null)
		.setPositiveButton("退出", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
                // The IM logout runs first, and stopping push sits in its own try, so a push
                // failure still lets the cookie clearing and login redirect run.
                IMPlusSDK.getImpClient().logout();
                
                try{
                    PushManager.stopWork(getActivity());
                }catch(Exception e){
                    Log.d("exception", e.getMessage());
                }
                
				MethodUtils.cleanCookie();
				//跳转到登录页面
				ActivityUtil.showActivity(getActivity(), LoginActivity.class, true);
				// Sent after the login screen is shown, with the push ids still read from
				// AccountManager; false in the fourth argument asks the server to unbind. Either
				// outcome is only logged.
				NetworkProvider.bindPush(	AccountManager.shareManager().pushUserID,
										 	AccountManager.shareManager().pushChannelID, 
										 	AccountManager.shareManager().pushAppID,
										 	false,
										 	ErrorInfo.class, 
										 	new NetworkCallbackListener<ErrorInfo>() {
							
							@Override
							public void onSuccess(ErrorInfo response) {
								Log.d("TabMeFragment", "unbind push to php succ22!");
							}
							
							@Override
							public void onFailure(String errorMsg) {
								Log.d("TabMeFragment", "unbind push to php fail!");
							}
						});
			}
		}).create();				//创建Dialog
		// A window feature must be requested before the dialog is shown, so this call has to stay
		// ahead of show().
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.show();
	}
	
	/**
	 * type 0, 1 and 2 select hospital, department and title. The same number is sent to
	 * getItemList and decides which id modifyUserInfo gets. The list's answer and its item click
	 * use the title and label that this call set.
	 */
	private void selectData(final int type){
		// There is no default case, so any other type keeps the previous title and label. For
		// example, type 1 gives "请选择科室" and the department label.
		switch(type){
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
		
		title = "请选择" + title;
		// This list's title and label, kept for its answer: a later tap on another row changes
		// the fields before this answer comes.
		final String listTitle = title;
		final TextView listTextView = tempTextView;
		
		NetworkProvider.getItemList(type, ItemData.class, new NetworkCallbackListener<ItemData>() {
			
			@Override
			public void onSuccess(ItemData response) {
			    // A null response or a non-zero error ends with a toast and no picker.
			    if (response==null || response.error != 0) {
			        MethodUtils.showToast("获取信息失败", false);
			        return;
			    }
				final List<ItemData.Item> items = response.data;
				// Names are kept at the same index as items, so the tapped position `which` finds
				// both the label text and the item's id.
				final String[] arrayItems = new String[items.size()];
				for(int i = 0; i < items.size(); i++){
					ItemData.Item item = items.get(i);
					arrayItems[i] = item.name;
				}
				Dialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(listTitle)
				.setItems(arrayItems, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String content = arrayItems[which];
						// The label changes before the server answers, so if the update fails it
						// keeps the new text.
						listTextView.setText(content);
						ItemData.Item selectItem = items.get(which);
						// Type 0 fills hospitalId, type 1 fills departmentId, and any other type
						// fills titleId.
						if(type == 0)
							modifyUserInfo(null, null, selectItem.id,null, null, null);
						else if(type == 1)
							modifyUserInfo(null, null, null, selectItem.id, null, null);
						else
							modifyUserInfo(null, null, null, null, selectItem.id, null);
					}
				}).create();
				dialog.show();
			}
			
			@Override
			public void onFailure(String errorMsg) {
				MethodUtils.showToast(getResources().getString(R.string.no_network_toast), false);
			}
		});
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled, so a cancelled picker or editor changes nothing.
		if(resultCode == Activity.RESULT_OK){
			if(requestCode == 3){
				ArrayList<String> picUrls = data.getStringArrayListExtra("data");
				// Only the first returned path is used, even if several come back.
				if(picUrls != null && picUrls.size() > 0){
					String url = picUrls.get(0);
					if(!TextUtils.isEmpty(url)){
						headimgUrl= url;
						// The local file is shown at once, and its path is then passed as
						// headFilePath for the upload.
						BitmapDrawable bitmapDrawable = new BitmapDrawable(
								getResources(), BitmapFactory.decodeFile(url));
						headImageView.setImageDrawable(bitmapDrawable);
						modifyUserInfo(url, null, null, null, null, null);
					}
				}
			}else if(requestCode == 4){
				// The editor returns its text under "data", and it is shown before the server
				// confirms it.
				String content = data.getStringExtra("data");
				nameTextView.setText(content);
				modifyUserInfo(null, content,null, null, null, null);
			}else if(requestCode == 5) {
			    // Handled like the name result, but the text goes to the skill label and the last
			    // argument of modifyUserInfo.
			    String content = data.getStringExtra("data");
			    goodAtTextView.setText(content);
			    modifyUserInfo(null, null,null, null, null, content);
			}
		}
	}
	
	
	
	/**
	 * Each call in this class passes one non-null value and nulls for the other five fields.
	 */
	private void modifyUserInfo(String headFilePath, String name, String hospitalId, String departmentId, String titleId, String skill){
		NetworkProvider.modifyDocterInfo(headFilePath, name, hospitalId, departmentId, titleId, skill, NDocterInfo.class, new NetworkCallbackListener<NDocterInfo>() {
			
			@Override
			public void onSuccess(NDocterInfo response) {
				if(response != null && response.error == 0){
					// The server's returned info replaces the cached object, so other screens
					// reading AccountManager see the change.
					AccountManager.shareManager().docterInfo =  response.data;
					MethodUtils.showToast("修改信息成功", false);
					// Both refreshes go through static thisFragment fields of the other fragments.
					TabWorkFragment.thisFragment.changeViewHeader();
                    ChatFragment.thisFragment.setTitle();
				} else{
					MethodUtils.showToast("修改信息失败", false);
				}
			}
			
			@Override
			public void onFailure(String errorMsg) {
				// A failed request leaves any label already changed on screen unchanged.
				MethodUtils.showToast(getResources().getString(R.string.no_network_toast), false);
			}
		});
	}
}
