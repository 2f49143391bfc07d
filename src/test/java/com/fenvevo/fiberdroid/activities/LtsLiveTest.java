/*
 * Exercises the LTS screen while an instrument is connected. Each test connects through
 * ConnectTest.connected and opens LTS from Main's button. It then drives the source and meter
 * spinners, the laser toggle, the reference, dB and reset buttons, and save and load. Row helpers
 * turn the three wavelength rows into one comparable string such as "1310 | Low | --.-- dB Ref /
 * gone / gone", and waits poll until the instrument's repeated reports show. The control tests end
 * by comparing the exact command sequence the instrument recorded.
 */
package com.fenvevo.fiberdroid.activities;

import static com.fenvevo.fiberdroid.activities.ConnectTest.connected;
import static com.fenvevo.fiberdroid.activities.ConnectTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvevo.fiberdroid.R;
import com.fenvevo.fiberdroid.global.G;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import instrument.Instrument;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** The LTS screen with the stand-in instrument connected. */
@RunWith(RobolectricTestRunner.class)
public class LtsLiveTest {

	private Instrument inst;
	private Main main;
	private LTS lts;

	@Before
	public void connectAndOpenLts() throws Exception {
		inst = Instrument.pairAndAttach();
		main = connected(inst);
		main.findViewById(R.id.imageButton_LTS).performClick();
		lts = Robolectric.buildActivity(LTS.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@After
	public void switchOff() { Instrument.unplug(); }

	private String text(int id) { return ((TextView) lts.findViewById(id)).getText().toString(); }

	/** Row n: wavelength, reading, reference, or "gone". */
	private String row(int n) {
		// Ids are looked up by name because each row's ids differ only in the row number.
		String[] ids = { "LTS_Wavelength" + n + "Layout", "LTS_PMWavelength" + n + "Label", "LTS_PMWavelength" + n + "Measurement", "LTS_PMWavelength" + n + "Reference" };
		// A row whose layout is not visible reads as "gone" without its fields being read.
		if (lts.findViewById(id(ids[0])).getVisibility() != View.VISIBLE) return "gone";
		return text(id(ids[1])) + " | " + text(id(ids[2])) + " | " + text(id(ids[3]));
	}

	private int id(String name) { return lts.getResources().getIdentifier(name, "id", lts.getPackageName()); }

	private String rows() { return row(1) + " / " + row(2) + " / " + row(3); }

	@Test
	public void opensWithTheMetersReadings() throws Exception {
		// Opening LTS must send command 8 within 3 s.
		assertTrue(inst.awaitCommand(8, 3000));
		Spinner meter = (Spinner) lts.findViewById(R.id.LTS_PMWavelength1Spinner);
		// waitFor throws on timeout, so its unchecked result still stops the test if 1310 never
		// shows.
		waitFor(() -> row(1).startsWith("1310"), 3000);
		// source off: no light at the meter
		assertEquals("1310 | Low | --.-- dB Ref / gone / gone", rows());
		assertEquals("Mod: CW", text(R.id.LTS_PM_ModLabel));
		// The meter spinner follows the wavelength the meter reports.
		assertEquals("1310", meter.getSelectedItem());
	}

	/**
	 * Select a spinner entry (Robolectric's setSelection(int) would report it twice). The app
	 * reports a selection on a later loop turn, and a meter report handled before that turn moves
	 * the meter spinner back: pick while the instrument is quiet, as between two of its reports.
	 */
	private void pick(int spinner, String entry) throws InterruptedException {
		inst.silent = true;
		// The pause lets reports already on their way arrive, and the idle handles them before the
		// spinner is touched.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		Spinner sp = (Spinner) lts.findViewById(spinner);
		// Matching by text keeps pick independent of entry order; false selects without animation.
		for (int i = 0; i < sp.getCount(); i++) if (sp.getItemAtPosition(i).equals(entry)) sp.setSelection(i, false);
		// This idle delivers the selection to the app while the instrument is still quiet.
		shadowOf(Looper.getMainLooper()).idle();
		inst.silent = false;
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
		// With the meter on 1550 and the source at 1000 Hz, row 1 reads -6.22 dBm and the label
		// shows 1khz.
		assertEquals("1550 | -6.22 dBm | --.-- dB Ref / gone / gone", rows());
		pick(R.id.LTS_SourceWavelengthSpinner, "Auto");		// laser on: sent at once
		waitFor(() -> row(2).startsWith("1310"), 3000);
		// Auto makes the instrument report both wavelengths, so row 2 fills with 1310 at -6.65
		// dBm.
		assertEquals("1550 | -6.22 dBm | --.-- dB Ref / 1310 | -6.65 dBm | --.-- dB Ref / gone", rows());
		lts.findViewById(R.id.LTS_SourceLaserToggleButton).performClick();
		waitFor(() -> row(1).contains("Low"), 3000);
		// Laser off: the meter reads Low at 1550, and the second row is hidden again.
		assertEquals("1550 | Low | --.-- dB Ref / gone / gone", rows());
		assertEquals("Mod: CW", text(R.id.LTS_PM_ModLabel));	// no light: no modulation seen
		List<Integer> sent = inst.commands();
		// Commands are compared from the first 0x99, skipping those sent while connecting and
		// opening the screen. 0x99, 0xA1, 0x92, 0x94 and 0x9C must arrive in this order with
		// nothing between.
		assertEquals(List.of(0x99, 0xA1, 0x92, 0x94, 0x9C), sent.subList(sent.indexOf(0x99), sent.size()));
	}

	/** Reference button → confirmation screen → the button pressed there. */
	private void reference(int button) {
		lts.findViewById(R.id.LTS_ReferenceButton).performClick();
		// The confirmation is started for a result; the pressed button's result code and intent go
		// back to LTS.
		IntentForResult req = shadowOf(lts).getNextStartedActivityForResult();
		GenericConfirmation dlg = Robolectric.buildActivity(GenericConfirmation.class, req.intent).setup().get();
		assertEquals("Are you sure you want to change the reference?", ((TextView) dlg.findViewById(R.id.GenericConfirmation_Message)).getText().toString());
		dlg.findViewById(button).performClick();
		shadowOf(lts).receiveResult(req.intent, shadowOf(dlg).getResultCode(), shadowOf(dlg).getResultIntent());
	}

	@Test
	public void referenceDbAndReset() throws Exception {
		lts.findViewById(R.id.LTS_SourceLaserToggleButton).performClick();	// Auto: 1310 and 1550
		waitFor(() -> row(1).contains("dBm"), 3000);
		// A cancelled reference sends nothing, as the absent 0xA3 below shows.
		reference(R.id.GenericConfirmation_CancelButton);
		lts.findViewById(R.id.LTS_dBdBmButton).performClick();	// dB shown only against a reference
		// The dB/dBm button sends 0xA4 on each press.
		assertTrue(inst.awaitCommand(0xA4, 3000));
		assertFalse(inst.received(0xA3));
		reference(R.id.GenericConfirmation_ConfirmButton);
		waitFor(() -> row(1).endsWith("-6.65 dB Ref"), 3000);
		// The reference is taken from the current readings, so dB = reading - reference = 0.00 on
		// both rows, e.g. -6.65 - (-6.65).
		assertEquals("1310 | 0.00 dB | -6.65 dB Ref / 1550 | 0.00 dB | -6.22 dB Ref / gone", rows());
		lts.findViewById(R.id.LTS_dBdBmButton).performClick();
		waitFor(() -> row(1).contains("dBm"), 3000);
		// Back in dBm, the readings show again and the references are kept.
		assertEquals("1310 | -6.65 dBm | -6.65 dB Ref / 1550 | -6.22 dBm | -6.22 dB Ref / gone", rows());
		lts.findViewById(R.id.LTS_ResetButton).performClick();
		waitFor(() -> row(1).endsWith("--.-- dB Ref"), 3000);
		// Reset clears the references to --.-- while the readings stay.
		assertEquals("1310 | -6.65 dBm | --.-- dB Ref / 1550 | -6.22 dBm | --.-- dB Ref / gone", rows());
		List<Integer> sent = inst.commands();
		assertEquals(List.of(0xA4, 0xA3, 0xA4, 0xA5), sent.subList(sent.indexOf(0xA4), sent.size()));
	}

	@Test
	public void saveWritesTheReadingsAndLoadsBack() throws Exception {
		lts.findViewById(R.id.LTS_SourceLaserToggleButton).performClick();
		reference(R.id.GenericConfirmation_ConfirmButton);
		waitFor(() -> row(2).endsWith("-6.22 dB Ref"), 3000);
		// The same name is saved twice: the first press writes the file, and the second is refused
		// with the existing-file toast.
		for (String toast : new String[] { "File Saved Successfully!", "File already exists. Please choose a different name." }) {
			lts.findViewById(R.id.LTS_SaveButton).performClick();
			((EditText) G.LTSSaveDialog.findViewById(R.id.FileSaveDialog_FileName)).setText("Span 1");
			G.ViewID_LTSSaveDialog_Save.performClick();
			assertEquals(toast, ShadowToast.getTextOfLatestToast());
		}
		assertTrue(G.LTSSaveDialog.isShowing());	// refused: the dialog stays for another name
		G.ViewID_LTSSaveDialog_Cancel.performClick();
		// The file lands in the app's external Downloads folder, with .lts added to the typed
		// name.
		File file = new File(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Span 1.lts");
		String saved = new String(Files.readAllBytes(file.toPath()));
		// Each tag line is tab-separated and ends in CRLF; the second wavelength holds 1550 and
		// its reading -6.22.
		assertTrue(saved, saved.contains("[WAVELENGTH 2]\t1550\t[/WAVELENGTH 2]\r\n\t[MEASUREMENT 2]\t-6.22\t"));

		lts.findViewById(R.id.LTS_LoadButton).performClick();
		IntentForResult req = shadowOf(lts).getNextStartedActivityForResult();
		FileList list = Robolectric.buildActivity(FileList.class, req.intent).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.FileList_List);
		int pos = 0;
		while (!lv.getAdapter().getItem(pos).equals("Span 1.lts")) pos++;
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		shadowOf(lts).receiveResult(req.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		// Loading a file opens the file view dialog.
		assertTrue(G.LTSFileViewDialog.isShowing());
		String view = "";
		for (int n = 1; n <= 3; n++)
			for (String col : new String[] { "Wavelength", "dBm", "Reference", "dB" })
				view += ((TextView) G.LTSFileViewDialog.findViewById(id("LTS_FileView_Measurement" + n + "_" + col))).getText() + " ";
		// Row 3 shows dashes since only two wavelengths were read. dB is 0.00 because each reading
		// is its own reference.
		assertEquals("1310 -6.65 -6.65 0.00 1550 -6.22 -6.22 0.00 ------ ------ ------ ------ ", view);
		assertEquals("Span 1.lts", G.ViewID_LTS_FileView_FileName.getText().toString());
	}
}
