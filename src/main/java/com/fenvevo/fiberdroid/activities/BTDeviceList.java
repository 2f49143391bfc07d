package com.fenvevo.fiberdroid.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.IBluetooth;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.fenvevo.fiberdroid.R;
import com.fenvevo.fiberdroid.general.Util;
import com.fenvevo.fiberdroid.global.G;

import java.io.UnsupportedEncodingException;
import java.util.Set;

/* This Activity lists any paired devices and devices detected in the area
 * after discovery. When a device is chosen by the user, the MAC address of
 * the device is sent back to the parent Activity in the result Intent.
 */
public class BTDeviceList extends Activity {
	
    /**
     * Pairing-request action string, registered with the same receiver at onCreate and answered
     * with a PIN in onReceive.
     */
    private String ACTION_PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";
	
	// Return Intent extra
    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    // Member fields
    private ArrayAdapter<String> mPairedDevicesArrayAdapter;
    /**
     * Static so the static doDiscovery can clear this adapter.
     */
    public static ArrayAdapter<String> mNewDevicesArrayAdapter;
    public static ListView pairedListView;
    public static ListView newDevicesListView;
    
    /**
     * Each count is the next free index in its address array, and equals the number of device rows
     * added to the matching adapter.
     */
    private int PairedDeviceCount;
    private int NewDeviceCount;
    /**
     * Each array holds up to 32 addresses, in the same order as the rows of the matching adapter,
     * so a list position indexes its device's address.
     */
    private String [] PairedAddresses;
    private String [] NewAddresses;
    
    /**
     * Set when the user taps a new device. The pairing PIN is sent to this address, and bond-state
     * broadcasts for any other address are ignored.
     */
    private String AddressToBond;
    
    /**
     * May be null. When it is, tapping a new device shows a message instead of bonding.
     */
    private IBluetooth BluetoothInterface;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Stored globally so the static doDiscovery and the receiver can reach this instance.
        G.DeviceListActivityContext = this;
        G.DeviceListActivity = this;
        
        PairedDeviceCount = 0;
        NewDeviceCount = 0;
        PairedAddresses = new String[32];
        NewAddresses = new String[32];
        
        BluetoothInterface = Util.getBluetoothInterface();
        
        // Setup the window
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // requestWindowFeature above must run before setContentView, or Android throws.
        setContentView(R.layout.device_list);
        setTitle("Connect to a Device");
        
        getWindow().setWindowAnimations(android.R.style.Animation_Toast);

        // Set result CANCELED in case the user backs out.
        setResult(Activity.RESULT_CANCELED);
        
        // Initialize the button to perform device discovery.
        G.ViewID_DeviceList_ScanButton = (Button)findViewById(R.id.DeviceList_Button_Scan);
        // Scan and Cancel clicks go to the shared G.MyOnClickListener.
        G.ViewID_DeviceList_ScanButton.setOnClickListener(G.MyOnClickListener);

        G.ViewID_DeviceList_CancelButton = (Button)findViewById(R.id.DeviceList_Button_Cancel);
        G.ViewID_DeviceList_CancelButton.setOnClickListener(G.MyOnClickListener);

        // Initialize array adapters. One for already paired devices and one for newly discovered devices.
        mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.file_list_item);
        mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.file_list_item);

        // Find and set up the ListView for paired devices
        pairedListView = (ListView) findViewById(R.id.paired_devices);
        pairedListView.setAdapter(mPairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(mPairedDeviceClickListener);

        // Find and set up the ListView for newly discovered devices
        newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(mNewDeviceClickListener);

        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // One receiver handles all four actions registered here and dispatches on the intent
        // action. onDestroy unregisters it once for all of them.
        registerReceiver(mReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter);

        // Register for broadcasts when a device is pairing
        filter = new IntentFilter(ACTION_PAIRING_REQUEST);
        registerReceiver(mReceiver, filter);
        
        // Register for broadcasts when a device is bonding
        filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(mReceiver, filter);

        // Get a set of currently paired devices
        Set<BluetoothDevice> pairedDevices = G.BluetoothAdapter.getBondedDevices();

        // If there are paired devices, add each one to the ArrayAdapter
        if (pairedDevices.size() > 0)
        {
            for (BluetoothDevice device : pairedDevices)
            {
            	String name = device.getName();
            	// Only names containing "FD01-SN" are listed.
            	if (name != null && name.contains("FD01-SN"))
            	{
            		// Takes up to four characters after the prefix. For example, "FD01-SN0042"
            		// gives "0042".
            		int at = name.indexOf("FD01-SN") + 7;
            		String SN = name.substring(at, Math.min(at + 4, name.length()));
            		name = "TTI FTE-1700™ OTDR - SN:"+SN;
                    mPairedDevicesArrayAdapter.add(name);
                    PairedAddresses[PairedDeviceCount++] = device.getAddress();
            	}
            }
        }
        // The placeholder row has no address, so PairedAddresses[0] stays null and the click
        // listener ignores a tap on it.
        if (PairedDeviceCount == 0)
        {
            String noDevices = "No paired devices found.";
            mPairedDevicesArrayAdapter.add(noDevices);
        }

    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Make sure we're not doing discovery anymore
        if (G.BluetoothAdapter != null)
        {
            // Stops a running scan so it does not continue after the list closes.
            G.BluetoothAdapter.cancelDiscovery();
        }

        // Unregister broadcast listeners
        this.unregisterReceiver(mReceiver);
    }    
    
    /*  START DISCOVERY */
    public static void doDiscovery()
    {
        // Start discovery unless it is already running
        if (!G.BluetoothAdapter.isDiscovering())
        {
        	// Relies on G.DeviceListActivity set in onCreate. A scan already running is left
        	// alone, so repeated taps do not restart it.
        	G.DeviceListActivity.setProgressBarIndeterminateVisibility(true);
            mNewDevicesArrayAdapter.clear();
            ((BTDeviceList) G.DeviceListActivity).NewDeviceCount = 0;
        	G.DeviceListActivity.setTitle("Searching for devices...");
        	/* Turn on sub-title for new devices */
            G.DeviceListActivity.findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
            G.DeviceListActivity.findViewById(R.id.new_devices).setVisibility(View.VISIBLE);
    		// Results arrive as ACTION_FOUND broadcasts, and the end of the scan as
    		// ACTION_DISCOVERY_FINISHED, both handled in mReceiver.
    		G.BluetoothAdapter.startDiscovery();        	
        }
    }

    // The on-click listener for all devices in the ListViews 
    // View Accepted Pairing Requests
    private AdapterView.OnItemClickListener mPairedDeviceClickListener = new AdapterView.OnItemClickListener() 
    {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int position, long id)
        {
        	// Discovery is stopped before connecting because a running scan slows connections.
        	G.BluetoothAdapter.cancelDiscovery();

            // Get the device MAC address stored for this list position
            String address = PairedAddresses[position];

            // Make sure an address was obtained and then return it
            if (address != null) 
            { 
                // The chosen address goes back under EXTRA_DEVICE_ADDRESS with RESULT_OK.
                Intent intent = new Intent();
                intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    };

    private AdapterView.OnItemClickListener mNewDeviceClickListener = new AdapterView.OnItemClickListener() 
    {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int position, long id) 
        {
        	G.BluetoothAdapter.cancelDiscovery();
        	
        	// If bluetooth interface is not supported, display message.
        	if (BluetoothInterface == null)
        	{
     	 		// Width 600 and Height 340 size the message window, since GenericMessage applies
     	 		// them only when both are positive.
     	 		Intent MessageIntent = new Intent(G.MainActivityContext, GenericMessage.class);
    			MessageIntent.putExtra("Title", "Error:");
    			MessageIntent.putExtra("Message", "This Android device does not support automatic bluetooth pairing.\n\n"
    			+"Please use Androids native bluetooth settings menu to pair with this instrument.");
    			MessageIntent.putExtra("Width", 600);
    			MessageIntent.putExtra("Height", 340);
    			G.MainActivity.startActivityForResult(MessageIntent, 6);
        		return;
        	}
        	
            // Get the device MAC address stored for this list position
            String address = NewAddresses[position];

            // Make sure an address was obtained and then start bonding with it
            if (address != null) 
            {            	
            	// Kept so the later PIN request and bond-state broadcasts can be matched to this
            	// device.
            	AddressToBond = address;
            	try 
            	{
					// Bonding completes later. Its progress and outcome are handled through
					// ACTION_BOND_STATE_CHANGED in mReceiver.
					BluetoothInterface.createBond(AddressToBond);
				} catch (RemoteException e) {}            	
            }
        }
    };

    // The BroadcastReceiver that listens for discovered devices and 
    // changes the title when discovery is finished
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	// Acts only when the delivering context is the instance stored in
        	// G.DeviceListActivityContext.
        	if (context.equals(G.DeviceListActivityContext) == false) return;
        	
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action))
            {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                
                // If it's already paired, skip it, because it's been listed already
                if (device.getBondState() != BluetoothDevice.BOND_BONDED)
                {
                	String name = device.getName();
                	if (name != null)
                	{
                		if (name.contains("FD01-SN"))
                		{
                			String address = device.getAddress();

                			int at = name.indexOf("FD01-SN") + 7;
                			String SN = name.substring(at, Math.min(at + 4, name.length()));
                    		name = "TTI FTE-1700™ OTDR - SN:"+SN;
                    		
                            // If this device has been seen before, don't add it.
                            boolean InList = false;
                            // Discovery can report the same device more than once, so addresses
                            // already listed are skipped.
                            for (int i=0; i<NewDeviceCount; ++i)
                            {
                            	if (NewAddresses[i].equals(address))
                            	{
                            		InList = true;
                            		break;
                            	}
                            }
                            if (InList == false)
                            {
                            	mNewDevicesArrayAdapter.add(name);
                            	// Adding the row and the address together keeps list positions and
                            	// NewAddresses indexes in step.
                            	NewAddresses[NewDeviceCount++] = address;
                            }
                		}
                	}
                }
            // When discovery is finished, change the Activity title
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) 
            {
            	BTDeviceList.this.setProgressBarIndeterminateVisibility(false);
            	BTDeviceList.this.setTitle("Connect to a Device");
            	// Shows the scan button again so another scan can be started.
            	G.ViewID_DeviceList_ScanButton.setVisibility(View.VISIBLE);
                if (mNewDevicesArrayAdapter.getCount() == 0) 
                {
                    String noDevices = getResources().getText(R.string.none_found).toString();
                    mNewDevicesArrayAdapter.add(noDevices);
                }
            }
            else if (ACTION_PAIRING_REQUEST.equals(action))
            {
        	   // The fixed PIN "1234" becomes 4 UTF-8 bytes and is sent for the device in
        	   // AddressToBond, and only in answer to that device's request.
        	   BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        	   if (device == null || !device.getAddress().equals(AddressToBond)) return;
        	   byte[] pinbytes = convertPinToBytes("1234");
        	   try {
					BluetoothInterface.setPin(AddressToBond, pinbytes);
				} catch (RemoteException e) {}
            }
            else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) // bond state change broadcast by the system
            {
            	// A missing extra gives -1, which matches none of the states below, so nothing
            	// happens.
            	final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                String address = device.getAddress();
                if (address.equals(AddressToBond) == false) return;
                
                if (state == BluetoothDevice.BOND_BONDING)
                {
                	// The dialog shown here is dismissed on BOND_BONDED or BOND_NONE.
                	G.BTPairingProgressDialog = ProgressDialog.show(G.DeviceListActivityContext, "Please Wait", "Attempting to pair with device...");
                }
                else if (state == BluetoothDevice.BOND_BONDED)
                {
                	// Bonding completed
                	G.BTPairingProgressDialog.dismiss();
                    // Returns the address the same way as the paired-list click, under
                    // EXTRA_DEVICE_ADDRESS.
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra(EXTRA_DEVICE_ADDRESS, AddressToBond);
                    G.DeviceListActivity.setResult(Activity.RESULT_OK, returnIntent);
                    G.DeviceListActivity.finish();
                }
                else if (state == BluetoothDevice.BOND_NONE)
                {
                	// Bonding failed
                	G.BTPairingProgressDialog.dismiss();
                }
            }
        }
    };
    
    /**
     * Returns null for a null PIN, an encoding failure, or a length outside 1 to 16 bytes. Length
     * is counted in UTF-8 bytes, not characters, so "1234" gives 4.
     */
    public static byte[] convertPinToBytes(String pin) 
    {
        byte[] pinBytes;
        if (pin == null) 
        {
            return null;
        }
        try
        {
            pinBytes = pin.getBytes("UTF8");
        } catch (UnsupportedEncodingException uee) 
        {
        	return null;
        }
        if (pinBytes.length <= 0 || pinBytes.length > 16) 
        {
            return null;
        }
        return pinBytes;
    }    
    
}
