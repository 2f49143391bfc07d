/*
 * Routes taps on the app's buttons, dialogs, chart and scope image to handlers that either queue
 * BTCommand objects on G.commandQueue or change trace, cursor and dialog state directly. onClick
 * matches the tapped view by reference against views stored on G, so a handler can only fire once
 * its view has been assigned there. Most handlers branch on G.Mode. In MODE_LIVE they send
 * requests to the connected instrument; in file modes they edit G.OTDR in place and refresh the
 * screen through OTDR's static UpdateDisplay methods. G.ArrowButtonControls is shared by the
 * arrow-mode dialog, Nub_Clicked and the two arrow handlers, and it decides whether the arrows
 * move a cursor or one of three LSA points.
 */
package com.fenvevo.fiberdroid.listeners;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.fenvevo.fiberdroid.R;
import com.fenvevo.fiberdroid.activities.BTDeviceList;
import com.fenvevo.fiberdroid.activities.GenericConfirmation;
import com.fenvevo.fiberdroid.activities.LTS;
import com.fenvevo.fiberdroid.activities.OTDR;
import com.fenvevo.fiberdroid.activities.Scope;
import com.fenvevo.fiberdroid.bluetooth.BTCommand;
import com.fenvevo.fiberdroid.general.Util;
import com.fenvevo.fiberdroid.global.D;
import com.fenvevo.fiberdroid.global.G;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The class has no fields, so one instance can serve every view: the handler is chosen from the
 * view reference alone.
 */
public class OnClickListener implements android.view.View.OnClickListener
{
	@Override
	public void onClick(View v)
	{
		// Views are compared by reference, not by id, and the first match wins. A view registered
		// with this listener but missing from the chain does nothing. A new button needs both its
		// reference stored on G and a branch here.
		if (v == G.ChartView) { ChartView_Clicked(); }
		else if (v == G.ViewID_SaveDialog_Cancel) { SaveDialog_Cancel_Clicked(); }
		else if (v == G.ViewID_SaveDialog_Save) { SaveDialog_Save_Clicked(); }
		else if (v == G.ViewID_ScopeSaveDialog_Cancel) { ScopeSaveDialog_Cancel_Clicked(); }
		else if (v == G.ViewID_ScopeSaveDialog_Save) { ScopeSaveDialog_Save_Clicked(); }
		else if (v == G.ViewID_IORDialog_SaveButton) { IORDialog_Save_Clicked(); }
		else if (v == G.ViewID_IORDialog_DefaultButton) { IORDialog_Default_Clicked(); }
		else if (v == G.ViewID_IORDialog_CancelButton) { IORDialog_Cancel_Clicked(); }
		else if (v == G.ViewID_LeftArrow) { LeftArrow_Clicked(); }
		else if (v == G.ViewID_RightArrow) { RightArrow_Clicked(); }
		else if (v == G.ViewID_Nub) { Nub_Clicked(); }
		else if (v == G.ViewID_ZoomIn) { ZoomIn_Clicked(); }
		else if (v == G.ViewID_ZoomOut) { ZoomOut_Clicked(); }
		else if (v == G.ViewID_OTDRMainButton) { ButtonClicked_OTDR(); }
		else if (v == G.ViewID_LTSMainButton) { ButtonClicked_LTS(); }
		else if (v == G.ViewID_VFLMainButton) { ButtonClicked_VFL(); }
		else if (v == G.ViewID_BTMainButton) { ButtonClicked_BT(); }
		else if (v == G.ViewID_ScopeMainButton) { ButtonClicked_Scope(); }
		else if (v == G.ViewID_DeviceList_ScanButton) { DeviceList_Scan_Clicked(); }
		else if (v == G.ViewID_DeviceList_CancelButton) { DeviceList_Cancel_Clicked(); }
		else if (v == G.ViewID_OTDRInfoView) { OTDRInfoView_Clicked(); }
		else if (v == G.ViewID_ArrowControlDialog_ActiveCursorButton) { ACDialog_Cursor_Clicked(); }
		else if (v == G.ViewID_ArrowControlDialog_Point1Button) { ACDialog_P1_Clicked(); }
		else if (v == G.ViewID_ArrowControlDialog_Point2Button) { ACDialog_P2_Clicked(); }
		else if (v == G.ViewID_ArrowControlDialog_Point3Button) { ACDialog_P3_Clicked(); }
		else if (v == G.ViewID_EventSenseDialog_OkayButton) { EventSense_Okay_Clicked(); }
		else if (v == G.ViewID_EventSenseDialog_CancelButton) { EventSense_Cancel_Clicked(); }
		else if (v == G.ViewID_EventLossThresholdDialog_OkayButton) { EventLossThreshold_Okay_Clicked(); }
		else if (v == G.ViewID_EventLossThresholdDialog_CancelButton) { EventLossThreshold_Cancel_Clicked(); }
		else if (v == G.ViewID_EventORLThresholdDialog_OkayButton) { EventORLThreshold_Okay_Clicked(); }
		else if (v == G.ViewID_EventORLThresholdDialog_CancelButton) { EventORLThreshold_Cancel_Clicked(); }
		else if (v == G.ViewID_EventEOFThresholdDialog_OkayButton) { EventEOFThreshold_Okay_Clicked(); }
		else if (v == G.ViewID_EventEOFThresholdDialog_CancelButton) { EventEOFThreshold_Cancel_Clicked(); }
		else if (v == G.ViewID_EventLinkThresholdDialog_OkayButton) { EventLinkThreshold_Okay_Clicked(); }
		else if (v == G.ViewID_EventLinkThresholdDialog_CancelButton) { EventLinkThreshold_Cancel_Clicked(); }
		else if (v == G.ViewID_OTDROptionsSaveButton) { OTDROptionsDialog_Save_Clicked(); }
		else if (v == G.ViewID_ScopeImage) { Scope_Refresh(); }
	}
	
	/**
	 * Copies CURRENT_SCOPE_IMAGE.bmp to a file named from the dialog's text plus ".bmp". Both
	 * files are in the app's external Downloads folder.
	 */
	private void ScopeSaveDialog_Save_Clicked()
	{
		EditText TextBox;		//Reference to a text box.
		String FileName;		//String to contain the desired file name.
		File InFile;			//Original scope image.
		File OutFile;			//New file.
		InputStream InStream = null;	//Used to read in original file.
		OutputStream OutStream;	//Used to write new file.
		int size;				//File size.
		byte[] buffer;			//Buffer to store original file's data.
		
		//Get the file name from the textbox.
		TextBox = (EditText)G.ScopeSaveDialog.findViewById(R.id.FileSaveDialog_FileName);
		FileName = TextBox.getText().toString();
		
		InFile = new File(G.MainActivityContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "CURRENT_SCOPE_IMAGE.bmp");
		OutFile = new File(G.MainActivityContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), FileName + ".bmp");
		try
		{
			// If the input opens but the output cannot be created, the catch closes the input
			// stream. The method then returns with the dialog still open and no message shown.
			InStream = new FileInputStream(InFile);
			OutStream = new FileOutputStream(OutFile);
		}
		catch (FileNotFoundException e)
		{
			try { if (InStream != null) InStream.close(); } catch (IOException e2) {}
			return;
		}

		//Read the contents of the input file into a buffer.
		size = (int)InFile.length();
		// The whole image is held in one array sized from the file length, so the copy is a single
		// read followed by a single write.
		buffer = new byte[size];
		try
		{
			InStream.read(buffer);
			
			//Write the contents to the output file.
			OutStream.write(buffer);
			
			InStream.close();
			OutStream.close();
		}
		catch (IOException e)
		{
			// A read or write failure returns without a toast and leaves the dialog open.
			return;
		}
		
		//New file saved!
		G.myToast.setText("File Saved Successfully!");
		G.myToast.show();
		// The dialog is dismissed only after both streams have closed without error.
		G.ScopeSaveDialog.dismiss();
	}
	
	private void ScopeSaveDialog_Cancel_Clicked()
	{
		G.ScopeSaveDialog.dismiss();
	}
	
	private void Scope_Refresh()
	{
		// Outside the two connected modes, a tap on the scope image opens the file loader instead
		// of asking the instrument for an image.
		if ( (G.Mode != D.MODE_LIVE) && (G.Mode != D.MODE_FILELIVE) )
		{
			Scope.Scope_ShowLoadFileDialog();
		}
		else
		{
			// A tap while the progress bar is visible is ignored, so only one image request is
			// queued at a time. The bar is reset to 0 for the new request.
			if ( G.ViewID_ScopeProgress.getVisibility() != View.VISIBLE )
			{
				G.commandQueue.add(new BTCommand((byte)7));
				G.ViewID_ScopeProgress.setProgress(0);
			}
		}
	}
	
	/**
	 * Checks only that the chosen construction wavelength pair exists among the instrument's
	 * lasers. The dialog closes on success, and nothing is queued here.
	 */
	private void OTDROptionsDialog_Save_Clicked()
	{
		boolean valid850, valid1300, valid1310, valid1550;
		boolean selectionValid = false;
		
		Spinner waveSpinner =  (Spinner)G.OTDROptionsDialog.findViewById(R.id.otdr_options_construction_wavelength);
		long waveSpinnerID = waveSpinner.getSelectedItemId();
		
		//The selected wavelength pair is only valid if the instrument has both lasers.
		if (waveSpinnerID == D.CONSTRUCTION_MODE_8501300)
		{
			// Each wavelength may sit in any of laser1 to laser4. For example, laser2 == 850
			// together with laser4 == 1300 makes the 850/1300 pair valid.
			valid850 = false;
			valid1300 = false;
			if ( (G.OTDR.laser1 == 850) || (G.OTDR.laser2 == 850) || (G.OTDR.laser3 == 850) || (G.OTDR.laser4 == 850)) valid850 = true;
			if ( (G.OTDR.laser1 == 1300) || (G.OTDR.laser2 == 1300) || (G.OTDR.laser3 == 1300) || (G.OTDR.laser4 == 1300)) valid1300 = true;
			if (valid850 && valid1300) selectionValid = true;
		}
		else if (waveSpinnerID == D.CONSTRUCTION_MODE_13101550)
		{
			valid1310 = false;
			valid1550 = false;
			if ( (G.OTDR.laser1 == 1310) || (G.OTDR.laser2 == 1310) || (G.OTDR.laser3 == 1310) || (G.OTDR.laser4 == 1310)) valid1310 = true;
			if ( (G.OTDR.laser1 == 1550) || (G.OTDR.laser2 == 1550) || (G.OTDR.laser3 == 1550) || (G.OTDR.laser4 == 1550)) valid1550 = true;
			if (valid1310 && valid1550) selectionValid = true;
		}
		
		// A spinner id that matches neither pair leaves selectionValid false, so the warning shows
		// and the dialog stays open.
		if (!selectionValid)
		{
			G.myToast.setText("Wavelength selection is not valid for this instrument.");
			G.myToast.show();
		}
		else
		{
			G.OTDROptionsDialog.dismiss();
		}
	}
	
	private void ZoomOut_Clicked()
	{
		Util.ZoomOut();
	}
	
	private void ZoomIn_Clicked()
	{
		Util.ZoomIn();
	}
	
	private void EventLinkThreshold_Okay_Clicked()
	{
		byte data[] = new byte[1];
		// The seekbar starts at 0, but the value sent starts at 3: progress 5 sends 8. The five
		// event-setting commands use codes 116 to 120, each with one data byte.
		data[0] = (byte)(G.ViewID_EventLinkThresholdDialog_SeekBar.getProgress()+3);
		G.commandQueue.add(new BTCommand((byte)120, data));
		G.EventLinkThresholdDialog.dismiss();
	}
	
	private void EventLinkThreshold_Cancel_Clicked()
	{
		G.EventLinkThresholdDialog.dismiss();
	}
	
	private void EventEOFThreshold_Okay_Clicked()
	{
		byte data[] = new byte[1];
		// Uses the same +3 offset as the link threshold, sent under code 119.
		data[0] = (byte)(G.ViewID_EventEOFThresholdDialog_SeekBar.getProgress()+3);
		G.commandQueue.add(new BTCommand((byte)119, data));
		G.EventEOFThresholdDialog.dismiss();
	}
	
	private void EventEOFThreshold_Cancel_Clicked()
	{
		G.EventEOFThresholdDialog.dismiss();
	}
	
	private void EventORLThreshold_Okay_Clicked()
	{
		byte data[] = new byte[1];
		// The offset here is 25: progress 0 sends 25 and progress 10 sends 35.
		data[0] = (byte)(G.ViewID_EventORLThresholdDialog_SeekBar.getProgress()+25);
		G.commandQueue.add(new BTCommand((byte)118, data));
		G.EventORLThresholdDialog.dismiss();
	}
	
	private void EventORLThreshold_Cancel_Clicked()
	{
		G.EventORLThresholdDialog.dismiss();
	}
	
	private void EventLossThreshold_Okay_Clicked()
	{
		byte data[] = new byte[1];
		// The offset here is 10: progress 4 sends 14.
		data[0] = (byte)(G.ViewID_EventLossThresholdDialog_SeekBar.getProgress()+10);
		G.commandQueue.add(new BTCommand((byte)117, data));
		G.EventLossThresholdDialog.dismiss();
	}
	
	private void EventLossThreshold_Cancel_Clicked()
	{
		G.EventLossThresholdDialog.dismiss();
	}
	
	private void EventSense_Okay_Clicked()
	{
		byte data[] = new byte[1];
		// The spinner position itself is sent, so reordering the spinner's entries changes the
		// byte the instrument receives.
		data[0] = (byte)(G.ViewID_EventSenseDialog_Spinner.getSelectedItemPosition());
		G.commandQueue.add(new BTCommand((byte)116,data));
		G.EventSensitivityDialog.dismiss();
	}
	
	private void EventSense_Cancel_Clicked()
	{
		G.EventSensitivityDialog.dismiss();
	}
	
	public static void OTDRInfoView_Clicked()
	{
		// In live mode, flipping to the event table is refused while a scan runs; otherwise
		// command 65 is queued before the page flips. In other modes the page flips without
		// contacting the instrument.
		if (G.Mode == D.MODE_LIVE)
		{
			if (G.OTDR.flags.scanning)
			{
				G.myToast.setText("Cannot view event table while scanning");
				G.myToast.show();
			}
			else
			{
				G.commandQueue.add(new BTCommand((byte)65));
				G.ViewID_InfoEventPageFlipper.showNext();
			}
		}
		else G.ViewID_InfoEventPageFlipper.showNext();
	}
	
	
	/***********************************************************
	 * ArrowAdjustModeDialog On-Click functions:
	 *  - ACDialog_Cursor_Clicked()
	 *  - ACDialog_P1_Clicked()
	 *  - ACDialog_P2_Clicked()
	 *  - ACDialog_P3_Clicked()
	 * -->Called when an option is selected from the 
	 *    arrow adjustment mode dialog.
	 ***********************************************************/
	public static void ACDialog_P3_Clicked()
	{ G.ArrowButtonControls = D.ARROWCONTROLS_P3; G.ArrowAdjustModeDialog.dismiss(); }
	
	/**
	 * Like the other three arrow-mode choices, this sets the value that LeftArrow_Clicked,
	 * RightArrow_Clicked and Nub_Clicked branch on, then closes the dialog.
	 */
	public static void ACDialog_P2_Clicked()
	{ G.ArrowButtonControls = D.ARROWCONTROLS_P2; G.ArrowAdjustModeDialog.dismiss(); }
	
	public static void ACDialog_P1_Clicked()
	{ G.ArrowButtonControls = D.ARROWCONTROLS_P1; G.ArrowAdjustModeDialog.dismiss(); }
	
	public static void ACDialog_Cursor_Clicked()
	{ G.ArrowButtonControls = D.ARROWCONTROLS_CURSOR; G.ArrowAdjustModeDialog.dismiss(); }
	
	/***********************************************************
	 * Main Screen Button On-Click functions:
	 *  - ButtonClicked_OTDR()
	 *  - ButtonClicked_LTS()
	 *  - ButtonClicked_VFL()
	 *  - ButtonClicked_BT()
	 *  - ButtonClicked_Scope()
	 * -->Called when the respective button is selected from
	 *    the MainActivity.
	 ***********************************************************/
	public static void ButtonClicked_OTDR()
	{
		Util.Beep();
		// From MODE_FILELIVE the mode is forced to MODE_LIVE and command 2 is queued. In any other
		// mode outside the two connected ones, the OTDR activity opens without sending anything.
		if (G.Mode == D.MODE_LIVE || G.Mode == D.MODE_FILELIVE)
		{	G.Mode = D.MODE_LIVE; G.commandQueue.add(new BTCommand((byte)2)); }
		
		G.MainActivityContext.startActivity(new Intent(G.ApplicationContext, OTDR.class));
	}
	public static void ButtonClicked_LTS()
	{
		Util.Beep();
		// Outside the connected modes the LTS screen opens directly. In those modes it opens only
		// while G.commThread exists and its AsyncTask status is RUNNING.
		if (G.Mode != D.MODE_LIVE && G.Mode != D.MODE_FILELIVE)
			G.MainActivityContext.startActivity(new Intent(G.ApplicationContext, LTS.class));
		else
		{
			// The null check must come first, because the status check dereferences commThread.
			if (G.commThread == null) { G.myToast.setText("Not connected to an instrument..."); G.myToast.show(); }
			else
			{
				if (G.commThread.getStatus() != AsyncTask.Status.RUNNING) { G.myToast.setText("Not connected to an instrument..."); G.myToast.show(); }
				else
				{
					G.MainActivityContext.startActivity(new Intent(G.ApplicationContext, LTS.class));
				}
			}
		}
	}
	public static void ButtonClicked_Scope()
	{
		// Uses the same gating as ButtonClicked_LTS, but without the beep.
		if (G.Mode != D.MODE_LIVE && G.Mode != D.MODE_FILELIVE)
			G.MainActivityContext.startActivity(new Intent(G.ApplicationContext, Scope.class));
		else
		{
			if (G.commThread == null) { G.myToast.setText("Not connected to an instrument..."); G.myToast.show(); }
			else
			{
				if (G.commThread.getStatus() != AsyncTask.Status.RUNNING) { G.myToast.setText("Not connected to an instrument..."); G.myToast.show(); }
				else
				{
					G.MainActivityContext.startActivity(new Intent(G.ApplicationContext, Scope.class));
				}
			}
		}
	}
	public static void ButtonClicked_VFL()
	{
		Util.Beep();
    		
		// VFL control needs a running comm thread whatever G.Mode is.
		if (G.commThread == null) { G.myToast.setText("Not connected to an instrument..."); G.myToast.show(); }
		else
		{
			if (G.commThread.getStatus() != AsyncTask.Status.RUNNING) { G.myToast.setText("Not connected to an instrument..."); G.myToast.show(); }
			else
			{
				if (G.OTDR.flags.VFLEnabled == false) { G.myToast.setText("The VFL feature is not available on this instrument!");  G.myToast.show(); }
				else
				{
					// One command code is chosen per current VFLState. This method does not change
					// VFLState, and a state other than the three listed queues nothing.
					if (G.OTDR.VFLState == D.VFL_OFF) { G.commandQueue.add(new BTCommand((byte)-128)); }
					else if (G.OTDR.VFLState == D.VFL_CW) { G.commandQueue.add(new BTCommand((byte)-127)); }
					else if (G.OTDR.VFLState == D.VFL_MOD) { G.commandQueue.add(new BTCommand((byte)-126)); }
				}
			}
		}
	}
	public static void ButtonClicked_BT()
	{    	    		
		// When connected, the button asks the user to confirm a disconnect. The answer returns to
		// MainActivity under D.REQUEST_DISCONNECT.
		if (G.Mode == D.MODE_LIVE || G.Mode == D.MODE_FILELIVE)
		{
			//Start the GenericConfirmation activity asking the user if they really want to disconnect.
			Intent DisconnectIntent = new Intent(G.MainActivity, GenericConfirmation.class);
			DisconnectIntent.putExtra("Title", "Confirm Action:");
			DisconnectIntent.putExtra("Message", "Are you sure you want to disconnect?");
			G.MainActivity.startActivityForResult(DisconnectIntent, D.REQUEST_DISCONNECT);
		}
		else
		{			
			// If Bluetooth is off, the system enable prompt is started under D.REQUEST_ENABLE_BT
			// instead of the device list.
			if (G.BluetoothAdapter.isEnabled())							//Check to see if bluetooth is enabled.
			{
				// Any earlier socket is closed before a device is picked. A close failure is
				// ignored, so the device list still opens.
				if (G.btSocket != null) try { G.btSocket.close(); }
				catch (IOException e) { }
				
				//Start the device list activity which gets user input for which device to connect to.
				G.MainActivity.startActivityForResult(new Intent(G.MainActivity, BTDeviceList.class), D.REQUEST_CONNECT_DEVICE);
			}
			else {	G.MainActivity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), D.REQUEST_ENABLE_BT); }
		}
	}
    
	/***********************************************************
	 * ChartView_Clicked()
	 *  -Called when the chart view is clicked.
	 ***********************************************************/
	public static void ChartView_Clicked()
	{
		
		// The chart's x value is in whatever distance unit the chart is showing, which is why the
		// live branch below converts it back to km.
		float Distance = (float)G.ChartView.toRealPoint(0)[0];		//Get the x-value at which the user clicked the view.
		
		if (G.Mode == D.MODE_FILEVIEW || G.Mode == D.MODE_FILELIVE)
		{
			// In file modes the cursor is moved locally, without a command.
			Util.SetCursor(Distance);
		}
		else if (G.Mode == D.MODE_LIVE)
		{
			byte[] data = new byte[2];
			float DistanceScale = 1.0f;
			
			//Account for metric/imperial scaling of the distance.
			if (G.OTDR.distanceUnit == D.UNIT_KF) DistanceScale = D.CONVERT_KMKF;
			else if (G.OTDR.distanceUnit == D.UNIT_MI) DistanceScale = 0.621371f;
			
			//Get the index from the distance.
			int index = Util.getIndexFromDistanceInKm_nonA(Distance/DistanceScale, D.PRIMARY_TRACE);
			// The sample index is sent high byte first: index 300 gives 0x01 then 0x2C. Only its
			// low 16 bits are carried.
			data[0] = (byte)(index >> 8);
			data[1] = (byte)(index & 0x00FF);
			// The tap is dropped unless the queue is empty, so repeated taps do not pile up behind
			// pending commands.
			if (G.commandQueue.isEmpty()) G.commandQueue.add(new BTCommand((byte)90, data));
		}
	}
	
    /***********************************************************
     * Save Dialog On-Click Functions:
     *  - SaveDialog_Cancel_Clicked()
     *  - SaveDialog_Save_Clicked()
     * -->Called when the cancel and save buttons on the save
     *    dialog are clicked.
     ***********************************************************/
    public static void SaveDialog_Cancel_Clicked()
    {
    	G.SaveDialog.dismiss();
    }
    
    public static void SaveDialog_Save_Clicked()
    {
    	EditText TextBox;		//Reference to a text box.
		EditText CommentBox;	//Reference to the comment box.
		String FileName;		//String to contain the desired file name.
		
		//Get the file name from the textbox.
		TextBox = (EditText)G.SaveDialog.findViewById(R.id.FileSaveDialog_FileName);
		CommentBox = (EditText)G.SaveDialog.findViewById(R.id.FileSaveDialog_FileNotes);
		FileName = TextBox.getText().toString();
		// LastFilename and the comment text are stored before the empty-name check, so they change
		// even when the save is refused.
		G.LastFilename = FileName;
		G.OTDR.commentsForSave = CommentBox.getText().toString();
		
		//Check to make sure the user entered a file name.
		if (FileName.length() < 1)
		{
			//Inform the user that they need to enter a file name.
			G.myToast.setText("Please enter a file name.");
			G.myToast.show();
			// Returning here leaves the dialog open so a name can be typed.
			return;
		}
		
		if (G.Mode == D.MODE_LIVE)	//if currently connected, then you need to download the file from the instrument.
		{
			// In live mode the file has to come from the instrument. A progress dialog the user
			// cannot cancel is shown, Util.FileReceivedForSave is called, and this branch leaves
			// the save dialog open.
			G.FileSaveProgressDialog = new ProgressDialog(G.SaveDialog.getContext());
			G.FileSaveProgressDialog.setMessage("Please wait, downloading file...");
			G.FileSaveProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			G.FileSaveProgressDialog.setCancelable(false);
			G.FileSaveProgressDialog.show();
			Util.FileReceivedForSave();
		}
		else									//if not currently connected, then you can write the internal data to the file.
		{
			int ErrorCode;		//Return code to indicate any errors that occur.
			File path;			//Directory to save the file in.
			
			// Offline, the in-memory trace is written with ".sor" appended, in the OTDR activity's
			// external Downloads folder.
			path = G.OTDRActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			ErrorCode = Util.SaveOTDRFileAsTelcordiaSR4731(path, FileName + ".sor");
			if (ErrorCode == D.ERROR_NONE)
			{
				G.myToast.setText("File saved successfully!");
				G.myToast.show();
			}
			else if (ErrorCode == D.ERROR_FILEEXISTS)
			{
				G.myToast.setText("A file with this name already exists.");
				G.myToast.show();
				// Each recognised error returns early with its own message, keeping the dialog
				// open so the name can be changed and the save retried.
				return;//Don't dismiss dialog.
			}
			else if (ErrorCode == D.ERROR_FILENOTFOUND)
			{
				G.myToast.setText("The file could not be created and was NOT saved.");
				G.myToast.show();
				return;//Don't dismiss the dialog.
			}
			else if (ErrorCode == D.ERROR_IOEXCEPTION_FILEWRITE)
			{
				G.myToast.setText("The file could not be written to and was NOT saved.");
				G.myToast.show();
				return;//Don't dismiss the dialog.
			}
			else if (ErrorCode == D.ERROR_IOEXCEPTION_FILECLOSE)
			{
				G.myToast.setText("An error occurred while trying to close the file, the file may not have been saved successfully.");
				G.myToast.show();
				return;//Don't dismiss the dialog.
			}
			
			// This line is reached on ERROR_NONE and also on any error code not listed above, so
			// an unlisted code closes the dialog without a message.
			G.SaveDialog.dismiss();
		}
    }
    
    /***********************************************************
     * IOR Dialog On-Click Functions:
     *	- IORDialog_Save_Clicked()
     *	- IORDialog_Default_Clicked()
     *	- IORDialog_Cancel_Clicked()
     * -->Called when the save, default and cancel buttons on the
     *    dialog are clicked.
     ***********************************************************/
    public static void IORDialog_Save_Clicked()
    {
    	byte params[] = new byte[2];
    	
    	//Get the value entered.
    	float fval;
    	// Text that does not parse as a float shows an error and keeps the dialog open.
    	try { fval = Float.parseFloat( G.ViewID_IORDialog_IORText.getText().toString() ); }
    	catch(NumberFormatException e) 
    	{
    		G.myToast.setText("Error: Invalid Entry.");
    		G.myToast.show();
    		return;
    	}
    	// The IOR is sent as 1000 times the entered value, truncated, in two bytes with the high
    	// byte first. For example, 1.4682 becomes 1468 and is sent as 0x05, 0xBC.
    	int ival = (int)(1000 * fval);
    	params[0] = (byte)((ival >> 8) &  0x00FF);
    	params[1] = (byte)(ival & 0x00FF);
    	
    	//Send the command to set the current file's IOR value.
    	G.commandQueue.add(new BTCommand((byte)112, params));
    	G.IORDialog.dismiss();
    }
    public static void IORDialog_Default_Clicked()
    {
    	byte params[] = new byte[2];
    	
    	//Send the command to set the IOR back to the default value (1.468).
    	params[0] = 0x05; params[1] = (byte)0xBC;
    	// The fixed bytes 0x05 and 0xBC form 1468, the same thousandths layout
    	// IORDialog_Save_Clicked produces, which matches the 1.468 stated above.
    	G.commandQueue.add(new BTCommand((byte)112, params));
    	G.IORDialog.dismiss();
    }
    public static void IORDialog_Cancel_Clicked()
    {
    	G.IORDialog.dismiss();
    }
    
	/***********************************************************
	 * LeftArrow_Clicked()
	 *  -Called when the left arrow button is clicked/tapped.
	 ***********************************************************/
	public static void LeftArrow_Clicked()
	{
		// In live mode the arrow only queues a request to the instrument. Local cursor and LSA
		// values change only in the other modes.
		if (G.Mode == D.MODE_LIVE)
		{
			if (G.ArrowButtonControls == D.ARROWCONTROLS_CURSOR)
			{
				byte data[] = new byte[1];
				// The step grows the longer the button is held, and the cast truncates toward
				// zero. Counts 0 to 19 give -1, count 20 gives -2, and count 40 gives -3.
				data[0] = (byte)((-1.00f -(0.0500f * G.LeftArrowRepeatCount )));
				// A very large count can make the narrowing cast wrap to a non-negative byte, for
				// example -151 becomes 105. 0x81 (-127) replaces it so the step still points left.
				if (data[0] >= 0) data[0] = (byte)0x81;
				// A cursor move is queued only when the queue is empty. The point moves below
				// accept one command already waiting.
				if (G.commandQueue.size() < 1) { G.commandQueue.add(new BTCommand((byte)91, data)); }
			}
			else if (G.ArrowButtonControls == D.ARROWCONTROLS_P1)
			{
				if (!(G.OTDR.lossMode == D.LOSS_OFF))
				{
					byte data[] = new byte[1];
					// Point 1 uses +1 for the left arrow while points 2 and 3 use -1; the right
					// arrow reverses every sign. This matches the file-mode branch, where the left
					// arrow raises point 1's offset.
					data[0] = 1;
					if (G.commandQueue.size() < 2) { G.commandQueue.add(new BTCommand((byte)93,data)); }
				}
			}
			else if (G.ArrowButtonControls == D.ARROWCONTROLS_P2)
			{
				if (!(G.OTDR.lossMode == D.LOSS_OFF))
				{
					byte data[] = new byte[1];
					data[0] = -1;
					if (G.commandQueue.size() < 2) { G.commandQueue.add(new BTCommand((byte)94,data)); }
				}
			}
			else if (G.ArrowButtonControls == D.ARROWCONTROLS_P3)
			{
				if (!(G.OTDR.lossMode == D.LOSS_OFF))
				{
					byte data[] = new byte[1];
					data[0] = -1;
					if (G.commandQueue.size() < 2) { G.commandQueue.add(new BTCommand((byte)95,data)); }
				}
			}
		}
		else
		{
			// The step depends on how long the button has been held. Repeat counts 0 to 2 move 1
			// sample, 3 to 7 move 2, count 10 moves 3, and 50 or more move 20 samples per repeat.
			int delta;
			boolean cursorAChanged = false, cursorBChanged = false;
			
			//Step size grows the longer the button is held.
			if (G.LeftArrowRepeatCount < 3) delta = -1;
			else if (G.LeftArrowRepeatCount < 8) delta = -2;
			else if (G.LeftArrowRepeatCount < 15) delta = -3;
			else if (G.LeftArrowRepeatCount < 20) delta = -4;
			else if (G.LeftArrowRepeatCount < 25) delta = -5;
			else if (G.LeftArrowRepeatCount < 30) delta = -7;
			else if (G.LeftArrowRepeatCount < 35) delta = -9;
			else if (G.LeftArrowRepeatCount < 40) delta = -11;
			else if (G.LeftArrowRepeatCount < 45) delta = -14;
			else if (G.LeftArrowRepeatCount < 50) delta = -17;
			else delta = -20;
			
			// If cursorActive is neither A nor B, the method returns before any display update.
			if (G.ArrowButtonControls == D.ARROWCONTROLS_CURSOR)
			{
				if (G.OTDR.cursorActive == D.CURSOR_A)
				{
					cursorAChanged = true;
					
					// Clamp to the range from zeroMeterOffset to the last sample first, then push
					// cursor B along so A never passes it. Doing it the other way round could
					// leave B outside the range.
					G.OTDR.cursorAIndex += delta;
					if (G.OTDR.cursorAIndex < G.OTDR.zeroMeterOffset) G.OTDR.cursorAIndex = G.OTDR.zeroMeterOffset;
					if (G.OTDR.cursorAIndex > G.OTDR.dataPoints - 1) G.OTDR.cursorAIndex = G.OTDR.dataPoints - 1;
					if (G.OTDR.cursorAIndex > G.OTDR.cursorBIndex)
					{
						G.OTDR.cursorBIndex = G.OTDR.cursorAIndex;
						cursorBChanged = true;
					}
				}
				else if (G.OTDR.cursorActive == D.CURSOR_B)
				{
					// Moving B left can pass A. In that case A is pulled to B's index, so A never
					// ends up beyond B.
					cursorBChanged = true;
					
					G.OTDR.cursorBIndex += delta;
					if (G.OTDR.cursorBIndex < G.OTDR.zeroMeterOffset) G.OTDR.cursorBIndex = G.OTDR.zeroMeterOffset;
					if (G.OTDR.cursorBIndex > G.OTDR.dataPoints - 1) G.OTDR.cursorBIndex = G.OTDR.dataPoints - 1;
					if (G.OTDR.cursorBIndex < G.OTDR.cursorAIndex)
					{
						G.OTDR.cursorAIndex = G.OTDR.cursorBIndex;
						cursorAChanged = true;
					}
				}
				else return;
				
				if (cursorAChanged)
				{
					// Util returns km, which is then scaled into the selected unit, so
					// cursorADistance is held in the unit on screen.
					G.OTDR.cursorADistance = Util.getDistanceInKmFromIndex(G.OTDR.cursorAIndex);
					if (G.OTDR.distanceUnit == D.UNIT_KF) G.OTDR.cursorADistance *= D.CONVERT_KMKF;
					else if (G.OTDR.distanceUnit == D.UNIT_MI) G.OTDR.cursorADistance *= D.CONVERT_KMMI;
					OTDR.UpdateDisplay_Graph();
					
					// Each moved cursor gets a graph redraw and then a fresh loss value. Both
					// cursors are updated when one pushed the other.
					G.OTDR.measurements.CursorALoss = Util.getCursorLoss(D.CURSOR_A);
					OTDR.UpdateDisplay_CursorALossDistance();
				}
				if (cursorBChanged)
				{
					G.OTDR.cursorBDistance = Util.getDistanceInKmFromIndex(G.OTDR.cursorBIndex);
					if (G.OTDR.distanceUnit == D.UNIT_KF) G.OTDR.cursorBDistance *= D.CONVERT_KMKF;
					else if (G.OTDR.distanceUnit == D.UNIT_MI) G.OTDR.cursorBDistance *= D.CONVERT_KMMI;
					OTDR.UpdateDisplay_Graph();
					
					G.OTDR.measurements.CursorBLoss = Util.getCursorLoss(D.CURSOR_B);
					OTDR.UpdateDisplay_CursorBLossDistance();
				}
				
				// Two-point loss and dB/km depend on both cursors, so they are refreshed whenever
				// either cursor moved.
				OTDR.UpdateDisplay_TwoPointLossDistance();
				OTDR.UpdateDisplay_dBPerKm();
			}
			else if (G.ArrowButtonControls == D.ARROWCONTROLS_P1)
			{
				// Point 1's offset rises by one per repeat and is capped at 256.
				if ((G.OTDR.measurements.LSAPoint1Offset + 1.0f) > 256.0f) G.OTDR.measurements.LSAPoint1Offset = 256.0f;
				else G.OTDR.measurements.LSAPoint1Offset += 1.0f;
				
				OTDR.UpdateDisplay_Graph();
				G.OTDR.measurements.CursorALoss = Util.getCursorLoss(D.CURSOR_A);
				G.OTDR.measurements.CursorBLoss = Util.getCursorLoss(D.CURSOR_B);
				
				OTDR.UpdateDisplay_CursorALossDistance();
				OTDR.UpdateDisplay_CursorBLossDistance();
			}
			else if (G.ArrowButtonControls == D.ARROWCONTROLS_P2)
			{
				// Point 2's offset falls by one per repeat and stops at 32.
				if ((G.OTDR.measurements.LSAPoint2Offset - 1.0f) < 32.0f) G.OTDR.measurements.LSAPoint2Offset = 32.0f;
				else G.OTDR.measurements.LSAPoint2Offset -= 1.0f;
				
				OTDR.UpdateDisplay_Graph();
				G.OTDR.measurements.CursorALoss = Util.getCursorLoss(D.CURSOR_A);
				G.OTDR.measurements.CursorBLoss = Util.getCursorLoss(D.CURSOR_B);
				
				OTDR.UpdateDisplay_CursorALossDistance();
				OTDR.UpdateDisplay_CursorBLossDistance();
			}
			else if (G.ArrowButtonControls == D.ARROWCONTROLS_P3)
			{
				// Point 3 is kept at least 32 above point 2. With P2 = 100 and P3 = 132, the
				// needed push is 132 - 131 = 1, so P2 becomes 99 and P3 becomes 131.
				if ((G.OTDR.measurements.LSAPoint3Offset - 1.0f) < (G.OTDR.measurements.LSAPoint2Offset + 32.0f))
				{
					int DistanceNeededToPushP2 = (int)((G.OTDR.measurements.LSAPoint2Offset + 32.0f) - (G.OTDR.measurements.LSAPoint3Offset - 1.0f));
					// If pushing P2 would take it under 32, both points snap to the lowest pair
					// allowed, 32 and 64.
					if ((G.OTDR.measurements.LSAPoint2Offset - DistanceNeededToPushP2) < 32.0f)
					{
						G.OTDR.measurements.LSAPoint2Offset = 32.0f;
						G.OTDR.measurements.LSAPoint3Offset = 64.0f;
					}
					else
					{
						G.OTDR.measurements.LSAPoint2Offset -= DistanceNeededToPushP2;
						G.OTDR.measurements.LSAPoint3Offset -= 1.0f;
					}
				}
				else G.OTDR.measurements.LSAPoint3Offset -= 1.0f;
				
				OTDR.UpdateDisplay_Graph();
				G.OTDR.measurements.CursorALoss = Util.getCursorLoss(D.CURSOR_A);
				G.OTDR.measurements.CursorBLoss = Util.getCursorLoss(D.CURSOR_B);
				
				OTDR.UpdateDisplay_CursorALossDistance();
				OTDR.UpdateDisplay_CursorBLossDistance();
			}
		}
	}
    
    /***********************************************************
	 * RightArrow_Clicked()
	 *  -Called when the right arrow button is clicked/tapped.
	 ***********************************************************/
    public static void RightArrow_Clicked()
    {
    	// Mirrors LeftArrow_Clicked with the directions reversed.
    	if (G.Mode == D.MODE_LIVE)
		{
			if (G.ArrowButtonControls == D.ARROWCONTROLS_CURSOR)
			{
				byte data[] = new byte[1];
				// Count 0 gives 1 and count 40 gives 3. A cast that wraps to zero or below is
				// replaced by 127, so the step stays rightward.
				data[0] = (byte)(1.0f + (0.05f * G.RightArrowRepeatCount));
				if (data[0] <= 0) data[0] = 127;
				if (G.commandQueue.size() < 1) { G.commandQueue.add(new BTCommand((byte)91, data)); }
			}
			else if (G.ArrowButtonControls == D.ARROWCONTROLS_P1)
			{
				if (!(G.OTDR.lossMode == D.LOSS_OFF))
				{
					byte data[] = new byte[1];
					data[0] = -1;
					if (G.commandQueue.size() < 2) { G.commandQueue.add(new BTCommand((byte)93,data)); }
				}
			}
			else if (G.ArrowButtonControls == D.ARROWCONTROLS_P2)
			{
				if (!(G.OTDR.lossMode == D.LOSS_OFF))
				{
					byte data[] = new byte[1];
					data[0] = 1;
					if (G.commandQueue.size() < 2) { G.commandQueue.add(new BTCommand((byte)94,data)); }
				}
			}
			else if (G.ArrowButtonControls == D.ARROWCONTROLS_P3)
			{
				if (!(G.OTDR.lossMode == D.LOSS_OFF))
				{
					byte data[] = new byte[1];
					data[0] = 1;
					if (G.commandQueue.size() < 2) { G.commandQueue.add(new BTCommand((byte)95,data)); }
				}
			}
		}
		else
		{
			// Uses the same hold-time table as LeftArrow_Clicked, with positive steps.
			int delta;
			boolean cursorAChanged = false, cursorBChanged = false;
			
			//Step size grows the longer the button is held.
			if (G.RightArrowRepeatCount < 3) delta = 1;
			else if (G.RightArrowRepeatCount < 8) delta = 2;
			else if (G.RightArrowRepeatCount < 15) delta = 3;
			else if (G.RightArrowRepeatCount < 20) delta = 4;
			else if (G.RightArrowRepeatCount < 25) delta = 5;
			else if (G.RightArrowRepeatCount < 30) delta = 7;
			else if (G.RightArrowRepeatCount < 35) delta = 9;
			else if (G.RightArrowRepeatCount < 40) delta = 11;
			else if (G.RightArrowRepeatCount < 45) delta = 14;
			else if (G.RightArrowRepeatCount < 50) delta = 17;
			else delta = 20;
			
			if (G.ArrowButtonControls == D.ARROWCONTROLS_CURSOR)
			{
				if (G.OTDR.cursorActive == D.CURSOR_A)
				{
					cursorAChanged = true;
					
					G.OTDR.cursorAIndex += delta;
					if (G.OTDR.cursorAIndex < G.OTDR.zeroMeterOffset) G.OTDR.cursorAIndex = G.OTDR.zeroMeterOffset;
					if (G.OTDR.cursorAIndex > G.OTDR.dataPoints - 1) G.OTDR.cursorAIndex = G.OTDR.dataPoints - 1;
					// Moving A right can pass B. In that case B is dragged along to A's index, so
					// A never ends up beyond B.
					if (G.OTDR.cursorAIndex > G.OTDR.cursorBIndex)
					{
						G.OTDR.cursorBIndex = G.OTDR.cursorAIndex;
						cursorBChanged = true;
					}
				}
				else if (G.OTDR.cursorActive == D.CURSOR_B)
				{
					cursorBChanged = true;
					
					G.OTDR.cursorBIndex += delta;
					if (G.OTDR.cursorBIndex < G.OTDR.zeroMeterOffset) G.OTDR.cursorBIndex = G.OTDR.zeroMeterOffset;
					if (G.OTDR.cursorBIndex > G.OTDR.dataPoints - 1) G.OTDR.cursorBIndex = G.OTDR.dataPoints - 1;
					if (G.OTDR.cursorBIndex < G.OTDR.cursorAIndex)
					{
						G.OTDR.cursorAIndex = G.OTDR.cursorBIndex;
						cursorAChanged = true;
					}
				}
				else return;
				
				if (cursorAChanged)
				{
					G.OTDR.cursorADistance = Util.getDistanceInKmFromIndex(G.OTDR.cursorAIndex);
					if (G.OTDR.distanceUnit == D.UNIT_KF) G.OTDR.cursorADistance *= D.CONVERT_KMKF;
					else if (G.OTDR.distanceUnit == D.UNIT_MI) G.OTDR.cursorADistance *= D.CONVERT_KMMI;
					OTDR.UpdateDisplay_Graph();
					
					G.OTDR.measurements.CursorALoss = Util.getCursorLoss(D.CURSOR_A);
					OTDR.UpdateDisplay_CursorALossDistance();
				}
				if (cursorBChanged)
				{
					G.OTDR.cursorBDistance = Util.getDistanceInKmFromIndex(G.OTDR.cursorBIndex);
					if (G.OTDR.distanceUnit == D.UNIT_KF) G.OTDR.cursorBDistance *= D.CONVERT_KMKF;
					else if (G.OTDR.distanceUnit == D.UNIT_MI) G.OTDR.cursorBDistance *= D.CONVERT_KMMI;
					OTDR.UpdateDisplay_Graph();
					
					G.OTDR.measurements.CursorBLoss = Util.getCursorLoss(D.CURSOR_B);
					OTDR.UpdateDisplay_CursorBLossDistance();
				}
				
				OTDR.UpdateDisplay_TwoPointLossDistance();
				OTDR.UpdateDisplay_dBPerKm();
			}
			else if (G.ArrowButtonControls == D.ARROWCONTROLS_P1)
			{
				if (G.OTDR.lossMode != D.LOSS_OFF)
				{
					// The right arrow lowers point 1's offset, stopping at 32, the mirror of the
					// left arrow raising it.
					if ((G.OTDR.measurements.LSAPoint1Offset - 1.0f) < 32.0f) G.OTDR.measurements.LSAPoint1Offset = 32.0f;
					else G.OTDR.measurements.LSAPoint1Offset -= 1.0f;
					
					OTDR.UpdateDisplay_Graph();
					G.OTDR.measurements.CursorALoss = Util.getCursorLoss(D.CURSOR_A);
					G.OTDR.measurements.CursorBLoss = Util.getCursorLoss(D.CURSOR_B);
					
					OTDR.UpdateDisplay_CursorALossDistance();
					OTDR.UpdateDisplay_CursorBLossDistance();
				}
			}
			else if (G.ArrowButtonControls == D.ARROWCONTROLS_P2)
			{
				if (G.OTDR.lossMode != D.LOSS_OFF)
				{
					// Point 2 is kept at least 32 below point 3. With P2 = 100 and P3 = 132, 101
					// exceeds 100, so both step up to 101 and 133.
					if ((G.OTDR.measurements.LSAPoint2Offset + 1.0f) > (G.OTDR.measurements.LSAPoint3Offset - 32.0f))
					{
						// The strict < 256 test means P3 at 255 snaps to the pair 256 and 224
						// instead of stepping.
						if ((G.OTDR.measurements.LSAPoint3Offset + 1.0f) < 256.0f)
						{
							G.OTDR.measurements.LSAPoint3Offset += 1.0f;
							G.OTDR.measurements.LSAPoint2Offset += 1.0f;
						}
						else
						{
							G.OTDR.measurements.LSAPoint3Offset = 256.0f;
							G.OTDR.measurements.LSAPoint2Offset = 224.0f;
						}
					}
					else G.OTDR.measurements.LSAPoint2Offset += 1.0f;
						
					OTDR.UpdateDisplay_Graph();
					G.OTDR.measurements.CursorALoss = Util.getCursorLoss(D.CURSOR_A);
					G.OTDR.measurements.CursorBLoss = Util.getCursorLoss(D.CURSOR_B);
						
					OTDR.UpdateDisplay_CursorALossDistance();
					OTDR.UpdateDisplay_CursorBLossDistance();
				}
			}
			else if (G.ArrowButtonControls == D.ARROWCONTROLS_P3)
			{
				if (G.OTDR.lossMode != D.LOSS_OFF)
				{
					// Point 3's offset rises by one per repeat and is capped at 256.
					if ((G.OTDR.measurements.LSAPoint3Offset + 1.0f) > 256.0f) G.OTDR.measurements.LSAPoint3Offset = 256.0f;
					else G.OTDR.measurements.LSAPoint3Offset += 1.0f;
					
					OTDR.UpdateDisplay_Graph();
					G.OTDR.measurements.CursorALoss = Util.getCursorLoss(D.CURSOR_A);
					G.OTDR.measurements.CursorBLoss = Util.getCursorLoss(D.CURSOR_B);
					
					OTDR.UpdateDisplay_CursorALossDistance();
					OTDR.UpdateDisplay_CursorBLossDistance();
				}
			}
		}
    }
    
    /***********************************************************
	 * Nub_Clicked()
	 *  -Called when the nub pointer is clicked/tapped.
	 *  -Switches the Cursor Adjust cursor type.
	 ***********************************************************/
    public static void Nub_Clicked()
    {
    	// Each tap cycles the mode CURSOR, P1, P2, P3 and back to CURSOR, swapping the nub image
    	// to match.
    	Util.Beep();
    	if (G.ArrowButtonControls == D.ARROWCONTROLS_CURSOR)
    	{
    		// Cursor mode advances to P1 only when a loss mode is on. Otherwise both the mode and
    		// the image stay as they are.
    		if (!(G.OTDR.lossMode == D.LOSS_OFF))
    		{
    			G.ArrowButtonControls = D.ARROWCONTROLS_P1;
    			G.ViewID_Nub.setImageDrawable(G.ApplicationContext.getResources().getDrawable(R.drawable.ac_p1));
    		}
    	}
		else if (G.ArrowButtonControls == D.ARROWCONTROLS_P1)
		{
			G.ArrowButtonControls = D.ARROWCONTROLS_P2;
			G.ViewID_Nub.setImageDrawable(G.ApplicationContext.getResources().getDrawable(R.drawable.ac_p2));
		}
		else if (G.ArrowButtonControls == D.ARROWCONTROLS_P2)
		{
			G.ArrowButtonControls = D.ARROWCONTROLS_P3;
			G.ViewID_Nub.setImageDrawable(G.ApplicationContext.getResources().getDrawable(R.drawable.ac_p3));
		}
		else if (G.ArrowButtonControls == D.ARROWCONTROLS_P3)
		{
			G.ArrowButtonControls = D.ARROWCONTROLS_CURSOR;
			// Back in cursor mode, the image shows whichever cursor is active. If neither cursor
			// is active, the P3 image stays.
			if (G.OTDR.cursorActive == D.CURSOR_A)
				G.ViewID_Nub.setImageDrawable(G.ApplicationContext.getResources().getDrawable(R.drawable.ac_a));
			else if (G.OTDR.cursorActive == D.CURSOR_B)
				G.ViewID_Nub.setImageDrawable(G.ApplicationContext.getResources().getDrawable(R.drawable.ac_b));
		}
		
		// The graph is redrawn on every tap, even when the mode did not change.
		OTDR.UpdateDisplay_Graph();
    }
    
    /***********************************************************
	 * DeviceList_Scan_Clicked()
	 *  -Called when the scan button is clicked in the 
	 *   Bluetooth device list.
	 ***********************************************************/
    public static void DeviceList_Scan_Clicked()
    {
    	// The scan button is hidden as discovery starts, so it cannot be tapped again from this
    	// screen.
    	G.ViewID_DeviceList_ScanButton.setVisibility(View.GONE);
    	BTDeviceList.doDiscovery();
    }
    
    /***********************************************************
	 * DeviceList_Cancel_Clicked()
	 *  -Called when the cancel button is clicked in the 
	 *   Bluetooth device list.
	 ***********************************************************/
    public static void DeviceList_Cancel_Clicked()
    {
    	// Discovery is cancelled before the activity finishes, so a scan does not keep running
    	// after the list closes.
    	G.BluetoothAdapter.cancelDiscovery();
    	G.DeviceListActivity.finish();
    }
}
