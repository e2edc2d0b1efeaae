/*
 * Lets the user pick receipt images from the receipts store folder and returns their absolute
 * paths to the caller. onCreate walks the folder tree into imageList, sorts it newest first and
 * hands it to ImageAdapter, which shows at most MAX_IMAGE_COUNT cells in a three-column grid. Each
 * cell is inflated once and cached by position. An AsyncLoadImageTask then decodes a scaled bitmap
 * off the main thread and dims receipts that were already uploaded. Tapping a cell toggles its
 * path in the adapter's selection list. The upload button, enabled only while that list is
 * non-empty, returns the list under RECEIPTS_DATA with result code MainActivity.RECEIPTS_SELECTED.
 */
package com.branerix.xm.android.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.branerix.xm.android.common.Constants;
import com.branerix.xm.android.receipts.ReceiptUploadService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraRollActivity extends BaseActivity {

    public final static String TAG_IMAGE = "Image";
    public final static String TAG_SELECTED = "selected";
    /**
     * Caps the grid: getCount returns the smaller of the file count and this value, so files
     * sorted past index 299 are never shown.
     */
    public final static int MAX_IMAGE_COUNT = 300;

    private ImageAdapter imageAdapter;
    private GridView gridView;

    List<File>  imageList = new ArrayList<File>();

    private ImageButton backBtn;
    private Button uploadBtn;

    private int screenWidth;
    /**
     * Set in onDestroy; a background task that starts after that returns null without decoding.
     */
    private boolean finished = false;
    /**
     * Holds one inflated cell per position for the activity's life. getView returns these cells
     * instead of reusing convertView, so each cell keeps its selection mark and loaded bitmap
     * while scrolling.
     */
    private Map<Integer, View> cachedImageView = new HashMap<Integer, View>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_camera_roll);

        screenWidth = getScreenWidth();
        
        gridView = (GridView) findViewById(R.id.gridView);
        // Three columns: getScreenWidth returns the shorter display side, so a 1080 px side gives
        // columns of 360 px.
        gridView.setColumnWidth(screenWidth / 3);

        loadImageFiles(imageList, new File(Constants.RECEIPTS_STORE_PATH));

        // newest first
        Collections.sort(imageList, new Comparator<File>() {
            public int compare(File f1, File f2) {
                // Compares f2 to f1, which reverses the natural order so the latest lastModified
                // comes first.
                return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
            }
        });

        imageAdapter = new ImageAdapter(imageList, this);

        gridView.setAdapter(imageAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                imageAdapter.select(view, position);
                // Upload is enabled only while at least one path is selected; toggling the last
                // one off disables it again.
                uploadBtn.setEnabled(imageAdapter.getSelectedReceiptFiles().size() > 0);
            }
        });

        backBtn = (ImageButton) findViewById(R.id.roll_btn_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        uploadBtn = (Button) findViewById(R.id.roll_btn_upload);
        uploadBtn.setEnabled(false);
        uploadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putStringArrayListExtra("RECEIPTS_DATA", (ArrayList)imageAdapter.getSelectedReceiptFiles());
                setResult(MainActivity.RECEIPTS_SELECTED, intent);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        finished = true;
        super.onDestroy();
    }

    private void loadImageFiles(List<File> list, File f) {
        if(f==null || !f.exists()) return;

        // Skips folders whose name contains compressed, or is exactly .thumbnails, together with
        // everything beneath them.
        if(f.isDirectory() && (f.getName().toLowerCase().contains("compressed") || f.getName().toLowerCase().equals(".thumbnails")))
            return;

        // Keeps only non-empty files whose lower-cased name passes the supported-image check.
        if(f.isFile() && f.length() > 0) {
            if (Constants.isSupporedImage(f.getName().toLowerCase()))
                list.add(f);
        } else if (f.isDirectory()) {
            // listFiles gives null for an unreadable folder or on an I/O error; a null or empty
            // result ends this branch of the walk.
            File[] fs = f.listFiles();
            if(fs != null && fs.length > 0){
                for(File file: fs)
                    loadImageFiles(list, file);
            }
        }
    }

    private int getScreenWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Uses the shorter side, so the column width is the same in portrait and landscape.
        return metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels;
    }

    private class AsyncLoadImageTask extends AsyncTask<Integer, Void, Bitmap> {
        private ImageView imageView;
        private String filePath = null;

        public AsyncLoadImageTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            if (finished)
                return null;
            // filePath is stored so that onPostExecute can ask whether this file was already
            // uploaded.
            filePath = imageList.get(params[0]).getAbsolutePath();
            return ReceiptUploadService.getInstance().loadScaledBitmap(filePath, params[1], params[1]);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null bitmap, as returned once finished is set, leaves the cell blank and skips the
            // uploaded check.
            if (imageView != null && bitmap != null) {
                imageView.setImageBitmap(bitmap);
                // The image's parent is the cell layout inflated in getView; the dimming is
                // applied to that layout.
                imageAdapter.filterUploadedReceipts((RelativeLayout) imageView.getParent(),
                        ReceiptUploadService.getInstance().isReceiptUploaded(filePath));
            }
            super.onPostExecute(bitmap);
        }
    }

    private class ImageAdapter extends BaseAdapter {

        private Context mContext;
        private List<File>  mImageList   = null;
        private List<String> selectedList = new ArrayList<>();

        public ImageAdapter(List mImageList, Context mContext) {
            this.mContext = mContext;
            this.mImageList = mImageList;
        }

        private boolean isSelected(int position) {
            // Selection is tracked by absolute path, so this check is a linear contains over the
            // selection list.
            return this.selectedList.contains(mImageList.get(position).getAbsolutePath());
        }

        @Override
        public int getCount() {
            return Math.min(mImageList.size(), MAX_IMAGE_COUNT);
        }

        public List<String> getSelectedReceiptFiles() {
            return selectedList;
        }

        @Override
        public long getItemId(int id) {
            return id;
        }

        public void select(View view, int position) {
            doSelect((RelativeLayout)view, position, !isSelected(position));
        }

        private void doSelect(RelativeLayout layout, int position, boolean select) {
            ImageView selected = null;
            if (select) {
                selectedList.add(mImageList.get(position).getAbsolutePath());
            } else {
                selectedList.remove(mImageList.get(position).getAbsolutePath());
            }
            selected = getImageViewByTag(layout,TAG_SELECTED);
            // The child tagged selected is the check mark; INVISIBLE keeps its space in the
            // layout.
            selected.setVisibility(select ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public Object getItem(int position) {
            return mImageList.get(position);
        }

        //get view
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A cached cell is returned even when convertView is supplied, which keeps each
            // position bound to its own view.
            if (cachedImageView.containsKey(position)) {
                return cachedImageView.get(position);
            }

            ImageView imageView =null;

             int childSize = screenWidth/3;
             // The cell edge is a third of the shorter screen side minus 8 px; for example, 1080 /
             // 3 = 360, which becomes 352.
             childSize -= 8;

            //get layout
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_grid_childview, null);
            convertView.setTag(mImageList.get(position).getAbsolutePath());

            imageView = getImageViewByTag((RelativeLayout) convertView,TAG_IMAGE);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageBitmap(null);
            imageView.setMinimumHeight(childSize);
            imageView.setMinimumWidth(childSize);

            // Decoding runs asynchronously: the cell is cached and returned blank now, and it
            // shows the bitmap when the task finishes.
            new AsyncLoadImageTask(imageView).execute(position, childSize);

            cachedImageView.put(position, convertView);

            return convertView;
        }

        private void filterUploadedReceipts(RelativeLayout layout, boolean isUpload) {
            // Uploaded receipts are drawn at alpha 100 of 255, and the cell is disabled.
            if (isUpload && layout != null) {
                ImageView bufView = getImageViewByTag(layout, CameraRollActivity.TAG_IMAGE);
                bufView.getDrawable().setAlpha(100);
                layout.setEnabled(false);
            }
        }

        /**
         * Returns the first child whose tag equals the given tag, or null if none matches.
         * getTag().equals is called on each child in turn, so every child checked needs a non-null
         * tag.
         */
        private ImageView getImageViewByTag(RelativeLayout layout, String tag) {
            ImageView bufView = null;
            int childCount = layout.getChildCount();
            if(childCount>0){
                for (int i=0;i< childCount;i++){
                    if(layout.getChildAt(i).getTag().equals(tag)){
                        bufView = (ImageView) layout.getChildAt(i);
                        break;
                    }
                }
            }
            return bufView;
        }

    }

}
