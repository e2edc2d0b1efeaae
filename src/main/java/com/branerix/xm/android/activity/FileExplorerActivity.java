/*
 * Browses folders, starting at the path in the launching intent's data URI, and returns the picked
 * file as the result. getData lists the readable, non-hidden entries of mDir, folders first and
 * then files, each group sorted by name. Each entry becomes a map with title, info (path) and img
 * (icon resource) keys, and MyAdapter draws mData. Tapping a folder moves mDir into it and
 * rebuilds the list; tapping a file finishes with RESULT_OK and a file URI. Back walks up one
 * level and closes at mRootPath or the file-system root. The class extends ListActivity rather
 * than BaseActivity, so it applies the same screenshot flag and SafetyNet setup itself.
 */
package com.branerix.xm.android.activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.safetynet.SafetyNet;
import com.branerix.xm.android.common.Constants;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileExplorerActivity extends ListActivity implements GoogleApiClient.ConnectionCallbacks {

	private List<Map<String, Object>> mData;
	
	private ImageButton mBackBtn;

	private TextView mOpenFolderTextView;

	/**
	 * Back finishes the activity at this exact path or at the file-system root. Any other folder
	 * moves up to its parent.
	 */
	private String mRootPath = "/storage/emulated/0";
	
	/**
	 * Overwritten in onCreate from the intent data, so this initial value is replaced before any
	 * listing.
	 */
	private String mDir = Environment.getExternalStorageDirectory().getPath();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		// Block screenshots unless screen capturing is allowed.
		if (Constants.isAllowScreenCapturing(this)) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}

		// For SafetyNet API
		new GoogleApiClient.Builder(this)
				.addApi(SafetyNet.API)
				.addConnectionCallbacks(this)
				.build();

		this.setContentView(R.layout.layout_file_explorer);
		
		mBackBtn = (ImageButton)findViewById(R.id.back_folder_btn);
		
		mOpenFolderTextView = (TextView)findViewById(R.id.open_folder_txt);

		Intent intent = getIntent();
		// The launching intent must carry a data URI; its path becomes the starting folder.
		Uri path = intent.getData();
		mDir = path.getPath();
		mOpenFolderTextView.setText(mDir);

		// mData must be set before the adapter is attached, since getCount and getView read it.
		mData = getData();
		MyAdapter adapter = new MyAdapter(this);
		this.setListAdapter(adapter);
		
		mBackBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				navigateParentDirectory(view.getContext());
			}
		});
	}

	@Override
	public void onConnected(@Nullable Bundle connectionHint) {
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	private void navigateParentDirectory(Context context) {
		// This is an exact string match: a path with a trailing slash, or another path to the same
		// folder, does not count as the root.
		if(mDir == null || mDir.equals(mRootPath)) {
			finish();
		} else {
			File nextSdPath = new File(mDir);
			if (nextSdPath.getParent() != null) {
				mDir = nextSdPath.getParent();
				mOpenFolderTextView.setText(mDir);
				mData = getData();
				MyAdapter adapter = new MyAdapter(context);
				FileExplorerActivity.this.setListAdapter(adapter);
			} else {
				// The file-system root has no parent folder.
				finish();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
		// Back is always consumed and walks up one folder until the root path or the file-system
		// root is reached.
		case KeyEvent.KEYCODE_BACK:
			navigateParentDirectory(this);
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	private List<Map<String, Object>> getData(){
		
		List<Map<String, Object>> list_title = new ArrayList<Map<String, Object>>();
		List<File> list_file = new ArrayList<File>();
		List<File> list_folder = new ArrayList<File>();
		// listFiles returns null when mDir is not a readable folder; that case and an empty folder
		// both give an empty list.
		File[] files = new File(mDir).listFiles();
		
		if (files == null || files.length == 0){
			return list_title;	
		}	
		
		for (int i = 0; i < files.length; i++) {			
			// Hidden or unreadable entries are dropped entirely.
			if(files[i].isHidden() || !files[i].canRead()){
				continue;
			}else if (files[i].isDirectory()) {
				list_folder.add(files[i]);
			}else {
				list_file.add(files[i]);
			}
		}
		Collections.sort(list_file, new FileComparator());
		Collections.sort(list_folder, new FileComparator());
		
		// folders first, then files
		appendFileOrDir(list_folder, list_title);
		appendFileOrDir(list_file, list_title);
		
		return list_title;		
	}
	
	/**
	 * Turns each File into a row map; the img key also serves as the folder marker that
	 * onListItemClick tests.
	 */
	private void appendFileOrDir(List lst, List<Map<String, Object>> list_title) {
		
		if (lst == null) return;
		
		for (int i=0; i<lst.size(); i++) {
			File bufFile =  (File) lst.get(i);
			Map<String, Object> bufMap = new HashMap<String, Object>();
			bufMap.put("title", bufFile.getName());
			bufMap.put("info", bufFile.getPath());
			if (bufFile.isDirectory()) {
				bufMap.put("img", R.drawable.ic_folder);
			}else {
				bufMap.put("img", R.drawable.ic_file);
			}
			list_title.add(bufMap);
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// Folders are recognised by their icon resource, not by a fresh isDirectory check.
		if ((Integer) mData.get(position).get("img") == R.drawable.ic_folder) {
			mDir = (String) mData.get(position).get("info");
			mData = getData();
			mOpenFolderTextView.setText(mDir);
			MyAdapter adapter = new MyAdapter(this);
			this.setListAdapter(adapter);
		} else {
			String selectedPath = (String) mData.get(position).get("info");
			finishWithResult(selectedPath);
		}
	}
	
	private void finishWithResult(String uri) {

		Bundle conData = new Bundle();
		conData.putString("results", "Done");
		Intent intent = new Intent();
		intent.putExtras(conData);
		File bufFile = new File(uri);
		intent.setDataAndType(Uri.fromFile(bufFile), "*/*");
		setResult(RESULT_OK, intent);
		finish();
	}
	
	public final class ViewHolder{
		public ImageView img;
		public TextView title;
	}
	
	public class MyAdapter extends BaseAdapter{
		
		private LayoutInflater mInflater;
		
		
		public MyAdapter(Context context){
			this.mInflater = LayoutInflater.from(context);			
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		/**
		 * getItem and getItemId return placeholders; rows are read straight from mData.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Rows are recycled through the ViewHolder kept in the view tag, so only the icon and
		 * title are rebound for each position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;

			if (convertView == null) {

				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.layour_explorer_item, null);
				holder.img = (ImageView)convertView.findViewById(R.id.img);
				holder.title = (TextView)convertView.findViewById(R.id.title);
				convertView.setTag(holder);

			}else {
				holder = (ViewHolder)convertView.getTag();
			}

			holder.img.setBackgroundResource((Integer)mData.get(position).get("img"));
			holder.title.setText(String.valueOf(mData.get(position).get("title")));

			return convertView;
		}
		
	}
		
	class FileComparator implements Comparator<Object> {

		@Override
		public int compare(Object lhs, Object rhs) {
			File file1 = (File) lhs;
			File file2 = (File) rhs;
			// Collator uses the default locale, so names sort alphabetically rather than by raw
			// char codes; for example, apple comes before Banana, although 'B' (66) is less than
			// 'a' (97).
			return Collator.getInstance().compare(file1.getName(), file2.getName());
		}
	}		
}
