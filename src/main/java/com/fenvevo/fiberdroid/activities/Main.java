/*
 * Runs the app's home screen and serves as its setup point. onCreate fills the shared static
 * holder G with contexts, a reused toast, shared listeners, the main buttons, fresh OTDR and LTS
 * state, the Bluetooth worker objects, and audio, vibrator and sound handles. The options menu
 * drives the connection cycle. Connect goes through enabling Bluetooth and picking a device, and
 * each step comes back through onActivityResult. Disconnect asks for confirmation first. Live mode
 * means G.Mode is MODE_LIVE or MODE_FILELIVE, and several methods branch on it. onDestroy closes
 * the Bluetooth streams and socket, stops the workers and ends the process.
 */
package com.fenvevo.fiberdroid.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenvevo.fiberdroid.R;
import com.fenvevo.fiberdroid.bluetooth.BTCommThread;
import com.fenvevo.fiberdroid.bluetooth.BTCommand;
import com.fenvevo.fiberdroid.bluetooth.BTConnectThread;
import com.fenvevo.fiberdroid.general.Util;
import com.fenvevo.fiberdroid.global.D;
import com.fenvevo.fiberdroid.global.G;
import com.fenvevo.fiberdroid.listeners.OnClickListener;
import com.fenvevo.fiberdroid.listeners.OnItemClickListener;
import com.fenvevo.fiberdroid.listeners.OnItemLongClickListener;
import com.fenvevo.fiberdroid.listeners.OnLongClickListener;
import com.fenvevo.fiberdroid.listeners.OnSeekBarChangeListener;
import com.fenvevo.fiberdroid.listeners.OnTouchListener;
import com.fenvevo.fiberdroid.listeners.ZoomBarChangeListener;
import com.fenvevo.fiberdroid.types.LTS_State;
import com.fenvevo.fiberdroid.types.OTDR_State;

import java.io.File;
import java.io.IOException;

public class Main extends Activity 
	{
	
	 /**
	  * Order matters here. G.ApplicationContext must be set before the toast is built from it, and
	  * the shared listeners must exist before they are attached to the buttons below.
	  */
	 @Override
	 public void onCreate(Bundle savedInstanceState) 
			{
			super.onCreate(savedInstanceState);    
			setContentView(R.layout.main);
			
			G.ApplicationContext = this.getApplicationContext(); //get application context
			G.MainActivityContext = this;
			G.MainActivity = this;
			
			// One toast object is kept in G and reused by changing its text, so callers do not
			// create their own. It sits at the top centre of the screen, 10 pixels down.
			G.myToast = Toast.makeText(G.ApplicationContext,"",Toast.LENGTH_SHORT);
			G.myToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 10);
			
			//these lines define shared listeners used across the app
			G.MyOnTouchListener = new OnTouchListener();
			G.MyOnItemClickListener = new OnItemClickListener();
			G.MyOnItemLongClickListener = new OnItemLongClickListener();
			G.MyZoomBarChangeListener = new ZoomBarChangeListener();
			G.MyOnLongClickListener = new OnLongClickListener();
			G.MyOnClickListener = new OnClickListener();
			G.MyOnSeekBarChangeListener = new OnSeekBarChangeListener();
			
			G.ViewID_VFLMainButton = (ImageButton) findViewById(R.id.imageButton_VFL);
			G.ViewID_OTDRMainButton = (ImageButton) findViewById(R.id.imageButton_OTDR);
			G.ViewID_LTSMainButton = (ImageButton) findViewById(R.id.imageButton_LTS);
			G.ViewID_ScopeMainButton = (ImageButton) findViewById(R.id.imageButton_SCOPE);
			G.ViewID_BTMainButton = (ImageView) findViewById(R.id.imageButton_Bluetooth);
			G.ViewID_Main_Logo = (ImageView) findViewById(R.id.imageView_Logo);
			
			G.ViewID_VFLMainButton.setOnClickListener(G.MyOnClickListener);
			G.ViewID_OTDRMainButton.setOnClickListener(G.MyOnClickListener);
			G.ViewID_LTSMainButton.setOnClickListener(G.MyOnClickListener);
			G.ViewID_ScopeMainButton.setOnClickListener(G.MyOnClickListener);
			G.ViewID_BTMainButton.setOnClickListener(G.MyOnClickListener);
			
			// Long-pressing the logo opens the system menu built in onCreateContextMenu.
			this.registerForContextMenu(G.ViewID_Main_Logo);
			
			// These are fresh state objects. The About menu entry later reads G.OTDR's version,
			// laser and flag fields from here.
			G.OTDR = new OTDR_State();
			G.LTS = new LTS_State();
			
		    // Initialize the comm thread and BTConnectThread to perform bluetooth connections
			G.commThread = new BTCommThread();
			// Both workers exist from the start, so onActivityResult can call
			// G.connectThread.isAlive() without a null check. Neither worker is started here.
			G.connectThread = new BTConnectThread();

			getWindow().setWindowAnimations(android.R.style.Animation_Toast);
 
			
			// Initialze audio manager defaults to control audio media
			setVolumeControlStream( AudioManager.STREAM_MUSIC );
			// Routing the volume keys to the music stream makes them adjust the same stream the
			// SoundPool below plays on.
			G.audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			
			// Get a reference to the vibrator service
			G.vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			
			// SoundPool initialization
			G.soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
			// The pool plays at most two sounds at once. load works asynchronously and returns an
			// ID that is kept in G for later playback.
			G.soundID_Beep = G.soundPool.load(this, R.raw.start, 1);
			
			// Get a reference to the Bluetooth adapter
			G.BluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); 
			
			// Copy example files to external directory
			Util.CopyExampleScopeFile();
			// Both copies run every time this activity is created, on the UI thread.
			Util.CopyExampleTraceFile();

			}
	  
  @Override
  public void onStart() 
  		{
	  super.onStart();
  		}
  
  @Override
  public void onResume()
	  {
	  super.onResume();
	  
	  // A command is queued only when a live session's communication task is running. Outside live
	  // mode, or when the task is not running, resuming sends nothing.
	  if( (G.Mode == D.MODE_LIVE || G.Mode == D.MODE_FILELIVE) && G.commThread != null && G.commThread.getStatus() == AsyncTask.Status.RUNNING )
	  		{
				G.commandQueue.add(new BTCommand((byte) 48));
	  		}
	  }

  
  @Override
  public synchronized void onPause () 
	  {
	  super.onPause();
	 }
  
  @Override
  public void onStop ()
  		{
	  super.onStop();
  		}
  
  @Override
  public void onDestroy ()
  	{
	  super.onDestroy();
	  // Each stream and the socket is closed in its own try block, so a failure on one still lets
	  // the rest close. On IOException the matching field is set to null.
	  if (G.btIS != null)
	  {
		  try {
			G.btIS.close();
		} catch (IOException e) { G.btIS = null;}
	  }
	  
	  if (G.btOS != null)
	  {
		  try {
			G.btOS.close();
		} catch (IOException e) { G.btOS = null;}
	  }
	  
	  if (G.btSocket != null)
	  {
		  try {
			G.btSocket.close();
		} catch (IOException e) { G.btSocket = null;}
	  }
	  
	  if (G.commThread != null)
	  {	 
		 // cancel(true) also interrupts the task's thread if it is running. The fields are then
		 // nulled so nothing reuses the stopped workers.
		 G.commThread.cancel(true);
		 G.commThread = null; 
	  }
	  
	  if (G.connectThread != null)
	  {
		  G.connectThread.interrupt();
		  G.connectThread = null;
	  }

	  // The current scope image is kept in the app's external Downloads folder and is deleted here
	  // so it does not carry over into the next run.
	  File CurrentScopeImageDest = new File(G.MainActivityContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "CURRENT_SCOPE_IMAGE.bmp");
	  
	  if(CurrentScopeImageDest.exists())
		  CurrentScopeImageDest.delete();
	  
	  // Killing the process ends every thread and clears every static in G, so the next launch
	  // starts again from onCreate with fresh state.
	  android.os.Process.killProcess(android.os.Process.myPid());
  	}
  
  
  
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) 
	  {
	  
	  // Always call the superclass so it can save the view hierarchy state
	  super.onSaveInstanceState(savedInstanceState);
	  
	  savedInstanceState.putBoolean("MyBoolean", true);
	  savedInstanceState.putDouble("myDouble", 1.9);
	  savedInstanceState.putInt("MyInt", 1);
	  savedInstanceState.putString("MyString", "Welcome back to Android");
	  
	  }
  

  @Override
  public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	  {
	  
	  // The menu is offered only for the logo, and not in file-view mode. Each item's ID and order
	  // equal its index in SystemContextMenuArray.
	  if (v.getId() == R.id.imageView_Logo && G.Mode != D.MODE_FILEVIEW)
		  {
		  menu.setHeaderTitle ("System Menu");
		  
		  String [] menuItems = getResources ().getStringArray (R.array.SystemContextMenuArray);
		  for (int index = 0; index < menuItems.length; index++) 
			  {
			  menu.add (Menu.NONE, index, index, menuItems [index]);
			  }
		  }
	  
	  }
  
  @Override
  public boolean onContextItemSelected (MenuItem item)
  	{
	 boolean returnValue = false;
	  
	  // The selected ID is turned back into a name through the same string array. The branches
	  // below match only while the array holds these exact English titles; any other title does
	  // nothing.
	  String [] menuItems = getResources ().getStringArray (R.array.SystemContextMenuArray);
	  String menuItemName = menuItems [item.getItemId ()];
		
	  if(menuItemName.equals("Upgrade Firmware"))
		{
			// Copy firmware bin file to memory card and trigger firmware upgrade
			Util.CopyFirmwareFileAndDoUpgrade();
		}
		else if(menuItemName.equals("Perform Baseline Calibration"))
		{
			// Put the command in the queue
			G.commandQueue.add(new BTCommand((byte) 33));
			
			// The flag is set before the OTDR activity is launched, so it is already true when
			// that screen starts.
			G.ShowCalibrationPleaseWaitDialog = true;
			
			Intent launchTrace = new Intent(G.ApplicationContext, com.fenvevo.fiberdroid.activities.OTDR.class);
			G.MainActivityContext.startActivity(launchTrace);
			
		}
	
	  return returnValue;
	  }

  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) 
  		{
	  	
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.main_menu, menu); // Inflate the menu; this adds items to the action bar if it is present.
  	
      menu.findItem(R.id.menu_main_about);
      
      return (true);
  		}

  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
	  {
	  MenuItem menuItem;
	  
	  // The first item is taken by position, so the connect entry must stay first in main_menu for
	  // this relabelling to reach it.
	  menuItem = menu.getItem(0);
	  
	  if(G.Mode != D.MODE_LIVE && G.Mode != D.MODE_FILELIVE)
			  menuItem.setTitle("Connect");  
	  
	  else
			  menuItem.setTitle("Disconnect");  
	  
	  return(true);
	  }	

  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  	{
	  Intent intent;
	  boolean returnValue = false;
      if (item.getItemId() == R.id.main_menu_connect)
      	{
			// In live mode this item disconnects; otherwise it starts connecting.
			// onPrepareOptionsMenu shows the matching title.
			if( G.Mode == D.MODE_LIVE || G.Mode == D.MODE_FILELIVE)
				{
				// Already connected: ask for confirmation before disconnecting
				Intent DisconnectIntent = new Intent(G.MainActivity, GenericConfirmation.class);
				DisconnectIntent.putExtra("Title","Confirm Action:");
				DisconnectIntent.putExtra("Message","Are you sure you want to disconnect?");
				G.MainActivity.startActivityForResult(DisconnectIntent, D.REQUEST_DISCONNECT);				
				}
			
			else // First check if bluetooth is enabled.
				{
				if(G.BluetoothAdapter.isEnabled()) //is it on yet
					{
					// Any old socket is closed before a new device is picked, and a close failure
					// is ignored.
					if (G.btSocket != null)
					{
						try {
							G.btSocket.close();
						} catch (IOException e1) {}
					}
					// Launch Device List activity and try to connect to selected device
					intent = new Intent(this, BTDeviceList.class);
					startActivityForResult(intent, D.REQUEST_CONNECT_DEVICE);
					}
				else
					{
					// The system dialog asks the user to turn Bluetooth on. If they agree,
					// onActivityResult with REQUEST_ENABLE_BT then opens the device list.
					intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);					
					startActivityForResult(intent, D.REQUEST_ENABLE_BT);
					}
				}
			
			returnValue = true;
  			}
   else if (item.getItemId() == R.id.menu_main_about)
   		{
	   	if( G.Mode == D.MODE_LIVE || G.Mode == D.MODE_FILELIVE)
	   		{
	   		if(G.commThread == null)
	   			G.myToast.setText("TTI FTE-1700 version 1.1.1.1");
	   		else if(G.commThread.getStatus() != AsyncTask.Status.RUNNING)
	   			G.myToast.setText("TTI FTE-1700 version 1.1.1.1");
	   			
	   		String toastString = "TTI FTE-1700 version 1.1.1.1\n\n" +
				   "Connected:\n" +
				   "Firmware Version: ";
	   		
	   		// Firmware version is packed as two decimal digits per field
	   		int version = G.OTDR.version;
	   		// Worked example: version 1020304 gives major 1 and leaves 20304, then minor 2 and
	   		// leaves 304, then minor1 3 and minor2 4, shown as 1.2.3.4. Fields are not
	   		// zero-padded, so 1020004 shows as 1.2.0.4.
	   		int major = version / 1000000;
	   		version -= (major * 1000000);
	   		int minor = version / 10000;
	   		version -= (minor * 10000);
	   		int minor1 = version / 100;
	   		version -= (minor1 * 100);
	   		int minor2 = version;
	   		
	   		String version_number = Integer.toString(major) + "." + Integer.toString(minor) + "." + Integer.toString(minor1) + "." + Integer.toString(minor2) + "\n\n"; 
	   		toastString += version_number;
	   		
	   		// Lasers are numbered only among those with a positive value. For example, laser1 = 0
	   		// and laser2 = 5 prints as "Laser 1: 5"; zero or negative values are left out.
	   		int laserCount = 0;
	   		if (G.OTDR.laser1 > 0)
	   			{
	   			laserCount++;
	   			toastString += "Laser " + Integer.toString(laserCount) + ": " + Integer.toString(G.OTDR.laser1) + "\n";
	   			}
	   		if (G.OTDR.laser2 > 0)
   			{
   			laserCount++;
   			toastString += "Laser " + Integer.toString(laserCount) + ": " + Integer.toString(G.OTDR.laser2) + "\n";
   			}
	   		if (G.OTDR.laser3 > 0)
   			{
   			laserCount++;
   			toastString += "Laser " + Integer.toString(laserCount) + ": " + Integer.toString(G.OTDR.laser3) + "\n";
   			}
	   		if (G.OTDR.laser4 > 0)
   			{
   			laserCount++;
   			toastString += "Laser " + Integer.toString(laserCount) + ": " + Integer.toString(G.OTDR.laser4) + "\n";
   			}
	   		
	   		toastString += "\nVFL: ";
	   		if (G.OTDR.flags.VFLEnabled)
	   			toastString += "Enabled\n";
	   		else
	   			toastString += "Disabled\n";
	   		
	   		toastString += "LTS: ";
	   		
	   		if (G.OTDR.flags.LTSEnabled)
	   			toastString += "Enabled\n";
	   		else
	   			toastString += "Disabled\n";
	   		
	   		toastString += "Scope: ";
	   		
	   		if (G.OTDR.flags.ScopeEnabled)
	   			toastString +=  "Enabled";
	   		else
	   			toastString +=  "Disabled";
	   		
	   		
	   		G.myToast.setText(toastString);
	   			
	   		}
	   	else // not currently connected
	   		{
	   		G.myToast.setText("TTI FTE-1700 version 1.1.1.1");
	   		}
	   	
	    // The shared toast is shown long for this text and then set back to short, so later users
	    // of G.myToast get short toasts unless they change it.
	    G.myToast.setDuration(Toast.LENGTH_LONG);
	    G.myToast.show();
	    G.myToast.setDuration(Toast.LENGTH_SHORT);
	  	
	    returnValue = true;
   		}
      else if (item.getItemId() == R.id.main_menu_help)
   		{
          // Help leaves returnValue false.
          Util.OpenHelpDocument(this);
   		}
      
	  return(returnValue);
  	}



  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) //handles result from bluetooth connection/device selection
  {
      // When DeviceListActivity returns with a device to connect
	  if (requestCode == D.REQUEST_CONNECT_DEVICE && resultCode == Activity.RESULT_OK) 
    	  {
      	// A Java thread can only be started once. So any running connect attempt is interrupted,
      	// and a new BTConnectThread is made for each device selection.
      	if (G.connectThread.isAlive())
      		G.connectThread.interrupt();
      		
      	G.connectThread = new BTConnectThread();
      	
        // Get the device MAC address
    	G.connectThread.SetAddress(data.getExtras().getString(BTDeviceList.EXTRA_DEVICE_ADDRESS));
        // Attempt to connect to the device
    		
    	G.BTConnectProgressDialog = new ProgressDialog(G.MainActivityContext);
		G.BTConnectProgressDialog.setMessage("Please wait, attempting to connect...");
		G.BTConnectProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);							
		// The dialog cannot be cancelled by the user. It is stored in G so code outside this
		// method can dismiss it.
		G.BTConnectProgressDialog.setCancelable(false);
		G.BTConnectProgressDialog.show();
    	// The thread starts only after its address is set and the dialog is showing.
    	G.connectThread.start();
    	
    	}
 
	  if (requestCode == D.REQUEST_DISCONNECT)
	  	{
		  // Declining the confirmation leaves the connection untouched.
		  if(resultCode == Activity.RESULT_OK)
		  		{
			  	// send the disconnect message, before terminating connection
		  		Util.SendDisconnectCommand();
			  	
		  		// Teardown starts only after the queue has drained (or the wait ended), so the
		  		// disconnect command can be sent before the streams and socket close.
		  		if (G.btIS != null)
				  {
					  try {
						G.btIS.close();
					} catch (IOException e) { G.btIS = null;}
				  }
				  
				  if (G.btOS != null)
				  {
					  try {
						G.btOS.close();
					} catch (IOException e) { G.btOS = null;}
				  }
				  
				  if (G.btSocket != null)
				  {
					  try {
						G.btSocket.close();
					} catch (IOException e) { G.btSocket = null;}
				  }
				  
				  if (G.commThread != null)
				  		{
					  	G.commThread.cancel(true);
					  		
				  		}
				  // An AsyncTask instance can be executed only once, so the cancelled task is
				  // replaced by a new, unstarted BTCommThread ready for the next connection.
				  G.commThread = new BTCommThread();
				  G.BTDisconnectTimer.cancel();
				  // With file-view mode and a blank OTDR state, the About entry and the Connect
				  // title no longer reflect the old device.
				  G.Mode = D.MODE_FILEVIEW;
				  G.OTDR = new OTDR_State();
				  Toast.makeText(G.MainActivityContext, "Disconnected successfully.", Toast.LENGTH_LONG).show();			  	
		  		}
		  
	  	}
    else if (requestCode == D.REQUEST_ENABLE_BT) 
    		{
    		if (resultCode == Activity.RESULT_OK) 
    			{    	
    			if (G.btSocket != null) //were turning on, but still using old connection isnt appropriate here.
    				{
    					try {
    						G.btSocket.close();
    					} catch (IOException e) {}
    				}
    			
		    	Intent intent;
		    	
		    	// This is the same device-list step the Connect menu item takes when Bluetooth is
		    	// already on.
		    	intent = new Intent(this, BTDeviceList.class);
				startActivityForResult(intent, D.REQUEST_CONNECT_DEVICE);	    	
		    	}
    		else 
    			{
    			Toast.makeText(G.MainActivityContext, "Bluetooth radio was not enabled.", Toast.LENGTH_SHORT).show();
		    	}
    		}
    else if (requestCode == D.MESSAGE_FIRMWARE_UPGRADE_REQUIRED)
		{
		// Accepting the required firmware upgrade starts it; refusing ends the connection.
		if(resultCode == Activity.RESULT_OK)
			{
			// First copy the firmware file to external memory card
			Util.CopyFirmwareFileAndDoUpgrade();
			}
		else
			{
			Util.Disconnect();
			}
		}
	 else if (requestCode == D.MESSAGE_APP_UPGRADE_REQUIRED)
		{
		// The result code is not checked, so an app upgrade request always ends the connection.
		Util.Disconnect();		  
		} 
  }
  
  
  /**
   * Static so code outside this activity can refresh the VFL button icon. It reads
   * G.MainActivityContext and G.ViewID_VFLMainButton, both set in onCreate. Any VFLState other
   * than the three listed leaves the icon as it was.
   */
  public static void UpdateDisplay_VFL() {
		
		if (G.OTDR.VFLState == D.VFL_CW)
    	{
    		G.ViewID_VFLMainButton.setImageDrawable(G.MainActivityContext.getResources().getDrawable(R.drawable.btn_pro_vfl_cw3));
    	}
    	else if (G.OTDR.VFLState == D.VFL_MOD)
    	{
    		G.ViewID_VFLMainButton.setImageDrawable(G.MainActivityContext.getResources().getDrawable(R.drawable.btn_pro_vfl_mod3));
    	}
    	else if (G.OTDR.VFLState == D.VFL_OFF)
    	{
    		G.ViewID_VFLMainButton.setImageDrawable(G.MainActivityContext.getResources().getDrawable(R.drawable.btn_pro_vfl_off3));
    	}
		
	}

	}
