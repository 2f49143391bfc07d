/*
 * Drives the OTDR activity under Robolectric with G.Mode set to 1, reaching it through Main's
 * button or by building it directly, and checks what the screen shows. Most tests first load
 * "Trace Example 1.sor" through the FileList activity. They then steer the screen with simulated
 * clicks, touches and context-menu picks. Results are read back from text views, toasts, the chart
 * renderer's x-axis range and fields such as G.OTDR.cursorAIndex. The helpers share the main and
 * otdr fields, so openFromMain or loadExample must run before any helper that reads otdr, and most
 * interactions end with idle() so queued main-looper work is applied before the assertions.
 */
package com.fenvevo.fiberdroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.*;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Point;
import android.location.*;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.fenvevo.fiberdroid.R;
import com.fenvevo.fiberdroid.global.G;
import com.fenvevo.fiberdroid.types.Icon;
import com.google.android.maps.GeoPoint;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The OTDR screen without an instrument (G.Mode 1). */
@RunWith(RobolectricTestRunner.class)
public class OtdrOfflineTest {

	/**
	 * Built fresh for every test in setUp; openFromMain clicks its OTDR button and takes the
	 * intent it started.
	 */
	private Main main;
	/**
	 * Assigned by openFromMain or by tests that build the activity themselves; null until one of
	 * them runs.
	 */
	private OTDR otdr;

	/**
	 * Resets the G fields the tests depend on before Main is built, so each test starts with no
	 * trace or event list loaded, ArrowButtonControls at 1 and dual trace off.
	 */
	@Before
	public void setUp() {
		// External storage is marked mounted before any activity starts, because the file tests
		// read and write the external Downloads directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		G.Mode = 1;
		G.OTDR = null;
		G.EventList = null;
		G.ArrowButtonControls = 1;
		G.DualTraceEnabled = G.DualTraceIsBidi = false;
		main = Robolectric.buildActivity(Main.class).setup().get();
	}

	/**
	 * getNextStartedActivity takes the intent the click queued, so the OTDR activity is built from
	 * exactly what Main started.
	 */
	private void openFromMain() {
		main.findViewById(R.id.imageButton_OTDR).performClick();
		otdr = Robolectric.buildActivity(OTDR.class, shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
	}

	/**
	 * Scans rows until one whose toString equals the item's toString, then clicks it through
	 * performItemClick with position and id both set to that row. The item must be in the list, as
	 * the scan has no end bound. Comparing strings lets callers pass a file name or an adapter
	 * item itself.
	 */
	private static void pick(ListView list, Object item) {
		int pos = 0;
		while (!item.toString().equals(list.getAdapter().getItem(pos).toString())) pos++;
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		idle();
	}

	/**
	 * Clicks side button b by its position; the tests use 1 for A/B, 8 to load a file and 10 to
	 * change the loss mode, as their assertions show.
	 */
	private void side(int b) {
		ListView list = otdr.findViewById(R.id.ButtonList);
		list.performItemClick(list.getAdapter().getView(b, null, list), b, b);
		idle();
	}

	/** Side button 8 → FileList → "Trace Example 1.sor" → back to the OTDR screen. */
	private void loadExample() {
		openFromMain();
		side(8);
		// The pending for-result request that side button 8 started is kept, so FileList is built
		// from its intent and its answer can be routed back.
		ShadowActivity.IntentForResult request = shadowOf(otdr).getNextStartedActivityForResult();
		FileList files = Robolectric.buildActivity(FileList.class, request.intent).setup().get();
		pick((ListView) files.findViewById(R.id.FileList_List), "Trace Example 1.sor");
		// Delivers FileList's result code and data to the OTDR screen as its activity result;
		// without this step no trace is loaded.
		shadowOf(otdr).receiveResult(request.intent, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
		idle();
	}

	/**
	 * Searches from the window's decor view, so any view in the OTDR screen's window can be read.
	 */
	private String text(int id) { return cell(otdr.getWindow().getDecorView(), id); }

	private static String cell(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

	private String toast() { return ShadowToast.getTextOfLatestToast(); }

	/**
	 * Returns the drawable resource id the Nub image was created from, which tells which icon
	 * (ac_b, ac_p1 and so on) the nub shows.
	 */
	private int nub() { return shadowOf(((ImageView) otdr.findViewById(R.id.Nub)).getDrawable()).getCreatedFromResId(); }

	/**
	 * Runs the main-looper tasks that are due now, so posted UI updates land before assertions;
	 * tasks posted with a delay wait for idleFor to advance the clock.
	 */
	private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/**
	 * One single-pointer event with down time and event time both set to now and no meta state.
	 */
	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/**
	 * A down and an up at the same point with no clock advance between them, then the queued work
	 * is run.
	 */
	private static void tap(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
		idle();
	}

	/**
	 * Down, a move halfway between y0 and y1, and up, stamped 0, 20 and 40 ms after now; for y0 =
	 * y + 60 and y1 = y − 60 the move sits at y and the swipe goes upward.
	 */
	private static void swipe(float x, float y0, float y1) {
		long t = SystemClock.uptimeMillis();
		MotionEvent[] es = { MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0),
				MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, (y0 + y1) / 2, 0),
				MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y1, 0) };
		for (MotionEvent e : es) G.ChartView.dispatchTouchEvent(e);
	}

	/** The chart has no left/right margin. */
	private static float chartX(float distance) {
		// Maps a distance linearly from the current x-axis range onto the chart's width, so the
		// result follows zoom: with the axis at 0 to 16.256 and a 1000-pixel chart, 8 Km gives 8 ×
		// 1000 / 16.256 ≈ 492.
		double min = G.ChartRenderer.getXAxisMin(), max = G.ChartRenderer.getXAxisMax();
		return (float) ((distance - min) * G.ChartView.getWidth() / (max - min));
	}

	/**
	 * Checks that the map is shown in place of the chart and that the given microdegree point
	 * projects exactly onto the centre pixel, taken as the integer halves of the map's width and
	 * height.
	 */
	private static void assertMapCentredOn(int latE6, int lonE6) {
		assertTrue(G.MyMapView.isShown());
		assertFalse(G.ChartView.isShown());
		Point p = G.MyMapView.getProjection().toPixels(new GeoPoint(latE6, lonE6), null);
		assertEquals(new Point(G.MyMapView.getWidth() / 2, G.MyMapView.getHeight() / 2), p);
	}

	@Test
	public void opensWithoutInstrumentFromMainAndDirectly() {
		// Runs the same checks twice: once through Main's button, then with G.OTDR cleared and the
		// activity built without any intent.
		for (int start = 0; start < 2; start++) {
			if (start == 0) openFromMain();
			else {
				G.OTDR = null;
				otdr = Robolectric.buildActivity(OTDR.class).setup().get();
			}
			// There are 11 side buttons, and the event table holds a single row, which the
			// loaded-trace test shows is its header, so no events exist yet.
			assertEquals(11, ((ListView) otdr.findViewById(R.id.ButtonList)).getAdapter().getCount());
			assertTrue(G.ChartView.isShown());
			assertEquals(1, ((ListView) otdr.findViewById(R.id.EventTable)).getAdapter().getCount());
			ImageView battery = otdr.findViewById(R.id.ImageView_BatteryIcon);
			assertEquals(R.drawable.batterync, shadowOf(battery.getDrawable()).getCreatedFromResId());
			// The zoom bar G.VSB must be enabled inside the ZoomBar layout, with the zoom readout
			// starting at 1x.
			assertTrue(G.VSB.isEnabled() && G.VSB.getParent() == otdr.findViewById(R.id.ZoomBar));
			assertEquals("1x", text(R.id.zoom_value));
		}
	}

	@Test
	public void loadButtonPicksExampleFromFileListAndShowsIt() {
		loadExample();
		assertEquals("Loaded File: Trace Example 1.sor", toast());
		// These readouts come from the example file. The cursors start at 4.1498 and 8.2996 Km, B
		// at twice A's distance, and the two-point distance of 4.1498 Km is their difference.
		assertEquals("1550nm", text(R.id.wavelength_val));
		assertEquals("16Km", text(R.id.range_val));
		assertEquals("100ns", text(R.id.pulsewidth_val));
		assertEquals("IOR = 1.468", text(R.id.ior_val)); // set, though mode 1 shows the zoom in its place
		assertEquals("0.001dB @ 4.1498Km", text(R.id.cursora_val)); // plain fibre: no loss
		assertTrue(text(R.id.cursorb_val).endsWith("0dB @ 8.2996Km"));
		assertEquals("1.580dB / 4.1498Km", text(R.id.twopoint_val));
		// 1.580 dB over 4.1498 Km is about 0.3807, shown rounded as 0.381 dB/Km.
		assertEquals("0.381 dB/Km", text(R.id.dbperkm_val));
		assertTrue(G.TraceSeries.getItemCount() > 400);

		// A tap on the readouts flips to the event table: header and three events.
		otdr.findViewById(R.id.OTDRInfoView).performClick();
		ListView events = otdr.findViewById(R.id.EventTable);
		assertEquals(4, events.getAdapter().getCount());
		// Row 2 is the second event after the header; its three cells are joined so one assertion
		// covers distance, loss and type.
		View row = events.getAdapter().getView(2, null, events);
		assertEquals("7.499 +0.75 Refl", cell(row, R.id.Event_Distance) + " " + cell(row, R.id.Event_Loss) + " " + cell(row, R.id.Event_Type));
	}

	@Test
	public void cursorsFollowArrowsHoldTapDragAndNub() {
		loadExample();
		View right = otdr.findViewById(R.id.rightarrow);
		int a = G.OTDR.cursorAIndex;
		tap(right, 5, 5);
		assertEquals(a + 1, G.OTDR.cursorAIndex);
		// Held 850 ms: a step at once, then one every 50 ms after 250 ms, the steps growing.
		touch(right, MotionEvent.ACTION_DOWN, 5, 5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(850));
		touch(right, MotionEvent.ACTION_UP, 5, 5);
		// The tap's one step plus 31 from the hold is 32 samples, carrying A from 4.1498 to 4.2805
		// Km, about 4.08 metres a sample.
		assertEquals(a + 1 + 31, G.OTDR.cursorAIndex);
		assertEquals("0.001dB @ 4.2805Km", text(R.id.cursora_val));

		// A/B makes B active; a tap on the chart puts B there; a drag carries it on.
		side(1);
		// Once B is active, the A/B button's icon becomes cursor_b2.
		assertEquals(R.drawable.cursor_b2, ((Icon) ((ListView) otdr.findViewById(R.id.ButtonList)).getAdapter().getItem(1)).resourceId);
		assertEquals(R.drawable.ac_b, nub());
		// y = 40 is only a point inside the chart; the x from chartX picks the distance. B lands
		// on the sample at 9.9988 Km rather than exactly 10.
		tap(G.ChartView, chartX(10f), 40);
		assertEquals("0.001dB @ 9.9988Km", text(R.id.cursorb_val));
		// The drag must start on B's current position to grab it; the clock advances 100 ms
		// between the move and the lift.
		touch(G.ChartView, MotionEvent.ACTION_DOWN, chartX(G.OTDR.cursorBDistance), 40);
		touch(G.ChartView, MotionEvent.ACTION_MOVE, chartX(12f), 40);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		touch(G.ChartView, MotionEvent.ACTION_UP, chartX(12f), 40);
		assertEquals("12.73dB @ 12.000Km", text(R.id.cursorb_val));
		// 7.7196 Km is B at 12.000 minus A at 4.2805, within the rounding of the shown digits.
		assertEquals("2.271dB / 7.7196Km", text(R.id.twopoint_val));

		// With a loss mode on, the nub cycles the arrows over LSA points 1, 2, 3 and back.
		View nub = otdr.findViewById(R.id.Nub);
		// The loss mode is still Average here, the mode the loss test cycles back to, which counts
		// as a loss mode being on.
		nub.performClick();
		assertEquals(R.drawable.ac_p1, nub());
		nub.performClick();
		assertEquals(R.drawable.ac_p2, nub());
		// Ten arrow clicks move LSA point 2, which changes B's loss from 12.73 to 13.81 dB while B
		// stays at 12.000 Km.
		for (int i = 0; i < 10; i++) right.performClick();
		assertEquals("13.81dB @ 12.000Km", text(R.id.cursorb_val));
		nub.performClick();
		assertEquals(R.drawable.ac_p3, nub());
		nub.performClick();
		assertEquals(R.drawable.ac_b, nub());

		// A hold or a zoomed-in drag that the system cancels stops as a lift does.
		touch(right, MotionEvent.ACTION_DOWN, 5, 5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// The cancel comes at 300 ms, after repeating has begun; 500 ms later B's readout must not
		// have moved.
		touch(right, MotionEvent.ACTION_CANCEL, 5, 5);
		String held = text(R.id.cursorb_val);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(held, text(R.id.cursorb_val));
		// Zoomed in, a 1 Km drag of B must still move it, and the cancel must then end the drag as
		// a lift would.
		otdr.findViewById(R.id.Button_ZoomIn).performClick();
		touch(G.ChartView, MotionEvent.ACTION_DOWN, chartX(G.OTDR.cursorBDistance), 40);
		touch(G.ChartView, MotionEvent.ACTION_MOVE, chartX(G.OTDR.cursorBDistance - 1f), 40);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		touch(G.ChartView, MotionEvent.ACTION_CANCEL, chartX(G.OTDR.cursorBDistance - 1f), 40);
		String dragged = text(R.id.cursorb_val);
		assertFalse(dragged.equals(held));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(dragged, text(R.id.cursorb_val));

		// B dragged past the start takes A along, both stopping at 0.
		otdr.findViewById(R.id.Button_ZoomOut).performClick();
		touch(G.ChartView, MotionEvent.ACTION_DOWN, chartX(G.OTDR.cursorBDistance), 40);
		// −1 Km lies off the left of the 1x chart; both cursors clamp at 0 Km, with A pushed along
		// as B passes it.
		touch(G.ChartView, MotionEvent.ACTION_MOVE, chartX(-1f), 40);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		touch(G.ChartView, MotionEvent.ACTION_UP, chartX(-1f), 40);
		assertTrue(text(R.id.cursora_val).endsWith("@ 0.0000Km") && text(R.id.cursorb_val).endsWith("@ 0.0000Km"));
	}

	@Test
	public void arrowsStopOnTheLastSample() {
		loadExample();
		View right = otdr.findViewById(R.id.rightarrow);
		// A 2 s hold after this tap runs A on to the last sample.
		tap(G.ChartView, chartX(G.OTDR.actualRange), 40); // A near the end pushes B along
		touch(right, MotionEvent.ACTION_DOWN, 5, 5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		touch(right, MotionEvent.ACTION_UP, 5, 5);
		side(1);
		// With B active, one more right click must not carry B past the last sample.
		right.performClick();
		assertEquals(G.OTDR.dataPoints - 1, G.OTDR.cursorAIndex);
		assertEquals(G.OTDR.dataPoints - 1, G.OTDR.cursorBIndex);
		assertTrue(text(R.id.cursora_val).endsWith("dB @ 16.595Km") && text(R.id.cursorb_val).endsWith("dB @ 16.595Km"));
		// Both cursors sit on index dataPoints − 1, so the two-point readout is 0 dB over 0 Km.
		assertEquals("0.000dB / 0.0000Km", text(R.id.twopoint_val));
	}

	/** In LSA mode the readouts shown after a move equal those the Loss button recomputes (LSA → Off → Average → LSA). */
	private void assertReadoutsCurrent() {
		// Both readouts are captured before the loss button recomputes them, so a readout left
		// stale after the last move would differ.
		String shown = text(R.id.cursora_val) + " | " + text(R.id.cursorb_val);
		for (int i = 0; i < 3; i++) side(10);
		assertEquals(shown, text(R.id.cursora_val) + " | " + text(R.id.cursorb_val));
	}

	@Test
	public void lsaReadoutsFollowEachDragAndPointMove() {
		loadExample();
		side(10);
		assertEquals("Loss Mode: LSA", toast());
		// Cursor A is dragged from its own position to 7.4991 Km, the distance of event 2 in the
		// table.
		touch(G.ChartView, MotionEvent.ACTION_DOWN, chartX(G.OTDR.cursorADistance), 40);
		touch(G.ChartView, MotionEvent.ACTION_MOVE, chartX(7.4991f), 40);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		touch(G.ChartView, MotionEvent.ACTION_UP, chartX(7.4991f), 40);
		assertEquals("0.756dB @ 7.4991Km", text(R.id.cursora_val)); // onto the 0.75 dB event
		assertReadoutsCurrent();
		View nub = otdr.findViewById(R.id.Nub);
		// Nub clicks are not undone between rounds, so 1, 3 and 6 clicks have been made in total
		// when each arrow click is checked.
		for (int point = 1; point <= 3; point++) {
			for (int i = 0; i < point; i++) nub.performClick();
			otdr.findViewById(R.id.rightarrow).performClick();
			assertReadoutsCurrent();
		}
	}

	@Test
	public void zoomButtonsBarSwipeAndTwoFingerReset() {
		loadExample();
		otdr.findViewById(R.id.Button_ZoomIn).performClick();
		assertEquals("Zoom: 2x", toast());
		assertEquals("2x", text(R.id.zoom_value));
		assertEquals(6, G.VSB.getProgress());
		// At 2x the bar is at progress 6 and the visible span is 8 Km, and at 16x it is 1 Km: in
		// both cases 16 Km divided by the zoom.
		assertEquals(8.0, G.ChartRenderer.getXAxisMax() - G.ChartRenderer.getXAxisMin(), 0.001);
		otdr.findViewById(R.id.Button_ZoomOut).performClick();
		assertEquals("Zoom: 1x", toast());

		// A touch half way up the bar is 16x.
		tap(G.VSB, 5, G.VSB.getHeight() / 2f);
		assertEquals("Zoom: 16x", toast());
		assertEquals("16x", text(R.id.zoom_value));
		assertEquals(1.0, G.ChartRenderer.getXAxisMax() - G.ChartRenderer.getXAxisMin(), 0.001);

		// Swipe up, then down, away from the cursor.
		float x = chartX(G.OTDR.cursorADistance) + G.ChartView.getWidth() / 3f, y = G.ChartView.getHeight() / 2f;
		// A swipe up of 120 pixels doubles the zoom from 16x to 32x, and the same swipe down
		// halves it back.
		swipe(x, y + 60, y - 60);
		assertEquals("Zoom: 32x", toast());
		swipe(x, y - 60, y + 60);
		assertEquals("Zoom: 16x", toast());

		// A second finger resets to 1x.
		MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		pp[1].id = 1;
		touch(G.ChartView, MotionEvent.ACTION_DOWN, 0, 0);
		G.ChartView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		assertEquals("Zoom: 1x", toast());
		assertEquals("1x", text(R.id.zoom_value));
		assertEquals(0, G.VSB.getProgress());
		// Back at 1x the axis ends at 16.256 Km, a little past the 16 Km range.
		assertEquals(16.256, G.ChartRenderer.getXAxisMax(), 0.001);
	}

	@Test
	public void lossButtonCyclesModesAndReadsTheEventLoss() {
		loadExample();
		// Cursor A onto event 2 (+0.75 dB in the table) by a tap on its row.
		otdr.findViewById(R.id.OTDRInfoView).performClick();
		ListView events = otdr.findViewById(R.id.EventTable);
		// Clicking table row 2 moves cursor A onto that event at 7.4991 Km.
		pick(events, events.getAdapter().getItem(2));
		String average = text(R.id.cursora_val);
		assertEquals("0.749dB @ 7.4991Km", average);
		side(10);
		assertEquals("Loss Mode: LSA", toast());
		// At the same spot, Average reads 0.749 dB and LSA reads 0.756 dB; Off then drops the loss
		// and leaves only the distance.
		assertEquals("0.756dB @ 7.4991Km", text(R.id.cursora_val));
		assertTrue(G.LSASeries1.getItemCount() > 0);
		side(10);
		assertEquals("Loss Mode: Off", toast());
		assertEquals("7.4991Km", text(R.id.cursora_val));
		otdr.findViewById(R.id.Nub).performClick();
		assertEquals(1, G.ArrowButtonControls); // no LSA points to move with the loss off
		side(10);
		assertEquals("Loss Mode: Average", toast());
		// Back in Average, the readout matches the string saved before the cycle.
		assertEquals(average, text(R.id.cursora_val));
	}

	@Test
	public void rangeButtonMenuSwitchesUnits() {
		loadExample();
		ListView buttons = otdr.findViewById(R.id.ButtonList);
		// Each row holds the menu label, the range, cursor A, the loss per unit and the unit
		// suffix. 4.1498 Km is 13.615 Kf and 2.5786 Mi, and 0.381 dB/Km is 0.116 dB/Kf and 0.613
		// dB/Mi. The last row restores kilometres.
		String[][] cases = { { "Kilofeet", "52.5Kf (16Km)", "0.001dB @ 13.615Kf", "0.116 dB/Kf", "Kf" },
				{ "Miles", "9.94Mi (16Km)", "0.001dB @ 2.5786Mi", "0.613 dB/Mi", "Mi" },
				{ "Kilometers", "16Km", "0.001dB @ 4.1498Km", "0.381 dB/Km", "Km" } };
		for (String[] c : cases) {
			// Opens the context menu of side button 3; the unit is then picked from the list of
			// the latest alert dialog.
			assertTrue(buttons.showContextMenuForChild(buttons.getChildAt(3)));
			pick(ShadowAlertDialog.getLatestAlertDialog().getListView(), c[0]);
			assertEquals(c[1], text(R.id.range_val));
			assertEquals(c[2], text(R.id.cursora_val));
			assertEquals(c[3], text(R.id.dbperkm_val));
			assertEquals("dB/" + c[4], text(R.id.OTDR_TextView_DBKM));
			// The first row of the event list, the header, carries the unit in its Distance field.
			assertEquals(c[4], G.EventList.get(0).Distance);
		}
	}

	@Test
	public void mapShowsHostFixOrFileLocationOrSaysNone() {
		openFromMain();
		// With no location permission and no trace loaded, the map item finds no place and the
		// chart stays in view.
		shadowOf(otdr).clickMenuItem(R.id.otdr_menu_maporgraph);
		assertEquals("Could not determine location.", toast());
		assertTrue(G.ChartView.isShown());

		// Granting fine location and seeding a GPS last-known fix at 45.5, −73.25 lets the same
		// item centre the map on 45500000, −73250000 in microdegrees.
		shadowOf((Application) otdr.getApplicationContext()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) otdr.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(45.5);
		fix.setLongitude(-73.25);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		shadowOf(otdr).clickMenuItem(R.id.otdr_menu_maporgraph);
		assertEquals("Location: Current", toast());
		assertMapCentredOn(45500000, -73250000);
		// The item's title flips between Map and Graph as the view toggles.
		assertEquals("Graph", G.OTDROptionsMenu.findItem(R.id.otdr_menu_maporgraph).getTitle());
		shadowOf(otdr).clickMenuItem(R.id.otdr_menu_maporgraph);
		assertTrue(G.ChartView.isShown());
		assertEquals("Map", G.OTDROptionsMenu.findItem(R.id.otdr_menu_maporgraph).getTitle());

		// The GPS fix is still set, so the "From File" toast shows that the trace's own location
		// takes precedence.
		loadExample(); // the example carries its own location
		shadowOf(otdr).clickMenuItem(R.id.otdr_menu_maporgraph);
		assertEquals("Location: From File", toast());
		assertMapCentredOn(51477928, -1545);
	}

	/** Another app's provider of the Downloads files. */
	public static class Provider extends ContentProvider {
		/**
		 * Resolves the URI's last path segment inside this app's external Downloads directory and
		 * opens that file read-only; getLastPathSegment decodes it, so Trace%20Example%201.sor
		 * opens "Trace Example 1.sor".
		 */
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			File f = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), uri.getLastPathSegment());
			return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
		}
		/**
		 * Only openFile returns content; the other operations return null or 0.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void viewIntentOpensFileAndContentUrisAndRefusesNonTrace() throws Exception {
		File downloads = main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		File junk = new File(downloads, "not a trace.sor");
		// A file named like a trace but holding plain text, used to check that the format is
		// rejected.
		java.nio.file.Files.write(junk.toPath(), "This is a shopping list, not a trace.".getBytes());
		ProviderInfo info = new ProviderInfo();
		info.authority = "org.example.files";
		// Registers Provider under the authority that the content URI below names.
		Robolectric.buildContentProvider(Provider.class).create(info);

		// A file URI and a content URI through Provider for the same example, followed by the junk
		// file.
		Uri[] uris = { Uri.fromFile(new File(downloads, "Trace Example 1.sor")),
				Uri.parse("content://org.example.files/Trace%20Example%201.sor"), Uri.fromFile(junk) };
		for (int i = 0; i < uris.length; i++) {
			// Each round clears G.OTDR and the toast history, so a previous round's trace or
			// message cannot satisfy the checks.
			G.OTDR = null;
			ShadowToast.reset();
			otdr = Robolectric.buildActivity(OTDR.class, new Intent(Intent.ACTION_VIEW, uris[i])).setup().get();
			idle();
			// The junk file is refused, and the screen then shows 1310nm with cursor A at 0.000dB
			// @ 1.0000Km instead of the example's values.
			assertEquals(i < 2 ? "Loaded File: Trace Example 1.sor" : "Error: File format not recognized", toast());
			assertEquals(i < 2 ? "1550nm" : "1310nm", text(R.id.wavelength_val));
			assertEquals(i < 2 ? "0.001dB @ 4.1498Km" : "0.000dB @ 1.0000Km", text(R.id.cursora_val));
		}
	}
}
