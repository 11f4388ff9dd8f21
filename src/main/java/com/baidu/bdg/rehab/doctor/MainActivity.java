/*
 * Hosts the three-tab home screen: a ViewPager whose page follows the tapped tab, a doctor-group
 * chooser shown as a popup, and a first-run guide laid over everything. onCreate starts the group
 * request, wires the tabs and the pager, starts the push service and decides whether the guide
 * shows. The network callback fills the group list, which both the popup adapter and onItemClick
 * read; onItemClick stores the chosen group and tells the pager. onActivityResult passes some
 * results on to the page at HomePagerAdapter.CENTER.
 */
package com.baidu.bdg.rehab.doctor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.baidu.bdg.rehab.doctor.adapter.DoctorGroupAdapter;
import com.baidu.bdg.rehab.doctor.adapter.HomePagerAdapter;
import com.baidu.bdg.rehab.doctor.data.DoctorGroup;
import com.baidu.bdg.rehab.doctor.data.GroupItem;
import com.baidu.bdg.rehab.doctor.data.NDocterInfo;
import com.baidu.bdg.rehab.doctor.data.UserInfo;
import com.baidu.bdg.rehab.doctor.manager.AccountManager;
import com.baidu.bdg.rehab.doctor.network.NetworkCallbackListener;
import com.baidu.bdg.rehab.doctor.network.NetworkProvider;
import com.baidu.bdg.rehab.doctor.util.MethodUtils;
import com.baidu.bdg.rehab.doctor.util.ValueStorage;
import com.baidu.bdg.rehab.doctor.util.Variables;
import com.baidu.mobstat.StatService;

import java.util.ArrayList;
import java.util.Arrays;

public class MainActivity extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String FIRST_ENTER_PAGE = "first_enter_page";
	public View mTaskView, mWorkView, mCenterView;
	/**
	 * Set to the latest created instance in onCreate, so other classes can reach the activity
	 * without being handed a reference.
	 */
	public static MainActivity thisActivity;
	/**
	 * Tabs in page order (work, task, center), so a tab's index in this array is its pager
	 * position.
	 */
	private View[] tabViews;
	private ViewPager mViewPager;
	/**
	 * Time in milliseconds of the back press that showed the exit prompt; starting at 0 means the
	 * first press only ever shows the prompt.
	 */
	private long mLastBackTime = 0;
	private HomePagerAdapter mPagerAdpater;
	private DoctorGroupAdapter mDoctorGroupAdapter;
	private ArrayList<GroupItem> mGroupList;
	private Handler mHandler;

	public static void show(Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MainActivity.thisActivity = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		StatService.setAppChannel(this, Variables.channelName, true);
		StatService.setAppKey("YOUR_STAT_APP_KEY");
		Variables.initScreenInfo(this);

		mGroupList = new ArrayList<GroupItem>();
		mDoctorGroupAdapter = new DoctorGroupAdapter(this);
		// The request is asynchronous, so mGroupList and the adapter stay empty until onSuccess
		// adds entries, and the chooser can open empty.
		getDoctorGroupList();
		mHandler = new Handler();
		// Must run before the pager adapter is set and before updateTabView, because both use the
		// views found here.
		initViews();
		mPagerAdpater = new HomePagerAdapter(this, getSupportFragmentManager());
		mViewPager.setAdapter(mPagerAdpater);
		// A limit of four is more than the three tabs, so every page stays alive once created and
		// keeps its state across tab switches.
		mViewPager.setOffscreenPageLimit(4);
		// Work is the starting tab, which is page 0.
		updateTabView(mWorkView);
		PushManager.startWork(getApplicationContext(), 0,
				"YOUR_PUSH_API_KEY");
		// init guidelinelayout

		guideLyaout = findViewById(R.id.guide_layout);
		guide1 = guideLyaout.findViewById(R.id.guide_id_1);
		guide2 = guideLyaout.findViewById(R.id.guide_id_2);
		guide3 = guideLyaout.findViewById(R.id.guide_id_3);
		guideChat = guideLyaout.findViewById(R.id.guide_id_chat);
		guideWork = guideLyaout.findViewById(R.id.guide_id_work);
		guideMe = guideLyaout.findViewById(R.id.guide_id_me);

		// Making the overlay clickable lets it absorb taps, so the tabs below can't be reached
		// while the guide is up; the tap itself falls to the default case.
		guideLyaout.setOnClickListener(this);
		ImageView iknow1 = (ImageView) guideLyaout.findViewById(R.id.ikonw_id_1);
		ImageView iknow2 = (ImageView) guideLyaout.findViewById(R.id.ikonw_id_2);
		ImageView iknow3 = (ImageView) guideLyaout.findViewById(R.id.ikonw_id_3);
		ImageView iknowChat = (ImageView) guideLyaout.findViewById(R.id.ikonw_id_chat);
		ImageView iknowWork = (ImageView) guideLyaout.findViewById(R.id.ikonw_id_work);
		ImageView iknowMe = (ImageView) guideLyaout.findViewById(R.id.ikonw_id_me);

		iknow1.setOnClickListener(this);
		iknow2.setOnClickListener(this);
		iknow3.setOnClickListener(this);
		iknowChat.setOnClickListener(this);
		iknowWork.setOnClickListener(this);
		iknowMe.setOnClickListener(this);
		// The guide shows over the home screen until its last 我知道了 stores the flag.
		if (!ValueStorage.getBoolean("v_guide", false)) {
			guideLyaout.setVisibility(View.VISIBLE);
		} else{
			guideLyaout.setVisibility(View.GONE);
		}

	}

	/**
	 * Steps of the first-run guide; onClick hides one step and shows the next on each button tap.
	 */
	View guideLyaout, guide1, guide2, guide3, guideChat, guideWork, guideMe;

	private void initViews() {
		mTaskView = findViewById(R.id.task_layout);
		mTaskView.setOnClickListener(this);
		mWorkView = findViewById(R.id.work_layout);
		mWorkView.setOnClickListener(this);
		mCenterView = findViewById(R.id.center_layout);
		mCenterView.setOnClickListener(this);
		tabViews = new View[] {
				mWorkView, mTaskView, mCenterView
		};
		mViewPager = (ViewPager) findViewById(R.id.fragment_pagers);
	}

	/**
	 * Selects only the given tab, jumps to the matching page without animation, and records
	 * whether the task page is current. Example: task_layout sits at index 1, so page 1 shows and
	 * the flag is true. It expects one of the three tabs; any other view gives indexOf -1.
	 */
	private void updateTabView(View view) {
		for (int i = 0; i < tabViews.length; i++) {
			final View tab = tabViews[i];
			tab.setSelected(tab == view);
		}

		mViewPager.setCurrentItem(Arrays.asList(tabViews).indexOf(view),
				false);
		if (view.getId() == R.id.task_layout) {
			ValueStorage.put("current_is_hi_fragment", true);
		} else {
			ValueStorage.put("current_is_hi_fragment", false);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		// Restarts the push service, if it was stopped, on every return to the foreground.
		if (!PushManager.isPushEnabled(this)) {
			PushManager.resumeWork(this);
		}
	}

	/**
	 * Fills the group chooser once: "all groups" (an empty id, so it is the one marked while no group
	 * is stored), then the groups the doctor leads and the ones the doctor is in. The signed-in
	 * doctor's data with these groups becomes Variables.mUserData.
	 */
	private void getDoctorGroupList() {
		NetworkProvider.getDoctorGroupList(new NetworkCallbackListener<DoctorGroup>() {
			@Override
			public void onSuccess(DoctorGroup response) {
				// A non-zero error code or missing data leaves the list empty, as does onFailure.
				if (response != null && response.error == 0 && response.data != null) {
					GroupItem all = new GroupItem();
					all.groupName = getString(R.string.all_doctor_group);
					// The "all" entry is added first, so adapter position 0 always means all
					// groups.
					mGroupList.add(all);
					ArrayList<GroupItem> groups = response.data.getAllGroup();
					mGroupList.addAll(groups);
					mDoctorGroupAdapter.setDoctorGroup(mGroupList);

					NDocterInfo.DocterInfo docterInfo = AccountManager.shareManager().docterInfo;
					UserInfo.UserData userData = new UserInfo.UserData();
					userData.doctorName = docterInfo.name;
					userData.hospitalName = docterInfo.hospitalName;
					userData.departmentName = docterInfo.departmentName;
					userData.pic = docterInfo.headPic;
					userData.groupList = new ArrayList<UserInfo.GroupItem>();
					for (GroupItem group : groups) {
						UserInfo.GroupItem item = new UserInfo.GroupItem();
						item.id = group.groupId;
						// isAdmin is "1" when the group also appears in the leader list, as judged
						// by GroupItem equality, and "0" otherwise.
						item.isAdmin = response.data.adminList.contains(group) ? "1" : "0";
						userData.groupList.add(item);
					}
					Variables.mUserData = userData;
				}
			}

			@Override
			public void onFailure(String errorMsg) {
			}
		}, DoctorGroup.class);
	}

	/**
	 * The group chooser, dropped down from the anchor (the title of the task page); a pick goes to
	 * onItemClick.
	 */
	public void showDoctorGroup(View anchor) {
		ListView listView = (ListView) LayoutInflater.from(this).inflate(R.layout.task_group_listview, null);
		listView.setAdapter(mDoctorGroupAdapter);
		listView.setOnItemClickListener(this);
		// The last argument makes the popup focusable; with the background drawable set, a touch
		// outside or the back key closes it.
		PopupWindow popupWindow = new PopupWindow(listView,
				getResources().getDimensionPixelSize(R.dimen.title_pop_up_widow_width), ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.mipmap.title_pop_up_bg));
		popupWindow.showAsDropDown(anchor);
	}

	public void gotoPersonCenter() {
		// Takes the same path as a tap on the center tab.
		onClick(mCenterView);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.work_layout:
				updateTabView(view);
				// Each tab tap also asks the pager adapter to refresh its pages after the switch.
				mPagerAdpater.notifyDataSetChanged();
				break;

			case R.id.task_layout:
				updateTabView(view);
				mPagerAdpater.notifyDataSetChanged();
				break;

			case R.id.center_layout:
				updateTabView(view);
				mPagerAdpater.notifyDataSetChanged();
				break;
			// The guide runs in the fixed order 1, 2, 3, chat, work, me; each step's button hides
			// that step and shows the next.
			case R.id.ikonw_id_1:
				guide1.setVisibility(View.GONE);
				guide2.setVisibility(View.VISIBLE);
				break;
			case R.id.ikonw_id_2:
				guide2.setVisibility(View.GONE);
				guide3.setVisibility(View.VISIBLE);
				break;
			case R.id.ikonw_id_3:
				guide3.setVisibility(View.GONE);
				guideChat.setVisibility(View.VISIBLE);
				break;
			case R.id.ikonw_id_chat:
				guideChat.setVisibility(View.GONE);
				guideWork.setVisibility(View.VISIBLE);
				break;
			case R.id.ikonw_id_work:
				guideWork.setVisibility(View.GONE);
				guideMe.setVisibility(View.VISIBLE);
				break;
			case R.id.ikonw_id_me:
				guideMe.setVisibility(View.GONE);
				guideLyaout.setVisibility(View.GONE);
				// Stored only at the last step, so leaving the app partway through shows the guide
				// again on the next start.
				ValueStorage.put("v_guide",true);
				break;

			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {

		// Example: a press at 10 000 ms shows the prompt. A second press at 11 500 ms falls within
		// 2000 ms and finishes the activity. A press at 12 500 ms instead shows the prompt again
		// and restarts the window.
		if (System.currentTimeMillis() - mLastBackTime > 2000) {
			MethodUtils.showToast("再按一次后退键退出程序", false);
			mLastBackTime = System.currentTimeMillis();
		} else {
			finish();
		}

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {

			// Request codes of 3 and above go to the page at index CENTER. Lower codes carry a
			// "results_recognition" string list, which is shown in a long toast.
			if (requestCode >= 3) {
				mPagerAdpater.getItem(HomePagerAdapter.CENTER).onActivityResult(requestCode, resultCode, data);

			} else {
				ArrayList<String> nbest = data.getExtras().getStringArrayList("results_recognition");
				Toast.makeText(this, Arrays.toString(nbest.toArray(new String[nbest.size()])), Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Ignores positions past the end of the list, such as taps while the list is still empty.
		if (position < mGroupList.size()) {
			GroupItem item = mGroupList.get(position);
			// Marks the picked group (the "all" entry passes its own id), redraws the list so the
			// mark moves, then lets the pager reload for the new group.
			MethodUtils.setSelectedGroupId(item.groupId);
			mDoctorGroupAdapter.notifyDataSetChanged();
			mPagerAdpater.docotorGroupChange();
		}
	}
}
