/*
 * Wires the four entries of the navigation bar to one static router, openEntry, which maps a view
 * id to the screen to start. The header calls the same router with its own ids, so each screen has
 * two case labels, one per view. The router keeps no state; apart from starting activities, its
 * only side effect is resetting GlobalManager's isFromPatientDetail before a new record is
 * started.
 */
package com.baidu.bdg.rehab.doctor.view.custom;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.baidu.bdg.rehab.doctor.MyCameraActivity;
import com.baidu.bdg.rehab.doctor.PatientActivity;
import com.baidu.bdg.rehab.doctor.PreviewNoticeActivity;
import com.baidu.bdg.rehab.doctor.R;
import com.baidu.bdg.rehab.doctor.TerminalActivity;
import com.baidu.bdg.rehab.doctor.fragment.AppointmentFragment;
import com.baidu.bdg.rehab.doctor.manager.GlobalManager;
import com.baidu.bdg.rehab.doctor.util.ActivityUtil;
import com.baidu.bdg.rehab.doctor.util.Const;

/**
 * Work tab's navigation bar (first_nav_layout), shown over the list once the header has scrolled
 * away: my patients, follow-up calendar, new record (camera) and voice reminder. The header
 * (FirstHeadView) opens the same screens through openEntry.
 */
public class FirstNavView extends LinearLayout implements View.OnClickListener {

    /**
     * No orientation is set, so the layout keeps LinearLayout's default horizontal one.
     */
    public FirstNavView(Context context) {
        super(context);
        inflate(context, R.layout.first_nav_layout, this);
        findViewById(R.id.my_patient).setOnClickListener(this);
        findViewById(R.id.my_schedule).setOnClickListener(this);
        findViewById(R.id.record_image).setOnClickListener(this);
        findViewById(R.id.audio_image).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        openEntry(getContext(), v.getId());
    }

    /**
     * Opens the screen of a navigation entry of this bar or of the header.
     */
    static void openEntry(Context context, int id) {
        switch (id) {
            case R.id.my_patient:
            case R.id.my_patient_view:
                ActivityUtil.showActivity(context, PatientActivity.class);
                break;
            case R.id.my_schedule:
            case R.id.my_schedule_view:
                // Null is passed as the fragment's arguments, so the appointment page opens with
                // none.
                TerminalActivity.showWithFragment(context, AppointmentFragment.class, null);
                break;
            case R.id.record_image:
            case R.id.case_record:
                // A record started here belongs to no patient yet; the patient detail sets the
                // flag again when it opens the camera.
                GlobalManager.getShareManager().isFromPatientDetail = false;
                ActivityUtil.showActivity(context, MyCameraActivity.class);
                break;
            case R.id.audio_image:
            case R.id.audio_helper:
                // The extra tells PreviewNoticeActivity that it was opened from the first page;
                // the other entries pass nothing.
                Intent intent = new Intent(context, PreviewNoticeActivity.class);
                intent.putExtra(Const.PREVIEW_COME_FROME, Const.COM_FROM_FIRST_PAGE);
                context.startActivity(intent);
                break;
            default:
                break;
        }
    }
}
