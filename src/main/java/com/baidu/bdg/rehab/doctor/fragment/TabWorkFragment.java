/*
 * Builds the work tab of the doctor app: a list of notices under a profile header, a
 * pull-to-refresh that reloads notices, doctor info and ad data, and a dialog showing a QR code
 * for the doctor's qrUrl. createView wires the views and listeners, renders the QR bitmap, then
 * starts the first notice and ad requests. The notice callback creates the footer on its first
 * success and sets it from the list size and the cached doctor's skill text. Tapping a notice
 * opens a record detail screen directly or after a patient lookup, depending on its numeric type.
 * The QR bitmap is cached in mQrCodeBitmap, and showTwoCode renders it again only if it is still
 * null.
 */
package com.baidu.bdg.rehab.doctor.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.bdg.rehab.doctor.PatientDetailActivity;
import com.baidu.bdg.rehab.doctor.R;
import com.baidu.bdg.rehab.doctor.RecordDetailActivity;
import com.baidu.bdg.rehab.doctor.adapter.MessageAdapter;
import com.baidu.bdg.rehab.doctor.data.AdData;
import com.baidu.bdg.rehab.doctor.data.HomeNoticeList;
import com.baidu.bdg.rehab.doctor.data.NDocterInfo;
import com.baidu.bdg.rehab.doctor.data.PatientMsgList;
import com.baidu.bdg.rehab.doctor.data.PatientProperty;
import com.baidu.bdg.rehab.doctor.manager.AccountManager;
import com.baidu.bdg.rehab.doctor.network.NetworkCallbackListener;
import com.baidu.bdg.rehab.doctor.network.NetworkProvider;
import com.baidu.bdg.rehab.doctor.util.ActivityUtil;
import com.baidu.bdg.rehab.doctor.util.ParamOddException;
import com.baidu.bdg.rehab.doctor.view.RoundedImageView;
import com.baidu.bdg.rehab.doctor.view.custom.FirstFootView;
import com.baidu.bdg.rehab.doctor.view.custom.FirstHeadView;
import com.baidu.bdg.rehab.doctor.view.custom.FirstNavView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.squareup.picasso.Picasso;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class TabWorkFragment extends BaseFragment implements AbsListView.OnScrollListener {
    /**
     * Side length of the QR image in dp; dpToPx turns it into the pixel size passed to the
     * encoder.
     */
    private static final int QR_IMAGE_WIDTH = 100;
    /**
     * Static handle to the most recently created instance, set in createView and never cleared in
     * this class.
     */
    public static TabWorkFragment thisFragment = null;

    /**
     * Host activity, filled from getActivity in createView before dpToPx, the QR code and the
     * click handlers use it.
     */
    private Activity mContext;
    private RelativeLayout rootView;
    private FirstHeadView mHeadView;
    private FirstFootView mFootView;
    private ListView mListView;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Cached QR image; stays null when qrUrl is null or ZXing throws a WriterException.
     */
    private Bitmap mQrCodeBitmap;
    private FirstNavView mNav;
    private MessageAdapter messageAdapter;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_tab_work, null);

        if (mContext == null) {
            mContext = getActivity();
        }
        thisFragment = this;
        mListView = (ListView) rootView.findViewById(R.id.first_list_view);
        // The header also gets a static back-reference to this fragment, so code reached from the
        // header can call back into it.
        mHeadView = new FirstHeadView(getActivity());
        FirstHeadView.thisFragment = this;
        // The header occupies list position 0, which is why the click handler below subtracts one
        // from the position.
        mListView.addHeaderView(mHeadView);

        messageAdapter = new MessageAdapter(getActivity());
        mListView.setAdapter(messageAdapter);

        // Floating nav bar laid over the list inside the root RelativeLayout, hidden until
        // onScroll finds the header scrolled far enough up.
        mNav = new FirstNavView(getActivity());
        ViewGroup.LayoutParams navParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mNav.setVisibility(View.GONE);
        rootView.addView(mNav, navParams);

        mListView.setOnScrollListener(this);

        mRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_layout);
        // A refresh starts three independent requests; only the notice request stops the spinner,
        // on both success and failure.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getDataFromServer();
                changeViewHeader();
                getAdDataFromServer();
            }
        });

        // The QR bitmap is built here, after mContext is set, because dpToPx reads display metrics
        // from it.
        int imgWidth = dpToPx(QR_IMAGE_WIDTH);
        String url = AccountManager.shareManager().docterInfo.qrUrl;
        mQrCodeBitmap = getQRCode(url, imgWidth);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the header view, adapter items start at 1
                if (position >= 1 && position <= messageAdapter.mListViewData.size()) {
                    // getItem(position - 1) turns the list position into an adapter index, so
                    // tapping position 3 reads item 2; the bound above also excludes the footer
                    // row at size + 1.
                    HashMap<String, Object> noticeData = (HashMap<String, Object>) messageAdapter.getItem(position - 1);
                    String stringType = noticeData.get("type").toString();
                    // The type is read as an object and parsed from its string form, so a value
                    // that is not an integer throws NumberFormatException here.
                    int type = Integer.parseInt(stringType);
                    HashMap<String, Object> extData = (HashMap<String, Object>) noticeData.get("ext");
                    // Types 1 to 3 open the medical record in view mode with the patient and case
                    // ids, type 5 needs a patient lookup first, and any other type does nothing.
                    if (type == 1 || type == 2 || type == 3) {
                        HashMap<String, Object> patient = (HashMap<String, Object>) extData.get("patient");
                        HashMap<String, Object> medicalCase = (HashMap<String, Object>) extData.get("medical_case");
                        String pid = patient.get("pid").toString();
                        String caseid = medicalCase.get("medical_case_id").toString();
                        try {
                            // Extras are passed as alternating key and value strings; a
                            // ParamOddException is only printed, so the tap then opens nothing.
                            ActivityUtil.showActivity(mContext, RecordDetailActivity.class, new String[]{"type", String.valueOf(RecordDetailActivity.VIEW_DETAIL), "patientid", pid, "connected", "1", "caseid", caseid});
                        } catch (ParamOddException e) {
                            e.printStackTrace();
                        }
                    } else if (type == 5) {
                        HashMap<String, Object> patient = (HashMap<String, Object>) extData.get("patient");
                        String pid = patient.get("pid").toString();
                        // Looks up the patient by pid and opens the detail screen with the first
                        // entry; a null or empty result is ignored silently.
                        NetworkProvider.getPatientMsgList(PatientMsgList.class, new NetworkCallbackListener<PatientMsgList>() {
                            @Override
                            public void onSuccess(PatientMsgList response) {
                                if (response != null && response.data != null && response.data.size() != 0) {
                                    PatientProperty data = response.data.get(0);
                                    ActivityUtil.showActivity(mContext, PatientDetailActivity.class, "data", data);
                                }
                            }

                            @Override
                            public void onFailure(String errorMsg) {
                                Toast.makeText(mContext, errorMsg, Toast.LENGTH_LONG).show();
                            }
                        }, pid);
                    }
                }
            }
        });

        // First load of notices and ads; the header is filled at once from the cached doctor info
        // and is refreshed only by a later changeViewHeader call.
        getDataFromServer();
        getAdDataFromServer();

        mHeadView.updateContent(AccountManager.shareManager().docterInfo);

        return rootView;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The header's top offset goes negative as it scrolls off the list's top edge; below -650
        // px the nav shows, so a top of -700 shows it and -300 hides it again. This runs on every
        // scroll event.
        if (mHeadView.getTop() < -650) {
            mNav.setVisibility(View.VISIBLE);
        } else {
            mNav.setVisibility(View.GONE);
        }

        Log.d("top---", mHeadView.getTop() + "");
    }

    public void showTwoCode() {
        // Renders the code again when the earlier attempt left no bitmap; if it is still null, no
        // dialog is shown.
        if (mQrCodeBitmap == null) {
            int imgWidth = dpToPx(QR_IMAGE_WIDTH);
            String url = AccountManager.shareManager().docterInfo.qrUrl;
            mQrCodeBitmap = getQRCode(url, imgWidth);
        }
        if (mQrCodeBitmap != null) {
            showQrCode(mQrCodeBitmap, AccountManager.shareManager().docterInfo);
        }
    }

    public void showQrCode(Bitmap bm, NDocterInfo.DocterInfo docterInfo) {
        // Translucent no-title theme plus a transparent window background, so only the content of
        // the qr_dialog layout is visible.
        Dialog dialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        LayoutInflater inflater = getLayoutInflater(null);
        View layout = inflater.inflate(R.layout.qr_dialog, null);
        ImageView imageView = (ImageView) layout.findViewById(R.id.qr_image);
        imageView.setImageBitmap(bm);
        if (mContext == null) {
            mContext = getActivity();
        }

        RoundedImageView avator = (RoundedImageView) layout.findViewById(R.id.avator);
        TextView name = (TextView) layout.findViewById(R.id.name);
        TextView title = (TextView) layout.findViewById(R.id.title);
        View certifyStatus = layout.findViewById(R.id.certify_status);
        View baikeStatus = layout.findViewById(R.id.baike_status);

        // An empty or null headPic falls back to the bundled default icon.
        if (TextUtils.isEmpty(docterInfo.headPic)) {
            Picasso.with(mContext).load(R.mipmap.default_icon).into(avator);
        } else {
            Picasso.with(mContext).load(docterInfo.headPic).into(avator);
        }
        name.setText(docterInfo.name);
        title.setText(docterInfo.titleName);

        // Only the exact string "1" shows a badge; any other value hides it, and a null status
        // would throw here.
        if (docterInfo.certifyStatus.equals("1")) {
            certifyStatus.setVisibility(View.VISIBLE);
        } else {
            certifyStatus.setVisibility(View.GONE);
        }
        if (docterInfo.baikeStatus.equals("1")) {
            baikeStatus.setVisibility(View.VISIBLE);
        } else {
            baikeStatus.setVisibility(View.GONE);
        }
        // When both statuses are exactly "0", no badge is shown, so the name block is centered
        // vertically; other non-"1" values hide the badges without recentering.
        if (docterInfo.baikeStatus.equals("0") && docterInfo.certifyStatus.equals("0")) {
            View layoutName = layout.findViewById(R.id.layout_linear1);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layoutName.getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            layoutName.setLayoutParams(layoutParams);
        }

        dialog.setContentView(layout);
        dialog.show();
    }

    public void changeViewHeader() {
        // Runs asynchronously: on success it replaces the shared doctor info and redraws the
        // header; failures are ignored.
        NetworkProvider.getLoginInfo(new NetworkCallbackListener<NDocterInfo>() {
            @Override
            public void onSuccess(NDocterInfo response) {
                if (response != null && response.data != null) {
                    NDocterInfo.DocterInfo docterInfo = response.data;
                    AccountManager.shareManager().docterInfo = docterInfo;
                    mHeadView.updateContent(docterInfo);
                }
            }

            @Override
            public void onFailure(String errorMsg) {

            }
        }, NDocterInfo.class);

        // This check runs right away, before the request above returns, so it uses the skill value
        // cached beforehand; the notice callback repeats it after a reload.
        if (mFootView != null) {
            if (TextUtils.isEmpty(AccountManager.shareManager().docterInfo.skill)) {
                mFootView.editView.setVisibility(View.VISIBLE);
            } else {
                mFootView.editView.setVisibility(View.GONE);
            }
        }
    }

    public void getDataFromServer() {
        NetworkProvider.getHomeNoticeList(null, 0, new NetworkCallbackListener<HomeNoticeList>() {
            @Override
            public void onSuccess(HomeNoticeList response) {
                if (response != null && response.data != null) {
                    // The footer is created on the first successful response and reused
                    // afterwards, so it is added to the list only once.
                    if (mFootView == null) {
                        mFootView = new FirstFootView(getActivity());
                        mListView.addFooterView(mFootView);
                    }
                    if (response.data.size() > 0) {
                        mFootView.otherView.setVisibility(View.GONE);

                        if (response.data.size() >= 10) {
                            mFootView.lookMore.setVisibility(View.VISIBLE);
                        } else {
                            mFootView.lookMore.setVisibility(View.GONE);
                        }
                        mFootView.lookMore.setVisibility(View.VISIBLE);
                    } else {
                        // An empty notice list shows the placeholder view and hides the look-more
                        // link.
                        mFootView.otherView.setVisibility(View.VISIBLE);
                        mFootView.lookMore.setVisibility(View.GONE);
                    }

                    // The adapter is reloaded only after the footer exists, so a list refilled
                    // from empty keeps its footer at the end.
                    messageAdapter.reloadData(response.data, true);

                    if (mFootView != null) {
                        if (TextUtils.isEmpty(AccountManager.shareManager().docterInfo.skill)) {
                            mFootView.editView.setVisibility(View.VISIBLE);
                        } else {
                            mFootView.editView.setVisibility(View.GONE);
                        }
                    }
                }
                // The spinner stops even when the response or its data is null.
                mRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(String errorMsg) {
                mRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void getAdDataFromServer() {
        NetworkProvider.getAdData(AdData.class, new NetworkCallbackListener<AdData>() {
            @Override
            public void onSuccess(AdData response) {
                Log.d("http===", response.toString());
                // The ad payload is handed to the header without a null check on the response.
                mHeadView.setAdData(response.data);
            }

            @Override
            public void onFailure(String errorMsg) {

            }
        });
    }

    @Override
    public boolean showTitleBar() {
        return false;
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void groupChange(String groupId) {
        super.groupChange(groupId);
    }

    public int dpToPx(int dp) {
        // Needs mContext to be set, since it reads the display metrics through it.
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        // density is the screen's dp scale (its density bucket over 160), so 100 dp at a density
        // of 2 gives round(100 * 2) = 200 px.
        int px = Math.round(dp * displayMetrics.density);
        return px;
    }

    /**
     * Returns null when the text is null or encoding fails, which showTwoCode takes as a signal to
     * skip the dialog.
     */
    public Bitmap getQRCode(String text, int px) {
        Bitmap bitmap = null;
        try {
            if (text != null) {
                QRCodeWriter writer = new QRCodeWriter();
                Log.d("px:", String.valueOf(px));
                Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
                // UTF-8 makes non-ASCII characters in the URL encode as UTF-8 bytes; a zero margin
                // drops the quiet-zone border so the code fills the whole square.
                hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                hints.put(EncodeHintType.MARGIN, 0);
                // ZXing scales the code modules to the requested px by px size, and falls back to
                // the code's own module count when px is smaller than that.
                BitMatrix bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, px, px, hints);
                bitmap = toBitmap(bitMatrix);
            }
        } catch (WriterException e) {
            Log.d("LOG", e.toString());
        }
        return bitmap;
    }

    /**
     * Paints every cell, black for set bits and white for clear ones, so a 200 by 200 matrix makes
     * 40,000 setPixel calls.
     */
    public static Bitmap toBitmap(BitMatrix matrix) {
        int height = matrix.getHeight();
        int width = matrix.getWidth();
        // RGB_565 has no alpha channel and uses two bytes a pixel, which is enough for pure black
        // and white.
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bmp.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bmp;
    }

}
