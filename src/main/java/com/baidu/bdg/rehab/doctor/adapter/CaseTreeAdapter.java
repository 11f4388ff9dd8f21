/*
 * Displays a patient's case records, one row per record with its creation time, up to three field
 * name/value lines, an image grid and a note on who uploaded it. A copy button puts every field of
 * the record on the clipboard, and an edit button, hidden for patient-uploaded records, opens
 * RecordDetailActivity in edit mode. Row widgets and click listeners are created once per inflated
 * view and kept in a ViewHolder; the listeners find their record through the position stored as
 * the edit button's tag, which each bind refreshes. pid and connected are read when edit is
 * clicked, so callers set them before then.
 */
package com.baidu.bdg.rehab.doctor.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.bdg.rehab.doctor.R;
import com.baidu.bdg.rehab.doctor.RecordDetailActivity;
import com.baidu.bdg.rehab.doctor.data.PatientCaseList.PatientCase;
import com.baidu.bdg.rehab.doctor.data.PatientCaseList.PatientCase.Item;
import com.baidu.bdg.rehab.doctor.util.ActivityUtil;
import com.baidu.bdg.rehab.doctor.util.DateUtil;
import com.baidu.bdg.rehab.doctor.util.MethodUtils;
import com.baidu.bdg.rehab.doctor.util.ParamOddException;
import com.baidu.bdg.rehab.doctor.view.NestGridView;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;

/**
 * 病例记录
 */
public class CaseTreeAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<PatientCase> mList = new ArrayList<PatientCase>();
    private BitmapUtils mBitmapUtils;
    /**
     * Passed to the edit screen as "1" or "0" under the key "connected".
     */
    public boolean connected;
    /**
     * Sent as the "patientid" extra when a record is edited.
     */
    public String pid;

    public CaseTreeAdapter(Context context) {
        mContext = context;
        mBitmapUtils = new BitmapUtils(mContext);
    }

    /**
     * Copies the records into the adapter's own list, so later changes to the caller's list don't
     * touch the rows; the argument must be non-null for addAll.
     */
    public void setmList(ArrayList<PatientCase> list) {
        mList.clear();
        mList.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * The index must be within the list or ArrayList throws IndexOutOfBoundsException.
     */
    public void removeObjectAtIndex(int index) {
        mList.remove(index);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end give null instead of an exception.
        if (position < getCount()) {
            return mList.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        PatientCase patientCase = mList.get(position);
        // Only a newly inflated view gets a holder and listeners; a recycled view keeps them and
        // is just rebound below.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.case_tree_item, null);
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.dateText = (TextView) convertView.findViewById(R.id.case_time);
            viewHolder.key1 = (TextView) convertView.findViewById(R.id.key1);
            viewHolder.key2 = (TextView) convertView.findViewById(R.id.key2);
            viewHolder.key3 = (TextView) convertView.findViewById(R.id.key3);
            viewHolder.value1 = (TextView) convertView.findViewById(R.id.value1);
            viewHolder.value2 = (TextView) convertView.findViewById(R.id.value2);
            viewHolder.value3 = (TextView) convertView.findViewById(R.id.value3);
            viewHolder.v1 = convertView.findViewById(R.id.linear1);
            viewHolder.v2 = convertView.findViewById(R.id.linear2);
            viewHolder.v3 = convertView.findViewById(R.id.linear3);
            viewHolder.imageText= (TextView) convertView.findViewById(R.id.image_text);
            viewHolder.whoText = (TextView) convertView.findViewById(R.id.who_up);
            viewHolder.copyView = (ImageView) convertView.findViewById(R.id.copy);
            viewHolder.copyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The record is looked up at click time from the edit button's tag, so a
                    // recycled row copies the record it currently shows. editView is assigned a
                    // few lines below, which works because it is read only when clicked.
                    int position = (int) viewHolder.editView.getTag();
                    PatientCase cur = mList.get(position);
                    String content = "";
                    if (cur.items != null) {
                        for (int i = 0; i < cur.items.size(); ++i) {
                            // Type "3" fields are appended as bare content, others as
                            // "name:content" plus a newline; e.g. a type "1" field 诊断 with content
                            // X followed by a type "3" field with content Y gives "诊断:X\nY".
                            if (cur.items.get(i).fieldType.equals("3"))
                                content+= cur.items.get(i).getConent();
                            else {
                                content+= cur.items.get(i).fieldName;
                                content+= ":";
                                content+= cur.items.get(i).getConent();
                                content+= "\n";
                            }

                        }
                    }
                    ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData myClip;
                    // "text" is only the clip's label; the built content is what gets pasted.
                    myClip = ClipData.newPlainText("text", content);
                    cmb.setPrimaryClip(myClip);
                    MethodUtils.showToast("内容已复制", false);
                }
            });
            viewHolder.editView = (ImageView) convertView.findViewById(R.id.edit);
            viewHolder.editView.setTag(position);
            viewHolder.editView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Same tag lookup as the copy button, so the edit targets the record
                        // currently bound to this row.
                        int position = (int) viewHolder.editView.getTag();
                        ActivityUtil.showActivity(mContext, RecordDetailActivity.class,
                                "type", String.valueOf(RecordDetailActivity.EDIT_DETAIL),
                                "patientid", pid,
                                "caseid", mList.get(position).medicalCaseId,
                                "connected", connected?"1":"0");
                    } catch (ParamOddException e) {
                        e.printStackTrace();
                    }
                }
            });
            viewHolder.gridView = (NestGridView) convertView.findViewById(R.id.image_grid);
            // Each row keeps one GridImageAdapter for its lifetime; binding only swaps its image
            // list.
            viewHolder.gridView.setAdapter(new GridImageAdapter(mContext));
            // Set non-clickable, unpressed and disabled, so the grid only shows images.
            viewHolder.gridView.setClickable(false);
            viewHolder.gridView.setPressed(false);
            viewHolder.gridView.setEnabled(false);
            viewHolder.imageContentView = convertView.findViewById(R.id.image_content);
            convertView.setTag(viewHolder);
        }

        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        // Refreshed on every bind because both listeners read it; without this a recycled row
        // would act on the record it was first built for.
        viewHolder.editView.setTag(position);
        // createAt holds seconds and is scaled to milliseconds for formatting, e.g. "60" becomes
        // 60000; it must parse as a long.
        long timeStamp = Long.parseLong(patientCase.createAt.toString()) * 1000;
        viewHolder.dateText.setText(DateUtil.formatTimeMM(timeStamp));
        GridImageAdapter adapter = (GridImageAdapter) viewHolder.gridView.getAdapter();
        adapter.setImageList(patientCase.images);
        // images must be non-null; an empty list hides the whole image area.
        if (patientCase.images.size() == 0)
            viewHolder.imageContentView.setVisibility(View.GONE);
        else
            viewHolder.imageContentView.setVisibility(View.VISIBLE);
        // Only the first three items get rows; any further items appear only in the copied text.
        Item item1, item2, item3;
        item1 = item2 = item3 = null;
        // With no items (none, or none sent), the three text rows are hidden and the label reads
        // "图片记录:" above the images.
        if (patientCase.items == null || patientCase.items.size() == 0) {
            viewHolder.v1.setVisibility(View.GONE);
            viewHolder.v2.setVisibility(View.GONE);
            viewHolder.v3.setVisibility(View.GONE);
            viewHolder.imageText.setText("图片记录:");
            viewHolder.imageText.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the label's space; its text is overwritten by each present item's
            // name below but stays hidden.
            viewHolder.imageText.setVisibility(View.INVISIBLE);
            if (patientCase.items.size() > 0)
                item1 = patientCase.items.get(0);
            if (patientCase.items.size() > 1)
                item2 = patientCase.items.get(1);
            if (patientCase.items.size() > 2)
                item3 = patientCase.items.get(2);
            if (item1 != null) {
                viewHolder.v1.setVisibility(View.VISIBLE);
                viewHolder.key1.setText(item1.fieldName + ":");
                viewHolder.value1.setText(item1.getConent());
                viewHolder.imageText.setText(item1.fieldName + ":");
            } else
                viewHolder.v1.setVisibility(View.GONE);

            if (item2 != null) {
                viewHolder.v2.setVisibility(View.VISIBLE);
                viewHolder.key2.setText(item2.fieldName + ":");
                viewHolder.value2.setText(item2.getConent());
                viewHolder.imageText.setText(item2.fieldName + ":");
            } else
                viewHolder.v2.setVisibility(View.GONE);


            if (item3 != null) {
                viewHolder.v3.setVisibility(View.VISIBLE);
                viewHolder.key3.setText(item3.fieldName + ":");
                viewHolder.value3.setText(item3.getConent());
                viewHolder.imageText.setText(item3.fieldName + ":");
            } else
                viewHolder.v3.setVisibility(View.GONE);
        }

        // "1" marks a record the patient uploaded: edit is hidden and the note says so; any other
        // value shows the edit button.
        if(patientCase.creater.equals("1")) {
            viewHolder.editView.setVisibility(View.GONE);
            viewHolder.whoText.setText("该记录是患者上传");
        }
        else {
            viewHolder.editView.setVisibility(View.VISIBLE);
            viewHolder.whoText.setText("该记录由您上传");
        }
        return convertView;
    }

    /**
     * v1 to v3 are the containers of the three key/value rows and are shown or hidden as a whole.
     */
    private class ViewHolder {
        TextView dateText;
        TextView key1;
        TextView value1;
        TextView key2;
        TextView value2;
        TextView key3;
        TextView value3;
        TextView imageText;
        ImageView editView;
        ImageView copyView;
        View v1, v2, v3;
        View imageContentView;
        NestGridView gridView;
        TextView whoText;
    }

}
