/*
 * Covers the record flows by chaining navigation helpers (recordType, manualForm, fromGallery,
 * addPictures), each of which ends by waiting for the next screen. Lookup helpers (row, field,
 * value, cell, pictureGrid, caseRow) build fresh adapter views from whatever activity is on top
 * and locate fields by their visible key text. Two camera shadows replace the device: LensCamera
 * hands the shutter a JPEG, and BusyCamera fails to open while its static flag is set. Tests that
 * cut off the backend take the old Constant.DEPLOYMENT from unreachable() and assign it back,
 * because later steps and tests need the server again.
 */
package com.baidu.bdg.rehab.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.bdg.rehab.doctor.data.CaseItemData;
import com.baidu.bdg.rehab.doctor.data.Constant;
import com.baidu.bdg.rehab.doctor.data.ErrorInfo;
import com.baidu.bdg.rehab.doctor.network.NetworkProvider;
import com.baidu.bdg.rehab.doctor.view.photogallery.MediaChoseActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * Records: capture, OCR, the record form, manual record, exam, view, edit, delete and the picture
 * pager, reached from the work tab's "录病历" entry or a patient's detail. Native graphics, so that
 * pictures keep their pixels on the way to the backend's OCR.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordsTest extends AppTestCase {

    private static final String PHONE = "13800000051";
    /**
     * The record form's two lists: basic patient information and record content. They are passed
     * as listId to row, field and value.
     */
    private static final int USER = R.id.user_list_view;
    private static final int CONTENT = R.id.record_detail_list_view;
    /**
     * The exact toast the app shows when the backend cannot be reached, compared against toast().
     */
    private static final String NO_NETWORK = "网络异常，请检查网络后重试";

    @Test
    @Config(shadows = LensCamera.class)
    public void cameraRunsThePreviewTorchFocusAndShutter() {
        signInWithProfile(PHONE);
        Camera device = openCamera();
        // Every camera control must be drawn legibly over the preview, which showsAWord checks
        // from its pixels.
        for (int id : new int[]{R.id.back_image, R.id.lamp_image, R.id.image_image, R.id.take_photo, R.id.word_image}) {
            assertTrue(showsAWord(host.top().findViewById(id)));
        }
        // Creating the surface in openCamera is what starts the preview.
        assertTrue(shadowOf(device).isPreviewing());
        click(R.id.lamp_image);
        // The lamp toggles between torch and off on each click.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, device.getParameters().getFlashMode());
        click(R.id.lamp_image);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, device.getParameters().getFlashMode());
        // A tap on the preview area asks the camera to autofocus.
        host.top().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 300, 0));
        assertTrue(shadowOf(device).hasRequestedAutoFocus());
        click(R.id.take_photo);
        // The shutter releases the camera before the record screen opens.
        assertTrue(shadowOf(device).isReleased());
        host.until(RecordDetailActivity.class);
        assertEquals("识别成功", toast());
        assertEquals("", field(USER, "姓名").getText().toString());
    }

    @Test
    public void anEmptyShotFailsAndTheCameraIsLetGo() {
        signInWithProfile(PHONE);
        Camera device = openCamera();
        // Robolectric's own camera hands back no bytes.
        click(R.id.take_photo);
        assertEquals("拍照失败，请重新拍摄", toast());
        // The camera is released even when the shot fails.
        assertTrue(shadowOf(device).isReleased());
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void aCameraHeldElsewhereOnReturnLeavesItsButtonsHarmless() {
        signInWithProfile(PHONE);
        openCamera();
        // Away and back while another app holds the camera: the preview's surface goes and comes.
        surface(false);
        BusyCamera.held = true;
        try {
            // With the flag set, recreating the surface makes open() throw, and the activity must
            // survive that.
            surface(true);
        } finally {
            // The flag is static and outlives this test, so it is reset even if the surface
            // callbacks throw.
            BusyCamera.held = false;
        }
        assertEquals("相机打开失败", toast());
        // Without a camera, the lamp and a tap on the preview must do nothing harmful. Only the
        // shutter reports the missing permission.
        click(R.id.lamp_image);
        host.top().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 300, 0));
        click(R.id.take_photo);
        assertEquals("请打开相机权限", toast());
    }

    @Test
    public void recognisedPictureIsFilledInAndSavedToANewPatientOfItsName() throws Exception {
        signInWithProfile(PHONE);
        // A 1600 by 1200 picture that the OCR can read, placed in the gallery.
        picture("form.png", 1600, 1200, true);
        click(R.id.case_record);
        host.until(MyCameraActivity.class);
        fromGallery("form.png");
        host.until(RecordDetailActivity.class);
        assertEquals("识别成功", toast());
        BitmapFactory.Options sent = new BitmapFactory.Options();
        sent.inJustDecodeBounds = true;
        // This is the file the app writes before uploading. Only its bounds are decoded.
        BitmapFactory.decodeFile(new File(host.top().getFilesDir(), "xxxxx.jpg").getPath(), sent);
        // The picture is scaled so that its longer side is 1024 while keeping its shape: 1600x1200
        // times 0.64 gives 1024x768.
        assertEquals(1024, sent.outWidth);
        assertEquals(768, sent.outHeight);
        type(field(USER, "姓名"), "张三");
        row(USER, "性别").performClick();
        // Item 1 of the gender dialog is the one later read back as 女.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        type(field(USER, "年龄"), "45");
        row(CONTENT, "就诊日期").performClick();
        // DatePicker months count from zero, so 2 is March, which is read back as 2024-03-05.
        setDate(2024, 2, 5);
        type(field(CONTENT, "诊断"), "半月板损伤");
        type(cell("用药"), "布洛芬");
        // Saving a record under a name no patient has returns to PatientActivity, offering that
        // name as a new patient.
        click(R.id.right_text);
        host.until(PatientActivity.class);
        assertEquals("张三", ((TextView) host.top().findViewById(R.id.patient_name)).getText().toString());
        click(R.id.new_patient_layout);
        host.until(PatientDetailActivity.class);
        awaitCases(1);
        assertEquals(1, pictures(0));
        openCase(0);
        assertEquals("张三", value(USER, "姓名"));
        assertEquals("女", value(USER, "性别"));
        assertEquals("45", value(USER, "年龄"));
        assertEquals("2024-03-05", value(CONTENT, "就诊日期"));
        assertEquals("半月板损伤", value(CONTENT, "诊断"));
        assertEquals("布洛芬", cell("用药").getText().toString());
        // When the record is only viewed, the table's cells cannot be edited.
        assertFalse(cell("用药").isEnabled());

        // A picture added while editing sends the recognised one again with it.
        host.back();
        host.until(PatientDetailActivity.class);
        editCase(0);
        addPictures("form.png");
        click(R.id.right_layout);
        host.until(PatientDetailActivity.class);
        // The update uploads asynchronously, so the test waits until the recognised picture and
        // the added one are both shown.
        host.until("two pictures", () -> pictures(0) == 2);
    }

    @Test
    public void aGalleryFileThatIsNoPictureIsRefusedAndAClosedRecognitionOpensNothing() throws Exception {
        signInWithProfile(PHONE);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        // The bytes are not an image, yet the name ends in .jpg, so the file is listed but cannot
        // be decoded.
        Files.write(new File(dir, "broken.jpg").toPath(), "not a picture".getBytes(StandardCharsets.UTF_8));
        picture("form.png", 300, 400, true);
        click(R.id.case_record);
        host.until(MyCameraActivity.class);
        fromGallery("broken.jpg");
        // The refusal leaves the camera open instead of starting recognition.
        host.until(MyCameraActivity.class);
        assertEquals("图片无法读取，请重新选择", toast());

        // Closed while it recognises, as soon as it shows.
        click(R.id.image_image);
        // The taps are made without settling, so the closing click can land while recognition is
        // still running.
        tapPictures("form.png");
        // This advances the clock in 50 ms steps, for at most 10 s of clock time, until the
        // recognition screen is on top.
        for (int i = 0; i < 200 && !(host.top() instanceof OCRImageActivity); i++) {
            host.step(50);
        }
        host.top().findViewById(R.id.close_ocr_ing).performClick();
        host.until(MainActivity.class);
        // Settling several times gives any late recognition result the chance to open a screen,
        // which must not happen.
        for (int i = 0; i < 4; i++) {
            host.settle();
        }
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void firstTimeDemoRecognisesTheSampleOnce() {
        signInWithProfile(PHONE);
        click(R.id.case_record);
        host.until(MyCameraActivity.class);
        // The first-time hint shows on the first visit.
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.txt_ocr_firsttime).getVisibility());
        click(R.id.relative_top);
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.ocr_sample).getVisibility());
        // The default camera returns no bytes, so this recognition succeeds only because the
        // sample is used.
        click(R.id.take_photo);
        host.until(RecordDetailActivity.class);
        assertEquals("识别成功", toast());
        host.back();
        host.until(MainActivity.class);
        click(R.id.case_record);
        host.until(MyCameraActivity.class);
        // The hint stays hidden on later visits, because its state is kept beyond the activity.
        assertEquals(View.GONE, host.top().findViewById(R.id.txt_ocr_firsttime).getVisibility());
    }

    @Test
    public void unrecognisedPictureGoesToTheDetailsPatientOrAfterAWorkTabCaptureToAChosenOne() throws Exception {
        signInWithProfile(PHONE);
        server.patientLinks(PHONE, "张三", "13900000051", 0);
        // The false flag yields a picture the OCR does not recognise, which brings up the failure
        // panel.
        picture("blank.png", 300, 400, false);
        openPatient("张三");
        click(R.id.add_button);
        host.until(MyCameraActivity.class);
        fromGallery("blank.png");
        awaitShown(R.id.layout_ocr_failed);
        // Saving despite the failure files the picture as an image-only record under the patient
        // whose detail started the capture.
        click(R.id.save_image_ocr_failed);
        host.until(PatientDetailActivity.class);
        awaitCases(1);
        assertEquals("图片记录:", caseText(0, R.id.image_text));

        host.back();
        // Two steps back leave the detail and then the list, returning to the work tab.
        host.back();
        host.until(MainActivity.class);
        click(R.id.case_record);
        host.until(MyCameraActivity.class);
        fromGallery("blank.png");
        awaitShown(R.id.layout_ocr_failed);
        // Retaking goes back to the camera for another try.
        click(R.id.re_take_image);
        host.until(MyCameraActivity.class);
        fromGallery("blank.png");
        awaitShown(R.id.layout_ocr_failed);
        click(R.id.save_image_ocr_failed);
        // A capture started from the work tab has no patient, so saving asks for one from the
        // list.
        host.until(PatientActivity.class);
        tapPatient("张三");
        host.until(PatientDetailActivity.class);
        awaitCases(2);
    }

    @Test
    public void withoutNetworkThePictureIsKeptInTheGallery() throws Exception {
        signInWithProfile(PHONE);
        picture("form.png", 300, 400, true);
        click(R.id.case_record);
        host.until(MyCameraActivity.class);
        // The server is stopped before a picture is chosen, so recognition ends on the
        // network-error panel.
        server.stop();
        fromGallery("form.png");
        awaitShown(R.id.layout_ocr_network);
        click(R.id.save_image_network_error);
        // The save runs asynchronously, so the test waits for its toast.
        host.until("saved", () -> "保存成功".equals(toast()));
        // The picture goes into the shared image store, as the first insert the content resolver
        // saw.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().get(0).getUri());
    }

    @Test
    public void manualRecordIsRefusedWithoutTheNameThenSavedToTheChosenPatient() {
        signInWithProfile(PHONE);
        server.patientLinks(PHONE, "张三", "13900000051", 0);
        manualForm(R.id.rela_checkup);
        click(R.id.right_layout);
        // A record without a patient name is refused with a dialog, not a toast.
        assertEquals("患者姓名不能为空，请重新填写", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        type(field(USER, "姓名"), "张三");
        type(field(CONTENT, "检查部位"), "左膝");
        click(R.id.right_layout);
        host.until(PatientActivity.class);
        // The typed name matches a seeded patient, who is then chosen from the list.
        tapPatient("张三");
        host.until(PatientDetailActivity.class);
        awaitCases(1);
        assertEquals("左膝", caseText(0, R.id.value2));
    }

    @Test
    public void examValuesReachTheSavedCaseFromTheWorkTabAndFromTheDetail() throws Exception {
        signInWithProfile(PHONE);
        server.patientLinks(PHONE, "张三", "13900000051", 0);
        picture("exam.png", 300, 400, true);
        click(R.id.case_record);
        host.until(MyCameraActivity.class);
        recordType(R.id.rela_checkout);
        host.until(ExamAddActivity.class);
        // Done stays disabled until the exam has content.
        assertFalse(host.top().findViewById(R.id.right_tv).isEnabled());
        click(R.id.relative_date);
        setDate(2024, 2, 5);
        voiceInput(R.id.relative_exam_item, "血常规");
        voiceInput(R.id.relative_exam_result, "白细胞偏高");
        click(R.id.exam_img);
        choosePictures("exam.png");
        host.until(ExamAddActivity.class);
        // A date, item, result and picture together enable Done.
        assertTrue(host.top().findViewById(R.id.right_tv).isEnabled());
        click(R.id.right_tv);
        host.until(PatientActivity.class);
        tapPatient("张三");
        host.until(PatientDetailActivity.class);
        awaitCases(1);
        // In the patient's list, the exam date shows as yyyyMMdd, and the date set earlier (March
        // 5, 2024) comes out as 20240305.
        assertEquals("20240305", caseText(0, R.id.value1));
        assertEquals("血常规", caseText(0, R.id.value2));
        assertEquals("白细胞偏高", caseText(0, R.id.value3));
        assertEquals(View.VISIBLE, caseRow(0).findViewById(R.id.image_content).getVisibility());

        // Started from the detail, the exam needs no patient choice and returns straight to that
        // detail.
        click(R.id.add_button);
        host.until(MyCameraActivity.class);
        recordType(R.id.rela_checkout);
        host.until(ExamAddActivity.class);
        voiceInput(R.id.relative_exam_item, "尿常规");
        assertEquals("完成", ((TextView) host.top().findViewById(R.id.right_tv)).getText().toString());
        click(R.id.right_tv);
        host.until(PatientDetailActivity.class);
        awaitCases(2);
        // The newest record comes first, at index 0.
        assertEquals("尿常规", caseText(0, R.id.value2));
    }

    @Test
    public void recordIsEditedThenDeleted() throws Exception {
        signInWithProfile(PHONE);
        server.patientLinks(PHONE, "张三", "13900000051", 0);
        picture("x-ray.png", 300, 400, true);
        manualForm(R.id.rela_case);
        type(field(USER, "姓名"), "张三");
        type(field(CONTENT, "诊断"), "骨折");
        click(R.id.right_layout);
        host.until(PatientActivity.class);
        tapPatient("张三");
        host.until(PatientDetailActivity.class);
        awaitCases(1);

        editCase(0);
        type(field(CONTENT, "诊断"), "骨折术后");
        addPictures("x-ray.png");
        click(R.id.right_layout);
        // Updating shows its toast before the list refreshes.
        assertEquals("更新成功", toast());
        host.until(PatientDetailActivity.class);
        host.until("the new diagnosis", () -> "骨折术后".equals(caseText(0, R.id.value2)));
        assertEquals(View.VISIBLE, caseRow(0).findViewById(R.id.image_content).getVisibility());

        editCase(0);
        click(R.id.delete_case);
        // Deleting needs the confirmation dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.until(PatientDetailActivity.class);
        awaitCases(0);
    }

    @Test
    public void withoutItsFormNothingIsSavedOrUpdated() throws Exception {
        signInWithProfile(PHONE);
        server.patientLinks(PHONE, "张三", "13900000051", 0);
        openPatient("张三");
        click(R.id.add_button);
        host.until(MyCameraActivity.class);
        // unreachable() returns the previous Constant.DEPLOYMENT, which the test assigns back
        // later.
        String backend = unreachable();
        recordType(R.id.rela_case);
        // The form still opens, but fetching its fields fails with the network toast.
        host.until("the failed form", () -> host.top() instanceof RecordDetailActivity && NO_NETWORK.equals(toast()));
        click(R.id.right_layout);
        // Without its fields the record cannot be added.
        assertEquals("添加失败", toast());
        // The backend is restored before going back, so the detail and saveCase can reach the
        // server again.
        Constant.DEPLOYMENT = backend;
        while (!(host.top() instanceof PatientDetailActivity)) {
            host.back();
        }

        saveCase("骨折");
        backend = unreachable();
        caseRow(0).findViewById(R.id.edit).performClick();
        host.until("the failed record", () -> host.top() instanceof RecordDetailActivity && NO_NETWORK.equals(toast()));
        click(R.id.right_layout);
        assertEquals("更新失败", toast());
        // A failed update keeps the form open.
        assertTrue(host.top() instanceof RecordDetailActivity);
        Constant.DEPLOYMENT = backend;
    }

    @Test
    public void aRecordGoneFromTheServerIsNeitherUpdatedNorDeleted() throws Exception {
        signInWithProfile(PHONE);
        server.patientLinks(PHONE, "张三", "13900000051", 0);
        openPatient("张三");
        saveCase("骨折");
        editCase(0);
        // Deleted meanwhile, as from another phone.
        Intent opened = host.top().getIntent();
        // The delete goes straight through NetworkProvider, and await holds the test until its
        // listener is called.
        await(l -> NetworkProvider.deleteRecord(opened.getStringExtra("caseid"), opened.getStringExtra("patientid"),
                true, ErrorInfo.class, l));
        type(field(CONTENT, "诊断"), "骨折术后");
        click(R.id.right_layout);
        // The server no longer has the record, so the update is refused, and the form stays open.
        host.until("the refused update", () -> "更新失败".equals(toast()));
        assertTrue(host.top() instanceof RecordDetailActivity);
        click(R.id.delete_case);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A second delete of the same record is refused as well.
        host.until("the refused delete", () -> "删除失败".equals(toast()));
        assertTrue(host.top() instanceof RecordDetailActivity);
    }

    @Test
    public void aTableWithoutRowsLeavesTheNextFieldIntactInAParcel() {
        CaseItemData table = new CaseItemData();
        // Type "3" is read here as a table that has no rows, and type "2" as a plain field.
        table.fieldType = "3";
        table.fieldName = "医嘱";
        CaseItemData diagnosis = new CaseItemData();
        diagnosis.fieldType = "2";
        diagnosis.fieldName = "诊断";
        diagnosis.fieldValue = "骨折";
        Parcel parcel = Parcel.obtain();
        // Both items are written back to back into one parcel, so any mismatch in how the table
        // writes and reads its rows shifts everything after it.
        table.writeToParcel(parcel, 0);
        diagnosis.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The table is read and discarded. The second read must begin exactly where the table
        // ended.
        CaseItemData.CREATOR.createFromParcel(parcel);
        CaseItemData read = CaseItemData.CREATOR.createFromParcel(parcel);
        assertEquals("诊断", read.fieldName);
        assertEquals("骨折", read.fieldValue);
        parcel.recycle();
    }

    @Test
    public void picturePagerSwipesFromTheTappedPicture() throws Exception {
        signInWithProfile(PHONE);
        server.patientLinks(PHONE, "张三", "13900000051", 0);
        picture("a.png", 300, 400, true);
        picture("b.png", 400, 300, true);
        openPatient("张三");
        click(R.id.add_button);
        host.until(MyCameraActivity.class);
        recordType(R.id.rela_case);
        // Started from a patient's detail, the form arrives with that patient's name filled in.
        awaitRecord();
        assertEquals("张三", field(USER, "姓名").getText().toString());
        addPictures("a.png", "b.png");
        // Two pictures plus the trailing add cell make three.
        assertEquals(3, pictureGrid().getAdapter().getCount());
        // While editing, a tapped picture shows big until tapped again.
        pictureGrid().performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.iv_big_img).getVisibility());
        click(R.id.iv_big_img);
        assertEquals(View.GONE, host.top().findViewById(R.id.iv_big_img).getVisibility());
        click(R.id.right_layout);
        host.until(PatientDetailActivity.class);
        awaitCases(1);
        openCase(0);
        // In view mode the grid holds only the two pictures, so position 1 is b.png, and the pager
        // opens on it.
        pictureGrid().performItemClick(null, 1, 1);
        TerminalActivity pages = host.until(TerminalActivity.class);
        ViewPager pager = find(pages.getWindow().getDecorView(), ViewPager.class);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // A finger drawn across the pager from left to right, towards the picture before.
        swipe(pager, pager.getWidth() * 0.1f, pager.getHeight() / 2f, pager.getWidth() * 0.9f, pager.getHeight() / 2f);
        assertEquals(0, pager.getCurrentItem());
    }

    /** From the work tab: the camera, with the preview surface that the window system creates. */
    private Camera openCamera() {
        click(R.id.case_record);
        MyCameraActivity camera = host.until(MyCameraActivity.class);
        // Creating the surface is what opens the camera in the activity.
        surface(true);
        // The activity's own Camera field is read, so the assertions inspect the very device it
        // opened.
        return ReflectionHelpers.getField(camera, "mCamera");
    }

    /** The window system makes (or takes away) the camera's preview surface. */
    private void surface(boolean created) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) host.top().findViewById(R.id.camera_preview)).getFakeSurfaceHolder();
        // The callbacks are copied first, so a callback that adds or removes callbacks during the
        // loop cannot disturb the iteration.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            if (created) {
                callback.surfaceCreated(holder);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    /** A camera that another app may hold: opening it then fails as a device's does. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        /**
         * The field is static because Camera.open is static. Tests that set it must reset it.
         */
        static boolean held;

        @Implementation
        protected static Camera open() {
            if (held) {
                // This matches how opening fails on a device when the camera is held elsewhere.
                throw new RuntimeException("Fail to connect to camera service");
            }
            // Otherwise the camera opens through the regular shadow.
            return ShadowCamera.open();
        }
    }

    /** In PatientDetailActivity: a manual case record with that diagnosis, saved to this patient. */
    private void saveCase(String diagnosis) {
        click(R.id.add_button);
        host.until(MyCameraActivity.class);
        recordType(R.id.rela_case);
        // The helper waits until the form's fields have loaded, so the diagnosis field exists.
        awaitRecord();
        type(field(CONTENT, "诊断"), diagnosis);
        click(R.id.right_layout);
        host.until(PatientDetailActivity.class);
        // It expects exactly one record afterwards, so it suits only a patient who has no records
        // yet.
        awaitCases(1);
    }

    /** Whether the button, drawn, shows its word: white letters edged in dark on its shape. */
    private static boolean showsAWord(View button) {
        // The button must already be laid out with a size, because a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888);
        button.draw(new Canvas(bitmap));
        boolean white = false, edge = false;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int pixel = bitmap.getPixel(x, y);
                int brightest = Math.max(Color.red(pixel), Math.max(Color.green(pixel), Color.blue(pixel)));
                int darkest = Math.min(Color.red(pixel), Math.min(Color.green(pixel), Color.blue(pixel)));
                // A white pixel is fully opaque with every channel above 0xE0, as in (240, 240,
                // 240).
                white |= Color.alpha(pixel) == 255 && darkest > 0xE0;
                // An edge pixel has alpha above 0xC0 with every channel below 0x50, as in (30, 30,
                // 30) at alpha 220.
                edge |= Color.alpha(pixel) > 0xC0 && brightest < 0x50;
            }
        }
        // Both must occur somewhere, so a plain white shape or a plain dark one fails the check.
        return white && edge;
    }

    /** A device's camera: the shutter hands over a JPEG of the form in front of the lens. */
    @Implements(Camera.class)
    public static class LensCamera extends ShadowCamera {

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                // form() is a 1600 by 1200 recognisable picture, encoded to JPEG in memory.
                ImageIO.write(form(1600, 1200, true), "jpg", out);
            } catch (IOException e) {
                // Writing to a memory stream is not expected to fail, so an IOException fails the
                // test.
                throw new AssertionError(e);
            }
            // Only the JPEG callback is called, with the device Camera the shadow wraps; the
            // shutter and raw callbacks are never called.
            jpeg.onPictureTaken(out.toByteArray(), ReflectionHelpers.getField(this, "realCamera"));
        }
    }

    /** On the camera: the gallery button, then that picture. */
    private void fromGallery(String name) {
        click(R.id.image_image);
        choosePictures(name);
    }

    /** In MediaChoseActivity: taps the pictures with these file names. */
    private void choosePictures(String... names) {
        tapPictures(names);
        // Settling afterwards lets the selection finish and the next screen start.
        host.settle();
    }

    /** In MediaChoseActivity: taps the pictures with these file names, and lets nothing run yet. */
    private void tapPictures(String... names) {
        GridView grid = (GridView) host.until(MediaChoseActivity.class).findViewById(R.id.gridview);
        for (String name : names) {
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                // Items are file paths, and matching on "/" plus the name keeps "a.png" from also
                // matching a path such as ".../data.png".
                if (((String) grid.getAdapter().getItem(i)).endsWith("/" + name)) {
                    // Every matching entry is tapped, so duplicates are tapped more than once.
                    grid.performItemClick(null, i, i);
                }
            }
        }
    }

    /** On the camera: the manual entry, then the record type of that row. */
    private void recordType(int typeRow) {
        click(R.id.word_image);
        host.until(CaseRecordActivity.class);
        click(typeRow);
    }

    /** In RecordDetailActivity, editing: the picture grid's add cell, then those pictures. */
    private void addPictures(String... names) {
        GridView grid = pictureGrid();
        // The last cell of the grid is the add cell.
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
        choosePictures(names);
        // The title bar's right text confirms the chosen pictures and returns to the form.
        click(R.id.right_tv);
        host.until(RecordDetailActivity.class);
    }

    /** From the work tab: the camera's manual entry, then the record type of that row. */
    private void manualForm(int typeRow) {
        click(R.id.case_record);
        host.until(MyCameraActivity.class);
        recordType(typeRow);
        awaitRecord();
    }

    private void awaitShown(int id) {
        // The view's resource name labels the wait in its failure message.
        host.until(host.top().getResources().getResourceEntryName(id),
                () -> host.top().findViewById(id) != null && host.top().findViewById(id).getVisibility() == View.VISIBLE);
    }

    private void awaitRecord() {
        host.until("the record's fields", () -> host.top() instanceof RecordDetailActivity
                && ((ListView) host.top().findViewById(CONTENT)).getAdapter().getCount() > 1);
    }

    /** In RecordDetailActivity: the row of the field of that name in the basic information or the content. */
    private View row(int listId, String name) {
        ListView list = (ListView) host.top().findViewById(listId);
        // Counting starts after the header views, because the adapter's count and positions
        // include them.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView key = (TextView) row.findViewById(R.id.key_string);
            if (key != null && key.getText().toString().equals(name)) {
                return row;
            }
        }
        // Failing here names the missing field.
        throw new AssertionError("no field " + name);
    }

    private EditText field(int listId, String name) {
        return (EditText) row(listId, name).findViewById(R.id.value_string);
    }

    /** The text a field shows when viewing. */
    private String value(int listId, String name) {
        return ((TextView) row(listId, name).findViewById(R.id.contents)).getText().toString();
    }

    /** The value cell of a row of the 医嘱 table. */
    private EditText cell(String name) {
        // Each child of the table holds two key and value pairs side by side, so both keys are
        // checked.
        ViewGroup table = (ViewGroup) row(CONTENT, "医嘱").findViewById(R.id.layout_table);
        for (int i = 0; i < table.getChildCount(); i++) {
            View child = table.getChildAt(i);
            if (((TextView) child.findViewById(R.id.key_string_1)).getText().toString().equals(name)) {
                return (EditText) child.findViewById(R.id.value_string_1);
            }
            if (((TextView) child.findViewById(R.id.key_string_2)).getText().toString().equals(name)) {
                return (EditText) child.findViewById(R.id.value_string_2);
            }
        }
        throw new AssertionError("no table row " + name);
    }

    /** The record's pictures (the last row of its content). */
    private GridView pictureGrid() {
        ListView list = (ListView) host.top().findViewById(CONTENT);
        // The picture grid lives in the last row of the content list.
        return (GridView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.grid_pic);
    }

    /** Sets the date in the date dialog just opened and confirms it. */
    private void setDate(int year, int month, int day) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) dialog.findViewById(R.id.datepicker)).updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling lets the confirmation update the form before the next step.
        host.settle();
    }

    /** Opens VoiceInputActivity from that row, types the words (speech is typed here) and finishes. */
    private void voiceInput(int rowId, String words) {
        click(rowId);
        // Speech recognition is not used; the text is typed into the input directly.
        type((EditText) host.until(VoiceInputActivity.class).findViewById(R.id.input_text), words);
        click(R.id.right_tv);
        host.until(ExamAddActivity.class);
    }

    /** In PatientDetailActivity: waits until its list shows that many records. */
    private void awaitCases(int count) {
        host.until(count + " records", () -> host.top() instanceof PatientDetailActivity
                && ((ListView) host.top().findViewById(R.id.listview)).getAdapter().getCount() == count);
    }

    private View caseRow(int index) {
        ListView list = (ListView) host.top().findViewById(R.id.listview);
        // A freshly built row reflects the adapter's current data.
        return list.getAdapter().getView(index, null, list);
    }

    private int pictures(int index) {
        return ((GridView) caseRow(index).findViewById(R.id.image_grid)).getAdapter().getCount();
    }

    private String caseText(int index, int id) {
        return ((TextView) caseRow(index).findViewById(id)).getText().toString();
    }

    /** Taps a record: it opens to be viewed. */
    private void openCase(int index) {
        ListView list = (ListView) host.top().findViewById(R.id.listview);
        // The click passes the row view with its position, as a touch would.
        list.performItemClick(caseRow(index), index, index);
        awaitRecord();
    }

    /** A record's edit button: it opens to be edited. */
    private void editCase(int index) {
        caseRow(index).findViewById(R.id.edit).performClick();
        // Both openCase and editCase wait for the record screen with its fields loaded.
        awaitRecord();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // The search goes depth first and returns the first match in child order, or null if there
        // is none.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
