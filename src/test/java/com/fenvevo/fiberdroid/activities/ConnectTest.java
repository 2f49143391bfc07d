package com.fenvevo.fiberdroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvevo.fiberdroid.R;
import com.fenvevo.fiberdroid.global.G;

import instrument.Instrument;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

	/** Idles the main looper until the condition holds (false after ms). */
	public static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			Thread.sleep(10);
		}
	}

	/** Main screen linked to the instrument the user's way: menu, device list result, handshake ack. */
	public static Main connected(Instrument inst) throws InterruptedException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		G.Mode = 1;
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.main_menu_connect);
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, Instrument.pickedDevice());
		assertTrue(waitFor(() -> inst.received(6), 5000));
		return main;
	}

	/** Ends a link a test left, so its comm task and watchdog stop here. */
	public static void unlink() {
		if (G.BTDisconnectTimer != null) G.BTDisconnectTimer.cancel();
		if (G.commThread != null) G.commThread.cancel(true);
	}

	@After
	public void tearDown() { unlink(); }

	@Test
	public void connectFromMenuAndBluetoothButton() throws Exception {
		Instrument inst = Instrument.pairAndAttach();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		G.Mode = 1;
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		shadowOf(main).clickMenuItem(R.id.main_menu_connect);
		Intent enable = shadowOf(main).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		shadowOf(main).receiveResult(enable, Activity.RESULT_CANCELED, null);
		assertEquals("Bluetooth radio was not enabled.", ShadowToast.getTextOfLatestToast());

		main.findViewById(R.id.imageButton_Bluetooth).performClick();
		enable = shadowOf(main).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(main).receiveResult(enable, Activity.RESULT_OK, null);

		Intent pick = shadowOf(main).getNextStartedActivity();
		BTDeviceList list = Robolectric.buildActivity(BTDeviceList.class, pick).setup().get();
		ListView paired = list.findViewById(R.id.paired_devices);
		assertTrue(((String) paired.getItemAtPosition(0)).endsWith(" SN:0001"));
		paired.performItemClick(null, 0, 0);
		assertTrue(list.isFinishing());
		shadowOf(main).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

		ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		assertTrue(waitFor(() -> inst.received(6) && ShadowToast.showedToast("Connected successfully!"), 5000));
		assertTrue(waitFor(() -> !wait.isShowing(), 1000));
	}

	@Test
	public void deviceListScanListsInstrumentsOnce() throws Exception {
		Instrument.pairAndAttach();
		G.Mode = 1;
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		BTDeviceList list = Robolectric.buildActivity(BTDeviceList.class).setup().get();
		list.findViewById(R.id.DeviceList_Button_Scan).performClick();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		String[][] found = { { "FD01-SN0002", "00:11:22:33:44:66" }, { "Phone", "00:11:22:33:44:77" },
				{ "FD01-SN0002", "00:11:22:33:44:66" }, { "FD01-SN0003", "00:11:22:33:44:88" } };
		for (String[] d : found) {
			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(d[1]);
			shadowOf(device).setName(d[0]);
			list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		}
		shadowOf(Looper.getMainLooper()).idle();
		ListView found2 = list.findViewById(R.id.new_devices);
		assertEquals(2, found2.getCount());
		assertTrue(((String) found2.getItemAtPosition(0)).endsWith(" SN:0002"));
		assertTrue(((String) found2.getItemAtPosition(1)).endsWith(" SN:0003"));

		found2.performItemClick(null, 0, 0);
		Intent msg = shadowOf(main).getNextStartedActivity();
		assertTrue(msg.getStringExtra("Message").contains("does not support automatic bluetooth pairing"));
		list.findViewById(R.id.DeviceList_Button_Cancel).performClick();
		assertTrue(list.isFinishing());
	}
}
