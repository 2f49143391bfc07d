/*
 * Runs the scope screen with G.Mode 1 and no instrument through one long scenario over .bmp files
 * in the external Downloads directory. It loads the example, saves a copy, rejects a file that is
 * not an image, renames and deletes files through FileList's long-press menu, and leaves by
 * cancelling the list. FileList is built from each for-result request the scope starts, and its
 * result is handed back with receiveResult. The list and lv fields keep the current FileList so
 * that rows and fileAction act on it.
 */
package com.fenvevo.fiberdroid.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.fenvevo.fiberdroid.R;
import com.fenvevo.fiberdroid.global.G;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The scope screen without an instrument (G.Mode 1) works on stored .bmp images. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScopeOfflineTest {

	/**
	 * Set by openList; rows and fileAction use this FileList until openList replaces it.
	 */
	private FileList list;
	private ListView lv;

	private List<String> openList(IntentForResult req) {
		list = Robolectric.buildActivity(FileList.class, req.intent).setup().get();
		lv = (ListView) list.findViewById(R.id.FileList_List);
		return rows();
	}

	/**
	 * Adapter items are sorted by name so that the assertions do not depend on directory order.
	 */
	private List<String> rows() {	// sorted
		List<String> names = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) names.add((String) lv.getAdapter().getItem(i));
		names.sort(null);
		return names;
	}

	/** Long-press menu of a row, as the list builds it; then the text entry or confirmation. */
	private void fileAction(String action, String file, int button, String text) {
		int pos = 0;
		while (!lv.getAdapter().getItem(pos).equals(file)) pos++;
		// The menu info a long press on this row would carry: the row's view, its position, and an
		// id equal to the position.
		ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(lv.getAdapter().getView(pos, null, lv), pos, pos);
		// ContextMenuBuilder lets the list's own onCreateContextMenu fill a real menu, whose items
		// are then matched by title.
		ContextMenuBuilder menu = new ContextMenuBuilder(list);
		list.onCreateContextMenu(menu, lv, info);
		int i = 0;
		while (!menu.getItem(i).getTitle().toString().equals(action)) i++;
		// RoboMenuItem is given the chosen item's id, and getMenuInfo is overridden so the list
		// can tell which row was pressed; onContextItemSelected must return true.
		assertTrue(list.onContextItemSelected(new RoboMenuItem(menu.getItem(i).getItemId()) {
			@Override public ContextMenuInfo getMenuInfo() { return info; }
		}));
		IntentForResult req = shadowOf(list).getNextStartedActivityForResult();
		// A non-null text means the action asks for a name through GenericTextEntry, and null
		// means a GenericConfirmation; either dialog's result is passed back to the list.
		Activity dlg = Robolectric.buildActivity((Class<? extends Activity>) (text != null ? GenericTextEntry.class : GenericConfirmation.class), req.intent).setup().get();
		if (text != null) ((EditText) dlg.findViewById(R.id.GenericEditText_TextBox)).setText(text);
		dlg.findViewById(button).performClick();
		shadowOf(list).receiveResult(req.intent, shadowOf(dlg).getResultCode(), shadowOf(dlg).getResultIntent());
	}

	@Test
	public void offlineScopeLoadsSavesRenamesAndDeletesImages() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		G.Mode = 1;
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		File downloads = main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		main.findViewById(R.id.imageButton_SCOPE).performClick();
		Scope scope = Robolectric.buildActivity(Scope.class, shadowOf(main).getNextStartedActivity()).setup().get();

		// Not connected: the screen opens on the scope file list.
		IntentForResult req = shadowOf(scope).getNextStartedActivityForResult();
		assertEquals(List.of("Scope Example 1.bmp"), openList(req));
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		shadowOf(scope).receiveResult(req.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals("Loaded File: Scope Example 1.bmp", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, scope.findViewById(R.id.Scope_ProgressBar).getVisibility());
		Bitmap shown = ((BitmapDrawable) G.ViewID_ScopeImage.getDrawable()).getBitmap();
		Bitmap file = BitmapFactory.decodeFile(new File(downloads, "Scope Example 1.bmp").getPath());
		int w = file.getWidth(), h = file.getHeight();
		// Nine sample pixels, at the corners and middles, are compared against the file decoded
		// directly; file row y appears at h − 1 − y, so in a 200-row image row 0 shows at 199.
		for (int y : new int[] { 0, h / 3, h - 1 })
			for (int x : new int[] { 0, w / 2, w - 1 })
				assertEquals(file.getPixel(x, y), shown.getPixel(x, h - 1 - y));	// flipped top to bottom

		shadowOf(scope).clickMenuItem(R.id.scope_menu_save);
		((EditText) G.ScopeSaveDialog.findViewById(R.id.FileSaveDialog_FileName)).setText("Patch 7");
		G.ViewID_ScopeSaveDialog_Save.performClick();
		assertEquals("File Saved Successfully!", ShadowToast.getTextOfLatestToast());
		assertFalse(G.ScopeSaveDialog.isShowing());
		byte[] example = Files.readAllBytes(new File(downloads, "Scope Example 1.bmp").toPath());
		// The saved copy is byte for byte the loaded example file.
		assertArrayEquals(example, Files.readAllBytes(new File(downloads, "Patch 7.bmp").toPath()));

		// A .bmp that is no image shows nothing and says so.
		Files.write(new File(downloads, "Broken.bmp").toPath(), "not an image".getBytes());
		shadowOf(scope).clickMenuItem(R.id.scope_menu_load);
		req = shadowOf(scope).getNextStartedActivityForResult();
		// The list is sorted only for comparison, while positions come from the adapter, so the
		// scan walks back from the adapter's last row to find Broken.bmp.
		int pos = openList(req).size() - 1;
		while (!lv.getAdapter().getItem(pos).equals("Broken.bmp")) pos--;
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		shadowOf(scope).receiveResult(req.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals("Error: File format not recognized", ShadowToast.getTextOfLatestToast());
		// Removed so it does not appear in the next listing.
		assertTrue(new File(downloads, "Broken.bmp").delete());

		// The working image CURRENT_SCOPE_IMAGE.bmp (now on disk) stays out of the list.
		shadowOf(scope).clickMenuItem(R.id.scope_menu_load);
		req = shadowOf(scope).getNextStartedActivityForResult();
		assertEquals(List.of("Patch 7.bmp", "Scope Example 1.bmp"), openList(req));
		// The rename keeps the file's bytes, and the open list updates without being reopened.
		fileAction("Rename File", "Patch 7.bmp", R.id.GenericEditText_Save, "Patch 8.bmp");
		assertEquals(List.of("Patch 8.bmp", "Scope Example 1.bmp"), rows());
		assertArrayEquals(example, Files.readAllBytes(new File(downloads, "Patch 8.bmp").toPath()));
		fileAction("Delete File", "Patch 8.bmp", R.id.GenericConfirmation_ConfirmButton, null);
		assertEquals(List.of("Scope Example 1.bmp"), rows());
		assertFalse(new File(downloads, "Patch 8.bmp").exists());

		// Cancelling the list leaves the scope screen.
		list.onBackPressed();
		// The original request intent is answered with whatever result the back press left on the
		// list.
		shadowOf(scope).receiveResult(req.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertTrue(scope.isFinishing());
	}
}
