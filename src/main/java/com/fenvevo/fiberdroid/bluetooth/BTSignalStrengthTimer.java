/*
 * Starts a new Bluetooth device discovery each time the timer fires.
 */
package com.fenvevo.fiberdroid.bluetooth;

import com.fenvevo.fiberdroid.global.G;

import java.util.TimerTask;

public class BTSignalStrengthTimer extends TimerTask
{
	
	public void run()
	{
		G.BluetoothAdapter.startDiscovery();
	}
	
}
