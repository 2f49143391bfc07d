package com.fenvevo.fiberdroid.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The OTDR screen with the instrument connected (G.Mode 0, live view). */
@RunWith(RobolectricTestRunner.class)
public class OtdrLiveTest {

	private Instrument inst;
	private Main main;
	private OTDR otdr;
	private ListView buttons;

	@Before
	public void connectAndOpenLive() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		G.Mode = 1;
		G.OTDR = null;
		G.EventList = null;
		G.ArrowButtonControls = 1;
		G.OTDRScanMode = 1;
		G.LastFilename = null;
		G.DualTraceEnabled = G.DualTraceIsBidi = false;
		inst = Instrument.pairAndAttach();
		inst.lasers = new int[] { 850, 1300, 1310, 1550 };
		inst.battery = 3;
		inst.charging = true;
		main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.main_menu_connect);
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, Instrument.pickedDevice());
		waitFor(() -> inst.received(6));
		main.findViewById(R.id.imageButton_OTDR).performClick();
		otdr = Robolectric.buildActivity(OTDR.class, shadowOf(main).getNextStartedActivity()).setup().get();
		buttons = otdr.findViewById(R.id.ButtonList);
		waitFor(() -> text(R.id.ior_val).startsWith("IOR"));
	}

	/** Switches the instrument off and stops the app's watchdog, so it cannot fire in a later test. */
	@After
	public void switchOff() {
		inst.stop();
		G.BTDisconnectTimer.cancel();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	private int count(int command) { return Collections.frequency(inst.commands(), command); }

	/** Waits until the instrument has received a command one more time than before. */
	private void sent(int command, Runnable user) throws InterruptedException {
		int n = count(command);
		user.run();
		waitFor(() -> count(command) > n);
	}

	private void waitText(int id, String expected) throws InterruptedException {
		try { waitFor(() -> text(id).equals(expected)); }
		finally { assertEquals(expected, text(id)); }
	}

	private String text(int id) { return ((TextView) otdr.findViewById(id)).getText().toString(); }

	private String toast() { return ShadowToast.getTextOfLatestToast(); }

	private int icon(int b) { return ((Icon) buttons.getAdapter().getItem(b)).resourceId; }

	private void side(int b) {
		buttons.performItemClick(buttons.getAdapter().getView(b, null, buttons), b, b);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void pick(ListView list, String item) {
		int pos = 0;
		while (!item.equals(list.getAdapter().getItem(pos).toString())) pos++;
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses a row and picks an entry of the context menu. */
	private static void menu(ListView list, int row, String item) {
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.showContextMenuForChild(list.getChildAt(row)));
		pick(ShadowAlertDialog.getLatestAlertDialog().getListView(), item);
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	private void loadExample() {
		side(8);
		ShadowActivity.IntentForResult request = shadowOf(otdr).getNextStartedActivityForResult();
		FileList files = Robolectric.buildActivity(FileList.class, request.intent).setup().get();
		pick(files.findViewById(R.id.FileList_List), "Trace Example 1.sor");
		shadowOf(otdr).receiveResult(request.intent, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
		assertEquals("Loaded File: Trace Example 1.sor", toast());
	}

	@Test
	public void otdrButtonOpensLiveViewWithInstrumentState() throws Exception {
		assertTrue(inst.received(2));
		System.out.println("labels " + text(R.id.wavelength_val) + "|" + text(R.id.range_val) + "|" + text(R.id.pulsewidth_val) + "|"
				+ text(R.id.ior_val) + "|" + text(R.id.avg_val) + "|" + text(R.id.cursora_val) + "|" + text(R.id.cursorb_val) + "|"
				+ text(R.id.twopoint_val) + "|" + text(R.id.dbperkm_val));
		System.out.println("series " + G.TraceSeries.getItemCount() + " " + G.ChartRenderer.getXAxisMin() + " " + G.ChartRenderer.getXAxisMax()
				+ " " + G.TraceSeries.getY(0) + " " + G.TraceSeries.getY(100) + " " + G.TraceSeries.getY(239));
		assertEquals(R.drawable.battery40pct_ch, shadowOf(((ImageView) otdr.findViewById(R.id.ImageView_BatteryIcon)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void scansNormalAutoRangeAndConstruction() throws Exception {
		inst.scanMs = 3000;
		sent(101, () -> side(0));
		waitFor(() -> icon(0) == R.drawable.stop2 && G.ViewID_ScanProgressBar.getProgress() > 0);
		assertEquals(View.VISIBLE, otdr.findViewById(R.id.ScanProgressBarLayout).getVisibility());
		double y = G.TraceSeries.getY(200);
		int p = G.ViewID_ScanProgressBar.getProgress();
		waitFor(() -> G.ViewID_ScanProgressBar.getProgress() > p);
		System.out.println("trace " + y + " " + G.TraceSeries.getY(200));
		sent(101, () -> side(0)); // stop
		waitFor(() -> icon(0) == R.drawable.startexpert);
		assertEquals(View.GONE, otdr.findViewById(R.id.ScanProgressBarLayout).getVisibility());

		// Auto-range from the start button's menu brings the range back from 16 km.
		inst.scanMs = 300;
		sent(106, () -> side(3));
		waitText(R.id.range_val, "16Km");
		menu(buttons, 0, "Auto-Range Scan");
		assertEquals(R.drawable.startauto, icon(0));
		sent(102, () -> side(0));
		assertEquals("Please Wait...", toast());
		waitText(R.id.range_val, "4Km");
		waitFor(() -> icon(0) == R.drawable.startauto);

		// Construction at 850 + 1300 nm: one file per wavelength, the counter going on.
		inst.laserSwitchMs = 100;
		menu(buttons, 0, "Construction Scan");
		Dialog options = G.OTDROptionsDialog;
		assertTrue(options.isShowing());
		((EditText) options.findViewById(R.id.otdr_options_construction_basename)).setText("Site");
		((EditText) options.findViewById(R.id.otdr_options_construction_offset)).setText("7");
		((Spinner) options.findViewById(R.id.otdr_options_construction_wavelength)).setSelection(0);
		options.findViewById(R.id.OTDROptionsDialog_SaveButton).performClick();
		assertFalse(options.isShowing());
		assertEquals(R.drawable.startconstruction, icon(0));
		sent(103, () -> side(0));
		File downloads = otdr.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		waitFor(() -> G.OTDR.ConstructionModeFileNumber == 9);
		assertEquals("File saved successfully!", toast());
		for (String f : new String[] { "Site_850_7.sor", "Site_1300_8.sor" }) {
			OTDR_State saved = (OTDR_State) Util.loadFile(new File(downloads, f).getPath());
			System.out.println(f + " " + saved.wavelength + " " + saved.actualRange);
		}
	}

	@Test
	public void settingButtonsChangeInstrumentAndSwitchLoadedFileToLive() throws Exception {
		sent(107, () -> side(2));
		waitText(R.id.wavelength_val, "1550nm");
		sent(106, () -> side(3));
		waitText(R.id.range_val, "16Km");
		sent(108, () -> side(4));
		waitText(R.id.pulsewidth_val, "1000ns");
		sent(109, () -> side(5));
		waitText(R.id.avg_val, "Avg = Long");

		loadExample();
		assertEquals(2, G.Mode);
		sent(108, () -> side(4));
		assertEquals("View: Live", toast());
		assertEquals(0, G.Mode);
		waitText(R.id.pulsewidth_val, "10000ns");
		assertTrue(inst.commands().lastIndexOf(2) > inst.commands().lastIndexOf(108));
	}

	@Test
	public void iorDialogSendsValueOrDefaultAndRefusesBadEntryAndFiles() throws Exception {
		side(6);
		G.ViewID_IORDialog_IORText.setText("1.5");
		sent(112, () -> G.ViewID_IORDialog_SaveButton.performClick());
		assertArrayEquals(new int[] { 0x05, 0xDC }, inst.lastArgs(112));
		waitText(R.id.ior_val, "IOR = 1.5");
		System.out.println("A " + text(R.id.cursora_val));
		side(6);
		sent(112, () -> G.ViewID_IORDialog_DefaultButton.performClick());
		assertArrayEquals(new int[] { 0x05, 0xBC }, inst.lastArgs(112));
		waitText(R.id.ior_val, "IOR = 1.468");
		side(6);
		G.ViewID_IORDialog_IORText.setText("abc");
		G.ViewID_IORDialog_SaveButton.performClick();
		assertEquals("Error: Invalid Entry.", toast());
		assertTrue(G.IORDialog.isShowing());
		G.ViewID_IORDialog_CancelButton.performClick();

		loadExample();
		side(6);
		assertEquals("Cannot change IOR of saved file...", toast());
		assertFalse(G.IORDialog.isShowing());
	}

	@Test
	public void cursorsMoveThroughInstrument() throws Exception {
		View right = otdr.findViewById(R.id.rightarrow), left = otdr.findViewById(R.id.leftarrow);
		String a = text(R.id.cursora_val);
		// A short tap: one step right, then one left.
		for (View arrow : new View[] { right, left }) {
			sent(91, () -> touch(arrow, MotionEvent.ACTION_DOWN, 5, 5));
			touch(arrow, MotionEvent.ACTION_UP, 5, 5);
		}
		System.out.println("arrows " + a + " " + text(R.id.cursora_val) + " " + inst.lastArgs(91)[0]);
		// Held: steps repeat and grow.
		int n = count(91);
		touch(right, MotionEvent.ACTION_DOWN, 5, 5);
		for (int i = 0; i < 12; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(40);
		}
		touch(right, MotionEvent.ACTION_UP, 5, 5);
		System.out.println("held " + (count(91) - n) + " " + inst.lastArgs(91)[0] + " " + text(R.id.cursora_val));

		sent(98, () -> side(1));
		waitFor(() -> icon(1) == R.drawable.cursor_b2);
		assertEquals(R.drawable.ac_b, shadowOf(((ImageView) otdr.findViewById(R.id.Nub)).getDrawable()).getCreatedFromResId());
		double min = G.ChartRenderer.getXAxisMin(), max = G.ChartRenderer.getXAxisMax();
		float x = (float) ((3.0 - min) * G.ChartView.getWidth() / (max - min));
		sent(90, () -> { touch(G.ChartView, MotionEvent.ACTION_DOWN, x, 40); touch(G.ChartView, MotionEvent.ACTION_UP, x, 40); });
		System.out.println("chart " + inst.lastArgs(90)[0] + "," + inst.lastArgs(90)[1]);
		waitFor(() -> text(R.id.cursorb_val).contains("@ 2.99"));
		System.out.println("B " + text(R.id.cursorb_val));

		// Cursor B onto the connector by a tap on its row in the event table.
		sent(65, () -> otdr.findViewById(R.id.OTDRInfoView).performClick());
		ListView events = otdr.findViewById(R.id.EventTable);
		waitFor(() -> events.getAdapter().getCount() == 4);
		sent(92, () -> events.performItemClick(events.getAdapter().getView(2, null, events), 2, 2));
		System.out.println("ev " + inst.lastArgs(92)[0] + "," + inst.lastArgs(92)[1]);
		waitFor(() -> text(R.id.cursorb_val).contains("@ 2.04"));
		System.out.println("B " + text(R.id.cursorb_val));
	}

	private static void swipe(float x, float y0, float y1) {
		long t = SystemClock.uptimeMillis();
		MotionEvent[] es = { MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0),
				MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, (y0 + y1) / 2, 0),
				MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y1, 0) };
		for (MotionEvent e : es) G.ChartView.dispatchTouchEvent(e);
	}

	@Test
	public void zoomAndLossModeThroughInstrument() throws Exception {
		double span = G.ChartRenderer.getXAxisMax() - G.ChartRenderer.getXAxisMin();
		sent(99, () -> otdr.findViewById(R.id.Button_ZoomIn).performClick());
		waitFor(() -> G.VSB.getProgress() == 12);
		assertEquals(span / 2, G.ChartRenderer.getXAxisMax() - G.ChartRenderer.getXAxisMin(), 0.001);
		float x = G.ChartView.getWidth() / 2f, y = G.ChartView.getHeight() / 2f;
		sent(99, () -> swipe(x, y + 60, y - 60));
		waitFor(() -> G.VSB.getProgress() == 25);
		sent(100, () -> swipe(x, y - 60, y + 60));
		waitFor(() -> G.VSB.getProgress() == 12);
		sent(100, () -> otdr.findViewById(R.id.Button_ZoomOut).performClick());
		waitFor(() -> G.VSB.getProgress() == 0);

		sent(97, () -> side(10));
		waitFor(() -> G.OTDR.lossMode == 2);
		assertEquals(2, G.LSASeries1.getItemCount());
		sent(97, () -> side(10));
		waitText(R.id.cursora_val, "1.0211Km");
		sent(97, () -> side(10));
		waitFor(() -> G.OTDR.lossMode == 1);
		System.out.println("lsa " + G.LSASeries1.getItemCount() + " " + text(R.id.cursora_val));
	}

	@Test
	public void eventTableAndAnalysisDialogsLive() throws Exception {
		ListView events = otdr.findViewById(R.id.EventTable);
		sent(65, () -> otdr.findViewById(R.id.OTDRInfoView).performClick());
		waitFor(() -> events.getAdapter().getCount() == 4);
		for (int i = 1; i < 4; i++) {
			View row = events.getAdapter().getView(i, null, events);
			System.out.println("row " + ((TextView) row.findViewById(R.id.Event_Distance)).getText() + " " + ((TextView) row.findViewById(R.id.Event_Loss)).getText() + " " + ((TextView) row.findViewById(R.id.Event_Type)).getText());
		}

		// Sensitivity: the dialog shows the instrument's value, sends the new one, shows it next time.
		menu(events, 0, "Set Event Sensitivity");
		Spinner sense = G.ViewID_EventSenseDialog_Spinner;
		assertEquals(1, sense.getSelectedItemPosition());
		sense.setSelection(2);
		sent(116, () -> G.ViewID_EventSenseDialog_OkayButton.performClick());
		assertArrayEquals(new int[] { 2 }, inst.lastArgs(116));
		waitFor(() -> G.OTDR.eventSensitivity == 2);
		sense.setSelection(0);
		menu(events, 0, "Set Event Sensitivity");
		otdr.onPrepareDialog(4, G.EventSensitivityDialog); // Robolectric prepares a dialog only when it makes it
		assertEquals(2, sense.getSelectedItemPosition());
		G.ViewID_EventSenseDialog_CancelButton.performClick();

		String[] titles = { "Set Splice Loss Threshold", "Set ORL Threshold", "Set End of Fiber Threshold", "Set Link Loss Threshold" };
		int[] bars = { R.id.EventLossThreshold_Seekbar, R.id.EventORLThreshold_SeekBar, R.id.EventEOFThreshold_SeekBar, R.id.EventLinkThreshold_SeekBar };
		int[] oks = { R.id.EventLossThreshold_Okay, R.id.EventORLThreshold_OkayButton, R.id.EventEOFThreshold_Okay, R.id.EventLinkThreshold_Okay };
		int[] offset = { 10, 25, 3, 3 }, before = { 30, 35, 5, 10 }, after = { 50, 45, 7, 15 };
		for (int i = 0; i < 4; i++) {
			int k = i;
			menu(events, 0, titles[k]);
			Dialog d = ShadowDialog.getLatestDialog();
			SeekBar bar = d.findViewById(bars[k]);
			assertEquals(before[k] - offset[k], bar.getProgress());
			bar.setProgress(after[k] - offset[k]);
			int cmd = 117 + k;
			sent(cmd, () -> d.findViewById(oks[k]).performClick());
			assertArrayEquals(new int[] { after[k] }, inst.lastArgs(cmd));
			bar.setProgress(0);
			waitFor(() -> { otdr.onPrepareDialog(5 + k, d); return bar.getProgress() == after[k] - offset[k]; });
		}

		// Back to the readouts; while scanning the table is refused.
		sent(64, () -> events.performItemClick(events.getAdapter().getView(0, null, events), 0, 0));
		sent(101, () -> side(0));
		waitFor(() -> G.OTDR.flags.scanning);
		otdr.findViewById(R.id.OTDRInfoView).performClick();
		assertEquals("Cannot view event table while scanning", toast());

		// Disconnected (main menu, confirmed): the dialogs are refused.
		shadowOf(main).clickMenuItem(R.id.main_menu_connect);
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals(1, G.Mode);
		otdr.findViewById(R.id.OTDRInfoView).performClick();
		menu(events, 0, "Set ORL Threshold");
		assertEquals("Not connected to an instrument...", toast());
	}

	@Test
	public void saveDownloadsTraceAndWritesSorOnce() throws Exception {
		sent(3, () -> side(7));
		assertTrue(G.SaveDialog.isShowing());
		((EditText) G.SaveDialog.findViewById(R.id.FileSaveDialog_FileName)).setText("live001");
		G.SaveDialog.findViewById(R.id.FileSaveDialog_Save).performClick();
		waitFor(() -> "File saved successfully!".equals(toast()));
		assertFalse(G.SaveDialog.isShowing());
		File f = new File(otdr.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "live001.sor");
		OTDR_State saved = (OTDR_State) Util.loadFile(f.getPath());
		System.out.println("saved " + saved.data.length + " " + saved.data[0] + " " + G.OTDR.file[0] + " " + saved.data[3000] + " " + G.OTDR.file[3000] + " " + saved.range + " " + saved.wavelength);

		sent(3, () -> side(7));
		otdr.onPrepareDialog(1, G.SaveDialog);
		EditText name = G.SaveDialog.findViewById(R.id.FileSaveDialog_FileName);
		assertEquals("live002", name.getText().toString());
		name.setText("live001");
		G.SaveDialog.findViewById(R.id.FileSaveDialog_Save).performClick();
		waitFor(() -> "Error: A file with this name already exists.".equals(toast()));
	}

	@Test
	public void unitsReachInstrumentAndLabelsFollow() throws Exception {
		String[][] cases = { { "Kilofeet", "114", "13.1Kf (4Km)", "Kf" }, { "Miles", "115", "2.49Mi (4Km)", "Mi" },
				{ "Kilometers", "113", "4Km", "Km" } };
		for (String[] c : cases) {
			sent(Integer.parseInt(c[1]), () -> menu(buttons, 3, c[0]));
			waitText(R.id.range_val, c[2]);
			waitText(R.id.OTDR_TextView_DBKM, "dB/" + c[3]);
			System.out.println("unit " + text(R.id.cursora_val) + " " + text(R.id.twopoint_val));
		}
	}
}
