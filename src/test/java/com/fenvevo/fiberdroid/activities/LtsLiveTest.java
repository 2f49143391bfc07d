package com.fenvevo.fiberdroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvevo.fiberdroid.R;
import com.fenvevo.fiberdroid.global.G;

import java.util.function.BooleanSupplier;

import instrument.Instrument;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The LTS screen with the stand-in instrument connected. */
@RunWith(RobolectricTestRunner.class)
public class LtsLiveTest {

	private Instrument inst;
	private Main main;
	private LTS lts;

	static void waitFor(BooleanSupplier ok, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do { shadowOf(Looper.getMainLooper()).idle(); if (ok.getAsBoolean()) return; Thread.sleep(10); }
		while (System.currentTimeMillis() < end);
		throw new AssertionError("timed out");
	}

	@Before
	public void connectAndOpenLts() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		G.Mode = 1;
		inst = Instrument.pairAndAttach();
		main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.main_menu_connect);
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, Instrument.pickedDevice());
		waitFor(() -> inst.received(6), 5000);
		main.findViewById(R.id.imageButton_LTS).performClick();
		lts = Robolectric.buildActivity(LTS.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private String text(int id) { return ((TextView) lts.findViewById(id)).getText().toString(); }

	/** Row n: wavelength, reading, reference, or "gone". */
	private String row(int n) {
		String[] ids = { "LTS_Wavelength" + n + "Layout", "LTS_PMWavelength" + n + "Label", "LTS_PMWavelength" + n + "Measurement", "LTS_PMWavelength" + n + "Reference" };
		if (lts.findViewById(id(ids[0])).getVisibility() != View.VISIBLE) return "gone";
		return text(id(ids[1])) + " | " + text(id(ids[2])) + " | " + text(id(ids[3]));
	}

	private int id(String name) { return lts.getResources().getIdentifier(name, "id", lts.getPackageName()); }

	private String rows() { return row(1) + " / " + row(2) + " / " + row(3); }

	@Test
	public void opensWithTheMetersReadings() throws Exception {
		assertTrue(inst.awaitCommand(8, 3000));
		Spinner meter = (Spinner) lts.findViewById(R.id.LTS_PMWavelength1Spinner);
		waitFor(() -> row(1).startsWith("1310"), 3000);
		// source off: no light at the meter
		assertEquals("1310 | Low | --.-- dB Ref / gone / gone", rows());
		assertEquals("Mod: CW", text(R.id.LTS_PM_ModLabel));
		assertEquals("1310", meter.getSelectedItem());
	}

	/** Select a spinner entry as the user does; the app sends on the next layout. */
	private void pick(int spinner, String entry) {
		Spinner sp = (Spinner) lts.findViewById(spinner);
		for (int i = 0; i < sp.getCount(); i++) if (sp.getItemAtPosition(i).equals(entry)) sp.setSelection(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sourceAndMeterControlsDriveTheInstrument() throws Exception {
		waitFor(() -> row(1).startsWith("1310"), 3000);
		pick(R.id.LTS_SourceWavelengthSpinner, "1550");		// laser off: sent only when it goes on
		lts.findViewById(R.id.LTS_SourceLaserToggleButton).performClick();
		assertTrue(inst.awaitCommand(0x99, 3000));
		pick(R.id.LTS_PMWavelength1Spinner, "1550");
		pick(R.id.LTS_SourceModulationSpinner, "1000hz");
		waitFor(() -> text(R.id.LTS_PM_ModLabel).equals("Mod: 1khz"), 3000);
		assertEquals("1550 | -6.22 dBm | --.-- dB Ref / gone / gone", rows());
		pick(R.id.LTS_SourceWavelengthSpinner, "Auto");		// laser on: sent at once
		waitFor(() -> row(2).startsWith("1310"), 3000);
		assertEquals("1550 | -6.22 dBm | --.-- dB Ref / 1310 | -6.65 dBm | --.-- dB Ref / gone", rows());
		lts.findViewById(R.id.LTS_SourceLaserToggleButton).performClick();
		waitFor(() -> row(1).contains("Low"), 3000);
		assertEquals("1550 | Low | --.-- dB Ref / gone / gone", rows());
		assertEquals("Mod: CW", text(R.id.LTS_PM_ModLabel));	// no light: no modulation seen
		assertEquals(java.util.List.of(8, 0x90, 0x99, 0xA1, 0x92, 0x94, 0x9C), inst.commands().subList(inst.commands().indexOf(8), inst.commands().size()));
	}
}
