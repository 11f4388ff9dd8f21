/*
 * Shows one patient's profile and list of medical cases, and leads the doctor to a chat, a new
 * consultation topic, the camera-based add flow, or linking an unlinked patient by phone number.
 * The value of patient.isConned drives most choices: "1" uses pid and "0" uses fpid for the
 * adapter, the case-list request, record detail and the add flow. onCreate wires the views and
 * listeners and then fills the header through updateConentUI. onResume and pull-to-refresh load
 * the case list into caseTreeAdapter. The clicked row's position is kept so onActivityResult can
 * drop that case, and the next onResume then skips one reload.
 */
package com.baidu.bdg.rehab.doctor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.bdg.rehab.doctor.adapter.CaseTreeAdapter;
import com.baidu.bdg.rehab.doctor.data.Clock;
import com.baidu.bdg.rehab.doctor.data.PatientCaseList;
import com.baidu.bdg.rehab.doctor.data.PatientProperty;
import com.baidu.bdg.rehab.doctor.data.ReltaData;
import com.baidu.bdg.rehab.doctor.fragment.CreateChatFragment;
import com.baidu.bdg.rehab.doctor.manager.AccountManager;
import com.baidu.bdg.rehab.doctor.manager.GlobalManager;
import com.baidu.bdg.rehab.doctor.network.NetworkCallbackListener;
import com.baidu.bdg.rehab.doctor.network.NetworkProvider;
import com.baidu.bdg.rehab.doctor.util.ActivityUtil;
import com.baidu.bdg.rehab.doctor.util.MethodUtils;
import com.baidu.bdg.rehab.doctor.util.NetworkUtil;
import com.baidu.bdg.rehab.doctor.util.ParamOddException;
import com.baidu.imc.IMPlusSDK;
import com.baidu.imc.message.IMInboxEntry;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientDetailActivity extends BaseActivity implements OnRefreshListener{

	private ImageView headImageView, statusImageView,chatButton;
	private TextView nameTextView,describeInfoView;
	private View relativeButton, createChatView;
	private BitmapUtils mBitmapUtils;
	private PatientProperty patient;
	private CaseTreeAdapter caseTreeAdapter;
	private ListView mListView;
	private SwipeRefreshLayout mSwipeLayout;
	private View emptyView;
	/**
	 * Clock handed over by the preview screen; it is passed on to the conversation screen only
	 * together with the preview key.
	 */
	private Clock mClock;
	/**
	 * Position of the case row last opened, or -1 when none is pending; onResume reloads only
	 * while it is -1.
	 */
	private int index = -1;
	/**
	 * Set when the launch intent's "key" extra marks the preview screen; cleared after the first
	 * chat launch so the clock is forwarded once.
	 */
	private boolean isComFromePreview = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patient_detail_layout);
		mBitmapUtils = new BitmapUtils(this);
		Intent intent = getIntent();
		// The rest of the screen dereferences patient, so whoever starts this activity must put a
		// PatientProperty under "data".
		patient = (PatientProperty) intent.getSerializableExtra("data");
		if(intent != null) {
			if("come_from_previewactivity".equals(intent.getStringExtra("key"))){
				mClock = (Clock) intent.getSerializableExtra("clock");
				isComFromePreview = true;
			}
		}
		emptyView = findViewById(R.id.empty_content);
		headImageView = (ImageView) findViewById(R.id.head_profile);
		nameTextView = (TextView) findViewById(R.id.name);
		describeInfoView = (TextView) findViewById(R.id.describe_info);
		statusImageView = (ImageView) findViewById(R.id.status_image);
		
		mSwipeLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_layout);
		mSwipeLayout.setOnRefreshListener(this);
		
		mListView = (ListView) findViewById(R.id.listview);
		caseTreeAdapter = new CaseTreeAdapter(this);
		// Linked patients are addressed by pid and unlinked ones by fpid; the adapter's connected
		// flag follows the same choice.
		if(patient.isConned.equals("1")) {
			caseTreeAdapter.pid = patient.pid;
			caseTreeAdapter.connected = true;
		}
		else {
			caseTreeAdapter.pid = patient.fpid;
			caseTreeAdapter.connected = false;
		}
		mListView.setAdapter(caseTreeAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					String pid = patient.pid;
					if(patient.isConned.equals("0")) {
						pid = patient.fpid;
					}
					// Kept so onActivityResult can remove this row, and so the onResume that
					// follows the return skips reloading the list.
					index = position;
					PatientCaseList.PatientCase caseSel = (PatientCaseList.PatientCase) caseTreeAdapter.getItem(position);
					// Extras go as alternating key/value strings: view-detail type, the patient id
					// chosen above, the connected flag and the case id.
					ActivityUtil.showActivity(PatientDetailActivity.this,
							RecordDetailActivity.class, 2, new String[]{
									"type", String.valueOf(RecordDetailActivity.VIEW_DETAIL), "patientid",
									pid, "connected", patient.isConned, "caseid", caseSel.medicalCaseId});
				} catch (ParamOddException e) {
					e.printStackTrace();
				}
			}
		});

		chatButton = (ImageView) findViewById(R.id.chat_button);
		chatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a network, or without a hiId (null or empty), only a toast is shown and
				// no conversation is opened.
				if(!NetworkUtil.isConnected()) {
					Toast.makeText(PatientDetailActivity.this, "请检查网路是否畅通", Toast.LENGTH_LONG).show();
				}
				else {
					if (patient.hiId == null || "".equals(patient.hiId) || TextUtils.isEmpty(patient.hiId)) {
						Toast.makeText(PatientDetailActivity.this, "当前用户为非注册用户，请先让此用户注册", Toast.LENGTH_LONG).show();
					} else {
						PatientDetailActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Each inbox entry ID is split on ':' and its second part is
								// compared with hiId, so IDs need a colon; the last match wins. If
								// none match, the ID becomes "USER:" plus hiId, e.g. hiId "42"
								// gives "USER:42".
								String conversationId = "";
								List<IMInboxEntry> imInboxEntries = IMPlusSDK.getImpClient().getIMInbox()
										.getIMInboxEntryList();
								String hiId = patient.hiId;
								String currentAccount = "";
								// Read inside a try so a missing doctor record leaves
								// currentAccount empty instead of ending the click.
								try {
									if(AccountManager.shareManager().docterInfo.name != null) {
										currentAccount = AccountManager.shareManager().docterInfo.name;
									}
								} catch (Exception e) {
									System.out.print("医生名字为null");
								}
								String currentID = IMPlusSDK.getImpClient().getCurrentUserID();
								for (IMInboxEntry entry : imInboxEntries) {
									String entryHiId = entry.getID().split(":")[1];
									if (hiId.equals(entryHiId)) {
										conversationId = entry.getID();
									}
								}
								if ("".equals(conversationId)) {
									conversationId = "USER:" + patient.hiId;
								}
								Intent intent = new Intent(PatientDetailActivity.this, ConversationActivity.class);
								intent.putExtra("CONVERSATION_ID", conversationId);
								intent.putExtra("CURRENT_ACCOUNT", currentAccount);
								intent.putExtra("CURRENT_ID", currentID);
								intent.putExtra("PTIENT", patient);
								// Forwarding only while the flag is set means a second chat launch
								// from this screen carries no clock.
								if(isComFromePreview) {
									intent.putExtra("clock",mClock);
									intent.putExtra("key", "come_from_previewactivity");
									isComFromePreview = false;
								}
								startActivity(intent);
							}
						});
					}
				}
			}
		});
		
		// A consultation topic about the linked patient, in the doctor group chosen now.
		createChatView = findViewById(R.id.create_chat);
		createChatView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// pid is used without checking isConned because updateConentUI shows this view
				// only for patients whose isConned is not "0".
				bundle.putString(CreateChatFragment.PATIENT_ID_KEY, patient.pid);
				bundle.putString(CreateChatFragment.GROUP_ID_KEY, MethodUtils.getSelectedGroupId());
				TerminalActivity.showWithFragment(PatientDetailActivity.this, CreateChatFragment.class, bundle);
			}
		});

		ImageView addButton = (ImageView) findViewById(R.id.add_button);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The camera flow receives the patient through GlobalManager's shared fields, not
				// extras, so every field is set before launching; the id and connected pair
				// follows isConned as for the adapter.
				GlobalManager.getShareManager().isFromPatientDetail = true;
				if(patient.isConned.equals("1")) {
					GlobalManager.getShareManager().addPatientId = patient.pid;
					GlobalManager.getShareManager().isConnected = true;
				}
				else {
					GlobalManager.getShareManager().addPatientId = patient.fpid;
					GlobalManager.getShareManager().isConnected = false;
				}
				GlobalManager.getShareManager().patientName = patient.name;
				GlobalManager.getShareManager().patientAge = patient.age;
				GlobalManager.getShareManager().patientSex = patient.sex;
				ActivityUtil.showActivity(PatientDetailActivity.this, MyCameraActivity.class);
			}
		});
		
		relativeButton = findViewById(R.id.relative_button);
		relativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					
		    // Linking dialog: the confirm view is enabled only while the phone field holds at
		    // least one character.
		    final AlertDialog alertDialog = new AlertDialog.Builder(PatientDetailActivity.this).create();
		    View view = View.inflate(PatientDetailActivity.this,R.layout.relat_alert_layout, null);
		    alertDialog.setView(view);
		    alertDialog.show();
		        
		    final EditText telephoneText = (EditText) view.findViewById(R.id.telephone);
		    final TextView sureView = (TextView) view.findViewById(R.id.sure_button);
		    
		    telephoneText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (s.length() > 0) {
						sureView.setSelected(true);
						sureView.setEnabled(true);
					}
					else {
						sureView.setSelected(false);
						sureView.setEnabled(false);
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {}
			});

            sureView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The request links the unlinked record (fpid) to the given phone number, also
					// sending name and disease.
					final String telephone = telephoneText.getText().toString();
					NetworkProvider.reltaPatient(telephone, patient.name, patient.fpid, 
							patient.disease, ReltaData.class, new NetworkCallbackListener<ReltaData>() {
						@Override
						public void onSuccess(ReltaData response) {
							// With error 0 the returned patient replaces the current one, the
							// adapter switches to its pid, and updateConentUI swaps the link
							// button for the chat and topic views. The patient list on
							// PatientActivity's static instance is then reloaded.
							if (response != null && response.error == 0) {
								patient = response.data;
								caseTreeAdapter.pid = patient.pid;
								caseTreeAdapter.connected = true;
								updateConentUI();
								alertDialog.dismiss();
								((PatientActivity) PatientActivity.thisActivity).getPatientList();
							}
							else {
								// An empty (null) answer carries no message of its own.
								Toast.makeText(PatientDetailActivity.this, response != null ? response.errorMessage : "关联失败", Toast.LENGTH_LONG).show();
							}
						}
						@Override
						public void onFailure(String errorMsg) {
							// Transport failures only show the message; the dialog stays open for
							// another try.
							Toast.makeText(PatientDetailActivity.this, errorMsg, Toast.LENGTH_LONG).show();
						}
					});
				}
			});
		}
	});
		
		// The header is filled from the intent's patient at once, before any network result
		// arrives.
		updateConentUI();
	}
	
	/**
	 * The head picture loads only when headPic is non-empty, and a loading exception is caught so
	 * the text fields are still filled. A null disease is replaced by "" in patient itself, so the
	 * description never shows "null".
	 */
	private void updateConentUI() {
		try {
			if (patient.headPic != null && !TextUtils.isEmpty(patient.headPic)) {
				mBitmapUtils.display(headImageView, patient.headPic);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		nameTextView.setText(patient.name);
		if (patient.disease == null) {
			patient.disease = "";
		}
		describeInfoView.setText(patient.getSexString() + " " + patient.age + "岁 " + patient.disease);
		// Only "0" counts as unlinked; any other value shows the chat and topic views and hides
		// the link button.
		if (patient.isConned.equals("0")) {
			relativeButton.setVisibility(View.VISIBLE);
			chatButton.setVisibility(View.GONE);
			createChatView.setVisibility(View.GONE);
			statusImageView.setImageResource(R.mipmap.st_un_relatived);
		}
		else {
			chatButton.setVisibility(View.VISIBLE);
			createChatView.setVisibility(View.VISIBLE);
			relativeButton.setVisibility(View.GONE);
			statusImageView.setImageResource(R.mipmap.st_relatived);
		}
	}
	


	@Override
	protected void onResume() {
		super.onResume();
		// After returning from a record opened by a row click, onActivityResult has already
		// updated the list, so this pass only clears the marker.
		if (index == -1)
			getPaitentCaseListFromServer();
		else
			index = -1;
	}

	@Override
	public void onRefresh() {
		getPaitentCaseListFromServer();
	}
	
	/**
	 * Appends a {NAME, ID, TYPE "USER"} object to the JSON array stored under CONTACTS, in the
	 * preferences file named "IMSDK" plus the current user ID. An empty stored value starts a new
	 * array, and an ID already present is added again. Unparsable JSON is logged and nothing is
	 * written.
	 */
	private void addContact(String name, String id) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				"IMSDK" + IMPlusSDK.getImpClient().getCurrentUserID(), Activity.MODE_PRIVATE);
		String contactsJson = sharedPreferences.getString("CONTACTS", "");
		try {
			JSONArray contacts;
			if (TextUtils.isEmpty(contactsJson)) {
				contacts = new JSONArray();
			} else {
				contacts = new JSONArray(contactsJson);
			}
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("NAME", name);
			jsonObject.put("ID", id);
			jsonObject.put("TYPE", "USER");
			contacts.put(jsonObject);

			SharedPreferences.Editor editor = getSharedPreferences(
					"IMSDK" + IMPlusSDK.getImpClient().getCurrentUserID(), Activity.MODE_PRIVATE).edit();
			editor.putString("CONTACTS", contacts.toString()).commit();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void getPaitentCaseListFromServer() {
		String pid = patient.pid;
		// connId mirrors isConned: "0" pairs with fpid, and every other value pairs with pid and
		// "1".
		String connId = "1";
		if(patient.isConned.equals("0")) {
			pid = patient.fpid;
			connId = "0";
		}
		NetworkProvider.getPatientCaseList(pid, connId, patient.did, PatientCaseList.class, new NetworkCallbackListener<PatientCaseList>() {
			@Override
			public void onSuccess(PatientCaseList response) {
				// A non-zero error code leaves the list as it was; with error 0, an empty list
				// swaps the swipe layout for the empty view. The spinner is stopped in both cases.
				if (response != null && response.error == 0) {
					if(response.data.size() == 0) {
						mSwipeLayout.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
					else {
						mSwipeLayout.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
					}
					caseTreeAdapter.setmList(response.data);
				}	
				mSwipeLayout.setRefreshing(false);
			}

			@Override
			public void onFailure(String errorMsg) {
				mSwipeLayout.setRefreshing(false);
				MethodUtils.showToast(getResources().getString(R.string.no_network_toast), false);
			}
		});
	}
	
    @Override
    protected void setRightView() {
        super.setRightView();
		// The title's right button is hidden, but it is given the same add-record action as
		// add_button.
		mRightView.setVisibility(View.GONE);
        mRightView.setImageResource(R.mipmap.title_add);
        mRightView.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
				GlobalManager.getShareManager().isFromPatientDetail = true;
				if(patient.isConned.equals("1")) {
					GlobalManager.getShareManager().addPatientId = patient.pid;
					GlobalManager.getShareManager().isConnected = true;
				}
				else {
					GlobalManager.getShareManager().addPatientId = patient.fpid;
					GlobalManager.getShareManager().isConnected = false;
				}
				GlobalManager.getShareManager().patientName = patient.name;
				GlobalManager.getShareManager().patientAge = patient.age;
				GlobalManager.getShareManager().patientSex = patient.sex;
				ActivityUtil.showActivity(PatientDetailActivity.this, MyCameraActivity.class);
			}
		});
    }
    
    @Override
    protected void setTitle() {
    	super.setTitle();
    	// Sets the screen title text shown in the header bar.
    	mTitle.setText("详细资料");
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// The row removed is the one recorded at click time; any other result code leaves the list
    	// untouched.
    	if (resultCode == RESULT_OK) {
			caseTreeAdapter.removeObjectAtIndex(index);
		}
    }

}
