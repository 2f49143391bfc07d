/*
 * Watchdog task run by the timer that BTConnectThread schedules. A tick that finds
 * G.ConnectionTimerReset still false treats the link as lost. It closes the streams and socket,
 * cancels the command thread and the timer, switches to file-view mode, replaces G.OTDR with a new
 * OTDR_State, refreshes the display on the UI thread and opens a lost-connection message. A tick
 * that finds the flag true only clears it, so the flag has to be set again before the next tick to
 * keep the link.
 */
package com.fenvevo.fiberdroid.bluetooth;

import android.content.Intent;

import com.fenvevo.fiberdroid.activities.GenericMessage;
import com.fenvevo.fiberdroid.activities.OTDR;
import com.fenvevo.fiberdroid.global.D;
import com.fenvevo.fiberdroid.global.G;
import com.fenvevo.fiberdroid.types.OTDR_State;

import java.io.IOException;
import java.util.TimerTask;

public class BTDisconnectTimer extends TimerTask  
{
	
	public void run()
	{
		if (G.ConnectionTimerReset == false)
		{
			// Close the Input Communication Stream
			if (G.btIS != null) 
			{
				// A reference is set to null only when close throws; after a successful close it
				// still points at the closed object.
				try { G.btIS.close(); } 
				catch(final IOException e) { G.btIS = null; }
			}
			
			// Close the Output Communication Stream
			if (G.btOS != null) 
			{
				try { G.btOS.close(); } 
				catch(final IOException e) { G.btOS = null; }
			}
	
			// Close the Communication Socket
			if (G.btSocket != null) 
			{
				try { G.btSocket.close(); } 
				catch(final IOException e) { G.btSocket = null; }
			}

			if (G.commThread != null) G.commThread.cancel(true);
			// The cancelled command thread is replaced by a new instance, which
			// BTConnectThread.run starts with execute on the next connection.
			G.commThread = new BTCommThread();
			
			G.BTDisconnectTimer.cancel();                       // Cancel the Bluetooth Disconnect Timer
			G.Mode = D.MODE_FILEVIEW;
			
			// Dismiss the Progress Dialog Box
			// if present
			G.MainActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (G.EventAnalysisProgressDialog != null) 
					{
						if (G.EventAnalysisProgressDialog.isShowing()) 
						{
							G.EventAnalysisProgressDialog.dismiss();
						}
					}
				}
			});
			
			G.OTDR = new OTDR_State();							// Reset the OTDR state
			
			// Update the Display
			G.MainActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					OTDR.UpdateDisplay_StartStopIcon();
				}
			});
			G.MainActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					OTDR.UpdateDisplay_Graph();
				}
			});
			G.MainActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					OTDR.UpdateDisplay_Events();
				}
			});
			G.MainActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					OTDR.UpdateDisplay_Battery();
				}
			});
			
			// Start the Generic Message Intent
			final Intent MessageIntent = new Intent(G.MainActivityContext, GenericMessage.class);
			MessageIntent.putExtra("Title", "Warning!");
			MessageIntent.putExtra("Message", "Bluetooth connection has been lost.\n\nPlease move to close proximity and reconnect with the instrument.");
			G.MainActivity.startActivityForResult(MessageIntent, D.MESSAGE_BLUETOOTH_CONNECTION_LOST);
		}
		else
		{
			G.ConnectionTimerReset = false;
		}
	}
	
	
}
