package com.fenvevo.fiberdroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvevo.fiberdroid.R;
import com.fenvevo.fiberdroid.global.G;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The LTS screen without an instrument (G.Mode 1). */
@RunWith(RobolectricTestRunner.class)
public class LtsOfflineTest {

	private Main main;
	private LTS lts;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		G.Mode = 1;
		main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.imageButton_LTS).performClick();
		lts = Robolectric.buildActivity(LTS.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** A file as LTS's save button writes it; v holds wavelength, measurement, reference × 3. */
	private void writeLts(String name, float... v) throws Exception {
		String s = "[FIBERDROID LTS FILE]\r\n\r\n";
		for (int n = 1; n <= 3; n++)
			s += "\t[WAVELENGTH " + n + "]\t" + (int) v[3 * n - 3] + "\t[/WAVELENGTH " + n + "]\r\n"
				+ "\t[MEASUREMENT " + n + "]\t" + v[3 * n - 2] + "\t[/MEASUREMENT " + n + "]\r\n"
				+ "\t[REFERENCE " + n + "]\t" + v[3 * n - 1] + "\t[/REFERENCE " + n + "]\r\n\r\n";
		s += "\t[GPS LAT]\tUNKNOWN\t[/GPS LAT]\r\n\t[GPS LON]\tUNKNOWN\t[/GPS LON]\r\n\r\n[/FIBERDROID LTS FILE]";
		Files.write(new File(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name).toPath(), s.getBytes());
	}

	/** Load button → file list in LTS mode → tap the file; returns the names listed. */
	private List<String> loadViaList(String name) {
		lts.findViewById(R.id.LTS_LoadButton).performClick();
		IntentForResult req = shadowOf(lts).getNextStartedActivityForResult();
		FileList list = Robolectric.buildActivity(FileList.class, req.intent).setup().get();
		assertEquals("Select LTS File:", ((TextView) list.findViewById(R.id.FileList_Title)).getText().toString());
		ListView lv = (ListView) list.findViewById(R.id.FileList_List);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) names.add((String) lv.getAdapter().getItem(i));
		int pos = names.indexOf(name);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		shadowOf(lts).receiveResult(req.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		names.sort(null);
		return names;
	}

	/** Row n of the file view: wavelength, dBm, reference, dB. */
	private String row(int n) {
		String s = "";
		for (String col : new String[] { "Wavelength", "dBm", "Reference", "dB" })
			s += " " + ((TextView) G.LTSFileViewDialog.findViewById(lts.getResources().getIdentifier(
					"LTS_FileView_Measurement" + n + "_" + col, "id", lts.getPackageName()))).getText();
		return s.trim();
	}

	@Test
	public void offlineScreenLoadsAndViewsLtsFiles() throws Exception {
		for (int id : new int[] { R.id.LTS_SourceWavelengthSpinner, R.id.LTS_SourceModulationSpinner,
				R.id.LTS_PMWavelength1Spinner, R.id.LTS_SourceLaserToggleButton, R.id.LTS_ReferenceButton })
			assertFalse(lts.findViewById(id).isEnabled());
		writeLts("Span A.lts", 1310, -12.5f, -3.25f, 1550, -327.68f, -4, 0, -20, -5);
		writeLts("Span B.lts", 850, 327.68f, -2, 1300, -7.75f, 327.68f, 1625, -1.5f, -0.25f);

		// Only .lts files are listed (Main copied a .sor and a .bmp there).
		assertEquals(List.of("Span A.lts", "Span B.lts"), loadViaList("Span A.lts"));
		assertEquals("Loaded File: Span A.lts", ShadowToast.getTextOfLatestToast());
		assertTrue(G.LTSFileViewDialog.isShowing());
		assertEquals("Span A.lts", G.ViewID_LTS_FileView_FileName.getText().toString());
		assertEquals("1310 -12.5 -3.25 -9.25", row(1));
		assertEquals("1550 LOW ------ ------", row(2));
		assertEquals("------ ------ ------ ------", row(3));	// wavelength 0: no reading
		G.ViewID_LTS_FileView_Return.performClick();
		assertFalse(G.LTSFileViewDialog.isShowing());

		// Android prepares a managed dialog on every showDialog, Robolectric only when it builds
		// one: drop it so the next show is prepared again.
		lts.removeDialog(12);
		loadViaList("Span B.lts");
		assertEquals("850 HIGH ------ ------", row(1));
		assertEquals("1300 -7.75 ------ ------", row(2));	// no reference stored
		assertEquals("1625 -1.5 -0.25 -1.25", row(3));
		assertFalse(lts.isFinishing());
	}

	/** Save and load on the LTS, scope and OTDR screens check the card first. */
	@Test
	public void saveAndLoadWithoutCardShowTheCardMessage() {
		G.OTDRActivity = null;	// the OTDR screen not opened yet in this run
		String[] states = { Environment.MEDIA_REMOVED, Environment.MEDIA_UNMOUNTED, Environment.MEDIA_CHECKING,
				Environment.MEDIA_SHARED, Environment.MEDIA_MOUNTED_READ_ONLY, Environment.MEDIA_BAD_REMOVAL };
		int[] messages = { R.string.SDError_Media_Removed, R.string.SDError_Media_Unmounted, R.string.SDError_Media_Checking,
				R.string.SDError_Media_Shared, R.string.SDError_Media_Read_Only, R.string.SDError_Media_Bad_Removal };
		Runnable[] presses = {
			() -> lts.findViewById(R.id.LTS_SaveButton).performClick(),
			() -> lts.findViewById(R.id.LTS_LoadButton).performClick(),
			() -> {	// the offline scope screen opens on its load step
				main.findViewById(R.id.imageButton_SCOPE).performClick();
				Robolectric.buildActivity(Scope.class, shadowOf(main).getNextStartedActivity()).setup();
			},
			() -> shadowOf(G.ScopeActivity).clickMenuItem(R.id.scope_menu_save),
			() -> {
				main.findViewById(R.id.imageButton_OTDR).performClick();
				Robolectric.buildActivity(OTDR.class, shadowOf(main).getNextStartedActivity()).setup();
				G.ViewID_OTDRScrollingButtonList.performItemClick(null, 7, 7);	// save
			},
			() -> G.ViewID_OTDRScrollingButtonList.performItemClick(null, 8, 8) };	// load
		for (int i = 0; i < states.length; i++) {
			ShadowEnvironment.setExternalStorageState(states[i]);
			ShadowToast.reset();
			presses[i].run();
			assertEquals(main.getString(messages[i]), ShadowToast.getTextOfLatestToast());
		}
		IntentForResult r;	// no file list was opened
		while ((r = shadowOf(lts).getNextStartedActivityForResult()) != null)
			assertFalse(r.intent.getComponent().getClassName().equals(FileList.class.getName()));
	}
}
