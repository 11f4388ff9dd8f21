/*
 * Full-screen camera screen that turns a picture into an image file for OCRImageActivity. The
 * picture comes from the camera, from the media chooser or, in a first-time trial mode, from a
 * bundled sample. Each source goes through praseImage, which rotates and scales it, saves it as a
 * JPEG in the app's files directory, then starts OCRImageActivity with that path and finishes. The
 * camera opens and closes with the preview surface, and the flags isOpenCamer and isTakePhotoed
 * decide when lamp, shutter and focus work. An orientation listener keeps isPortrait current; it
 * turns the hint text and decides whether a camera shot is rotated.
 */
package com.baidu.bdg.rehab.doctor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.bdg.rehab.doctor.util.ActivityCollector;
import com.baidu.bdg.rehab.doctor.util.ActivityUtil;
import com.baidu.bdg.rehab.doctor.util.MethodUtils;
import com.baidu.bdg.rehab.doctor.util.ValueStorage;
import com.baidu.bdg.rehab.doctor.view.photogallery.MediaChoseActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MyCameraActivity extends Activity implements View.OnClickListener,SurfaceHolder.Callback {

    private Camera mCamera=null;
    private SurfaceView mSurfaceView = null;
    private SurfaceHolder mSurfaceHolder = null;
    /**
     * Torch state that the next lamp tap switches away from.
     */
    boolean isOpenLamp=false;
    /**
     * Starts true and only the orientation listener changes it; the listener is off during
     * capture, so the flag holds the pose from the moment the shutter was pressed.
     */
    boolean isPortrait;
    private ImageView wordImageView,lampImageView,photoImageView,backImageView,takePhotoImageView;
    private View toastTextLayout;
    /**
     * Request code for the media chooser, checked in onActivityResult.
     */
    private static final int SELECT_PIC = 2001;
    private static final int RECORD_DETAIL = 2002;
    private static final int OCR_IMAGE = 2003;
    /**
     * Stored flag that stays true until the sample has been tried in trial mode.
     */
    private static final String OCR_FIRST_KEY = "ocr_firsttime";
    private ImageView mImageFirstTime;
    private TextView mTextFirstTime,mTextOCRHint,mTextOCRCancelExp;
    private ImageView mOCRSampleImageView;
    private Animation mAnimFade,mAnimationRight,mAnimationLeft;

    private byte[] buffer=null;
    /**
     * isOpenCamer is true only while a preview runs. isTakePhotoed is set on a shutter tap and
     * cleared in onResume or after a failed decode.
     */
    private boolean isFromSelectPhoto,isOpenCamer,isTakePhotoed;
    private OrientationEventListener mOrientationListener;
    /**
     * True while the trial layout shows; a shutter tap then runs the sample image instead of
     * taking a photo.
     */
    private boolean mIsInExpMode=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isPortrait=true;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.mycamera_layout);

        backImageView=(ImageView) findViewById(R.id.back_image);
        backImageView.setOnClickListener(this);

        lampImageView=(ImageView) findViewById(R.id.lamp_image);
        lampImageView.setOnClickListener(this);

        photoImageView=(ImageView) findViewById(R.id.image_image);
        photoImageView.setOnClickListener(this);

        takePhotoImageView=(ImageView) findViewById(R.id.take_photo);
        takePhotoImageView.setOnClickListener(this);

        wordImageView=(ImageView) findViewById(R.id.word_image);
        wordImageView.setOnClickListener(this);

        toastTextLayout = findViewById(R.id.toast_text);
        RelativeLayout layoutTop=(RelativeLayout)findViewById(R.id.relative_top);
        layoutTop.setOnClickListener(this);

        mImageFirstTime = (ImageView) findViewById(R.id.img_ocr_firsttime);
        mTextFirstTime = (TextView)findViewById(R.id.txt_ocr_firsttime);
        mTextOCRHint = (TextView)findViewById(R.id.txt_ocr_hint);
        mTextOCRCancelExp = (TextView)findViewById(R.id.txt_ocr_cancel_exp);
        mTextOCRCancelExp.setOnClickListener(this);
        mOCRSampleImageView = (ImageView)findViewById(R.id.ocr_sample);
        // First-time users see the intro picture and text; later visits show the plain hint
        // instead.
        if (ValueStorage.getBoolean(OCR_FIRST_KEY, true)) {
            mImageFirstTime.setVisibility(View.VISIBLE);
            mTextFirstTime.setVisibility(View.VISIBLE);
            mTextOCRHint.setVisibility(View.GONE);
        } else {
            mImageFirstTime.setVisibility(View.GONE);
            mTextFirstTime.setVisibility(View.GONE);
            mTextOCRHint.setVisibility(View.VISIBLE);
        }
        mAnimFade = AnimationUtils.loadAnimation(this, R.anim.fade_repeat);

        mAnimationRight = AnimationUtils.loadAnimation(this, R.anim.rotate_right);
        // Fill-after keeps the hint turned once the animation ends, so it stays sideways until the
        // opposite animation runs.
        mAnimationRight.setFillAfter(true);
        mAnimationLeft = AnimationUtils.loadAnimation(this, R.anim.rotate_left);
        mAnimationLeft.setFillAfter(true);
        mOrientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                Log.d("orientation", orientation + "");
                // Unknown is reported while the device lies flat; ignoring it keeps the last pose.
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return;
                // device held sideways (roughly 90 or 270 degrees)
                if ((orientation > 45 && orientation < 315)
                        && (orientation > 225 || orientation < 135)) {
                    // The flag check makes each rotation animation run once per change, not on
                    // every sensor reading.
                    if (isPortrait) {
                        toastTextLayout.startAnimation(mAnimationRight);
                        isPortrait = false;
                    }
                } else {
                    if (!isPortrait) {
                        toastTextLayout.startAnimation(mAnimationLeft);
                        isPortrait = true;
                    }
                }
            }
        };
        // The camera itself opens later, in surfaceCreated.
        initSurface();

        // Registered here and removed in onDestroy, so the collector holds only activities that
        // still exist.
        ActivityCollector.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityCollector.removeActivity(this);
    }

    public void initSurface(){
        mSurfaceView = (SurfaceView) findViewById(R.id.camera_preview);
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(this);
        // Camera preview surfaces needed this type on older Android versions; newer versions set
        // it themselves.
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }
    @Override
    public void onClick(View view) {
       switch (view.getId()) {
           case R.id.relative_top:
               // The top bar switches to trial mode only until the sample has been tried once.
               if (ValueStorage.getBoolean(OCR_FIRST_KEY, true)) {
                   changeToExp();
               }
               break;
           case R.id.lamp_image:
               // The torch changes only before a capture and only while the camera is open.
               if(!isTakePhotoed) {
                   if (!isOpenCamer) {
                       break;
                   }
                   if (!isOpenLamp) {
                       Camera.Parameters p = mCamera.getParameters();
                       p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                       mCamera.setParameters(p);
                   } else {
                       Camera.Parameters p = mCamera.getParameters();
                       p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                       mCamera.setParameters(p);
                   }
               }
               isOpenLamp = isOpenLamp ? false : true;
               break;
           case R.id.back_image:
                finish();
               break;

           case R.id.take_photo:
               // In trial mode the flag is cleared so the intro and trial don't show again, and
               // the camera is released. The bundled sample then goes through the same path as a
               // photo, without rotation.
               if (mIsInExpMode) {
                   ValueStorage.put(OCR_FIRST_KEY, false);
                   if (mCamera != null) {
                       closeCamera();
                   }
                   Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ocr_sample);
                   praseImage(bitmap, false);
               } else {
                   if (!isTakePhotoed) {
                       if (!isOpenCamer) {
                           MethodUtils.showToast("请打开相机权限", true);
                           break;
                       }
                       // takePicture works asynchronously and hands its JPEG to pictureCallback;
                       // the listener is stopped so isPortrait keeps the pose of this moment.
                       mCamera.takePicture(null, null, pictureCallback);
                       mOrientationListener.disable();
                   }
                   // Blocks repeat shutter taps, the lamp and tap focus until onResume or a failed
                   // decode clears it.
                   isTakePhotoed = true;
               }
               break;

           case R.id.word_image:
                ActivityUtil.showActivity(this, CaseRecordActivity.class);
               break;

           case R.id.image_image:
               selectPhoto();
               break;

           case R.id.txt_ocr_cancel_exp:
                changeToNormal();
               break;


       }
    }
    private void changeToExp() {
        mTextFirstTime.setVisibility(View.GONE);
        mImageFirstTime.setVisibility(View.GONE);
        mTextOCRHint.setVisibility(View.VISIBLE);
        mTextOCRHint.setText("点击下面按钮体验OCR");

        backImageView.setVisibility(View.GONE);
        photoImageView.setVisibility(View.GONE);
        wordImageView.setVisibility(View.GONE);
        mTextOCRCancelExp.setVisibility(View.VISIBLE);
        mIsInExpMode = true;

        mOCRSampleImageView.setVisibility(View.VISIBLE);
        takePhotoImageView.startAnimation(mAnimFade);

    }
    /**
     * Undoes changeToExp and brings back the intro, since the first-time flag is still true.
     */
    private void changeToNormal() {
        mTextFirstTime.setVisibility(View.VISIBLE);
        mImageFirstTime.setVisibility(View.VISIBLE);
        mTextOCRHint.setVisibility(View.GONE);
        mTextOCRHint.setText("文字表单置于屏内，文字水平向上");

        backImageView.setVisibility(View.VISIBLE);
        photoImageView.setVisibility(View.VISIBLE);
        wordImageView.setVisibility(View.VISIBLE);
        mTextOCRCancelExp.setVisibility(View.GONE);
        mIsInExpMode = false;

        mOCRSampleImageView.setVisibility(View.GONE);
        takePhotoImageView.clearAnimation();
    }

    private void selectPhoto() {
        Intent intent = new Intent(this, MediaChoseActivity.class);
        // Mode 0; the chosen paths come back in onActivityResult under SELECT_PIC.
        intent.putExtra("chose_mode", 0);
        startActivityForResult(intent, SELECT_PIC);
        isFromSelectPhoto = true;
    }
    /**
     * Camera shots taken in portrait are turned 90 degrees about their centre; pictures from other
     * sources keep their orientation.
     */
    private void praseImage(Bitmap bitmap,boolean isFromCamer){
        Matrix matrix=new Matrix();
        if(isFromCamer)
            if(isPortrait){
                matrix.setRotate(90,bitmap.getWidth()/2.0f,bitmap.getHeight()/2.0f);
            }
        // An image whose longer side exceeds 1280 pixels is scaled so that side becomes 1024.
        // Example: 4000 by 3000 gives 1024/4000 = 0.256, so 1024 by 768. An image of 1280 by 960
        // stays as it is.
        if(bitmap.getWidth()>1280||bitmap.getHeight()>1280){
            float scaleValue=1024*1.0f/(bitmap.getHeight()>bitmap.getWidth()?bitmap.getHeight():bitmap.getWidth());
            matrix.postScale(scaleValue, scaleValue);
        }
        Bitmap afterBitmap=null;
        // createBitmap applies the rotation and the scale in one step, with filtering.
        afterBitmap=Bitmap.createBitmap(bitmap,  0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        String path=null;
        // One fixed name, so each new image replaces the last one.
        String fileName = "xxxxx.jpg";

        // The saved path is passed on, and this activity finishes, so the back key on the OCR
        // screen skips the camera.
        path = saveBitmap(afterBitmap, fileName);

        Intent intent = new Intent(this,OCRImageActivity.class);
        intent.putExtra("fileName", path);
        startActivity(intent);

        this.finish();
    }
    /**
     * Writes bm as a quality-100 JPEG into the app's private files directory, replacing any file
     * of that name. Write errors are printed, and the path is returned in either case.
     */
    public String saveBitmap(Bitmap bm, String picName) {
        File f = new File(getFilesDir(), picName);
        if (f.exists()) {
            f.delete();
        }
        FileOutputStream out;
        try {
            out = new FileOutputStream(f);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return f.getPath();
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Tap-to-focus works only while a preview runs and before a capture; the event is always
        // consumed.
        if(!isTakePhotoed&&isOpenCamer) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // A null callback means the focus result is ignored.
                mCamera.autoFocus(null);
            }
        }
        return true;
    }
    @Override
    protected void onPause() {
        super.onPause();
        mOrientationListener.disable();

    }
    @Override
    protected void onResume() {
        super.onResume();
        mOrientationListener.enable();
        // Coming back to the screen, for example from the chooser, re-enables the shutter.
        isTakePhotoed=false;
    }
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback()
    {
        @Override
        public void onPictureTaken(byte[] data, Camera camera)
        {

            // The camera is released before decoding, so a failure below has to reopen it.
            if(mCamera!=null){
                closeCamera();
            }
            if (null != data) {
                Log.i("MyPicture", "picture taken data: null");
                try{
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    praseImage(bitmap,true);
                }catch(Exception e){
                    e.printStackTrace();
                    MethodUtils.showToast("拍照失败，请重新拍摄",false);
                    // The preview comes back, so the shutter takes the next picture.
                    isTakePhotoed = false;
                    mOrientationListener.enable();
                    // Called directly to reopen the camera on the existing surface and restart the
                    // preview.
                    surfaceCreated(mSurfaceHolder);
                }
            }
        }
    };
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try{
            openCamera(holder);
        }catch(Exception e){
            e.printStackTrace();
            MethodUtils.showToast("相机打开失败",false);
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is released whenever the surface goes away, such as when the activity leaves
        // the screen, and reopened in surfaceCreated.
        closeCamera();

    }
    private void openCamera(SurfaceHolder holder) throws Exception{
        // Reuses a camera that is still held, so a repeat call only restarts the preview.
        if(mCamera == null){
            mCamera = Camera.open();
            mCamera.setPreviewDisplay(holder);
        }
        // Turns the preview 90 degrees to match the portrait layout.
        mCamera.setDisplayOrientation(90);
        startPreview();
    }

    /**
     * Callable when no camera is held, because both steps check for null. Lamp, capture and focus
     * stay off until a preview starts again.
     */
    private void closeCamera() {
        stopPreview();
        if(mCamera != null){
            mCamera.release();
            mCamera = null;
        }
        isOpenCamer = false;

    }

    private void startPreview(){
        if(mCamera!=null){

            try{
                mCamera.startPreview();
                // isOpenCamer becomes true only once the preview has actually started.
                isOpenCamer=true;
            }catch(Exception e){
               MethodUtils.showToast("相机打开失败",false);
                isOpenCamer=false;
            }

        }
    }

    private void stopPreview() {
        if (mCamera != null) {
            try{
                // A failure is shown as a toast and swallowed, so closeCamera still releases the
                // camera.
                mCamera.stopPreview();
            }catch(Exception e){
                MethodUtils.showToast("相机操作失败",false);
            }
        }
    }
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK){
            if(requestCode==SELECT_PIC){
                // Only the first chosen path is used; an empty list or an empty path does nothing.
                ArrayList<String> pics = data.getStringArrayListExtra("data");
                if(pics != null&&pics.size()>0){
                    String picPath = pics.get(0);
                    if(!TextUtils.isEmpty(picPath)){
                        Bitmap bitmap = BitmapFactory.decodeFile(picPath);
                        // A file that is no picture decodes to null.
                        if (bitmap != null) {
                            praseImage(bitmap,false);
                        } else {
                            MethodUtils.showToast("图片无法读取，请重新选择", false);
                        }

                    }
                }
            }

        }
    }

}
