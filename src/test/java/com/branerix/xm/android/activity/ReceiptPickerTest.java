package com.branerix.xm.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.branerix.xm.android.common.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * J11 and J12: picking receipts in the camera roll and in the file explorer.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptPickerTest {

	static File file(File folder, String name, int length, long modified) throws IOException {
		File file = new File(folder, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[length]);
		file.setLastModified(modified);
		return file;
	}

	/**
	 * The camera folder, emptied: its path is fixed when the app's classes load, so it outlives a test.
	 */
	static File emptyStore() throws IOException {
		File store = new File(Constants.RECEIPTS_STORE_PATH);
		if (store.exists()) {
			try (Stream<Path> paths = Files.walk(store.toPath())) {
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		return store;
	}

	@Test
	public void cameraRollListsImagesNewestFirstAndReturnsTheSelected() throws Exception {
		File store = emptyStore();
		long now = System.currentTimeMillis() / 1000 * 1000;
		File old = file(store, "old.jpg", 10, now - 20000);
		File newest = file(store, "newest.PNG", 10, now);
		File middle = file(store, "trip/middle.jpeg", 10, now - 10000);
		file(store, ".thumbnails/thumb.jpg", 10, now);
		file(store, "MyCompressed/small.jpg", 10, now);
		file(store, "empty.jpg", 0, now);
		file(store, "notes.txt", 10, now);

		CameraRollActivity roll = Robolectric.buildActivity(CameraRollActivity.class).setup().get();
		GridView grid = roll.findViewById(R.id.gridView);
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals(Arrays.asList(newest, middle, old),
				Arrays.asList(grid.getAdapter().getItem(0), grid.getAdapter().getItem(1), grid.getAdapter().getItem(2)));

		tap(grid, 1);
		tap(grid, 1);
		assertFalse(roll.findViewById(R.id.roll_btn_upload).isEnabled());
		tap(grid, 2);
		tap(grid, 0);
		roll.findViewById(R.id.roll_btn_upload).performClick();
		assertEquals(7, shadowOf(roll).getResultCode());
		assertEquals(Arrays.asList(old.getPath(), newest.getPath()),
				shadowOf(roll).getResultIntent().getStringArrayListExtra("RECEIPTS_DATA"));
	}

	static void tap(GridView grid, int position) {
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
	}

	@Test
	public void fileExplorerBrowsesFoldersAndReturnsAFile() throws Exception {
		File root = Files.createTempDirectory("explorer").toFile();
		file(root, "b/inner.txt", 1, 0);
		file(root, "A/deep.pdf", 1, 0);
		File receipt = file(root, "receipt.jpg", 1, 0);
		file(root, "a.txt", 1, 0);
		file(root, ".hidden", 1, 0);

		FileExplorerActivity explorer = Robolectric.buildActivity(FileExplorerActivity.class,
				new Intent().setData(Uri.fromFile(root))).setup().get();
		assertEquals(Arrays.asList("A", "b", "a.txt", "receipt.jpg"), titles(explorer.getListView()));

		explorer.getListView().performItemClick(null, 1, 0);
		assertEquals(new File(root, "b").getPath(), ((TextView) explorer.findViewById(R.id.open_folder_txt)).getText().toString());
		assertEquals(Arrays.asList("inner.txt"), titles(explorer.getListView()));

		explorer.findViewById(R.id.back_folder_btn).performClick();
		assertEquals(root.getPath(), ((TextView) explorer.findViewById(R.id.open_folder_txt)).getText().toString());
		assertFalse(explorer.isFinishing());

		explorer.getListView().performItemClick(null, 3, 0);
		assertTrue(explorer.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(explorer).getResultCode());
		assertEquals(receipt.getPath(), shadowOf(explorer).getResultIntent().getData().getPath());

		// Started outside the storage root, back walks up to the file-system root and then finishes.
		explorer = Robolectric.buildActivity(FileExplorerActivity.class, new Intent().setData(Uri.fromFile(root))).setup().get();
		for (int i = 0; i < 50 && !explorer.isFinishing(); i++) {
			explorer.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		}
		assertTrue(explorer.isFinishing());
	}

	static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}
}
