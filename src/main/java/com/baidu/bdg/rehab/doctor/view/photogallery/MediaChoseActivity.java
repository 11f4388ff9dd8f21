/*
 * onCreate reads the pick mode, limit and crop flag from the intent, scans for pictures at once
 * into mImages, and shows them in a grid whose adapter reads mImages and mChosen. A tap goes to
 * onImageClick: in the multiple mode it toggles the path in mChosen and refreshes the grid and the
 * done button's count; in any other mode it may crop, then ends the activity through returnPaths
 * with one path. returnPaths is the only way a result is set, and it always finishes the activity.
 */
package com.baidu.bdg.rehab.doctor.view.photogallery;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.baidu.bdg.rehab.doctor.BaseActivity;
import com.baidu.bdg.rehab.doctor.R;
import com.baidu.bdg.rehab.doctor.util.ImageUtil;
import com.baidu.bdg.rehab.doctor.util.MethodUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

/**
 * Picks pictures that are on the device, newest first: those the media store knows, and the image
 * files in the app's pictures folder and the public Pictures and DCIM folders.
 * Extras: "chose_mode" 0 picks one picture with a tap, 1 picks several and returns them with the
 * title bar's done button; "max_chose_count" limits the multiple pick; "crop" (single pick)
 * returns a centred square copy of the picture.
 * Result: RESULT_OK with "data", an ArrayList<String> of local file paths.
 */
public class MediaChoseActivity extends BaseActivity {

    /**
     * Used when the intent has no "max_chose_count" extra.
     */
    private static final int DEFAULT_MAX_CHOSE_COUNT = 9;
    // The cropped copy's side is at most about twice this, by decoding with a power-of-two sample.
    private static final int CROP_MAX_SIZE = 640;
    /**
     * Grid thumbnails are decoded at this size in pixels and centre-cropped, so full-size photos
     * are never loaded for the grid.
     */
    private static final int THUMB_SIZE = 200;
    /**
     * Compared with the lowercased file name, so "IMG.JPG" matches ".jpg".
     */
    private static final String[] IMAGE_SUFFIXES = {".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp"};

    private int mChoseMode;
    private int mMaxChoseCount;
    private boolean mCrop;
    /**
     * Every path found, in grid order; grid positions index this list directly.
     */
    private ArrayList<String> mImages = new ArrayList<String>();
    /**
     * Chosen paths in tap order; this order is the order of the result.
     */
    private ArrayList<String> mChosen = new ArrayList<String>();
    private ImageAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_chose);
        Intent intent = getIntent();
        mChoseMode = intent.getIntExtra("chose_mode", 0);
        mMaxChoseCount = intent.getIntExtra("max_chose_count", DEFAULT_MAX_CHOSE_COUNT);
        mCrop = intent.getBooleanExtra("crop", false);

        // Only mode 1 uses the title bar's right text, as the done button; pressing it with
        // nothing chosen returns an empty list with RESULT_OK.
        if (mChoseMode == 1) {
            mRightText.setVisibility(View.VISIBLE);
            mRightText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnPaths(mChosen);
                }
            });
            updateDoneText();
        }

        // The scan, including the recursive folder walk, runs synchronously before the grid gets
        // its adapter, so the grid starts with the full list.
        loadImages();
        GridView gridView = (GridView) findViewById(R.id.gridview);
        mAdapter = new ImageAdapter();
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onImageClick(mImages.get(position));
            }
        });
        findViewById(R.id.no_data_text).setVisibility(mImages.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void setTitle() {
        super.setTitle();
        mTitle.setText("选择图片");
    }

    /**
     * A chosen path is always removable, even at the limit; a new one at the limit is refused with
     * a toast and the grid is not refreshed.
     */
    private void onImageClick(String path) {
        if (mChoseMode == 1) {
            if (mChosen.contains(path)) {
                mChosen.remove(path);
            } else if (mChosen.size() >= mMaxChoseCount) {
                MethodUtils.showToast("最多选择" + mMaxChoseCount + "张图片", false);
                return;
            } else {
                mChosen.add(path);
            }
            mAdapter.notifyDataSetChanged();
            updateDoneText();
            return;
        }
        // Crop applies only to the single pick; a failed crop keeps the activity open instead of
        // returning the original picture.
        if (mCrop) {
            path = cropToSquare(path);
            if (path == null) {
                MethodUtils.showToast("图片无法读取", false);
                return;
            }
        }
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(path);
        returnPaths(paths);
    }

    private void updateDoneText() {
        mRightText.setText("完成(" + mChosen.size() + "/" + mMaxChoseCount + ")");
    }

    private void returnPaths(ArrayList<String> paths) {
        Intent data = new Intent();
        data.putStringArrayListExtra("data", paths);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Fills mImages with the pictures found, newest first, each path once.
     */
    private void loadImages() {
        // The media store's DATA column gives file paths; rows without a path are skipped.
        ArrayList<File> files = new ArrayList<File>();
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null) {
                    files.add(new File(path));
                }
            }
            cursor.close();
        }
        // The app folder may be null when external storage is missing; collectImages then adds
        // nothing.
        collectImages(getExternalFilesDir(Environment.DIRECTORY_PICTURES), files);
        collectImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), files);
        collectImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), files);

        // Newest first: rhs is compared to lhs. A path that no longer exists has lastModified 0,
        // sorts last and is dropped by the isFile check below.
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return Long.valueOf(rhs.lastModified()).compareTo(lhs.lastModified());
            }
        });
        // The same picture can come from both the media store and a folder scan; the set keeps the
        // first one, and both copies have the same time, so the order is unaffected.
        HashSet<String> seen = new HashSet<String>();
        for (File file : files) {
            String path = file.getAbsolutePath();
            if (file.isFile() && seen.add(path)) {
                mImages.add(path);
            }
        }
    }

    /**
     * Walks every subfolder depth-first, skipping names that start with "." (hidden files and
     * whole hidden folders). listFiles gives null for a non-folder or an unreadable one, which
     * ends that branch.
     */
    private static void collectImages(File dir, ArrayList<File> files) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                collectImages(child, files);
            } else if (isImage(child.getName())) {
                files.add(child);
            }
        }
    }

    private static boolean isImage(String name) {
        String lower = name.toLowerCase();
        for (String suffix : IMAGE_SUFFIXES) {
            if (lower.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the centred square of the picture as a JPEG into the cache folder and returns its
     * path, or null when the picture can't be read or written.
     */
    private String cropToSquare(String path) {
        // The first decode reads only the size. For an unreadable file outWidth and outHeight are
        // -1, so side is -1, the loop below never runs and the real decode returns null.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int side = Math.min(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles the sample until the short side fits within twice CROP_MAX_SIZE; for a 4000x3000
        // photo, 3000 gives 2 (1500 still over 1280) then 4 (750), so it decodes at 1000x750.
        while (side / options.inSampleSize > CROP_MAX_SIZE * 2) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        // The square is cut from the decoded size; in the 1000x750 example it is 750x750 starting
        // at x 125, y 0.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
                (bitmap.getHeight() - size) / 2, size, size);
        // The time in the name keeps crops from overwriting each other in the cache folder.
        String name = "crop_" + System.currentTimeMillis() + ".jpg";
        // A null from doSavePhoto is taken as a failed write, at quality 90.
        if (ImageUtil.doSavePhoto(this, square, 90, getCacheDir().getPath(), name) == null) {
            return null;
        }
        // The path is built from the same folder and name handed to doSavePhoto.
        return new File(getCacheDir(), name).getAbsolutePath();
    }

    private class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public String getItem(int position) {
            return mImages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused, so every field below is set on each bind, including the unchosen
            // state.
            if (convertView == null) {
                convertView = LayoutInflater.from(MediaChoseActivity.this)
                        .inflate(R.layout.item_photo_image_layout, parent, false);
            }
            String path = getItem(position);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_image);
            Picasso.with(MediaChoseActivity.this).load(new File(path)).resize(THUMB_SIZE, THUMB_SIZE)
                    .centerCrop().into(imageView);
            // The dimming overlay marks chosen pictures in every mode; the checkbox shows only in
            // the multiple mode.
            boolean chosen = mChosen.contains(path);
            convertView.findViewById(R.id.alpha_view).setVisibility(chosen ? View.VISIBLE : View.GONE);
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkimages);
            checkBox.setVisibility(mChoseMode == 1 ? View.VISIBLE : View.GONE);
            checkBox.setChecked(chosen);
            return convertView;
        }
    }
}
