/*
 * Runs the OTDR screen against a simulated Instrument, paired and attached before each test, and
 * checks both directions of the link. Side buttons, arrows, chart touches and dialogs send
 * numbered commands, and the instrument's replies change labels, series and icons. Replies arrive
 * through the app's link task, so steps wait with sent, waitFor and waitText instead of asserting
 * at once, and idle the main looper where UI work is posted. A few tests load a file to check
 * behaviour away from live view. switchOff runs after each test.
 */
package com.fenvevo.fiberdroid.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.view.MotionEvent.*;
import static com.fenvevo.fiberdroid.R.id.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.fenvevo.fiberdroid.R;
import com.fenvevo.fiberdroid.general.Util;
import com.fenvevo.fiberdroid.global.G;
import com.fenvevo.fiberdroid.types.Icon;
import com.fenvevo.fiberdroid.types.OTDR_State;

import instrument.Instrument;

import java.io.File;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

/** The OTDR screen with the instrument connected (G.Mode 0, live view). */
@RunWith(RobolectricTestRunner.class)
public class OtdrLiveTest {

	/**
	 * Simulated instrument; tests set its lasers, battery and timings, and it records the commands
	 * it receives with their arguments.
	 */
	private Instrument inst;
	private Main main;
	private OTDR otdr;
	private ListView buttons;

	@Before
	public void connectAndOpenLive() throws Exception {
		// Mode 1 is the unconnected state, as the disconnect check later shows, until
		// ConnectTest.connected links the instrument.
		G.Mode = G.ArrowButtonControls = G.OTDRScanMode = 1;
		G.OTDR = null;
		G.EventList = null;
		G.LastFilename = null;
		G.DualTraceEnabled = G.DualTraceIsBidi = false;
		inst = Instrument.pairAndAttach();
		inst.lasers = new int[] { 850, 1300, 1310, 1550 };
		// Battery level 3 while charging is what the 40 percent charging icon check expects.
		inst.battery = 3;
		inst.charging = true;
		main = ConnectTest.connected(inst);
		main.findViewById(imageButton_OTDR).performClick();
		// OTDR is built from the intent Main started, so it opens as the OTDR button opens it.
		otdr = Robolectric.buildActivity(OTDR.class, shadowOf(main).getNextStartedActivity()).setup().get();
		buttons = otdr.findViewById(ButtonList);
		// The IOR label fills only once the instrument's first state has arrived.
		waitFor(() -> text(ior_val).startsWith("IOR"));
	}

	/** Switches the instrument off and ends the app's link task and watchdog, which would act in later tests. */
	@After
	public void switchOff() { Instrument.unplug(); }

	private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	private static void waitFor(BooleanSupplier done) throws InterruptedException { ConnectTest.waitFor(done, 5000); }

	/**
	 * Counts how often a command code appears in the instrument's log.
	 */
	private int count(int command) { return Collections.frequency(inst.commands(), command); }

	/** Waits until the instrument has received a command one more time than before. */
	private void sent(int command, Runnable user) throws InterruptedException {
		// The count is taken before the action, so a command already sent earlier cannot satisfy
		// the wait.
		int n = count(command);
		user.run();
		waitFor(() -> count(command) > n);
	}

	private void waitText(int id, String expected) throws InterruptedException {
		// The finally assertion reports the expected and shown text whether the wait succeeds or
		// not.
		try { waitFor(() -> text(id).equals(expected)); } finally { assertEquals(expected, text(id)); }
	}

	private String text(int id) { return ((TextView) otdr.findViewById(id)).getText().toString(); }

	private String toast() { return ShadowToast.getTextOfLatestToast(); }

	/**
	 * Resource id that the ImageView's drawable was created from.
	 */
	private int drawable(int id) { return shadowOf(((ImageView) otdr.findViewById(id)).getDrawable()).getCreatedFromResId(); }

	private int icon(int b) { return ((Icon) buttons.getAdapter().getItem(b)).resourceId; }

	private void side(int b) {
		buttons.performItemClick(buttons.getAdapter().getView(b, null, buttons), b, b);
		idle();
	}

	private static void pick(ListView list, String item) {
		// Searches by toString; an absent item runs off the adapter's end.
		int pos = 0;
		while (!item.equals(list.getAdapter().getItem(pos).toString())) pos++;
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		idle();
	}

	/** Long-presses a row and picks an entry of the context menu. */
	private static void menu(ListView list, int row, String item) {
		idle();
		// The row is a child index among the rows on screen.
		assertTrue(list.showContextMenuForChild(list.getChildAt(row)));
		pick(ShadowAlertDialog.getLatestAlertDialog().getListView(), item);
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** An arrow pressed until the instrument has the step, then released. */
	private void tapArrow(View arrow) throws InterruptedException {
		// Waiting for command 91 before ACTION_UP makes sure the press produced a step before the
		// release.
		sent(91, () -> touch(arrow, ACTION_DOWN, 5, 5));
		touch(arrow, ACTION_UP, 5, 5);
	}

	private void loadExample() {
		side(8);
		ShadowActivity.IntentForResult request = shadowOf(otdr).getNextStartedActivityForResult();
		FileList files = Robolectric.buildActivity(FileList.class, request.intent).setup().get();
		pick(files.findViewById(FileList_List), "Trace Example 1.sor");
		shadowOf(otdr).receiveResult(request.intent, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
		assertEquals("Loaded File: Trace Example 1.sor", toast());
	}

	/**
	 * The first 240 y values, the whole live trace per the count checked below.
	 */
	private static double[] trace() { return IntStream.range(0, 240).mapToDouble(G.TraceSeries::getY).toArray(); }

	@Test
	public void otdrButtonOpensLiveViewWithInstrumentState() throws Exception {
		// Command 2 reaches the instrument when the screen opens.
		assertTrue(inst.received(2));
		assertEquals("1310nm 4Km 100ns IOR = 1.468 Avg = Short", text(wavelength_val) + " " + text(range_val) + " "
				+ text(pulsewidth_val) + " " + text(ior_val) + " " + text(avg_val));
		// The two-point reading spans B less A: 2.0422 − 1.0211 = 1.0211 km.
		assertEquals("-0.099dB @ 1.0211Km|0.450dB @ 2.0422Km|0.517dB / 1.0211Km", text(cursora_val) + "|" + text(cursorb_val) + "|" + text(twopoint_val));
		assertEquals(View.GONE, otdr.findViewById(zoom_value).getVisibility());
		// 240 points from the launch reflection down to the noise floor, 0 .. 4.1498 km.
		waitFor(() -> G.TraceSeries.getY(0) > 30);
		assertTrue(G.TraceSeries.getY(239) < 7);
		assertEquals(240, G.TraceSeries.getItemCount());
		// 240 points across 0 to 4.1498 km.
		assertEquals(4.1498, G.ChartRenderer.getXAxisMax(), 0.0001);
		assertEquals(R.drawable.battery40pct_ch, drawable(ImageView_BatteryIcon));
	}

	@Test
	public void scansNormalAutoRangeAndConstruction() throws Exception {
		// A three-second scan is long enough to watch the progress bar part way through.
		inst.scanMs = 3000;
		sent(101, () -> side(0));
		waitFor(() -> icon(0) == R.drawable.stop2 && G.ViewID_ScanProgressBar.getProgress() > 0);
		assertEquals(View.VISIBLE, otdr.findViewById(ScanProgressBarLayout).getVisibility());
		double[] before = trace();
		int percent = G.ViewID_ScanProgressBar.getProgress();
		// While the scan runs, the progress grows and the trace changes.
		waitFor(() -> G.ViewID_ScanProgressBar.getProgress() > percent && !Arrays.equals(before, trace()));
		sent(101, () -> side(0)); // stop
		waitFor(() -> icon(0) == R.drawable.startexpert);
		assertEquals(View.GONE, otdr.findViewById(ScanProgressBarLayout).getVisibility());

		// Auto-range, chosen in the start button's menu, brings the range back from 16 km.
		sent(106, () -> side(3));
		waitText(range_val, "16Km");
		menu(buttons, 0, "Auto-Range Scan");
		assertEquals(R.drawable.startauto, icon(0));
		inst.scanMs = 1000;
		sent(102, () -> side(0));
		assertEquals("Please Wait...", toast());
		waitFor(() -> icon(0) == R.drawable.stop2);
		waitText(range_val, "4Km");
		waitFor(() -> icon(0) == R.drawable.startauto);

		// Construction at 850 + 1300 nm: one file per wavelength, the counter going on. The app names
		// a file by the wavelength it holds when it handles the trace: the laser switch gives it time.
		inst.scanMs = 300;
		inst.laserSwitchMs = 2500;
		menu(buttons, 0, "Construction Scan");
		Dialog options = G.OTDROptionsDialog;
		assertTrue(options.isShowing());
		((EditText) options.findViewById(otdr_options_construction_basename)).setText("Site");
		((EditText) options.findViewById(otdr_options_construction_offset)).setText("7");
		((Spinner) options.findViewById(otdr_options_construction_wavelength)).setSelection(0);
		options.findViewById(OTDROptionsDialog_SaveButton).performClick();
		assertFalse(options.isShowing());
		assertEquals(R.drawable.startconstruction, icon(0));
		sent(103, () -> side(0));
		// Offset 7 numbers the two files 7 and 8, which leaves the counter at 9.
		waitFor(() -> G.OTDR.ConstructionModeFileNumber == 9);
		assertEquals("File saved successfully!", toast());
		File downloads = otdr.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		assertEquals(850, ((OTDR_State) Util.loadFile(new File(downloads, "Site_850_7.sor").getPath())).wavelength);
		assertEquals(1300, ((OTDR_State) Util.loadFile(new File(downloads, "Site_1300_8.sor").getPath())).wavelength);
	}

	@Test
	public void settingButtonsChangeInstrumentAndSwitchLoadedFileToLive() throws Exception {
		sent(107, () -> side(2));
		// Wavelength moves from 1310 to the next laser in inst.lasers, 1550.
		waitText(wavelength_val, "1550nm");
		sent(106, () -> side(3));
		waitText(range_val, "16Km");
		// On to 256 km (sent as 255): the cursor bars keep their width, drawn to the right.
		for (String km : new String[] { "64Km", "256Km" }) {
			sent(106, () -> side(3));
			waitText(range_val, km);
		}
		// The cursor bar's second point lies right of its first at 256 km.
		waitFor(() -> G.CursorASeries.getX(1) > G.CursorASeries.getX(0));
		sent(108, () -> side(4));
		waitText(pulsewidth_val, "1000ns");
		sent(109, () -> side(5));
		waitText(avg_val, "Avg = Long");

		loadExample();
		// A loaded file puts the screen in mode 2.
		assertEquals(2, G.Mode);
		// In mode 2, button 4 sends command 2 and returns to live view (mode 0).
		sent(2, () -> side(4));
		assertEquals("View: Live", toast());
		assertEquals(0, G.Mode);
		// The last 108 is the command sent just before the last 2.
		assertEquals(inst.commands().lastIndexOf(2) - 1, inst.commands().lastIndexOf(108));
		waitText(pulsewidth_val, "10000ns");
	}

	@Test
	public void iorDialogSendsValueOrDefaultAndRefusesBadEntryAndFiles() throws Exception {
		side(6);
		G.ViewID_IORDialog_IORText.setText("1.5");
		sent(112, () -> G.ViewID_IORDialog_SaveButton.performClick());
		// 1.5 × 1000 = 1500 = 0x05DC, sent high byte first.
		assertArrayEquals(new int[] { 0x05, 0xDC }, inst.lastArgs(112));
		waitText(ior_val, "IOR = 1.5");
		// The cursor distance scales by 1.468 / 1.5: 1.0211 × 0.97867 = 0.9993 km.
		waitText(cursora_val, "-0.099dB @ 0.9993Km");
		side(6);
		sent(112, () -> G.ViewID_IORDialog_DefaultButton.performClick());
		// Default 1.468 gives 1468 = 0x05BC.
		assertArrayEquals(new int[] { 0x05, 0xBC }, inst.lastArgs(112));
		waitText(ior_val, "IOR = 1.468");
		side(6);
		G.ViewID_IORDialog_IORText.setText("abc");
		G.ViewID_IORDialog_SaveButton.performClick();
		assertEquals("Error: Invalid Entry.", toast());
		// An invalid entry keeps the dialog open.
		assertTrue(G.IORDialog.isShowing());
		G.ViewID_IORDialog_CancelButton.performClick();

		loadExample();
		side(6);
		// A loaded file's IOR cannot change, so the dialog stays shut.
		assertEquals("Cannot change IOR of saved file...", toast());
		assertFalse(G.IORDialog.isShowing());
	}

	@Test
	public void cursorsMoveThroughInstrument() throws Exception {
		View right = otdr.findViewById(rightarrow), left = otdr.findViewById(leftarrow);
		// Tapped: one step of the live chart (16 samples) right, then back.
		tapArrow(right);
		assertArrayEquals(new int[] { 1 }, inst.lastArgs(91));
		// Sixteen samples of about 1.02 m each move A about 16 m.
		waitFor(() -> text(cursora_val).endsWith("@ 1.0375Km"));
		tapArrow(left);
		// 0xFF is −1 as a signed byte: one step back.
		assertArrayEquals(new int[] { 0xFF }, inst.lastArgs(91));
		waitText(cursora_val, "-0.099dB @ 1.0211Km");
		// Held: the steps repeat and grow.
		int n = count(91);
		touch(right, ACTION_DOWN, 5, 5);
		// The byte cast reads 0xFF as −1. The loop ends once the step reaches 2, or after 100
		// rounds.
		for (int i = 0; i < 100 && (byte) inst.lastArgs(91)[0] < 2; i++) {
			// idleFor advances the main looper clock so the repeat timer fires; the sleep gives
			// the link task time to send.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(30);
		}
		touch(right, ACTION_UP, 5, 5);
		assertTrue(count(91) - n >= 2 && (byte) inst.lastArgs(91)[0] >= 2);

		// B active, then a tap on the chart at 3 km puts B there.
		sent(98, () -> side(1));
		waitFor(() -> icon(1) == R.drawable.cursor_b2);
		assertEquals(R.drawable.ac_b, drawable(Nub));
		double min = G.ChartRenderer.getXAxisMin(), max = G.ChartRenderer.getXAxisMax();
		// Maps 3.0 km to a pixel by the chart's linear x axis.
		float x = (float) ((3.0 - min) * G.ChartView.getWidth() / (max - min));
		sent(90, () -> { touch(G.ChartView, ACTION_DOWN, x, 40); touch(G.ChartView, ACTION_UP, x, 40); });
		// Index 2937 goes out as bytes 11 and 121. At 4.1498 km over 4064 samples, 2937 samples
		// come to 2.9990 km.
		assertArrayEquals(new int[] { 2937 >> 8, 2937 & 0xFF }, inst.lastArgs(90));
		waitFor(() -> text(cursorb_val).endsWith("@ 2.9990Km"));

		// B onto the connector by a tap on its row in the event table.
		sent(65, () -> otdr.findViewById(OTDRInfoView).performClick());
		ListView events = otdr.findViewById(EventTable);
		// Command 65 opens the event table, which fills with the instrument's four events.
		waitFor(() -> events.getAdapter().getCount() == 4);
		sent(92, () -> events.performItemClick(events.getAdapter().getView(2, null, events), 2, 2));
		// Index 2008 gives 2.0504 km at the same spacing.
		assertArrayEquals(new int[] { 2008 >> 8, 2008 & 0xFF }, inst.lastArgs(92));
		waitText(cursorb_val, "0.450dB @ 2.0504Km");
	}

	private static void swipe(float x, float y0, float y1) {
		long t = SystemClock.uptimeMillis();
		int[] actions = { ACTION_DOWN, ACTION_MOVE, ACTION_UP };
		for (int i = 0; i < 3; i++) G.ChartView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, actions[i], x, y0 + (y1 - y0) * i / 2, 0));
	}

	@Test
	public void zoomAndLossModeThroughInstrument() throws Exception {
		sent(99, () -> otdr.findViewById(Button_ZoomIn).performClick());
		// The bar follows the state packet; the chart, the trace packet after it.
		waitFor(() -> G.VSB.getProgress() == 12 && Math.abs(G.ChartRenderer.getXAxisMax() - G.ChartRenderer.getXAxisMin() - 4.1498 / 2) < 0.0001);
		float x = G.ChartView.getWidth() / 2f, y = G.ChartView.getHeight() / 2f;
		// An upward swipe zooms in further with 99; a downward one zooms back out with 100.
		sent(99, () -> swipe(x, y + 60, y - 60));
		waitFor(() -> G.VSB.getProgress() == 25);
		sent(100, () -> swipe(x, y - 60, y + 60));
		waitFor(() -> G.VSB.getProgress() == 12);
		sent(100, () -> otdr.findViewById(Button_ZoomOut).performClick());
		waitFor(() -> G.VSB.getProgress() == 0 && Math.abs(G.ChartRenderer.getXAxisMax() - 4.1498) < 0.0001);

		// Loss modes: LSA lines (2), off (distance only), average leaves.
		sent(97, () -> side(10));
		waitFor(() -> G.OTDR.lossMode == 2);
		assertEquals(2, G.LSASeries1.getItemCount());
		sent(97, () -> side(10));
		// With loss off, cursor A shows distance only.
		waitText(cursora_val, "1.0211Km");
		sent(97, () -> side(10));
		waitText(cursora_val, "-0.099dB @ 1.0211Km");
		// Back in the average mode, LSASeries1 holds 8 points.
		assertEquals(8, G.LSASeries1.getItemCount());
	}

	private static String row(ListView list, int i) {
		View r = list.getAdapter().getView(i, null, list);
		StringJoiner j = new StringJoiner(" ");
		for (int id : new int[] { Event_Distance, Event_Loss, Event_Type }) j.add(((TextView) r.findViewById(id)).getText());
		return j.toString();
	}

	@Test
	public void eventTableAndAnalysisDialogsLive() throws Exception {
		ListView events = otdr.findViewById(EventTable);
		sent(65, () -> otdr.findViewById(OTDRInfoView).performClick());
		waitFor(() -> events.getAdapter().getCount() == 4);
		assertEquals("1.200 0.18 Splice", row(events, 1));
		assertEquals("3.100 15.35 End", row(events, 3));

		// Each dialog shows the instrument's value, sends the new one and shows it when opened again.
		menu(events, 0, "Set Event Sensitivity");
		Spinner sense = G.ViewID_EventSenseDialog_Spinner;
		// The dialog opens at the instrument's sensitivity, position 1.
		assertEquals(1, sense.getSelectedItemPosition());
		sense.setSelection(2);
		sent(116, () -> G.ViewID_EventSenseDialog_OkayButton.performClick());
		assertArrayEquals(new int[] { 2 }, inst.lastArgs(116));
		// The spinner is reset locally, so reopening must restore 2 from the instrument.
		sense.setSelection(0);
		menu(events, 0, "Set Event Sensitivity");
		// Robolectric prepares a managed dialog only when it makes it; Android does on every show.
		waitFor(() -> { otdr.onPrepareDialog(4, G.EventSensitivityDialog); return sense.getSelectedItemPosition() == 2; });
		G.ViewID_EventSenseDialog_CancelButton.performClick();

		String[] titles = { "Set Splice Loss Threshold", "Set ORL Threshold", "Set End of Fiber Threshold", "Set Link Loss Threshold" };
		int[][] dialogs = { // seek bar, okay, value shown at progress 0, instrument's value, new value
				{ EventLossThreshold_Seekbar, EventLossThreshold_Okay, 10, 30, 50 },
				{ EventORLThreshold_SeekBar, EventORLThreshold_OkayButton, 25, 35, 45 },
				{ EventEOFThreshold_SeekBar, EventEOFThreshold_Okay, 3, 5, 7 },
				{ EventLinkThreshold_SeekBar, EventLinkThreshold_Okay, 3, 10, 15 } };
		for (int k = 0; k < 4; k++) {
			int[] c = dialogs[k];
			int id = 5 + k, cmd = 117 + k;
			menu(events, 0, titles[k]);
			Dialog d = ShadowDialog.getLatestDialog();
			SeekBar bar = d.findViewById(c[0]);
			// Progress is the value less the value at progress 0: for splice loss, 30 − 10 = 20.
			assertEquals(c[3] - c[2], bar.getProgress());
			bar.setProgress(c[4] - c[2]);
			sent(cmd, () -> d.findViewById(c[1]).performClick());
			assertArrayEquals(new int[] { c[4] }, inst.lastArgs(cmd));
			// The bar is reset so reopening must show the sent value again.
			bar.setProgress(0);
			menu(events, 0, titles[k]);
			waitFor(() -> { otdr.onPrepareDialog(id, d); return bar.getProgress() == c[4] - c[2]; });
			d.dismiss();
		}

		// Back to the readouts: while scanning the table is refused.
		sent(64, () -> events.performItemClick(events.getAdapter().getView(0, null, events), 0, 0));
		sent(101, () -> side(0));
		waitFor(() -> G.OTDR.flags.scanning);
		otdr.findViewById(OTDRInfoView).performClick();
		assertEquals("Cannot view event table while scanning", toast());

		// Disconnected (main menu, confirmed): the dialogs are refused.
		shadowOf(main).clickMenuItem(main_menu_connect);
		// The connect menu item, confirmed with RESULT_OK, disconnects; mode returns to 1.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals(1, G.Mode);
		otdr.findViewById(OTDRInfoView).performClick();
		menu(events, 0, "Set ORL Threshold");
		assertEquals("Not connected to an instrument...", toast());
	}

	@Test
	public void saveDownloadsTraceAndWritesSorOnce() throws Exception {
		// The save button first sends command 3, which downloads the trace before the dialog.
		sent(3, () -> side(7));
		EditText name = G.SaveDialog.findViewById(FileSaveDialog_FileName);
		name.setText("live001");
		G.SaveDialog.findViewById(FileSaveDialog_Save).performClick();
		waitFor(() -> "File saved successfully!".equals(toast()));
		assertFalse(G.SaveDialog.isShowing());
		OTDR_State saved = (OTDR_State) Util.loadFile(otdr.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/live001.sor");
		OtdrFilesTest.assertChecksum(new java.io.File(otdr.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "live001.sor"));
		// The written file holds all 4064 downloaded samples, equal to G.OTDR.file.
		assertEquals(4064, saved.dataPoints);
		assertArrayEquals(G.OTDR.file, saved.data, 0.0001f);
		assertEquals(1310, saved.wavelength);

		// Again: the dialog proposes the next name; the same name is refused.
		sent(3, () -> side(7));
		otdr.onPrepareDialog(1, G.SaveDialog);
		// After live001 the dialog proposes live002.
		assertEquals("live002", name.getText().toString());
		name.setText("live001");
		G.SaveDialog.findViewById(FileSaveDialog_Save).performClick();
		waitFor(() -> "Error: A file with this name already exists.".equals(toast()));
	}

	@Test
	public void unitsReachInstrumentAndLabelsFollow() throws Exception {
		// Each case's command code is held as a string to share the array. 4 km is 13.1 Kf (4 /
		// 0.3048) and 2.49 Mi (4 / 1.609344); 1.0211 km is 3.3501 Kf and 0.6345 Mi.
		String[][] cases = { { "Kilofeet", "13.1Kf (4Km)", "3.3501Kf", "Kf", "114" }, { "Miles", "2.49Mi (4Km)", "0.6345Mi", "Mi", "115" },
				{ "Kilometers", "4Km", "1.0211Km", "Km", "113" } };
		for (String[] c : cases) {
			sent(Integer.parseInt(c[4]), () -> menu(buttons, 3, c[0]));
			waitText(range_val, c[1]);
			waitText(cursora_val, "-0.099dB @ " + c[2]);
			// The loss-per-distance label follows the chosen unit.
			assertEquals("dB/" + c[3], text(OTDR_TextView_DBKM));
		}
	}
}
