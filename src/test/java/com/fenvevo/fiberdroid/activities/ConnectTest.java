/*
 * Drives Main's Bluetooth connect, disconnect, version check, about and VFL features under
 * Robolectric, against an Instrument object that pairs, links and records the commands it
 * receives. The static helpers are also used by the other screen tests. startMain resets storage
 * and G.Mode, connect walks the menu and hands back the device-picker result, and connected also
 * waits for the handshake. awaitStarted and answer play out a confirmation or message screen and
 * return its result to the caller. Each test pairs its own instrument, and tearDown unplugs it.
 */
package com.fenvevo.fiberdroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.ListView;

import com.fenvevo.fiberdroid.R;
import com.fenvevo.fiberdroid.global.G;

import instrument.Instrument;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

	/** Idles the main looper until the condition holds; fails after ms. */
	public static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
		// The update step sleeps 10 ms between polls. The deadline is checked only after the
		// condition, so a condition met on the last poll still passes. The method returns true or
		// throws, never false.
		for (long end = System.currentTimeMillis() + ms; ; Thread.sleep(10)) {
			// Runs the messages queued on the main looper, so work posted from other threads takes
			// effect before the check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
		}
	}

	public static Main startMain() {
		// Storage is reported mounted and G.Mode set to 1 before Main is created; 1 is the value
		// the tests expect whenever no instrument is linked.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		G.Mode = 1;
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	/** Menu "Connect", the device list hands back the paired instrument: the link starts. */
	public static Main connect(Main main) {
		shadowOf(main).clickMenuItem(R.id.main_menu_connect);
		// The device list screen is not run: its result is handed straight back, carrying the
		// intent Instrument.pickedDevice builds.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, Instrument.pickedDevice());
		return main;
	}

	/** Connected and the version handshake acknowledged (command 6 at the instrument). */
	public static Main connected(Instrument inst) throws InterruptedException {
		Main main = connect(startMain());
		assertTrue(waitFor(() -> inst.received(6), 5000));
		return main;
	}

	/** The next screen started for a result, once there (request code checked). */
	public static Intent awaitStarted(Activity from, int requestCode, long ms) throws InterruptedException {
		// peek leaves the request queued, so the following get takes exactly the one that was
		// waited for.
		assertTrue(waitFor(() -> shadowOf(from).peekNextStartedActivityForResult() != null, ms));
		ShadowActivity.IntentForResult s = shadowOf(from).getNextStartedActivityForResult();
		// Request codes seen here: 5 for the disconnect confirmation, 8 for the firmware upgrade
		// prompt, 9 for the app update message.
		assertEquals(requestCode, s.requestCode);
		return s.intent;
	}

	/** Runs the GenericConfirmation / GenericMessage screen, taps a button, hands back the result. */
	public static void answer(Activity from, Intent screen, int buttonId) {
		// The screen class is chosen from the intent's component name, and the screen is built
		// with that intent so it shows the message it was sent.
		Class<? extends Activity> c = screen.getComponent().getClassName().endsWith("Confirmation")
				? GenericConfirmation.class : GenericMessage.class;
		Activity a = Robolectric.buildActivity(c, screen).setup().get();
		a.findViewById(buttonId).performClick();
		assertTrue(a.isFinishing());
		// Only the result code goes back; both screens are answered without data.
		shadowOf(from).receiveResult(screen, shadowOf(a).getResultCode(), null);
	}

	/**
	 * JUnit runs this after every test, failed ones too, so each test begins by pairing its own
	 * instrument.
	 */
	@After
	public void tearDown() { Instrument.unplug(); }

	@Test
	public void connectFromMenuAndBluetoothButton() throws Exception {
		Instrument inst = Instrument.pairAndAttach();
		// With the radio off, both the menu and the Bluetooth button first ask to enable it,
		// through a plain activity start rather than a result request.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		Main main = startMain();

		shadowOf(main).clickMenuItem(R.id.main_menu_connect);
		Intent enable = shadowOf(main).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		// Declining ends with a toast and no device list.
		shadowOf(main).receiveResult(enable, Activity.RESULT_CANCELED, null);
		assertEquals("Bluetooth radio was not enabled.", ShadowToast.getTextOfLatestToast());

		main.findViewById(R.id.imageButton_Bluetooth).performClick();
		enable = shadowOf(main).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		// The radio is switched on before the OK result arrives, as the system would do, so the
		// app goes on to the device list.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(main).receiveResult(enable, Activity.RESULT_OK, null);

		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		BTDeviceList list = Robolectric.buildActivity(BTDeviceList.class, pick).setup().get();
		ListView paired = list.findViewById(R.id.paired_devices);
		// The paired instrument's row ends in its serial, SN:0001.
		assertTrue(((String) paired.getItemAtPosition(0)).endsWith(" SN:0001"));
		paired.performItemClick(null, 0, 0);
		assertTrue(list.isFinishing());
		// The list finishes on the tap, and its own result code and intent are passed back, unlike
		// connect, which supplies a prepared intent.
		shadowOf(main).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

		// A progress dialog covers the attempt and must close once the handshake and the success
		// toast have come.
		ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		assertTrue(waitFor(() -> inst.received(6) && ShadowToast.showedToast("Connected successfully!"), 5000));
		assertTrue(waitFor(() -> !wait.isShowing(), 1000));
	}

	@Test
	public void deviceListScanListsInstrumentsOnce() throws Exception {
		Instrument.pairAndAttach();
		Main main = startMain();
		BTDeviceList list = Robolectric.buildActivity(BTDeviceList.class).setup().get();
		ListView news = list.findViewById(R.id.new_devices);
		// Each scan lists each instrument it finds once; a rescan starts afresh.
		String[][] scans = { { "FD01-SN0002 66", "Phone 77", "FD01-SN0002 66", "FD01-SN0417 88" },
				{ "FD01-SN0417 88", "FD01-SN0733 99", "FD01-SN0002 66" } };
		String[] listed = { " SN:0002 SN:0417", " SN:0417 SN:0733 SN:0002" };
		for (int s = 0; s < 2; s++) {
			list.findViewById(R.id.DeviceList_Button_Scan).performClick();
			assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
			for (String d : scans[s]) {
				// Each entry is a name plus a two-digit address suffix. Equal suffixes give the
				// same device, so a repeat within a scan is the same instrument found again.
				BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:" + d.substring(d.length() - 2));
				// Cutting the last three characters drops the space and the suffix: "FD01-SN0002
				// 66" becomes the name "FD01-SN0002" at the address ending 66.
				shadowOf(device).setName(d.substring(0, d.length() - 3));
				// Delivered with the registering context, as the system does (Robolectric passes the sender's).
				Intent intent = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
				for (BroadcastReceiver r : shadowOf(list.getApplication()).getReceiversForIntent(intent)) r.onReceive(list, intent);
			}
			StringBuilder rows = new StringBuilder();
			// The regex keeps only the text from the last " SN:", so rows compare by serial. The
			// first scan lists 0002 and 0417, leaving out the phone and the second 0002.
			for (int i = 0; i < news.getCount(); i++) rows.append(((String) news.getItemAtPosition(i)).replaceAll(".* SN:", " SN:"));
			assertEquals(listed[s], rows.toString());
			// Stopping discovery lets the next Scan press start a new one, which the isDiscovering
			// check expects.
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		}
		// A pairing request for a device not tapped here is left to the system.
		Intent pairing = new Intent("android.bluetooth.device.action.PAIRING_REQUEST")
				.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66"));
		for (BroadcastReceiver r : shadowOf(list.getApplication()).getReceiversForIntent(pairing)) r.onReceive(list, pairing);
		// The first new row is SN:0417 from the second scan; tapping it opens a message saying it
		// cannot be paired automatically.
		news.performItemClick(null, 0, 0);
		Intent msg = shadowOf(main).getNextStartedActivity();
		assertTrue(msg.getStringExtra("Message").contains("does not support automatic bluetooth pairing"));
		// Cancel closes the list without a pick.
		list.findViewById(R.id.DeviceList_Button_Cancel).performClick();
		assertTrue(list.isFinishing());
	}

	@Test
	public void aboutShowsInstrumentWhileConnected() throws Exception {
		Instrument inst = Instrument.pairAndAttach();
		// With LTS turned off, the about text must read "LTS: Disabled".
		inst.hasLTS = false;
		shadowOf(startMain()).clickMenuItem(R.id.menu_main_about);
		// Disconnected, the about toast is one line holding the version.
		String plain = ShadowToast.getTextOfLatestToast();
		assertTrue(plain.contains("version 1.1.1.1") && !plain.contains("\n"));

		Main main = connected(inst);
		shadowOf(main).clickMenuItem(R.id.menu_main_about);
		String about = ShadowToast.getTextOfLatestToast();
		for (String line : new String[] { "Connected:", "Firmware Version: 1.1.1.1", "Laser 1: 1310", "Laser 2: 1550",
				"VFL: Enabled", "LTS: Disabled", "Scope: Enabled" })
			assertTrue(about, about.contains(line));
		// Only the two lasers the instrument reports are listed.
		assertFalse(about.contains("Laser 3"));
	}

	@Test
	public void vflButtonCyclesWithInstrumentState() throws Exception {
		Instrument inst = Instrument.pairAndAttach();
		Main main = connected(inst);
		ImageButton vfl = main.findViewById(R.id.imageButton_VFL);
		int[] icons = { R.drawable.btn_pro_vfl_cw3, R.drawable.btn_pro_vfl_mod3, R.drawable.btn_pro_vfl_off3 };
		for (int i = 0; i < 3; i++) {
			// Declared inside the loop so each lambda captures its own pass. Presses send 0x80,
			// 0x81 and 0x82 and show the cw3, mod3 and off3 icons in turn.
			int icon = icons[i], command = 0x80 + i;
			vfl.performClick();
			// Both the command reaching the instrument and the icon change are awaited, since the
			// icon follows the instrument's state.
			assertTrue(waitFor(() -> inst.received(command) && shadowOf(vfl.getDrawable()).getCreatedFromResId() == icon, 3000));
		}
	}

	@Test
	public void vflRefusedWhenNotConnectedOrAbsent() throws Exception {
		Instrument inst = Instrument.pairAndAttach();
		inst.hasVFL = false;
		// Without a link, the press is refused before any VFL check.
		startMain().findViewById(R.id.imageButton_VFL).performClick();
		assertEquals("Not connected to an instrument...", ShadowToast.getTextOfLatestToast());

		Main main = connected(inst);
		main.findViewById(R.id.imageButton_VFL).performClick();
		assertEquals("The VFL feature is not available on this instrument!", ShadowToast.getTextOfLatestToast());
		// A refused press queues no command.
		assertTrue(G.commandQueue.isEmpty());
	}

	@Test
	public void disconnectConfirmedSendsCommand5AndCancelKeepsLink() throws Exception {
		Instrument inst = Instrument.pairAndAttach();
		Main main = connected(inst);
		// While linked, the Bluetooth button asks to disconnect, under request code 5.
		main.findViewById(R.id.imageButton_Bluetooth).performClick();
		answer(main, awaitStarted(main, 5, 0), R.id.GenericConfirmation_CancelButton);
		// Cancelling keeps both the instrument's link and the app's socket.
		assertTrue(inst.isLinked() && G.btSocket.isConnected());

		shadowOf(main).clickMenuItem(R.id.main_menu_connect);
		answer(main, awaitStarted(main, 5, 0), R.id.GenericConfirmation_ConfirmButton);
		// Confirming sends command 5 and closes the socket; the instrument side drops the link
		// shortly after.
		assertTrue(inst.awaitCommand(5, 1000) && !G.btSocket.isConnected() && waitFor(() -> !inst.isLinked(), 2000));
		assertEquals("Disconnected successfully.", ShadowToast.getTextOfLatestToast());
		shadowOf(main).clickMenuItem(R.id.menu_main_about);
		// The about text is one line again once disconnected.
		assertFalse(ShadowToast.getTextOfLatestToast().contains("\n"));

		// An instrument that has stopped polling never takes command 5: the link closes all the same.
		connect(main);
		// G.Mode 0 marks the app as linked to an instrument.
		assertTrue(waitFor(() -> inst.isLinked() && G.Mode == 0, 5000));
		inst.silent = true;
		shadowOf(main).clickMenuItem(R.id.main_menu_connect);
		answer(main, awaitStarted(main, 5, 0), R.id.GenericConfirmation_ConfirmButton);
		assertEquals("Disconnected successfully.", ShadowToast.getTextOfLatestToast());
		assertFalse(G.btSocket.isConnected());
	}

	@Test
	public void versionCheckPromptsUpgradeOrAppUpdate() throws Exception {
		Instrument inst = Instrument.pairAndAttach();
		inst.firmwareVersion = 1000101;   // older than the app (1010101)
		Main main = connect(startMain());
		// The older firmware raises request 8, an upgrade prompt.
		Intent prompt = awaitStarted(main, 8, 5000);
		assertTrue(prompt.getStringExtra("Message").contains("requires a firmware upgrade"));
		answer(main, prompt, R.id.GenericConfirmation_CancelButton);
		// Declining the upgrade sends command 5 and leaves the app disconnected, in mode 1.
		assertTrue(inst.awaitCommand(5, 1000) && G.Mode == 1 && !G.btSocket.isConnected());

		inst.firmwareVersion = 1020101;   // newer than the app
		// The same Main is reused; newer firmware gives request 9, a message with only one button.
		Intent message = awaitStarted(connect(main), 9, 5000);
		assertTrue(message.getStringExtra("Message").contains("must be updated"));
		answer(main, message, R.id.GenericMessage_Button);
		// The second refusal sends command 5 again, so two are counted across both attempts.
		assertTrue(G.Mode == 1 && !G.btSocket.isConnected() && waitFor(() -> inst.commands().stream().filter(c -> c == 5).count() == 2, 1000));
		// Neither attempt reached the handshake acknowledgment, command 6.
		assertFalse(inst.received(6));
	}
}
