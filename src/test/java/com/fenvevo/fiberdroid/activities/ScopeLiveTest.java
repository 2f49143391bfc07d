/*
 * Checks the scope screen while it is connected to an Instrument: the wait state during the
 * transfer, the finished image, refreshes and saving. Setup pairs an instrument, connects Main
 * through ConnectTest.connected, delays the scope's readiness and opens Scope from Main's button.
 * Each test then polls the G views with waitFor, because the transfer completes asynchronously.
 * The tests count the recorded commands equal to 7 to check how many a refresh adds, and after
 * each test the instrument is unplugged.
 */
package com.fenvevo.fiberdroid.activities;

import static com.fenvevo.fiberdroid.activities.ConnectTest.connected;
import static com.fenvevo.fiberdroid.activities.ConnectTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import com.fenvevo.fiberdroid.R;
import com.fenvevo.fiberdroid.global.G;

import instrument.Instrument;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The scope screen with the stand-in instrument connected. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScopeLiveTest {

	private Instrument inst;
	private Scope scope;

	@Before
	public void connectAndOpenScope() throws Exception {
		inst = Instrument.pairAndAttach();
		Main main = connected(inst);
		inst.scopeNotReady(30);		// the camera needs about a second
		main.findViewById(R.id.imageButton_SCOPE).performClick();
		scope = Robolectric.buildActivity(Scope.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@After
	public void switchOff() { Instrument.unplug(); }

	/**
	 * Returns 1 when the progress bar has the given visibility and 0 otherwise.
	 */
	private int shown(int visibility) { return G.ViewID_ScopeProgress.getVisibility() == visibility ? 1 : 0; }

	/**
	 * With native graphics mode the bitmap holds real pixels, so getPixel and sameAs compare
	 * actual content.
	 */
	private Bitmap image() { return ((BitmapDrawable) G.ViewID_ScopeImage.getDrawable()).getBitmap(); }

	/**
	 * Counts recorded commands equal to 7, the command the first test awaits before the wait state
	 * appears.
	 */
	private long requests() { return inst.commands().stream().filter(c -> c == 7).count(); }

	@Test
	public void opensWaitsForTheInstrumentAndShowsItsImage() throws Exception {
		assertTrue(inst.awaitCommand(7, 3000));
		waitFor(() -> G.ViewID_ScopePleaseWaitMessage.getVisibility() == View.VISIBLE && shown(View.VISIBLE) == 1, 3000);
		assertEquals(View.GONE, G.ViewID_ScopeImage.getVisibility());
		scope.onBackPressed();			// no leaving while the transfer runs
		assertFalse(scope.isFinishing());

		waitFor(() -> shown(View.INVISIBLE) == 1, 5000);
		assertEquals(View.GONE, G.ViewID_ScopePleaseWaitMessage.getVisibility());
		assertEquals(View.VISIBLE, G.ViewID_ScopeImage.getVisibility());
		// 48000 is 240 × 200, the pixel count of the image checked next.
		assertEquals(48000, G.ViewID_ScopeProgress.getProgress());
		Bitmap img = image();
		assertEquals(240 + "x" + 200, img.getWidth() + "x" + img.getHeight());
		assertEquals(Color.rgb(230, 230, 230), img.getPixel(120, 100));	// core
		assertEquals(Color.GREEN, img.getPixel(182, 100));			// zone ring
		assertEquals(Color.YELLOW, img.getPixel(139, 129));		// dust below the core, not flipped above it
		scope.onBackPressed();
		assertTrue(scope.isFinishing());
	}

	@Test
	public void refreshesByTapAndMenuAndSavesTheImage() throws Exception {
		waitFor(() -> shown(View.INVISIBLE) == 1, 5000);
		Bitmap first = image();
		inst.scopeNotReady(30);
		G.ViewID_ScopeImage.performClick();
		waitFor(() -> G.ViewID_ScopePleaseWaitMessage.getVisibility() == View.VISIBLE && shown(View.VISIBLE) == 1, 3000);
		G.ViewID_ScopeImage.performClick();			// a transfer runs: neither asks again
		shadowOf(scope).clickMenuItem(R.id.scope_menu_refresh);
		assertTrue(G.commandQueue.isEmpty());		// (the instrument polls again only after the image)
		waitFor(() -> shown(View.INVISIBLE) == 1, 5000);
		// Two: the first transfer and the one the tap started; the second tap and the menu refresh
		// during that transfer added none.
		assertEquals(2, requests());
		assertFalse(first.sameAs(image()));
		Bitmap second = image();
		shadowOf(scope).clickMenuItem(R.id.scope_menu_refresh);
		// Compares references, so the wait ends as soon as a new Bitmap object replaces the old
		// one.
		waitFor(() -> image() != second, 5000);
		assertEquals(3, requests());

		shadowOf(scope).clickMenuItem(R.id.scope_menu_save);
		((EditText) G.ScopeSaveDialog.findViewById(R.id.FileSaveDialog_FileName)).setText("Face 1");
		G.ViewID_ScopeSaveDialog_Save.performClick();
		assertEquals("File Saved Successfully!", ShadowToast.getTextOfLatestToast());
		assertFalse(G.ScopeSaveDialog.isShowing());
		File dir = scope.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		byte[] saved = Files.readAllBytes(new File(dir, "Face 1.bmp").toPath());
		assertArrayEquals(Files.readAllBytes(new File(dir, "CURRENT_SCOPE_IMAGE.bmp").toPath()), saved);
		// A 24-bit BMP of 240 × 200 is a 54-byte header plus 3 bytes a pixel; each 720-byte row
		// needs no padding, giving 144054 bytes.
		assertEquals(54 + 3 * 48000, saved.length);
	}
}
