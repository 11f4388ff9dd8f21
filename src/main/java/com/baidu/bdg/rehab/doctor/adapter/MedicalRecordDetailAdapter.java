/*
 * Builds a list of editable or read-only rows for a medical record's fields plus one picture row,
 * and writes every edit back into the objects it was given. updateData creates all row views at
 * once and getView just returns them, so the list never recycles rows. Field type picks the row:
 * "3" a table of paired cells, "1" a date picker, "4" a sex picker, anything else a free text box,
 * and in view mode all non-table fields become plain labels. The picture row holds a nested grid
 * whose last cell, when editing, starts an image chooser for result.
 */
package com.baidu.bdg.rehab.doctor.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.bdg.rehab.doctor.R;
import com.baidu.bdg.rehab.doctor.TerminalActivity;
import com.baidu.bdg.rehab.doctor.data.CaseItemData;
import com.baidu.bdg.rehab.doctor.fragment.PhotoViewPagerFragment;
import com.baidu.bdg.rehab.doctor.view.photogallery.MediaChoseActivity;
import com.lidroid.xutils.BitmapUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * 病历详情的字段列表：日期、文本、性别、表格，最后是单据图片。
 * pageType is RecordDetailActivity's page type: 1 OCR result, 2 view, 3 edit, 4 manual. Only 2
 * is read-only. Edits are written straight into the CaseItemData objects (and the table maps)
 * handed in, so the caller saves the same lists it passed.
 */
public class MedicalRecordDetailAdapter extends BaseAdapter {

    private static final int VIEW_DETAIL = 2;

    /**
     * RecordDetailActivity.onActivityResult handles this request code and calls updateData with
     * the new pictures.
     */
    private static final int SELECT_PIC = 1;

    /**
     * The chosen label itself becomes the field value, so a sex field holds "男" or "女" after a
     * pick.
     */
    private static final String[] SEX_ITEMS = {"男", "女"};

    private Context mContext;
    private LayoutInflater mInflater;
    private BitmapUtils mBitmapUtils;
    /**
     * The caller's list, not a copy; text watchers and pickers change its items in place.
     */
    private ArrayList<CaseItemData> mList;
    /**
     * The caller's list, read live by the picture grid on every count and bind.
     */
    private ArrayList<String> mPicList;
    /**
     * May be null; then tapping a picture while editing does nothing.
     */
    private ImageView mBigImageView;
    private boolean isEdit;

    /**
     * One view per row, built in updateData. The rows hold EditTexts, so they are kept rather
     * than recycled: a recycled row would carry its text watcher to another field.
     */
    private ArrayList<View> mViews = new ArrayList<View>();

    public MedicalRecordDetailAdapter(Context context, ArrayList<CaseItemData> list, ArrayList<String> pics,
                                      ImageView bigImageView, int pageType) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mBitmapUtils = new BitmapUtils(context);
        mBigImageView = bigImageView;
        // isEdit is fixed here; updateData never changes it, so switching between viewing and
        // editing needs a new adapter.
        isEdit = pageType != VIEW_DETAIL;
        // Builds the first rows; caseType is passed as 0 since it does not change the rows.
        updateData(list, pics, 0);
    }

    /**
     * A null pics list shows no picture row; an empty one shows only the add button when
     * editing. caseType is the record's 单据类型; the rows depend on the field types alone.
     */
    public void updateData(ArrayList<CaseItemData> list, ArrayList<String> pics, int caseType) {
        mList = list;
        mPicList = pics;
        // Old row views are dropped, together with their text watchers, before rebuilding.
        mViews.clear();
        if (mList != null) {
            for (int i = 0; i < mList.size(); i++) {
                // Views follow mList order, so row i matches field i and getItem can index mList
                // directly.
                mViews.add(createItemView(mList.get(i)));
            }
        }
        // The picture row always comes last, after every field row.
        if (mPicList != null && (isEdit || mPicList.size() > 0)) {
            mViews.add(createPicView());
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public Object getItem(int position) {
        // The picture row has no field behind it.
        return (mList != null && position < mList.size()) ? mList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Ignore tells the ListView not to recycle these rows, so each position always shows its
        // own prebuilt view.
        return AdapterView.ITEM_VIEW_TYPE_IGNORE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored; the prebuilt row for this position is returned every time.
        return mViews.get(position);
    }

    private View createItemView(final CaseItemData item) {
        // Tables are checked first and handle view mode themselves in bindCell, so they never fall
        // into the read-only label branch.
        if ("3".equals(item.fieldType)) {
            return createTableView(item);
        }
        if (!isEdit) {
            View view = mInflater.inflate(R.layout.medical_record_detail_item, null);
            ((TextView) view.findViewById(R.id.key_string)).setText(item.fieldName);
            ((TextView) view.findViewById(R.id.contents)).setText(getText(item.fieldValue));
            return view;
        }
        if ("1".equals(item.fieldType) || "4".equals(item.fieldType)) {
            // 日期和性别不用键盘输入，点击后选择
            View view = mInflater.inflate(R.layout.layout_ocr_item_no_edit, null);
            ((TextView) view.findViewById(R.id.key_string)).setText(item.fieldName);
            // Final so the click handler can update the shown value after a pick.
            final TextView valueView = (TextView) view.findViewById(R.id.value_string);
            valueView.setText(getText(item.fieldValue));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The date or sex choice is made on each click from item.fieldType, so both
                    // types share one listener.
                    if ("1".equals(item.fieldType)) {
                        showDatePicker(item, valueView);
                    } else {
                        showSexPicker(item, valueView);
                    }
                }
            });
            return view;
        }
        View view = mInflater.inflate(R.layout.layout_ocr_item, null);
        ((TextView) view.findViewById(R.id.key_string)).setText(item.fieldName);
        EditText valueView = (EditText) view.findViewById(R.id.value_string);
        valueView.setText(getText(item.fieldValue));
        // Every keystroke replaces item.fieldValue with the full text as a String, whatever object
        // was there before.
        valueView.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                item.fieldValue = s.toString();
            }
        });
        return view;
    }

    /**
     * A type "3" field holds a list of maps {field_name, field_value, field_type}; each child row
     * shows two of them side by side.
     */
    private View createTableView(CaseItemData item) {
        View view = mInflater.inflate(R.layout.layout_ocr_table, null);
        ((TextView) view.findViewById(R.id.key_string)).setText(item.fieldName);
        LinearLayout tableLayout = (LinearLayout) view.findViewById(R.id.layout_table);
        // A value that is not a list leaves the table with only its heading.
        if (item.fieldValue instanceof ArrayList) {
            ArrayList<Map<String, Object>> rows = (ArrayList<Map<String, Object>>) item.fieldValue;
            // Cells are laid out two per child row; five cells, for example, give rows with cells
            // 0-1, 2-3 and 4, the last with its right side hidden.
            for (int i = 0; i < rows.size(); i += 2) {
                View child = mInflater.inflate(R.layout.layout_ocr_table_child, tableLayout, false);
                bindCell(rows.get(i), (TextView) child.findViewById(R.id.key_string_1),
                        (EditText) child.findViewById(R.id.value_string_1));
                if (i + 1 < rows.size()) {
                    bindCell(rows.get(i + 1), (TextView) child.findViewById(R.id.key_string_2),
                            (EditText) child.findViewById(R.id.value_string_2));
                } else {
                    // An odd last cell keeps the left column only.
                    child.findViewById(R.id.center_img).setVisibility(View.INVISIBLE);
                    // INVISIBLE rather than GONE still reserves the right column's space in the
                    // layout.
                    child.findViewById(R.id.key_string_2).setVisibility(View.INVISIBLE);
                    child.findViewById(R.id.value_string_2).setVisibility(View.INVISIBLE);
                }
                tableLayout.addView(child);
            }
        }
        return view;
    }

    private void bindCell(final Map<String, Object> cell, TextView keyView, EditText valueView) {
        // Map values go through getText, so a missing key shows as empty.
        keyView.setText(getText(cell.get("field_name")));
        valueView.setText(getText(cell.get("field_value")));
        if (isEdit) {
            valueView.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // Writes into the same map held in item.fieldValue, so the table edit reaches
                    // the caller's data.
                    cell.put("field_value", s.toString());
                }
            });
        } else {
            // Read-only cells are disabled and lose their edit background so they look like plain
            // text.
            valueView.setEnabled(false);
            valueView.setBackgroundResource(0);
        }
    }

    private View createPicView() {
        View view = mInflater.inflate(R.layout.medical_record_detail_item_pic, null);
        GridView gridView = (GridView) view.findViewById(R.id.grid_pic);
        // PicAdapter reads mPicList directly rather than a copy.
        gridView.setAdapter(new PicAdapter());
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any position at or past the picture count can only be the add cell, so it opens
                // the chooser.
                if (position < mPicList.size()) {
                    if (!isEdit) {
                        // 查看时从点击的那张起，左右滑动浏览本单据的全部大图
                        Bundle bundle = new Bundle();
                        // The viewer gets a copied array of paths and the tapped index as its
                        // starting page.
                        bundle.putStringArray("data", mPicList.toArray(new String[mPicList.size()]));
                        bundle.putInt("index", position);
                        TerminalActivity.showWithFragment(mContext, PhotoViewPagerFragment.class, bundle);
                    } else if (mBigImageView != null) {
                        // 编辑时点击图片显示大图，再点大图隐藏（RecordDetailActivity）
                        mBitmapUtils.display(mBigImageView, mPicList.get(position));
                        mBigImageView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // mContext must be an Activity here, because the chooser is started for a
                    // result through it.
                    Intent intent = new Intent(mContext, MediaChoseActivity.class);
                    intent.putExtra("chose_mode", 1);
                    ((Activity) mContext).startActivityForResult(intent, SELECT_PIC);
                }
            }
        });
        return view;
    }

    private void showDatePicker(final CaseItemData item, final TextView valueView) {
        LinearLayout dateTimeLayout = (LinearLayout) View.inflate(mContext, R.layout.date_time_picker, null);
        final DatePicker datePicker = (DatePicker) dateTimeLayout.findViewById(R.id.datepicker);
        // The same pattern parses the old value and formats the new one, so stored dates stay
        // yyyy-MM-dd.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        // The value is shown as yyyy-MM-dd; anything else starts the picker at today.
        String value = getText(item.fieldValue);
        if (!TextUtils.isEmpty(value)) {
            try {
                Date date = dateFormat.parse(value);
                calendar.setTime(date);
            } catch (ParseException e) {
                // On a parse failure the calendar keeps today's date.
                e.printStackTrace();
            }
        }
        // DatePicker months are zero-based like Calendar.MONTH, so the values pass through
        // unchanged.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), null);
        new AlertDialog.Builder(mContext).setTitle(item.fieldName)
                .setView(dateTimeLayout).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Calendar calendar = Calendar.getInstance();
                        // Only the date part is set; the format drops the time of day, so the
                        // current hour does not matter.
                        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                        item.fieldValue = dateFormat.format(calendar.getTime());
                        // The value was just set to a String above, so the cast holds.
                        valueView.setText((String) item.fieldValue);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void showSexPicker(final CaseItemData item, final TextView valueView) {
        // No cancel button: choosing an item sets the value and closes the list, while backing out
        // leaves the value unchanged.
        new AlertDialog.Builder(mContext).setTitle(item.fieldName)
                .setItems(SEX_ITEMS, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        item.fieldValue = SEX_ITEMS[which];
                        valueView.setText(SEX_ITEMS[which]);
                    }
                })
                .show();
    }

    /**
     * null and the text "null" show as empty.
     */
    private String getText(Object value) {
        // equals means only the String "null" matches; any other object is shown with
        // String.valueOf.
        if (value == null || "null".equals(value)) {
            return "";
        }
        return String.valueOf(value);
    }

    /**
     * 单据图片，编辑时最后一格为添加按钮
     */
    private class PicAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // In edit mode one extra cell follows the pictures for the add button.
            return isEdit ? mPicList.size() + 1 : mPicList.size();
        }

        @Override
        public Object getItem(int position) {
            return position < mPicList.size() ? mPicList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is a picture cell, type 1 the add cell; with two types declared, a recycled
            // view always has the layout for its position.
            return position < mPicList.size() ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < mPicList.size()) {
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.layout_pic, parent, false);
                }
                ImageView imageView = (ImageView) convertView.findViewById(R.id.imageview);
                mBitmapUtils.display(imageView, mPicList.get(position));
            } else if (convertView == null) {
                // The add cell has nothing to bind, so a recycled one is returned as it is.
                convertView = mInflater.inflate(R.layout.layout_add_pic, parent, false);
            }
            return convertView;
        }
    }

    /**
     * Leaves only afterTextChanged for subclasses, the one callback the watchers here use.
     */
    private abstract static class SimpleTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
