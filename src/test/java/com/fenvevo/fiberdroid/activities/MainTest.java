/*
 * Starts the main screen under Robolectric and checks two things: its six entry views exist, and
 * example files land in the app's Downloads folder. The copied trace must parse as a 1550 nm
 * OTDR_State with a positive range.
 */
package com.fenvevo.fiberdroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.fenvevo.fiberdroid.R;
import com.fenvevo.fiberdroid.general.Util;
import com.fenvevo.fiberdroid.types.OTDR_State;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void startShowsButtonsAndCopiesExamples() {
		// Storage is marked mounted first, because the example files are written under
		// getExternalFilesDir.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		for (int id : new int[] { R.id.imageButton_VFL, R.id.imageButton_OTDR, R.id.imageButton_LTS,
				R.id.imageButton_SCOPE, R.id.imageButton_Bluetooth, R.id.imageView_Logo })
			assertNotNull(main.findViewById(id));

		File downloads = main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		assertTrue(new File(downloads, "Scope Example 1.bmp").length() > 0);
		File trace = new File(downloads, "Trace Example 1.sor");
		// Parsing the copied trace, not just finding it, shows the copy is a whole, readable trace
		// file.
		OTDR_State loaded = (OTDR_State) Util.loadFile(trace.getPath());
		assertTrue(loaded.actualRange > 0);
		assertEquals(1550, loaded.wavelength);
	}
}
