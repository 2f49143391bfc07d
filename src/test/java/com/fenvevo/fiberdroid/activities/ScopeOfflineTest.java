package com.fenvevo.fiberdroid.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The scope screen without an instrument: it works on stored .bmp images. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScopeOfflineTest {

	private Main main;
	private File downloads;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		G.Mode = 1;
		main = Robolectric.buildActivity(Main.class).setup().get();
		downloads = main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
	}

	private Scope openScope() {
		main.findViewById(R.id.imageButton_SCOPE).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(Scope.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(Scope.class, started).setup().get();
	}

	private static List<String> rows(FileList list) {
		ListView lv = (ListView) list.findViewById(R.id.FileList_List);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			names.add((String) lv.getAdapter().getItem(i));
		names.sort(null);
		return names;
	}

	/** Runs a dialog-like screen the list started and hands its result back. */
	private static void answer(Activity from, int buttonId, String text) {
		IntentForResult req = shadowOf(from).getNextStartedActivityForResult();
		Class<? extends Activity> cls = text != null ? GenericTextEntry.class : GenericConfirmation.class;
		Activity dlg = Robolectric.buildActivity(cls, req.intent).setup().get();
		if (text != null) ((EditText) dlg.findViewById(R.id.GenericEditText_TextBox)).setText(text);
		dlg.findViewById(buttonId).performClick();
		shadowOf(from).receiveResult(req.intent, shadowOf(dlg).getResultCode(), shadowOf(dlg).getResultIntent());
	}

	/** Long-press menu of a row: built by the list itself, the item picked by its text. */
	private static void contextItem(FileList list, String action, String file) {
		ListView lv = (ListView) list.findViewById(R.id.FileList_List);
		int pos = 0;
		while (!lv.getAdapter().getItem(pos).equals(file)) pos++;
		ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(lv.getAdapter().getView(pos, null, lv), pos, pos);
		ContextMenuBuilder menu = new ContextMenuBuilder(list);
		list.onCreateContextMenu(menu, lv, info);
		int i = 0;
		while (!menu.getItem(i).getTitle().toString().equals(action)) i++;
		RoboMenuItem item = new RoboMenuItem(menu.getItem(i).getItemId()) {
			@Override public ContextMenuInfo getMenuInfo() { return info; }
		};
		assertTrue(list.onContextItemSelected(item));
	}

	@Test
	public void offlineScopeLoadsSavesRenamesAndDeletesImages() throws Exception {
		Scope scope = openScope();
		// Not connected: the screen goes straight to the scope file list.
		IntentForResult req = shadowOf(scope).getNextStartedActivityForResult();
		FileList list = Robolectric.buildActivity(FileList.class, req.intent).setup().get();
		assertEquals(Arrays.asList("Scope Example 1.bmp"), rows(list));
		ListView lv = (ListView) list.findViewById(R.id.FileList_List);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		shadowOf(scope).receiveResult(req.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

		assertEquals("Loaded File: Scope Example 1.bmp", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, scope.findViewById(R.id.Scope_ProgressBar).getVisibility());
		Bitmap shown = ((BitmapDrawable) G.ViewID_ScopeImage.getDrawable()).getBitmap();
		Bitmap file = BitmapFactory.decodeFile(new File(downloads, "Scope Example 1.bmp").getPath());
		int w = file.getWidth(), h = file.getHeight();
		assertEquals(h, shown.getHeight());
		for (int y : new int[] { 0, h / 3, h - 1 })
			for (int x : new int[] { 0, w / 2, w - 1 })
				assertEquals(file.getPixel(x, y), shown.getPixel(x, h - 1 - y));	// flipped top to bottom

		// Save under a new name from the scope menu.
		shadowOf(scope).clickMenuItem(R.id.scope_menu_save);
		assertTrue(G.ScopeSaveDialog.isShowing());
		((EditText) G.ScopeSaveDialog.findViewById(R.id.FileSaveDialog_FileName)).setText("Patch 7");
		G.ViewID_ScopeSaveDialog_Save.performClick();
		assertEquals("File Saved Successfully!", ShadowToast.getTextOfLatestToast());
		assertFalse(G.ScopeSaveDialog.isShowing());
		byte[] example = Files.readAllBytes(new File(downloads, "Scope Example 1.bmp").toPath());
		assertArrayEquals(example, Files.readAllBytes(new File(downloads, "Patch 7.bmp").toPath()));

		// Load again: the working image stays out of the list; rename and delete there.
		shadowOf(scope).clickMenuItem(R.id.scope_menu_load);
		req = shadowOf(scope).getNextStartedActivityForResult();
		list = Robolectric.buildActivity(FileList.class, req.intent).setup().get();
		assertTrue(new File(downloads, "CURRENT_SCOPE_IMAGE.bmp").exists());
		assertEquals(Arrays.asList("Patch 7.bmp", "Scope Example 1.bmp"), rows(list));

		contextItem(list, "Rename File", "Patch 7.bmp");
		answer(list, R.id.GenericEditText_Save, "Patch 8.bmp");
		assertEquals(Arrays.asList("Patch 8.bmp", "Scope Example 1.bmp"), rows(list));
		assertArrayEquals(example, Files.readAllBytes(new File(downloads, "Patch 8.bmp").toPath()));

		contextItem(list, "Delete File", "Patch 8.bmp");
		answer(list, R.id.GenericConfirmation_ConfirmButton, null);
		assertEquals(Arrays.asList("Scope Example 1.bmp"), rows(list));
		assertFalse(new File(downloads, "Patch 8.bmp").exists());

		// Cancelling the list leaves the scope screen.
		list.onBackPressed();
		assertFalse(scope.isFinishing());
		shadowOf(scope).receiveResult(req.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertTrue(scope.isFinishing());
	}
}
