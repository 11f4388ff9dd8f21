/*
 * Feeds a ListView with notice rows, each a HashMap<String, Object> whose "type" string picks one
 * of three layouts: patient-case notices (types 1 to 3), patient-link notices (type 5) and a plain
 * layout for every other type. Callers replace or extend mListViewData through reloadData and
 * switch selection mode with startEdit, and both redraw the list. getView asks getItemViewType for
 * the layout, reuses the recycled row's holder from its tag, then copies fields from the row map
 * and its nested "ext" map into the views. The edit flag is shared by all rows and decides whether
 * each row shows its select button.
 */
package com.baidu.bdg.rehab.doctor.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.bdg.rehab.doctor.R;
import com.baidu.bdg.rehab.doctor.util.DateUtil;
import com.baidu.bdg.rehab.doctor.view.RoundedImageView;
import com.lidroid.xutils.BitmapUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageAdapter extends BaseAdapter {

    /**
     * Values of a notice's "type" field once parsed as an int; getItemViewType groups them into
     * three row layouts, and NOTICE_SYSTEM, NOTICE_WELCOME and NOTICE_BELL share the last one with
     * any value not listed here.
     */
    public final static int NOTICE_UPLOAD = 1;
    public final static int NOTICE_UPLOAD2 = 2;
    public final static int NOTICE_UPLOAD3 = 3;
    public final static int NOTICE_SYSTEM = 4;
    public final static int NOTICE_ASSOCIATE = 5;
    public final static int NOTICE_WELCOME = 6;
    public final static int NOTICE_BELL = 7;

    /**
     * Rows in display order; each map needs a decimal "type" string plus the keys getView reads
     * for its layout, while "isSelected" is optional and read only in edit mode.
     */
    public ArrayList<HashMap<String, Object>> mListViewData = new ArrayList<>();
    private Context mContext;
    private BitmapUtils mBitmapUtils;
    /**
     * When true, every row shows its select button; changed only through startEdit.
     */
    private boolean isEditing = false;

    public MessageAdapter(Context context) {
        mContext = context;
        mBitmapUtils = new BitmapUtils(context);
    }

    /**
     * With isRefresh the current rows are dropped first, so the list shows only the new batch;
     * otherwise the batch is appended, e.g. 20 shown plus 10 loaded gives 30. Elements of list
     * must be HashMap<String, Object> rows, because getItemViewType and getView read them as such.
     */
    public void reloadData(ArrayList list, boolean isRefresh) {
        if (isRefresh) {
            mListViewData.clear();
        }
        mListViewData.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Redraws every row so the select buttons appear or vanish together; which rows are selected
     * is kept in each row's "isSelected" entry, not here.
     */
    public void startEdit(boolean isEdit) {
        isEditing = isEdit;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mListViewData.size();
    }

    @Override
    public Object getItem(int position) {
        return mListViewData.get(position);
    }

    /**
     * The id is just the row's current position, so it changes when rows are inserted before it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Must equal the number of distinct values getItemViewType returns (0, 1 and 2), so ListView
     * keeps separate recycle pools and getView only receives a convertView of the matching layout.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // The type is stored as a string: "2" parses to 2 and maps to 0, "5" maps to 1, and "4" or
        // "7" fall through to 2.
        String stringType = (String) mListViewData.get(position).get("type");
        int type = Integer.parseInt(stringType);
        if (type == NOTICE_UPLOAD || type == NOTICE_UPLOAD2 || type == NOTICE_UPLOAD3) {
            return 0;
        } else if (type == NOTICE_ASSOCIATE) {
            return 1;
        }
        return 2;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The view type also fixes which holder class the recycled row's tag holds, so the casts
        // of getTag below hold only because getViewTypeCount keeps the pools apart.
        final int type = getItemViewType(position);
        final HashMap<String, Object> noticeData = mListViewData.get(position);
        if (type == 0) {
            final CaseViewHolder viewHolder;
            // A new row looks up its child views once and stores them as its tag; later bindings
            // of a recycled row reuse them.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.msg_type_case, parent, false);
                viewHolder = new CaseViewHolder();
                viewHolder.mProfile = (RoundedImageView) convertView.findViewById(R.id.head_image);
                viewHolder.mNameText = (TextView) convertView.findViewById(R.id.user_name);
                viewHolder.mPatientDescText = (TextView) convertView.findViewById(R.id.patient_desc);
                viewHolder.mDescText = (TextView) convertView.findViewById(R.id.simple_desc);
                viewHolder.mTimeText = (TextView) convertView.findViewById(R.id.msg_time);
                viewHolder.flagImageView = (ImageView) convertView.findViewById(R.id.first_flag);
                viewHolder.statusImageView = (ImageView) convertView.findViewById(R.id.read_status);
                viewHolder.selectImageView = (ImageView) convertView.findViewById(R.id.select_button);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (CaseViewHolder) convertView.getTag();
            }
            try {
                // Case notices carry patient and medical_case maps inside "ext", and the disease
                // text comes from medical_case.
                HashMap extData = (HashMap) noticeData.get("ext");
                HashMap patient = (HashMap) extData.get("patient");
                HashMap medicalCase = (HashMap) extData.get("medical_case");

                // 头像
                String headPic = patient.get("head_pic").toString();
                if (!TextUtils.isEmpty(headPic)) {
                    // Picasso loads in the background; onError puts the default icon in place of a
                    // failed photo, and onSuccess has nothing to do because Picasso has already
                    // set the image.
                    Picasso.with(mContext).load(headPic).into(viewHolder.mProfile, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            viewHolder.mProfile.setImageResource(R.mipmap.default_icon);
                        }
                    });
                } else {
                    // A load still under way for the row's earlier patient would cover the icon.
                    Picasso.with(mContext).cancelRequest(viewHolder.mProfile);
                    viewHolder.mProfile.setImageResource(R.mipmap.default_icon);
                }

                // 姓名
                viewHolder.mNameText.setText(patient.get("name").toString());
                // 患者描述信息
                String sex = "男";
                // Sex "0" shows 女, any other value shows 男.
                if (patient.get("sex").toString().equals("0")) {
                    sex = "女";
                }

                // E.g. sex "0" and age 62 give "女 62岁 " followed by the disease text.
                viewHolder.mPatientDescText.setText(sex + " " +
                        patient.get("age").toString() + "岁 " +
                        medicalCase.get("disease").toString());

                // 需要处理的问题描述
                viewHolder.mDescText.setText(noticeData.get("title").toString());
                // 描述信息最新的时间
                long time = Long.parseLong(noticeData.get("create_at").toString()) * 1000L;
                // create_at holds seconds and is scaled to milliseconds just above, e.g.
                // 1500000000 becomes 1500000000000, before DateUtil formats it.
                viewHolder.mTimeText.setText(DateUtil.formatTimeMM(time));
                // 置状态
                if (noticeData.get("status").toString().equals("0")) {
                    // Status "0" shows the read_status image and any other value hides it; both
                    // branches are set so a recycled row never keeps the previous row's state.
                    viewHolder.statusImageView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.statusImageView.setVisibility(View.GONE);
                }
                // In edit mode a missing or "0" isSelected leaves the button unselected and any
                // other value selects it; outside edit mode the button is hidden whatever
                // isSelected holds.
                if(isEditing){
                    viewHolder.selectImageView.setVisibility(View.VISIBLE);
                    Object object=noticeData.get("isSelected");
                    if(object==null){
                        viewHolder.selectImageView.setSelected(false);
                    }else if(object.toString().equals("0")){
                        viewHolder.selectImageView.setSelected(false);
                    }else{
                        viewHolder.selectImageView.setSelected(true);
                    }
                }else{
                    viewHolder.selectImageView.setVisibility(View.GONE);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else if (type == 1) {
            final RelaViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.msg_type_rela, parent, false);
                viewHolder = new RelaViewHolder();
                viewHolder.mProfile = (RoundedImageView) convertView.findViewById(R.id.head_image);
                viewHolder.mNameText = (TextView) convertView.findViewById(R.id.user_name);
                viewHolder.mPatientDescText = (TextView) convertView.findViewById(R.id.patient_desc);
                viewHolder.flagImageView = (ImageView) convertView.findViewById(R.id.first_flag);
                viewHolder.statusImageView = (ImageView) convertView.findViewById(R.id.read_status);
                viewHolder.selectImageView = (ImageView) convertView.findViewById(R.id.select_button);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (RelaViewHolder) convertView.getTag();
            }

            try {
                // Link notices take the disease from ext.conn instead of a medical_case map, and
                // this layout shows no title or time.
                HashMap extData = (HashMap) noticeData.get("ext");
                HashMap patient = (HashMap) extData.get("patient");
                HashMap conn = (HashMap) extData.get("conn");

                // 头像
                String headPic = patient.get("head_pic").toString();
                // As for an upload notice, an empty head_pic shows the default icon: Picasso
                // rejects an empty path.
                if (!TextUtils.isEmpty(headPic)) {
                    Picasso.with(mContext).load(headPic).into(viewHolder.mProfile, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            viewHolder.mProfile.setImageResource(R.mipmap.default_icon);
                        }
                    });
                } else {
                    Picasso.with(mContext).cancelRequest(viewHolder.mProfile);
                    viewHolder.mProfile.setImageResource(R.mipmap.default_icon);
                }
                // 姓名
                viewHolder.mNameText.setText(patient.get("name").toString());
                // 患者描述信息
                String sex = "男";
                if (patient.get("sex").toString().equals("0")) {
                    sex = "女";
                }

                viewHolder.mPatientDescText.setText(sex + " " +
                        patient.get("age").toString() + "岁 " +
                        conn.get("disease").toString());

                // 置状态
                if (noticeData.get("status").toString().equals("0")) {
                    viewHolder.statusImageView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.statusImageView.setVisibility(View.GONE);
                }
                if(isEditing){
                    viewHolder.selectImageView.setVisibility(View.VISIBLE);
                    Object object=noticeData.get("isSelected");
                    if(object==null){
                        viewHolder.selectImageView.setSelected(false);
                    }else if(object.toString().equals("0")){
                        viewHolder.selectImageView.setSelected(false);
                    }else{
                        viewHolder.selectImageView.setSelected(true);
                    }
                }else{
                    viewHolder.selectImageView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            SystemViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.msg_type_system, parent, false);
                viewHolder = new SystemViewHolder();
                viewHolder.mHeadImage = (ImageView) convertView.findViewById(R.id.sys_icon);
                viewHolder.mTitleText = (TextView) convertView.findViewById(R.id.sys_title);
                viewHolder.mDetailText = (TextView) convertView.findViewById(R.id.sys_desc);
                viewHolder.mSubDetailText = (TextView) convertView.findViewById(R.id.sys_sub_desc);
                viewHolder.flagImageView = (ImageView) convertView.findViewById(R.id.first_flag);
                viewHolder.statusImageView = (ImageView) convertView.findViewById(R.id.read_status);
                viewHolder.selectImageView = (ImageView) convertView.findViewById(R.id.select_button);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (SystemViewHolder) convertView.getTag();
            }
            // The plain layout shows only the notice title and ext.content, so these rows need no
            // patient data.
            try {
                // get data
                HashMap extData = (HashMap) noticeData.get("ext");
                // 系统消息标题
                viewHolder.mDetailText.setText(noticeData.get("title").toString());
                // 系统消息正文
                viewHolder.mSubDetailText.setText(extData.get("content").toString());
                // 置状态
                if (noticeData.get("status").toString().equals("0")) {
                    viewHolder.statusImageView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.statusImageView.setVisibility(View.GONE);
                }
                if(isEditing){
                    viewHolder.selectImageView.setVisibility(View.VISIBLE);
                    Object object=noticeData.get("isSelected");
                    if(object==null){
                        viewHolder.selectImageView.setSelected(false);
                    }else if(object.toString().equals("0")){
                        viewHolder.selectImageView.setSelected(false);
                    }else{
                        viewHolder.selectImageView.setSelected(true);
                    }
                }else{
                    viewHolder.selectImageView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return convertView;
    }

    /**
     * Child views of the case layout, kept as the row's tag so rebinding skips findViewById.
     */
    private class CaseViewHolder {
        public RoundedImageView mProfile;
        public TextView mNameText;
        public TextView mPatientDescText;
        public TextView mDescText;
        public TextView mTimeText;
        public ImageView statusImageView;
        public ImageView flagImageView;
        public ImageView selectImageView;
    }

    /**
     * Child views of the link layout; like the case holder but without title and time.
     */
    private class RelaViewHolder {
        public RoundedImageView mProfile;
        public TextView mNameText;
        public TextView mPatientDescText;
        public ImageView statusImageView;
        public ImageView flagImageView;
        public ImageView selectImageView;
    }

    /**
     * Child views of the plain layout used by every type that is not a case or link notice.
     */
    private class SystemViewHolder {
        public ImageView mHeadImage;
        public TextView mTitleText;
        public TextView mDetailText;
        public TextView mSubDetailText;
        public ImageView statusImageView;
        public ImageView flagImageView;
        public ImageView selectImageView;
    }

}
