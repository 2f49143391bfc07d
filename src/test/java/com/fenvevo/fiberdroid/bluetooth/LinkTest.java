/*
 * Robolectric tests that pair a simulated Instrument and bring the app to a connected Main screen
 * through ConnectTest.connected. Each test then acts through the logo's long-press system menu or
 * by changing how the instrument behaves. It checks what the app shows (dialogs, toasts, started
 * screens) and what the instrument received, using ConnectTest's waitFor, awaitStarted and answer
 * to wait out background work. The tests read the app's shared state from G: its dialogs, Mode,
 * btSocket and the upgrade path.
 */
package com.fenvevo.fiberdroid.bluetooth;

import static com.fenvevo.fiberdroid.activities.ConnectTest.answer;
import static com.fenvevo.fiberdroid.activities.ConnectTest.awaitStarted;
import static com.fenvevo.fiberdroid.activities.ConnectTest.connected;
import static com.fenvevo.fiberdroid.activities.ConnectTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListAdapter;

import com.fenvevo.fiberdroid.R;
import com.fenvevo.fiberdroid.activities.Main;
import com.fenvevo.fiberdroid.activities.OTDR;
import com.fenvevo.fiberdroid.global.G;

import instrument.Instrument;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {

	/**
	 * Runs after every test, pass or fail, so the instrument paired by one test is unplugged
	 * before the next test pairs its own.
	 */
	@After
	public void tearDown() { Instrument.unplug(); }

	/** Long-press on the logo, then the system-menu entry with this text. */
	private static void systemMenu(Main main, String entry) {
		// performLongClick returns true only when a listener handled the press, so a logo without
		// a long-press handler fails here rather than at the cast below.
		assertTrue(main.findViewById(R.id.imageView_Logo).performLongClick());
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		int index = 0;
		while (!items.getItem(index).toString().equals(entry)) index++;
		shadowOf(menu).clickOnItem(index);
	}

	@Test
	public void baselineCalibrationWaitsForInstrument() throws Exception {
		Instrument inst = Instrument.pairAndAttach();
		Main main = connected(inst);
		systemMenu(main, "Perform Baseline Calibration");
		// Robolectric only records the intent, so the test starts OTDR itself from that same
		// intent to keep its extras.
		Intent screen = shadowOf(main).getNextStartedActivity();
		assertEquals(OTDR.class.getName(), screen.getComponent().getClassName());
		Robolectric.buildActivity(OTDR.class, screen).setup();
		ProgressDialog wait = G.CalibrationProgressDialog;   // this screen's (the instrument may be done already)
		assertTrue(ShadowDialog.getShownDialogs().contains(wait));
		assertTrue(shadowOf(wait).getMessage().toString().contains("calibration in progress"));
		// The dialog must close within the wait, and only then is the instrument checked for
		// command 33.
		assertTrue(waitFor(() -> !wait.isShowing(), 4000));
		assertTrue(inst.received(33));
	}

	@Test
	public void firmwareUpgradeSendsAssetInChunks() throws Exception {
		Instrument inst = Instrument.pairAndAttach();
		Main main = connected(inst);
		systemMenu(main, "Upgrade Firmware");
		ProgressDialog progress = G.FirmwareTransferProgressDialog;
		assertTrue(progress.isShowing());
		// A one-element array lets the lambda update a value it captures; -1 means no percentage
		// message has been seen yet.
		int[] percent = { -1 };
		assertTrue(waitFor(() -> {
			String m = shadowOf(progress).getMessage().toString();
			// For a message such as "57% complete..." the text before '%' parses to 57, and max
			// keeps the highest value seen across polls.
			if (m.endsWith("% complete...")) percent[0] = Math.max(percent[0], Integer.parseInt(m.substring(0, m.indexOf('%'))));
			return !progress.isShowing();
		}, 30000));
		// Reaching at least 50 shows progress was reported while the transfer ran, not just a
		// shown and closed dialog.
		assertTrue(percent[0] >= 50);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Disconnected, firmware update in progress."));
		assertTrue(G.Mode == 1 && !G.btSocket.isConnected());
		try (InputStream asset = main.getAssets().open("FBD25.bin")) {
			assertArrayEquals(asset.readAllBytes(), inst.firmwareImage());   // 262144 bytes
		}
	}

	@Test
	public void firmwareOfWrongSizeOrRefusedByInstrumentStops() throws Exception {
		Instrument inst = Instrument.pairAndAttach();
		Main main = connected(inst);
		// The copy the app writes and then measures is 0 bytes long.
		File copy = new File(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "upgrade.bin");
		copy.delete();
		// Writes through the link go to /dev/null, so the length the app then measures is 0.
		Files.createSymbolicLink(copy.toPath(), new File("/dev/null").toPath());
		systemMenu(main, "Upgrade Firmware");
		// delete on a symbolic link removes only the link, so the next upgrade attempt writes a
		// real file.
		copy.delete();
		assertEquals("Error: Invalid file size.", ShadowToast.getTextOfLatestToast());
		// After a failed size check the upgrade path is cleared and the link stays up.
		assertNull(G.FirmwareUpgradeFullPath);
		assertTrue(inst.isLinked());

		// This second attempt passes the size check, so any failure comes from the instrument
		// refusing.
		inst.refusesUpgrade = true;
		systemMenu(main, "Upgrade Firmware");
		ProgressDialog progress = G.FirmwareTransferProgressDialog;
		assertTrue(waitFor(() -> !progress.isShowing(), 5000));
		assertEquals("Error: The instrument did not accept the firmware upgrade.", ShadowToast.getTextOfLatestToast());
		assertTrue(inst.isLinked());
	}

	@Test
	public void watchdogDropsSilentInstrument() throws Exception {
		Instrument inst = Instrument.pairAndAttach();
		Main main = connected(inst);
		inst.silent = true;
		// The silent instrument stops answering, so only the app's own watchdog can start this
		// screen within the limit.
		Intent lost = awaitStarted(main, 6, 16000);
		assertTrue(lost.getStringExtra("Message").contains("connection has been lost"));
		assertTrue(G.Mode == 1 && !G.btSocket.isConnected());
	}

	@Test
	public void liveTrafficWarnsAndDisconnects() throws Exception {
		Instrument inst = Instrument.pairAndAttach();
		Main main = connected(inst);
		inst.sendLiveTraffic();
		Intent warning = awaitStarted(main, 9, 3000);
		assertTrue(warning.getStringExtra("Message").contains("Live traffic detected"));
		answer(main, warning, R.id.GenericMessage_Button);
		// Confirming the warning must make the app send command 5 before it drops the socket.
		assertTrue(inst.awaitCommand(5, 1000));
		assertTrue(G.Mode == 1 && !G.btSocket.isConnected());
		assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
	}
}
