/*
 * Shows a photographed medical record while it is sent for OCR, brightening the picture from the
 * top down as a progress sweep. After that it opens the recognized record or shows a failure panel
 * with retake and save options. onCreate decodes the file, starts the spinning rings and calls
 * uploadImageToOcr, which fires the request and the first frame of the sweep. The request callback
 * reports through setOCRStatus, and handler message 101 advances curPercent by 2 every 50 ms. The
 * sweep pauses at 90 until a result has arrived, and handelView acts on ocrStatus only once the
 * sweep reaches 100.
 */
package com.baidu.bdg.rehab.doctor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.bdg.rehab.doctor.data.ErrorInfo;
import com.baidu.bdg.rehab.doctor.data.MedicalCase;
import com.baidu.bdg.rehab.doctor.fragment.TabWorkFragment;
import com.baidu.bdg.rehab.doctor.manager.GlobalManager;
import com.baidu.bdg.rehab.doctor.network.NetworkCallbackListener;
import com.baidu.bdg.rehab.doctor.network.NetworkProvider;
import com.baidu.bdg.rehab.doctor.util.ActivityCollector;
import com.baidu.bdg.rehab.doctor.util.ActivityUtil;
import com.baidu.bdg.rehab.doctor.util.MethodUtils;

import java.io.File;
import java.util.ArrayList;

public class OCRImageActivity extends Activity {
    /**
     * Values for ocrStatus; setOCRStatus counts any value above OCR_INIT as a returned request.
     */
    private static final int OCR_INIT = 0;
    private static final int OCR_SUCCESS = 1;
    private static final int OCR_FAILED = 2;
    private static final int OCR_NETWORK_ERROR = 3;

    private static final int PATIENT_PAGE = 21;
    private static final int DETAIL_PAGE = 22;

    private ImageView contentImageView;// 获取到病例图片的View
    private LinearLayout layoutOCRing;
    private LinearLayout layoutOCRFailed;
    private LinearLayout layoutOCRNetworkError;
    private TextView saveImageToList;
    private Animation mAnimationClockwise;
    private Animation mAnimationAntiClockwise;
    private ImageView mImgOCROutter;
    private ImageView mImgOCRInner;
    /**
     * Path taken from the "fileName" extra; the same file is decoded, uploaded to OCR and passed
     * on when the picture is saved to a record.
     */
    private String mPicPath;
    private Bitmap srcBitmap;// 源始图片
    /**
     * Mutable ARGB_8888 bitmap the size of srcBitmap, drawn through dstCanvas; every frame redraws
     * it wholly from srcBitmap, so the brightening never builds up across frames.
     */
    private Bitmap dstBitmap;// 目的图片
    Canvas dstCanvas;
    private int curPercent = 0;// OCR当前百分比
    private boolean ocrReturned = false;// OCR请求是否返回
    private boolean ocrAnimating = false;// 是否动画仍在进行
    private String picIdEn;

    private int ocrStatus = OCR_INIT;// OCR结果，决定下一页是展示识别结果，还是重新尝试，或者回首页
    private MedicalCase.MedicalCaseData ocrResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 去掉Activity上面的状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_ocr_layout);
        mPicPath = getIntent().getStringExtra("fileName");

        // Precondition: the extra names a decodable image, because its width and height size
        // dstBitmap on the next line.
        srcBitmap = BitmapFactory.decodeFile(mPicPath);
        dstBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        dstCanvas = new Canvas(dstBitmap);

        contentImageView = (ImageView) this.findViewById(R.id.content_image);
        contentImageView.setImageBitmap(srcBitmap);
        layoutOCRing = (LinearLayout) this.findViewById(R.id.layout_ocr_ing);
        layoutOCRFailed = (LinearLayout) this.findViewById(R.id.layout_ocr_failed);
        layoutOCRNetworkError = (LinearLayout) this.findViewById(R.id.layout_ocr_network);
        saveImageToList = (TextView) this.findViewById(R.id.save_image_ocr_failed);
        // 加载指定的动画文件
        mAnimationAntiClockwise = AnimationUtils.loadAnimation(this, R.anim.rotate_anticlockwise);
        mAnimationAntiClockwise.setFillAfter(true);
        mAnimationAntiClockwise.setInterpolator(new LinearInterpolator());

        mAnimationClockwise = AnimationUtils.loadAnimation(this, R.anim.rotate_clockwise);
        mAnimationClockwise.setFillAfter(true);
        mAnimationClockwise.setInterpolator(new LinearInterpolator());
        mImgOCROutter = (ImageView) findViewById(R.id.ocr_ing_outter);
        // The outer ring turns clockwise and the inner ring anticlockwise; setFillAfter keeps each
        // at its final pose when a run ends.
        mImgOCROutter.startAnimation(mAnimationClockwise);
        mImgOCRInner = (ImageView) findViewById(R.id.ocr_ing_inner);
        mImgOCRInner.startAnimation(mAnimationAntiClockwise);
        uploadImageToOcr(mPicPath);
        // Registered so that ActivityCollector.finishAll after a successful save closes this
        // screen too.
        ActivityCollector.addActivity(this);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityCollector.removeActivity(this);
	}

    /**
     * Records the OCR outcome; OCR_INIT clears ocrReturned for a new run, and any later status
     * marks the request as answered.
     */
    private void setOCRStatus(int status) {
        if (status > OCR_INIT) {
            ocrReturned = true;
        } else {
            ocrReturned = false;
        }
        ocrStatus = status;
        // If the sweep has already stopped at 90 waiting for a result, this restarts it so it can
        // run on to 100; while the sweep is still running, its next frame reads ocrReturned by
        // itself.
        if (!ocrAnimating && curPercent == 90) {
            mHandler.sendMessage(mHandler.obtainMessage(101));
        }
    }

    /**
     * 页面上关闭、重新拍照、保存到病例、保存到相册按钮的点击处理
     */
    public void onViewClick(View view) {
        switch (view.getId()) {
        case R.id.close:
        case R.id.close_ocr_ing:
        case R.id.back:
            finish();
            break;
        case R.id.re_take_image:
            ActivityUtil.showActivity(this, MyCameraActivity.class, true);
            break;
        case R.id.save_image_ocr_failed://从拍照界面进入病例的逻辑
            saveImageToRecordList();
            break;
        case R.id.save_image_network_error:
            saveImageToLocalPhotoes();
            break;
        default:
            break;
        }
    }

    /**
     * Sends the unrecognized picture to a record as type "2": straight to the stored patient when
     * arriving from a patient's details, otherwise through patient selection.
     */
    private void saveImageToRecordList() {

        if (GlobalManager.getShareManager().isFromPatientDetail) {
            // Disabled so repeated taps cannot submit the picture twice; every failure path
            // enables it again.
            saveImageToList.setEnabled(false);
            ArrayList<String> pics = new ArrayList<String>();
            pics.add(mPicPath);
            NetworkProvider.addPatientCase(this, "2", GlobalManager.getShareManager().addPatientId,
                    GlobalManager.getShareManager().isConnected, null, null, pics , new NetworkCallbackListener<ErrorInfo>() {
                        @Override
                        public void onSuccess(ErrorInfo response) {
                            if (response!=null && response.error == 0) {
                                MethodUtils.showToast("添加成功",false);
                                TabWorkFragment.thisFragment.changeViewHeader();
                                // Success closes every collected activity, this one included.
                                ActivityCollector.finishAll();
                            }else{
                                saveImageToList.setEnabled(true);
                                MethodUtils.showToast("添加失败",false);
                            }
                        }

                        @Override
                        public void onFailure(String errorMsg) {
                            saveImageToList.setEnabled(true);
                            MethodUtils.showToast(getResources().getString(R.string.no_network_toast), false);
                        }
                    }, ErrorInfo.class
            );
        } else {
            // The draft record goes into a Bundle stored under "record_to_add", and that Bundle
            // itself is stored under the same extra name.
            Intent intent = new Intent(this, PatientActivity.class);
            intent.putExtra("isSelectPatient", "true");
            Bundle bundle = new Bundle();
            ocrResult = new MedicalCase.MedicalCaseData();
            ocrResult.type = "2";
            ocrResult.picUrl = new ArrayList<String>();
            ocrResult.picUrl.add(mPicPath);
            if (ocrResult != null) {
                bundle.putParcelable("record_to_add", ocrResult);
            }
            intent.putExtra("record_to_add", bundle);
            startActivity(intent);
        }
    }
    
	/**
	 * Writes srcBitmap to the gallery on a worker thread and toasts the outcome back on the thread
	 * that called this method.
	 */
	private void saveImageToLocalPhotoes() {
		// Bound to the calling thread's looper, so the toast runs on the UI thread and not on the
		// worker thread.
		Handler resultHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// msg.obj is the picture's address in the gallery, null when it was not saved.
				MethodUtils.showToast(msg.obj != null ? "保存成功" : "保存失败", false);
			}
		};
		Runnable saveRunnable = new Runnable() {
			@Override
			public void run() {
				// insertImage returns the new image's content URI as a string, or null when the
				// insert fails.
				String url = MediaStore.Images.Media.insertImage(getContentResolver(),
						srcBitmap, "title", "description");
				// 最后通知图库更新
				if (url != null) {
					Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(url));
					sendBroadcast(intent);
				}
				Message message = new Message();
				message.obj = url;
				resultHandler.sendMessage(message);
			}
		};
		Thread saveThread = new Thread(saveRunnable);
		saveThread.start();
	}

    /**
     * 上传病例图片给OCR
     * 
     * @param filePath
     *            要识别图片的文件路径
     */
    private void uploadImageToOcr(String filePath) {
        File f = new File(filePath);
        Log.d("file", f.length() + "");   
        // Each run starts from an unlit picture and with no result recorded.
        curPercent = 0;
        setOCRStatus(OCR_INIT);
        NetworkProvider.ocrRecordCase(filePath, MedicalCase.class, new NetworkCallbackListener<MedicalCase>() {
            @Override
            public void onSuccess(MedicalCase response) {
                if (response != null  && response.error == 0 && 
                		response.data != null) {
                    ocrResult = response.data;
                    // Success needs a non-empty type and at least one item; ocrResult keeps the
                    // response data even when this check fails.
                    if (!TextUtils.isEmpty(response.data.type)
                            && response.data.items.size() > 0) {
                        setOCRStatus(OCR_SUCCESS);
                    } else {
                        setOCRStatus(OCR_FAILED);
                    }
                } else {
                    setOCRStatus(OCR_FAILED);
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                setOCRStatus(OCR_NETWORK_ERROR);
            }
        });
        // Set before the first frame, so that a result arriving mid-sweep does not start a second
        // frame chain from setOCRStatus.
        ocrAnimating = true;
        mHandler.sendMessage(mHandler.obtainMessage(101));
    }

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
            case 101: {// 识别进度动画的一帧
                // A closed screen stops its progress and opens nothing.
                if (isFinishing()) {
                    break;
                }
                if (srcBitmap != null && dstBitmap != null) {
                    // 通过ColorMatrix来调节颜色，改变亮度
                    ColorMatrix cMatrix = new ColorMatrix();
                    // Adds 50 to red, green and blue and leaves alpha as it is; a channel of 100
                    // becomes 150, and anything past 255 is clamped to 255.
                    cMatrix.set(new float[] { 1, 0, 0, 0, 50, 0, 1, 0, 0, 50, 0, 0, 1, 0, 50, 0, 0, 0, 1, 0 });
                    // 声明一个画笔，同时把亮度的矩阵复制给画笔
                    Paint paint = new Paint();
                    paint.setColorFilter(new ColorMatrixColorFilter(cMatrix));
                    // 把图片已识别的上部分按当前进度提亮
                    int h = (int) (srcBitmap.getHeight() * curPercent / 100f);// 当前进度对应的高度
                    Rect recTop = new Rect(0, 0, srcBitmap.getWidth(),h);
                    Rect recBottom = new Rect(0, h, srcBitmap.getWidth(),
                            srcBitmap.getHeight());
                    // 指定复制的区域和粘贴的区域
                    dstCanvas.drawBitmap(srcBitmap, recTop, recTop, paint);
                    // 把图片的下半部分正常显示
                    paint = new Paint();
                    dstCanvas.drawBitmap(srcBitmap, recBottom, recBottom,
                            paint);
                    contentImageView.setImageBitmap(dstBitmap);
                    
                }
                
                // 如果OCR已经返回而且进度为100%， 则关闭进度框，触发下一步操作
                if (ocrReturned && curPercent == 100) {
                    handelView();
                } 
                
                // Steps of 2 from 0 land exactly on 90 and 100, which these equality checks and
                // the one in setOCRStatus rely on. Reaching 90 takes 45 frames, about 2.25 s at 50
                // ms each, even if the result came sooner.
                if ((!ocrReturned && curPercent < 90)
                        || (ocrReturned && curPercent < 100)) {
                    curPercent = curPercent + 2;
                    mHandler.sendMessageDelayed(obtainMessage(101), 50);
                } else {
                    // The chain ends here, either paused at 90 awaiting a result or finished at
                    // 100.
                    ocrAnimating = false;
                }
                break;
            }
            default:
                break;
            }
        }

    };

    /**
     * Runs at the end of a sweep: on success it opens the recognized record, otherwise it swaps
     * the progress view for the matching error panel.
     */
    private void handelView() {
        // 根据OCR返回结果，跳转页面或者显示错误提示
        switch (ocrStatus) {
        case OCR_SUCCESS:// 转到病例详情界面
            MethodUtils.showToast("识别成功", false);
            Bundle bundle = new Bundle();
            bundle.putParcelable("ocr_result", ocrResult);
            Intent intent = new Intent(this, RecordDetailActivity.class);
            intent.putExtra("type", String.valueOf(RecordDetailActivity.OCR_RESULT));
            intent.putExtra("bundle", bundle);
            startActivity(intent);
            // Finished so that going back from the detail screen does not return to this screen.
            finish();
            break;
        case OCR_FAILED:
            // Each error case hides the progress layout and the other error layout, so only one
            // panel is visible at a time.
            layoutOCRNetworkError.setVisibility(View.GONE);
            layoutOCRing.setVisibility(View.GONE);
            layoutOCRFailed.setVisibility(View.VISIBLE);
            break;
        case OCR_NETWORK_ERROR:
            layoutOCRFailed.setVisibility(View.GONE);
            layoutOCRing.setVisibility(View.GONE);
            layoutOCRNetworkError.setVisibility(View.VISIBLE);
            break;
        default:
            break;
        }
    }

}
