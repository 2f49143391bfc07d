/*
 * Opens the RFCOMM link to the instrument on a background thread and shares it with the rest of
 * the app through the fields in G. run calls TryConnect, which resolves the device from the stored
 * address, creates an insecure socket by reflection, connects, and stores the socket and both
 * streams in G. On success run probes the link with one byte, queues a 0xAA command, starts the
 * disconnect watchdog and then starts G.commThread. Failures dismiss the connect progress dialog,
 * most of them after an error toast on the UI thread. The adapter, address and factory method are
 * static, so all instances share them.
 */
package com.fenvevo.fiberdroid.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.widget.Toast;

import com.fenvevo.fiberdroid.global.G;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;

public class BTConnectThread extends Thread 
{
	// Declare Local Class Variables
	private static BluetoothAdapter BTAdapter;
	/**
	 * Static, so SetAddress or the address constructor on any instance changes the target for
	 * every instance; TryConnect returns false while it is null.
	 */
	private static String   		BTAddress;
	private static Method 			CreateSocketMethod;
	
	public BTConnectThread()
	{
		BTAdapter = BluetoothAdapter.getDefaultAdapter();
	}
	
	
	public BTConnectThread(String address)
	{
		BTAddress = address;
		BTAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	
	public void SetAddress(String address)
	{
		BTAddress = address;
	}
	
	
	public void run()
	{
		int iteration;
		boolean connected = false;
		// The loop makes exactly one attempt; raising the bound would retry TryConnect until one
		// attempt succeeds.
		for (iteration = 0; iteration < 1; iteration++) 
		{
			connected = this.TryConnect();
			if (connected) break;
		}
		
		// On success one byte is written first, which checks that the output stream carries data
		// before any command is queued.
		if (connected)
		{
			// Try Outputting a Character
			try { G.btOS.write(0x01); }
			catch (final IOException e) 
			{
				try { G.btSocket.close(); } catch (IOException e2) {} // its streams close with it
				G.MainActivity.runOnUiThread(new Runnable()
				{
			    	public void run()
			    	{
			    		Toast.makeText(G.MainActivityContext, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
			    		G.BTConnectProgressDialog.dismiss();
			    	}
			    });
			    
				return;
			}
			
			// Add the 0xAA Command to the Command Queue
			final BTCommand ResetCommand = new BTCommand( (byte)(0xAA) );
			// Added before commThread.execute(), so it is already waiting in the queue when the
			// command thread begins.
			G.commandQueue.add(ResetCommand);
	
			G.ConnectionTimerReset = false;
			G.BTDisconnectTimer = new Timer("BTDisconnectTimer");
			G.BTDisconnectTimerTask = new BTDisconnectTimer();
			// The first check runs after 8 s and then every 6 s. At each tick the link is torn
			// down unless G.ConnectionTimerReset was set to true since the previous tick, which is
			// why the flag is cleared just above.
			G.BTDisconnectTimer.scheduleAtFixedRate(G.BTDisconnectTimerTask, 8000, 6000);
			
			
			G.commThread.execute();
			// Only the success path dismisses the dialog here; TryConnect dismisses it itself on
			// its own failures, but not for a missing adapter or address, which this does.
			G.BTConnectProgressDialog.dismiss();
		}
		else
			G.MainActivity.runOnUiThread(new Runnable()
			{
				public void run() { G.BTConnectProgressDialog.dismiss(); }
			});
		
		return;
	}
	
	public boolean TryConnect() 
	{
		// Check if the Bluetooth Adapter Exists
		if (BTAdapter == null)
		{
			return false;
		}
	
		// Check if a Valid Address Exists
		if (BTAddress == null)
		{
			return false;
		}
		
		// Get the Bluetooth Device
		G.btDevice = BTAdapter.getRemoteDevice(BTAddress);
			
		// createInsecureRfcommSocket is looked up by name with a single int parameter; if the
		// device class lacks it, the attempt ends through NoSuchMethodException.
		try 
		{
			// Look Up the Insecure Socket Factory Method
			CreateSocketMethod = G.btDevice.getClass().getMethod("createInsecureRfcommSocket", new Class[] {int.class});
		} 
		catch (final SecurityException e) 
		{
			G.MainActivity.runOnUiThread(new Runnable()
			{
		    	public void run()
		    	{
		    		Toast.makeText(G.MainActivityContext, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
		    		G.BTConnectProgressDialog.dismiss();
		    	}
		    });
		    		
		    return false;
		} 
		catch (final NoSuchMethodException e) 
		{
			G.MainActivity.runOnUiThread(new Runnable()
			{
		    	public void run()
		    	{
		    		Toast.makeText(G.MainActivityContext, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
		    		G.BTConnectProgressDialog.dismiss();
		    	}
		    });
		    		
		    return false;
		}
			
		// Any exception thrown inside the reflected call arrives wrapped in
		// InvocationTargetException.
		try 
		{
			// Create the Insecure Socket
			G.btSocket = (BluetoothSocket) CreateSocketMethod.invoke(G.btDevice, 1); 
		} 
		catch (final IllegalArgumentException e) 
		{
			G.MainActivity.runOnUiThread(new Runnable()
			{
		    	public void run()
		    	{
		    		Toast.makeText(G.MainActivityContext, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
		    		G.BTConnectProgressDialog.dismiss();
		    	}
		    });
			
		    return false;
		} 
		catch (final IllegalAccessException e) 
		{
			G.MainActivity.runOnUiThread(new Runnable()
			{
		    	public void run()
		    	{
		    		Toast.makeText(G.MainActivityContext, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
		    		G.BTConnectProgressDialog.dismiss();
		    	}
		    });
		    
		    return false;
		} catch (final InvocationTargetException e) {
			G.MainActivity.runOnUiThread(new Runnable()
			{
		    	public void run()
		    	{
		    		Toast.makeText(G.MainActivityContext, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
		    		G.BTConnectProgressDialog.dismiss();
		    	}
		    });

			return false;
		}
	
		// Try to Connect
		try { G.btSocket.connect(); } 
		catch (final IOException e) 
		{
			// connect blocks this thread until the link opens or fails; on failure the socket is
			// closed before false is returned.
			try { G.btSocket.close(); } catch (IOException e2) {}
			G.MainActivity.runOnUiThread(new Runnable()
			{
		    	public void run()
		    	{
		    		Toast.makeText(G.MainActivityContext, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
		    		G.BTConnectProgressDialog.dismiss();
		    	}
		    });
			
			return false;
		}
		
		// Try to Get the Output Stream
		try { G.btOS = G.btSocket.getOutputStream(); } 
		catch (final IOException e) 
		{
			G.MainActivity.runOnUiThread(new Runnable()
			{
		    	public void run()
		    	{
		    		Toast.makeText(G.MainActivityContext, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
		    		G.BTConnectProgressDialog.dismiss();
		    	}
		    });
			
			return false;
		}
		
		// Try to Get the Input Stream
		try { G.btIS = G.btSocket.getInputStream(); } 
		catch (final IOException e) 
		{
			G.MainActivity.runOnUiThread(new Runnable()
			{
		    	public void run()
		    	{
		    		Toast.makeText(G.MainActivityContext, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
		    		G.BTConnectProgressDialog.dismiss();
		    	}
		    });
			
			return false;
		}
		
		return true;
	}
	
}
