/*
 * Drives the OTDR screen with no instrument, through the same side buttons, FileList screens and
 * dialogs a user would touch, then checks the files on disk and the shared G state. Each test
 * starts with the example trace loaded through the load button. The helpers open a FileList from a
 * side button, pick or long-press a row, and hand the list's result back to OTDR by hand, so
 * openList must run before pick or backToOtdr. variant builds trace files by changing the loaded
 * example and writing it with the app's own save, so no SOR bytes are written by hand except where
 * a test corrupts them on purpose. Checksums of saved files are recomputed independently of the
 * app.
 */
package com.fenvevo.fiberdroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvevo.fiberdroid.R;
import com.fenvevo.fiberdroid.general.Util;
import com.fenvevo.fiberdroid.global.G;
import com.fenvevo.fiberdroid.types.OTDR_State;
import com.fenvevo.fiberdroid.types.OTDR_State_Event_Class;

import java.io.File;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** OTDR screen offline: save, compare, macro-bend / bidirectional analysis, file menu, options. */
@RunWith(RobolectricTestRunner.class)
public class OtdrFilesTest {

	/**
	 * Example trace that Main copies into the app's Downloads folder when it starts; every test
	 * loads it first.
	 */
	private static final String EXAMPLE = "Trace Example 1.sor";
	/**
	 * App-specific Downloads folder: the examples are copied here, and the save dialog's files are
	 * read back from here.
	 */
	private File downloads;
	private OTDR otdr;
	/**
	 * Intent of the FileList most recently started by openList; backToOtdr passes it to
	 * receiveResult so OTDR sees the request it made.
	 */
	private Intent request;

	@Before
	public void openOfflineWithExample() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// G keeps static state that the screens share; these fields are reset so dual-trace flags,
		// the last file name or the mode left by another test cannot change what OTDR shows.
		G.Mode = 1;
		G.OTDR2 = null;
		G.DualTraceEnabled = false;
		G.DualTraceIsBidi = false;
		G.LastFilename = null;
		// Main is built first because starting it copies the example files, as MainTest checks;
		// only its Downloads folder is kept.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		downloads = main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		// G.OTDR is cleared after Main so OTDR builds its own state, which loading the example
		// then fills.
		G.OTDR = null;
		otdr = Robolectric.buildActivity(OTDR.class).setup().get();
		load(EXAMPLE);
	}

	/**
	 * Clicks a side button by its position through the list's item listener, so no row view is
	 * passed. Positions used here: 3 range, 7 save, 8 load, 9 compare.
	 */
	private void sideButton(int position) {
		ListView buttons = otdr.findViewById(R.id.ButtonList);
		buttons.performItemClick(null, position, buttons.getAdapter().getItemId(position));
	}

	/** Taps a side button that opens FileList (8 load, 9 compare) and builds that list. */
	private FileList openList(int button) {
		sideButton(button);
		// getNextStartedActivityForResult consumes the started intent, so each openList call sees
		// only its own request.
		request = shadowOf(otdr).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(FileList.class, request).setup().get();
	}

	@SuppressWarnings("unchecked")
	private static ArrayAdapter<String> rows(FileList list) {
		return (ArrayAdapter<String>) ((ListView) list.findViewById(R.id.FileList_List)).getAdapter();
	}

	/** Hands the list's result back to OTDR, as Android does when the list finishes. */
	private void backToOtdr(FileList list) {
		// Only a list that called finish has a result to return, so choices that keep the list
		// open must not go through here.
		assertTrue(list.isFinishing());
		// The result is delivered against the saved request, so OTDR's onActivityResult sees the
		// request code it started the list with.
		shadowOf(otdr).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
	}

	private void pick(FileList list, String name) {
		ListView lv = list.findViewById(R.id.FileList_List);
		// The row is found by file name, and its position also serves as the click's id.
		int pos = rows(list).getPosition(name);
		lv.performItemClick(rows(list).getView(pos, null, lv), pos, pos);
		backToOtdr(list);
	}

	private void load(String name) {
		// Button 8 opens the load list; picking a row loads that file into OTDR as the primary
		// trace.
		pick(openList(8), name);
	}

	/** Long-presses a file row and taps an entry of the context menu that opens. */
	private void fileMenu(FileList list, String file, String action) {
		// Idling lets the list lay out its rows; before layout it has no child views to
		// long-press.
		shadowOf(Looper.getMainLooper()).idle();
		ListView lv = list.findViewById(R.id.FileList_List);
		// getChildAt counts only rows on screen, so the adapter position is shifted by the first
		// visible position.
		assertTrue(lv.showContextMenuForChild(lv.getChildAt(rows(list).getPosition(file) - lv.getFirstVisiblePosition())));
		menuItem(action);
	}

	/** Taps an entry of the context menu last opened. */
	private static void menuItem(String action) {
		// The context menu shows as an AlertDialog listing its entries. The search stops at the
		// first entry equal to action and runs past the end if that entry is absent.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		int i = 0;
		while (!action.equals(String.valueOf(items.getAdapter().getItem(i)))) i++;
		items.performItemClick(null, i, items.getAdapter().getItemId(i));
	}

	/** Runs the GenericTextEntry / GenericConfirmation the list started and hands its result back. */
	private <A extends Activity> A answer(FileList list, Class<A> screen, Consumer<A> user) {
		// Peeking reads the intent without consuming it, so it can be used to build the prompt
		// screen.
		Intent started = shadowOf(list).peekNextStartedActivityForResult().intent;
		A a = Robolectric.buildActivity(screen, started).setup().get();
		user.accept(a);
		// The get call consumes that same intent, so the list's receiveResult matches its own
		// request with the code and data the prompt set.
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent,
				shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		return a;
	}

	private static void typeAndSave(GenericTextEntry entry, String text) {
		((EditText) entry.findViewById(R.id.GenericEditText_TextBox)).setText(text);
		entry.findViewById(R.id.GenericEditText_Save).performClick();
	}

	/** Save button → save dialog → name → Save; returns the name the dialog proposed. */
	private String saveAs(String name) {
		// Dialog 1 is the managed save dialog; a non-null entry means an earlier showDialog
		// already made it.
		boolean reopen = shadowOf(otdr).getDialogById(1) != null;
		sideButton(7);
		// Android prepares a managed dialog on every showDialog; Robolectric's shadow only on the first.
		if (reopen) otdr.onPrepareDialog(1, G.SaveDialog);
		assertTrue(G.SaveDialog.isShowing());
		EditText field = G.SaveDialog.findViewById(R.id.FileSaveDialog_FileName);
		// The proposed name is read before the field is overwritten. For example, once site007.sor
		// exists the caller gets site008.
		String proposed = field.getText().toString();
		field.setText(name);
		G.SaveDialog.findViewById(R.id.FileSaveDialog_Save).performClick();
		return proposed;
	}

	/** Writes a changed copy of the example with the app's own save, then reloads the example. */
	private void variant(String name, Consumer<OTDR_State> change) {
		// The change is made in place on the loaded trace, so it goes into the new file. Reloading
		// the example afterwards undoes it in memory, so the example must be loaded when variant
		// is called.
		change.accept(G.OTDR);
		saveAs(name);
		assertEquals("File saved successfully!", toast());
		load(EXAMPLE);
	}

	private OTDR_State read(String name) {
		// Parses the file with the app's loader, without the screen, so what was written can be
		// checked apart from what OTDR shows.
		return (OTDR_State) Util.loadFile(new File(downloads, name).getPath());
	}

	private static String toast() {
		// Returns the latest toast of the whole test, so a check must come right after the action
		// that should have raised it.
		return ShadowToast.getTextOfLatestToast();
	}

	private static String label(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The range button's menu: Kilometers, Kilofeet or Miles. */
	private void unit(String name) {
		ListView buttons = otdr.findViewById(R.id.ButtonList);
		// Row 3 of the side buttons is the range button; its long-press menu holds the unit
		// choices.
		assertTrue(buttons.showContextMenuForChild(buttons.getChildAt(3)));
		menuItem(name);
	}

	/**
	 * The Cksum block holds the CRC-16 (0x1021, top bit first) of the file, its two checksum bytes
	 * still zero, started at 0xFFFF and fed two more zero bytes: the same as the plain CRC of the
	 * file started at 0x1D0F, which this computes.
	 */
	static void assertChecksum(File f) throws java.io.IOException {
		byte[] b = java.nio.file.Files.readAllBytes(f.toPath());
		int n = b.length, crc = 0x1D0F;
		for (int k = 0; k < n; k++) {
			// The last two bytes, where the checksum itself is stored, are fed in as zero. Each
			// byte enters the top of the 16-bit register, then eight shifts follow, folding in
			// 0x1021 whenever the top bit falls out.
			crc ^= (k < n - 2 ? b[k] & 0xFF : 0) << 8;
			for (int i = 0; i < 8; i++) crc = ((crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1) & 0xFFFF;
		}
		// The stored checksum is read low byte first: ending bytes 0x34, 0x12 give 0x1234. The
		// file name is the failure message.
		assertEquals(f.getName(), crc, (b[n - 2] & 0xFF) | (b[n - 1] & 0xFF) << 8);
	}

	@Test
	public void saveWritesSorThatLoadsBackAndProposesNextName() throws Exception {
		// The example as loaded, kept to compare field by field with the file written from it.
		OTDR_State before = G.OTDR;
		saveAs("site007");
		assertEquals("File saved successfully!", toast());
		assertFalse(G.SaveDialog.isShowing());
		assertChecksum(new File(downloads, "site007.sor"));
		OTDR_State back = read("site007.sor");
		// Fields are joined into one string, so a single assert checks two of them and a failure
		// shows both.
		assertEquals(before.wavelength + "/" + before.range, back.wavelength + "/" + back.range);
		assertEquals(before.IOR + "/" + before.dataPoints, back.IOR + "/" + back.dataPoints);
		// Samples are compared from zeroMeterOffset on; the ones before it are not checked.
		for (int i = before.zeroMeterOffset; i < before.dataPoints; i++)
			assertEquals(before.data[i], back.data[i], 0f);
		assertEquals(3, back.events.size());
		for (int i = 0; i < 3; i++) {
			OTDR_State_Event_Class a = before.events.get(i), b = back.events.get(i);
			// TwoPoint is compared trimmed, so only leading or trailing spaces may differ between
			// memory and file.
			assertEquals(a.Type + a.Loss + a.TwoPoint.trim(), b.Type + b.Loss + b.TwoPoint.trim());
			assertEquals(a.Index, b.Index);
			// After the round trip, distances may differ by up to 0.0005 km, that is half a metre.
			assertEquals(a.DistanceInKm, b.DistanceInKm, 0.0005);
		}

		// With site007.sor on disk, the dialog proposes the name with its trailing number one
		// higher, and saving site007 again is refused.
		assertEquals("site008", saveAs("site007"));
		assertEquals("A file with this name already exists.", toast());
		// An empty name is refused and the dialog stays open for another try.
		saveAs("");
		assertEquals("Please enter a file name.", toast());
		assertTrue(G.SaveDialog.isShowing());

		// Loaded back, the cursor sits on the sample whose distance it shows: the first arrow tap
		// moves it (at this IOR a truncated distance-to-sample conversion lost a sample).
		G.OTDR.IOR = 1.467f;
		saveAs("ior1467");
		load("ior1467.sor");
		String cursorA = label(otdr, R.id.cursora_val);
		otdr.findViewById(R.id.rightarrow).performClick();
		assertFalse(cursorA.equals(label(otdr, R.id.cursora_val)));

		// A 256 km trace: 64 m a sample, sixteen times the 16 km example's spacing.
		load(EXAMPLE);
		variant("r256", o -> o.range = 256);
		load("r256.sor");
		assertEquals("256Km", label(otdr, R.id.range_val));
		assertTrue(label(otdr, R.id.cursora_val).endsWith("dB @ 66.397Km"));

		// Another tool's comments: empty, or text that is no length ("42" begins this app's own).
		byte[] sor = java.nio.file.Files.readAllBytes(new File(downloads, "site007.sor").toPath());
		// ISO-8859-1 maps each byte to one char, so match offsets are byte offsets into sor.
		String latin = new String(sor, java.nio.charset.StandardCharsets.ISO_8859_1);
		java.util.regex.Matcher comment = java.util.regex.Pattern.compile("42(Pass|Fail)").matcher(latin);
		assertTrue(comment.find());
		// Offsets of the first and the last comment that this app wrote.
		int first = comment.start(), last = first;
		while (comment.find()) last = comment.start();
		// Turning "42" into "OK" makes the first comment begin with text that is no length.
		sor[first] = 'O';
		sor[first + 1] = 'K';
		// Zeroing from the last match up to its terminating zero byte leaves that comment empty.
		for (int i = last; sor[i] != 0; i++) sor[i] = 0;
		java.nio.file.Files.write(new File(downloads, "other.sor").toPath(), sor);
		back = read("other.sor");
		// Despite the altered comments, each event comes back with the example's index and loss.
		assertEquals(3, back.events.size());
		for (int i = 0; i < 3; i++)
			assertEquals(before.events.get(i).Index + before.events.get(i).Loss, back.events.get(i).Index + back.events.get(i).Loss);
	}

	@Test
	public void compareDrawsSecondTraceThenSwapAndUnload() {
		// Above the noise to its end, the secondary has its peaks sought up to its last sample.
		variant("w1310", o -> { o.wavelength = 1310; for (int i = 2900; i < o.dataPoints; i++) o.data[i] = 20; });
		FileList list = openList(9);
		assertEquals("Select Secondary Trace File:", label(list, R.id.FileList_Title));
		pick(list, "w1310.sor");
		// The secondary is loaded under its own file name, and its series gets points.
		assertEquals("Loaded File: w1310.sor as secondary.", toast());
		assertTrue(G.Trace2Series.getItemCount() > 0);
		// The primary's wavelength stays on the label; the secondary is only drawn.
		assertEquals("1550nm", label(otdr, R.id.wavelength_val));

		// Zoomed in on the end: where the window stops at the last sample, the last stride is short.
		long t = android.os.SystemClock.uptimeMillis();
		// A down and an up one pixel inside the chart's right edge move cursor A to the end of the
		// trace. Idling lets the posted update run.
		for (int action : new int[] { android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP })
			G.ChartView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, action, G.ChartView.getWidth() - 1, 40, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(label(otdr, R.id.cursora_val).endsWith("@ 16.174Km"));
		otdr.findViewById(R.id.Button_ZoomIn).performClick();
		for (int i = 0; i < 4; i++) otdr.findViewById(R.id.leftarrow).performClick();
		// The secondary must still have points drawn after the zoomed window moves.
		assertTrue(G.Trace2Series.getItemCount() > 0);

		// Swapped while shown in miles: the cursor keeps its place (the new primary shows km).
		String km = label(otdr, R.id.cursora_val);
		unit("Miles");
		assertTrue(label(otdr, R.id.cursora_val).endsWith("Mi"));
		list = openList(9);
		// With a secondary loaded, the swap button is visible in the compare list.
		assertEquals(View.VISIBLE, list.findViewById(R.id.LoadFileDialog_Button_SwapPrimary).getVisibility());
		list.findViewById(R.id.LoadFileDialog_Button_SwapPrimary).performClick();
		backToOtdr(list);
		assertEquals("1310nm", label(otdr, R.id.wavelength_val));
		// After the swap, the old 1550 nm primary is G.OTDR2.
		assertEquals(1550, G.OTDR2.wavelength);
		String swapped = label(otdr, R.id.cursora_val);
		assertEquals(km.substring(km.indexOf('@')), swapped.substring(swapped.indexOf('@')));

		list = openList(9);
		// Unloading turns dual trace off and empties the secondary series.
		list.findViewById(R.id.LoadFileDialog_Button_UnloadDual).performClick();
		backToOtdr(list);
		assertFalse(G.DualTraceEnabled);
		assertEquals(0, G.Trace2Series.getItemCount());
	}

	@Test
	public void macroBendAndBidirectionalAnalysis() throws Exception {
		// Same fibre at 1625 nm: the splice loses 0.33 dB more there.
		variant("m1625", o -> { o.wavelength = 1625; o.events.get(0).Loss = "+0.45"; });
		// With 1625 nm the loaded trace, the event joins it on the screen; the chosen file stays.
		load("m1625.sor");
		fileMenu(openList(9), EXAMPLE, "Perform Macro Bend Analysis");
		assertEquals("Found 1 macro bend event", toast());
		// The macro event is inserted as event 1, right after the splice.
		assertEquals(1625 + " Macro", G.OTDR.wavelength + " " + G.OTDR.events.get(1).Type);
		OTDR_State kept = read(EXAMPLE);
		// The chosen file on disk still holds 1550 nm and its three events.
		assertEquals(1550 + "/" + 3, kept.wavelength + "/" + kept.events.size());
		load(EXAMPLE);

		FileList list = openList(9);
		fileMenu(list, "m1625.sor", "Perform Macro Bend Analysis");
		assertEquals("Found 1 macro bend event", toast());
		// Analysing from the list finishes it and turns dual trace on.
		assertTrue(list.isFinishing());
		assertTrue(G.DualTraceEnabled);
		OTDR_State_Event_Class macroEvent = read("m1625.sor").events.get(1);
		// +0.33 is the 1625 nm splice loss of +0.45 less the example's +0.12 at 1550 nm, and it is
		// written into m1625.sor.
		assertEquals("Macro +0.33", macroEvent.Type + " " + macroEvent.Loss);

		// The same fibre measured from the far end: events mirrored about its end (the Link event).
		load(EXAMPLE);
		variant("reverse", o -> {
			for (OTDR_State_Event_Class e : o.events)
				if (!e.Type.equals("Link")) {
					// Each event other than Link gets the Link distance less its own. Its index is
					// recomputed from the new distance so index and distance agree.
					e.DistanceInKm = o.events.get(2).DistanceInKm - e.DistanceInKm;
					e.Index = Util.getIndexFromDistanceInKm(e.DistanceInKm, o);
				}
			o.events.get(0).Loss = "+0.20";
			o.events.get(1).Loss = "+0.65";
		});
		// Cancel on the name prompt saves nothing and leaves the list open as it was.
		list = openList(9);
		// Row and file counts are taken now, to prove that cancelling adds neither.
		int rowCount = rows(list).getCount(), fileCount = downloads.list().length;
		fileMenu(list, "reverse.sor", "Perform Bidirectional Analysis");
		answer(list, GenericTextEntry.class, e -> e.findViewById(R.id.GenericEditText_Cancel).performClick());
		assertFalse(list.isFinishing());
		assertEquals(rowCount, rows(list).getCount());
		assertEquals(fileCount, downloads.list().length);
		load(EXAMPLE); // the cancelled analysis left its averages in memory

		list = openList(9);
		fileMenu(list, "reverse.sor", "Perform Bidirectional Analysis");
		answer(list, GenericTextEntry.class, e -> {
			assertEquals("reverse.sor", ((EditText) e.findViewById(R.id.GenericEditText_TextBox)).getText().toString());
			// The prompt offers the chosen file's name; typing bidi.sor keeps reverse.sor as it
			// is.
			typeAndSave(e, "bidi.sor");
		});
		assertEquals("File saved successfully!", toast());
		assertChecksum(new File(downloads, "bidi.sor"));
		assertTrue(G.DualTraceIsBidi);
		// +0.160 is (0.12 + 0.20) / 2 for the splice. +0.700 likewise averages the second event
		// with the reverse file's +0.65.
		assertEquals("+0.160", G.OTDR.events.get(0).Loss);
		assertEquals("+0.700", G.OTDR.events.get(1).Loss);
		// The flags are cleared so the reload must restore them from bidi.sor itself.
		G.DualTraceEnabled = G.DualTraceIsBidi = false;
		load("bidi.sor");
		assertTrue(G.DualTraceIsBidi && G.OTDR2 != null);
		// Read back from the file, the loss carries two decimals, not the three shown in memory.
		assertEquals("+0.16", G.OTDR.events.get(0).Loss);
	}

	@Test
	public void analysisRefusals() {
		// Three files, each of which fails one of the analyses' checks against the example.
		variant("r4km", o -> o.range = 4);
		variant("noev", o -> { o.wavelength = 1625; o.events.clear(); });
		variant("noev1550", o -> o.events.clear());
		String macro = "Perform Macro Bend Analysis", bidi = "Perform Bidirectional Analysis", must = "The primary and secondary traces must have ";
		String[][] cases = { { EXAMPLE, macro, must + "different wavelengths." }, { "r4km.sor", macro, must + "the same range." },
				{ "noev.sor", macro, "No events found for macro bend analysis." }, { "noev.sor", bidi, must + "the same wavelength." },
				{ "noev1550.sor", bidi, "No events found for bidirectional analysis." } };
		for (String[] c : cases) {
			// Each case starts with a compared trace on screen, so the check that G.OTDR2 is null
			// shows the refusal dropped it.
			pick(openList(9), "noev1550.sor"); // a compared trace on the screen
			fileMenu(openList(9), c[0], c[1]);
			// c[0] is the failure message, naming the file of the case that failed.
			assertEquals(c[0], c[2], toast());
			assertEquals(null, G.OTDR2);
			// The primary stays the 1550 nm example after every refusal.
			assertEquals(1550, G.OTDR.wavelength);
			otdr.findViewById(R.id.Button_ZoomIn).performClick(); // the screen keeps working
			otdr.findViewById(R.id.Button_ZoomOut).performClick();
			assertEquals("Zoom: 1x", toast());
		}
	}

	private static String shown(Activity a) {
		// Joins the five readouts and every event's distance into one string, so two screens can
		// be compared with one assert.
		StringBuilder s = new StringBuilder();
		for (int id : new int[] { R.id.range_val, R.id.cursora_val, R.id.cursorb_val, R.id.twopoint_val, R.id.dbperkm_val })
			s.append(label(a, id)).append(" | ");
		ListView events = a.findViewById(R.id.EventTable);
		for (int i = 0; i < events.getAdapter().getCount(); i++)
			s.append(((TextView) events.getAdapter().getView(i, null, events).findViewById(R.id.Event_Distance)).getText()).append(" ");
		return s.toString();
	}

	@Test
	public void viewIntentShowsTheFileAsTheLoadButtonDoes() {
		// Miles are chosen before saving, so miles.sor is written with that unit.
		unit("Miles");
		saveAs("miles");
		load("miles.sor");
		String loaded = shown(otdr);
		// 16 km is 9.94 mi (16 / 1.609344 = 9.942).
		assertTrue(loaded, loaded.startsWith("9.94Mi (16Km) | "));
		load(EXAMPLE); // back in kilometres

		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(downloads, "miles.sor")));
		// A second OTDR, opened by an ACTION_VIEW intent on the file, must show the same readouts
		// and event distances as the load button did.
		OTDR viewer = Robolectric.buildActivity(OTDR.class, view).setup().get();
		assertEquals("Loaded File: miles.sor", toast());
		assertEquals(loaded, shown(viewer));
	}

	@Test
	public void fileMenuRenameNotesMailDelete() {
		saveAs("mine001");
		FileList list = openList(8);
		fileMenu(list, "mine001.sor", "Rename File");
		// The new name holds a space; the file is renamed on disk and the list's rows follow.
		answer(list, GenericTextEntry.class, e -> typeAndSave(e, "span A.sor"));
		assertTrue(new File(downloads, "span A.sor").exists());
		assertEquals(-1, rows(list).getPosition("mine001.sor"));
		assertTrue(rows(list).getPosition("span A.sor") >= 0);

		fileMenu(list, "span A.sor", "Edit Notes");
		answer(list, GenericTextEntry.class, e -> typeAndSave(e, "Hut 4 to hut 7"));
		// The notes are stored in the file, in its commentsForSave field.
		assertEquals("Hut 4 to hut 7", read("span A.sor").commentsForSave);

		fileMenu(list, "span A.sor", "E-Mail File");
		Intent chooser = shadowOf(list).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The chooser wraps an ACTION_SEND whose stream Uri points at the file.
		assertEquals(Intent.ACTION_CHOOSER + Intent.ACTION_SEND, chooser.getAction() + send.getAction());
		assertEquals(new File(downloads, "span A.sor").getPath(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

		fileMenu(list, "span A.sor", "Delete File");
		// answer returns the confirmation screen, so its message can be checked after the confirm
		// click.
		GenericConfirmation confirm = answer(list, GenericConfirmation.class, c -> c.findViewById(R.id.GenericConfirmation_ConfirmButton).performClick());
		assertEquals("Are you sure you want to delete this file?", label(confirm, R.id.GenericConfirmation_Message));
		assertFalse(new File(downloads, "span A.sor").exists());
		assertEquals(-1, rows(list).getPosition("span A.sor"));
	}

	@Test
	public void optionsDialogReadsBackAndRefusesMissingLasers() {
		shadowOf(otdr).clickMenuItem(R.id.otdr_menu_options);
		// The options menu item opens G.OTDROptionsDialog.
		Dialog d = G.OTDROptionsDialog;
		assertTrue(d.isShowing());
		((EditText) d.findViewById(R.id.otdr_options_construction_basename)).setText("Span");
		((EditText) d.findViewById(R.id.otdr_options_construction_offset)).setText("7");
		((Spinner) d.findViewById(R.id.otdr_options_construction_wavelength)).setSelection(1);
		G.OTDR.laser1 = 850;
		G.OTDR.laser2 = 1310;
		d.findViewById(R.id.OTDROptionsDialog_SaveButton).performClick();
		// With only 850 and 1310 nm in laser1 and laser2, spinner choice 1 is refused and the
		// dialog stays open.
		assertEquals("Wavelength selection is not valid for this instrument.", toast());
		assertTrue(d.isShowing());
		G.OTDR.laser3 = 1550;
		d.findViewById(R.id.OTDROptionsDialog_SaveButton).performClick();
		// Once laser3 is 1550 the save goes through; idling lets the dismissal run.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());
		assertEquals("Span", G.OTDR.ConstructionModeBaseFileName);
		assertEquals(7, G.OTDR.ConstructionModeFileNumber);
		// The spinner's position is stored as ConstructionModeWavelengths.
		assertEquals(1, G.OTDR.ConstructionModeWavelengths);
	}

	@Test
	public void loadAndSaveErrorsShowTheAppsMessages() throws Exception {
		// The slash puts the file inside a folder named no that does not exist under Downloads, so
		// it cannot be created.
		saveAs("no/folder");
		assertEquals("The file could not be created and was NOT saved.", toast());
		assertTrue(G.SaveDialog.isShowing());
		java.nio.file.Files.write(new File(downloads, "bad.sor").toPath(), "not a trace".getBytes());
		// bad.sor holds plain text, which the loader does not recognise.
		load("bad.sor");
		assertEquals("Error: File format not recognized", toast());
		FileList list = openList(8);
		new File(downloads, EXAMPLE).delete(); // gone while the list was open
		pick(list, EXAMPLE);
		assertEquals("Error: File not found", toast());
		// Failed loads leave the 1550 nm example on screen.
		assertEquals(1550, G.OTDR.wavelength);
	}
}
