/*
 * Checks that the help menu, on Main and on the OTDR screen, writes the quickstart PDF from raw
 * resources to external storage and asks for it to be viewed. The written file is compared byte
 * for byte.
 */
package com.fenvevo.fiberdroid.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.fenvevo.fiberdroid.R;
import com.fenvevo.fiberdroid.global.G;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	/** The quickstart PDF is written out whole and a VIEW intent for it is sent. */
	private static void assertHelpShown(Activity from) throws Exception {
		File pdf = new File(Environment.getExternalStorageDirectory(), "quickstart.pdf");
		Intent view = shadowOf(from).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The VIEW intent must point at that file's URI.
		assertEquals(Uri.fromFile(pdf), view.getData());
		try (InputStream raw = from.getResources().openRawResource(R.raw.quickstart)) {
			assertArrayEquals(raw.readAllBytes(), Files.readAllBytes(pdf.toPath()));
		}
		// Deleting the file makes the second check see a fresh write rather than the first call's
		// file.
		pdf.delete();
	}

	@Test
	public void helpFromMainAndOtdrMenusOpensQuickstart() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Mounted storage lets the file be written, and G.Mode 1 runs Main without an instrument.
		G.Mode = 1;
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.main_menu_help);
		assertHelpShown(main);

		main.findViewById(R.id.imageButton_OTDR).performClick();
		OTDR otdr = Robolectric.buildActivity(OTDR.class, shadowOf(main).getNextStartedActivity()).setup().get();
		shadowOf(otdr).clickMenuItem(R.id.otdr_menu_help);
		assertHelpShown(otdr);
		// Help leaves the OTDR screen open.
		assertFalse(otdr.isFinishing());
	}
}
