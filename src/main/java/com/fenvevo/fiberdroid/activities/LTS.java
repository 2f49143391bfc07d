/*
 * Drives a screen that sets the light source and power meter of the device described by G.OTDR,
 * and saves or views readings as tagged text files. Spinner selections and button clicks are
 * turned into one-byte BTCommand codes added to G.commandQueue. View references, dialogs and
 * readings are shared through static fields of G. Saving writes G.LTS plus a GPS fix into a file
 * under the app's external Downloads folder. Loading goes through the FileList activity, parses
 * the same tags into a fresh G.LTS2 and shows it in a view dialog. Because the activity is the
 * listener for its own controls and for both dialogs it builds, onClick tells sources apart by
 * comparing the clicked view with those G fields.
 */
package com.fenvevo.fiberdroid.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.fenvevo.fiberdroid.R;
import com.fenvevo.fiberdroid.bluetooth.BTCommand;
import com.fenvevo.fiberdroid.general.Util;
import com.fenvevo.fiberdroid.global.D;
import com.fenvevo.fiberdroid.global.G;
import com.fenvevo.fiberdroid.types.LTS_State;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

/**
 * Acts as both the item-selection and the click listener for every control it wires up, including
 * dialog buttons. onClick and onItemSelected compare the source view with G fields in turn, and a
 * view that matches none of them is ignored.
 */
public class LTS extends Activity implements AdapterView.OnItemSelectedListener, View.OnClickListener
{	
	
	/**
	 * Labels for the source wavelength spinner: index 0 is always "Auto", followed by one entry
	 * per laser counted in onCreate.
	 */
	public String [] SourceWavelengths;
	/**
	 * Adapter behind the source wavelength spinner, built over SourceWavelengths in onCreate.
	 */
	public ArrayAdapter <String> SourceWavelengthSpinnerArrayAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		int laser_count;
		
		// Standard OnCreate call
		super.onCreate(savedInstanceState);
		
		// Set Content View to standard template
		setContentView(R.layout.lts);
		
		// Animate the main screen transition
		getWindow().setWindowAnimations(android.R.style.Animation_Toast);
		
		// View references go into static fields of G rather than the activity, so the handlers
		// below reach this screen's controls through G. These lookups must run after
		// setContentView, or findViewById finds nothing in the layout.
		G.ViewID_LTS_Source_LaserToggle=(ToggleButton)findViewById(R.id.LTS_SourceLaserToggleButton);
		G.ViewID_LTS_Source_WavelengthSpinner = (Spinner)findViewById(R.id.LTS_SourceWavelengthSpinner);
		G.ViewID_LTS_Source_ModulationSpinner = (Spinner)findViewById(R.id.LTS_SourceModulationSpinner);
		G.ViewID_LTS_PM_Wavelength1Spinner = (Spinner)findViewById(R.id.LTS_PMWavelength1Spinner);
		G.ViewID_LTS_PM_Wavelength1Label = (TextView)findViewById(R.id.LTS_PMWavelength1Label);
		G.ViewID_LTS_PM_Wavelength2Label = (TextView)findViewById(R.id.LTS_PMWavelength2Label);
		G.ViewID_LTS_PM_Wavelength3Label = (TextView)findViewById(R.id.LTS_PMWavelength3Label);
		G.ViewID_LTS_PM_Wavelength1Measurement = (TextView)findViewById(R.id.LTS_PMWavelength1Measurement);
		G.ViewID_LTS_PM_Wavelength2Measurement = (TextView)findViewById(R.id.LTS_PMWavelength2Measurement);
		G.ViewID_LTS_PM_Wavelength3Measurement = (TextView)findViewById(R.id.LTS_PMWavelength3Measurement);
		G.ViewID_LTS_PM_Wavelength1Reference = (TextView)findViewById(R.id.LTS_PMWavelength1Reference);
		G.ViewID_LTS_PM_Wavelength2Reference = (TextView)findViewById(R.id.LTS_PMWavelength2Reference);
		G.ViewID_LTS_PM_Wavelength3Reference = (TextView)findViewById(R.id.LTS_PMWavelength3Reference);
		G.ViewID_LTS_PM_Modulation = (TextView)findViewById(R.id.LTS_PM_ModLabel);
		G.ViewID_LTS_PM_SaveButton = (Button)findViewById(R.id.LTS_SaveButton);
		G.ViewID_LTS_PM_LoadButton = (Button)findViewById(R.id.LTS_LoadButton);
		G.ViewID_LTS_PM_ReferenceButton = (Button)findViewById(R.id.LTS_ReferenceButton);
		G.ViewID_LTS_PM_DbButton = (Button)findViewById(R.id.LTS_dBdBmButton);
		G.ViewID_LTS_PM_Resume = (Button)findViewById(R.id.LTS_ResumeButton);
		G.ViewID_LTS_ResetButton = (Button)findViewById(R.id.LTS_ResetButton);
		G.ViewID_LTS_PM_Wavelength1Layout = (LinearLayout)findViewById(R.id.LTS_Wavelength1Layout);
		G.ViewID_LTS_PM_Wavelength2Layout = (LinearLayout)findViewById(R.id.LTS_Wavelength2Layout);
		G.ViewID_LTS_PM_Wavelength3Layout = (LinearLayout)findViewById(R.id.LTS_Wavelength3Layout);

		// The activity receives selections for all three spinners; onItemSelected routes each one
		// by comparing the parent with these same G fields.
		G.ViewID_LTS_Source_ModulationSpinner.setOnItemSelectedListener(this);
		G.ViewID_LTS_Source_WavelengthSpinner.setOnItemSelectedListener(this);
		G.ViewID_LTS_PM_Wavelength1Spinner.setOnItemSelectedListener(this);
		G.ViewID_LTS_PM_Wavelength1Spinner.setSelection(0, false);
	
		// Set up the "onClick()" events for each control
		G.ViewID_LTS_Source_LaserToggle.setOnClickListener(this);
		// All these buttons route to onClick. Save opens a managed dialog, while load and
		// reference start activities whose results return through onActivityResult.
		G.ViewID_LTS_PM_SaveButton.setOnClickListener(this);
		G.ViewID_LTS_PM_LoadButton.setOnClickListener(this);
		G.ViewID_LTS_PM_ReferenceButton.setOnClickListener(this);
		G.ViewID_LTS_PM_DbButton.setOnClickListener(this);
		G.ViewID_LTS_ResetButton.setOnClickListener(this);
		
		// Determine the number of lasers that the OTDR supports (Note: 4 lasers is max)
		laser_count = 0;
		// Counts only lasers whose wavelength field is positive; for example, 850, 1310, 1550 and
		// 0 give a count of 3.
		if (G.OTDR.laser1 > 0) ++laser_count;
		if (G.OTDR.laser2 > 0) ++laser_count;
		if (G.OTDR.laser3 > 0) ++laser_count;
		if (G.OTDR.laser4 > 0) ++laser_count;

		// One slot more than the laser count, to hold the leading "Auto" entry; with 3 lasers the
		// array has 4 entries.
		SourceWavelengths = new String[laser_count+1];
		
		SourceWavelengths[0] = "Auto";
		// Entries are filled by position from laser1 upward, so the nonzero wavelengths are
		// expected in the lowest laser fields. Each text must match a string compared in
		// onItemSelected and onClick (850, 1300, 1310, 1490, 1550, 1625); otherwise selecting it
		// sends nothing.
		if (laser_count >= 1) SourceWavelengths[1]=Integer.toString(G.OTDR.laser1);
		if (laser_count >= 2) SourceWavelengths[2]=Integer.toString(G.OTDR.laser2);
		if (laser_count >= 3) SourceWavelengths[3]=Integer.toString(G.OTDR.laser3);
		if (laser_count >= 4) SourceWavelengths[4]=Integer.toString(G.OTDR.laser4);
		
		// Set up the array for the source wavelength spinner
		SourceWavelengthSpinnerArrayAdapter = new ArrayAdapter <String> (this, android.R.layout.simple_spinner_item, SourceWavelengths);
		SourceWavelengthSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		G.ViewID_LTS_Source_WavelengthSpinner.setAdapter(SourceWavelengthSpinnerArrayAdapter);

		// Mode 1: no device controls are available
		if (G.Mode == D.MODE_FILEVIEW)
		{
			// In file-view mode the controls that send source, wavelength and reference commands
			// are disabled, and no initial command is queued. Save, load, dB and reset stay
			// enabled. In the other modes, command 8 is queued once each time the activity is
			// created.
			G.ViewID_LTS_PM_Wavelength1Spinner.setEnabled(false);
			G.ViewID_LTS_Source_WavelengthSpinner.setEnabled(false);
			G.ViewID_LTS_Source_ModulationSpinner.setEnabled(false);
			G.ViewID_LTS_Source_LaserToggle.setEnabled(false);
			G.ViewID_LTS_PM_ReferenceButton.setEnabled(false);
		}
		else
		{
			// If the LTS is not enabled, disable the power meter wavelength spinner
			if (!G.OTDR.flags.LTSEnabled) 
				G.ViewID_LTS_PM_Wavelength1Spinner.setEnabled(false);
			
			// Queue the initial LTS command for the OTDR
			G.commandQueue.add(new BTCommand((byte) 8));
		}
	
	}
	
	/**
	 * The lifecycle overrides only delegate to Activity. Nothing is saved, released or cleared in
	 * them, so the G view fields keep pointing at this screen after it stops.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public synchronized void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Maps the selected item's text to a single command byte and queues it; text that matches no
	 * case queues nothing. Each spinner has its own code range, so the same wavelength text gives
	 * different codes: "1310" gives -105 on the source spinner and -97 on the power meter spinner.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
	{
		String text;
		
		if (parent.equals(G.ViewID_LTS_Source_ModulationSpinner))
		{
			text = (String) parent.getItemAtPosition(position);
			// The spelling with the "hz" suffix and the bare number map to the same code, so
			// either form of the spinner entries works.
			if (text.equals("CW"))
			{
				G.commandQueue.add(new BTCommand((byte) -112));
			}
			else if (text.equals("270hz") || text.equals("270"))
			{
				G.commandQueue.add(new BTCommand((byte) -111));
			}
			else if (text.equals("1000hz") || text.equals("1000"))
			{
				G.commandQueue.add(new BTCommand((byte) -110));
			}
			else if (text.equals("2000hz") || text.equals("2000"))
			{
				G.commandQueue.add(new BTCommand((byte) -109));
			}
		}
		else if (parent.equals(G.ViewID_LTS_Source_WavelengthSpinner))
		{
			// While the laser is off, a new wavelength is only remembered by the spinner and no
			// source command is queued. onClick sends the matching code later, when the laser is
			// switched on.
			if (G.ViewID_LTS_Source_LaserToggle.isChecked())
			{
				text = (String) parent.getItemAtPosition(position);
				if (text.equals("Auto"))
				{
					G.commandQueue.add(new BTCommand((byte) -108));
				}
				else if (text.equals("850"))
				{
					G.commandQueue.add(new BTCommand((byte) -107));
				}
				else if (text.equals("1300"))
				{
					G.commandQueue.add(new BTCommand((byte) -106));
				}
				else if (text.equals("1310"))
				{
					G.commandQueue.add(new BTCommand((byte) -105));
				}
				else if (text.equals("1490"))
				{
					G.commandQueue.add(new BTCommand((byte) -104));
				}
				else if (text.equals("1550"))
				{
					G.commandQueue.add(new BTCommand((byte) -103));
				}
				else if (text.equals("1625"))
				{
					G.commandQueue.add(new BTCommand((byte) -102));
				}
			}
		}
		else if (parent.equals(G.ViewID_LTS_PM_Wavelength1Spinner))
		{
			// Unlike the source spinner, there is no "Auto" case here, so an "Auto" entry would
			// queue nothing.
			text = (String) parent.getItemAtPosition(position);
			if (text.equals("850"))
			{
				G.commandQueue.add(new BTCommand((byte) -99));
			}
			else if (text.equals("1300"))
			{
				G.commandQueue.add(new BTCommand((byte) -98));
			}
			else if (text.equals("1310"))
			{
				G.commandQueue.add(new BTCommand((byte) -97));
			}
			else if (text.equals("1490"))
			{
				G.commandQueue.add(new BTCommand((byte) -96));
			}
			else if (text.equals("1550"))
			{
				G.commandQueue.add(new BTCommand((byte) -95));
			}
			else if (text.equals("1625"))
			{
				G.commandQueue.add(new BTCommand((byte) -94));
			}
		}
	}

	/**
	 * Clearing a selection sends no command.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) 
	{
	}
	
	/**
	 * Handles clicks from the main screen and from both dialogs. Fields for a dialog not yet
	 * created are null, and v.equals(null) is false, so those branches are skipped until the
	 * dialog exists.
	 */
	@Override
	public void onClick(View v)
	{
		if (v.equals(G.ViewID_LTS_Source_LaserToggle))
		{
			// A ToggleButton has already flipped its state when onClick runs, so checked means the
			// user has just switched the laser on.
			if (G.ViewID_LTS_Source_LaserToggle.isChecked())
			{
				// Switching on repeats the wavelength mapping from onItemSelected for the current
				// spinner selection, so the code sent matches what is shown. Both copies of this
				// mapping must be changed together.
				String laser = (String) G.ViewID_LTS_Source_WavelengthSpinner.getSelectedItem();
				if (laser.equals("Auto"))
				{
					G.commandQueue.add(new BTCommand((byte) -108));
				}
				else if (laser.equals("850"))
				{
					G.commandQueue.add(new BTCommand((byte) -107));
				}
				else if (laser.equals("1300"))
				{
					G.commandQueue.add(new BTCommand((byte) -106));
				}
				else if (laser.equals("1310"))
				{
					G.commandQueue.add(new BTCommand((byte) -105));
				}
				else if (laser.equals("1490"))
				{
					G.commandQueue.add(new BTCommand((byte) -104));
				}
				else if (laser.equals("1550"))
				{
					G.commandQueue.add(new BTCommand((byte) -103));
				}
				else if (laser.equals("1625"))
				{
					G.commandQueue.add(new BTCommand((byte) -102));
				}
			}
			else
			{
				// Switching off always queues -100, whatever wavelength is selected.
				G.commandQueue.add(new BTCommand((byte) -100));
			}
		}
		else if (v.equals(G.ViewID_LTS_PM_ReferenceButton))
		{
			// The reference is not changed here. The confirmation activity's result arrives in
			// onActivityResult under D.REQUEST_REFERENCE_CONFIRMATION, and only RESULT_OK queues
			// the reference command.
			Intent ConfirmStoreRefIntent = new Intent(this, GenericConfirmation.class);
			ConfirmStoreRefIntent.putExtra("Title", "Confirm Action:");
			ConfirmStoreRefIntent.putExtra("Message", "Are you sure you want to change the reference?");
			startActivityForResult(ConfirmStoreRefIntent, D.REQUEST_REFERENCE_CONFIRMATION);
		}
		else if (v.equals(G.ViewID_LTS_PM_DbButton))
		{
			// Queued without changing any view or field of this activity.
			G.commandQueue.add(new BTCommand((byte) -92));
		}
		else if (v.equals(G.ViewID_LTS_PM_SaveButton))
		{
			// The beep sounds whatever the SD state is. Only D.ERROR_NONE opens the save dialog;
			// each known error code shows its own string resource, and an unlisted code shows
			// nothing.
			int error_code = Util.CheckSDState();
			Util.Beep();

			if (error_code == D.ERROR_NONE)
			{
				// showDialog builds the dialog through onCreateDialog on first use and reuses it
				// afterwards, calling onPrepareDialog each time it is shown.
				showDialog(D.DIALOGS_SAVE_LTS_FILE);	// Save Dialog
			}
			else if (error_code == D.ERROR_SD_SHARED)
			{
				Toast.makeText(G.MainActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Shared), Toast.LENGTH_LONG).show();
			}
			else if (error_code == D.ERROR_SD_BADREMOVAL)
			{
				Toast.makeText(G.MainActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Bad_Removal), Toast.LENGTH_LONG).show();
			}
			else if (error_code == D.ERROR_SD_CHECKING)
			{
				Toast.makeText(G.MainActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Checking), Toast.LENGTH_LONG).show();
			}
			else if (error_code == D.ERROR_SD_NOFS)
			{
				Toast.makeText(G.MainActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_NoFS), Toast.LENGTH_LONG).show();
			}
			else if (error_code == D.ERROR_SD_READONLY)
			{
				Toast.makeText(G.MainActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Read_Only), Toast.LENGTH_LONG).show();
			}
			else if (error_code == D.ERROR_SD_REMOVED)
			{
				Toast.makeText(G.MainActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Removed), Toast.LENGTH_LONG).show();
			}
			else if (error_code == D.ERROR_SD_UNMOUNTABLE)
			{
				Toast.makeText(G.MainActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Unmountable), Toast.LENGTH_LONG).show();
			}
			else if (error_code == D.ERROR_SD_UNMOUNTED)
			{
				Toast.makeText(G.MainActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Unmounted), Toast.LENGTH_LONG).show();
			}
			else if (error_code == D.ERROR_SD_GENERIC)
			{
				Toast.makeText(G.MainActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Generic), Toast.LENGTH_LONG).show();
			}

		}
		else if (v.equals(G.ViewID_LTS_PM_LoadButton))
		{
			// Uses the same SD checks as saving. On success, the picker's choice is handled in
			// onActivityResult under D.REQUEST_FILE_LOAD.
			int error_code = Util.CheckSDState();
			Util.Beep();

			if (error_code == D.ERROR_NONE)
			{
				Intent LoadFileIntent = new Intent(this, FileList.class);
				LoadFileIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
				startActivityForResult(LoadFileIntent, D.REQUEST_FILE_LOAD);
			}
			else if (error_code == D.ERROR_SD_SHARED)
			{
				Toast.makeText(G.MainActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Shared), Toast.LENGTH_LONG).show();
			}
			else if (error_code == D.ERROR_SD_BADREMOVAL)
			{
				Toast.makeText(G.MainActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Bad_Removal), Toast.LENGTH_LONG).show();
			}
			else if (error_code == D.ERROR_SD_CHECKING)
			{
				Toast.makeText(G.MainActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Checking), Toast.LENGTH_LONG).show();
			}
			else if (error_code == D.ERROR_SD_NOFS)
			{
				Toast.makeText(G.MainActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_NoFS), Toast.LENGTH_LONG).show();
			}
			else if (error_code == D.ERROR_SD_READONLY)
			{
				Toast.makeText(G.MainActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Read_Only), Toast.LENGTH_LONG).show();
			}
			else if (error_code == D.ERROR_SD_REMOVED)
			{
				Toast.makeText(G.MainActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Removed), Toast.LENGTH_LONG).show();
			}
			else if (error_code == D.ERROR_SD_UNMOUNTABLE)
			{
				Toast.makeText(G.MainActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Unmountable), Toast.LENGTH_LONG).show();
			}
			else if (error_code == D.ERROR_SD_UNMOUNTED)
			{
				Toast.makeText(G.MainActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Unmounted), Toast.LENGTH_LONG).show();
			}
			else if (error_code == D.ERROR_SD_GENERIC)
			{
				Toast.makeText(G.MainActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Generic), Toast.LENGTH_LONG).show();
			}
		}
		else if (v.equals(G.ViewID_LTSSaveDialog_Cancel))
		{
			// Cancel the save operation
			G.LTSSaveDialog.dismiss();
		}
		else if (v.equals(G.ViewID_LTSSaveDialog_Save))
		{
			// Build the filename that the user wants to use for saving the data
			String filename = G.ViewID_LTSSaveDialog_FileNameEditText.getText().toString();
			// The extension is always appended: typing "run1" gives "run1.lts", and typing
			// "run1.lts" gives "run1.lts.lts".
			filename += ".lts";
			// Files are placed in the app's own external files directory, under its Downloads
			// subfolder.
			File dest_file = new File(G.MainActivityContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), filename);

			// Existing files are never overwritten; the dialog stays open so another name can be
			// typed.
			if (dest_file.exists())
			{
				// If the file already exists, do not over-write it!
				G.myToast.setText("File already exists. Please choose a different name.");
				G.myToast.show();
			}
			else
			{
				OutputStream output;
				
				// Attempt to create the file
				try 
				{
					output = new FileOutputStream(dest_file);
				} 
				catch (FileNotFoundException e1) 
				{
					// Returning before the dismiss call keeps the save dialog open after this
					// failure, and likewise after the write and close failures below.
					G.myToast.setText("Error: Could not create file.");
					G.myToast.show();
					
					// Exit
					return;
				}
				
				// Build the data for the file, starting with the header
				String data = "[FIBERDROID LTS FILE]\r\n\r\n";
				
				// Add the Power Meter Data
				data += "\t[WAVELENGTH 1]\t" 	+ Integer.toString(G.LTS.pmWavelength1) + 	"\t[/WAVELENGTH 1]\r\n";
				// Each value sits between an opening and a closing tag, with one tab on each side,
				// e.g. "\t[MEASUREMENT 1]\t-12.5\t[/MEASUREMENT 1]". The parser in
				// onActivityResult counts on exactly that spacing, so this layout and its offsets
				// must change together.
				data += "\t[MEASUREMENT 1]\t" 	+ Float.toString(G.LTS.pmMeasurement1) + 	"\t[/MEASUREMENT 1]\r\n";
				data += "\t[REFERENCE 1]\t" 	+ Float.toString(G.LTS.pmReference1) + 		"\t[/REFERENCE 1]\r\n\r\n";
				data += "\t[WAVELENGTH 2]\t" 	+ Integer.toString(G.LTS.pmWavelength2) + 	"\t[/WAVELENGTH 2]\r\n";
				data += "\t[MEASUREMENT 2]\t" 	+ Float.toString(G.LTS.pmMeasurement2) + 	"\t[/MEASUREMENT 2]\r\n";
				data += "\t[REFERENCE 2]\t" 	+ Float.toString(G.LTS.pmReference2) + 		"\t[/REFERENCE 2]\r\n\r\n";
				data += "\t[WAVELENGTH 3]\t" 	+ Integer.toString(G.LTS.pmWavelength3) + 	"\t[/WAVELENGTH 3]\r\n";
				data += "\t[MEASUREMENT 3]\t" 	+ Float.toString(G.LTS.pmMeasurement3) + 	"\t[/MEASUREMENT 3]\r\n";
				data += "\t[REFERENCE 3]\t" 	+ Float.toString(G.LTS.pmReference3) + 		"\t[/REFERENCE 3]\r\n\r\n";
			
				// Add the GPS coordinates
				Location loc = Util.GetLocation();
				// Without a location fix, both coordinates are written as UNKNOWN so the tags are
				// still present; the loader does not read these tags.
				if (loc != null)
				{
					double lat = loc.getLatitude();
					double lon = loc.getLongitude();
					String lats = String.valueOf(lat);
					String lons = String.valueOf(lon);
					data += "\t[GPS LAT]\t" + lats + "\t[/GPS LAT]\r\n";
					data += "\t[GPS LON]\t" + lons + "\t[/GPS LON]\r\n\r\n";
				}
				else
				{
					data += "\t[GPS LAT]\tUNKNOWN\t[/GPS LAT]\r\n";
					data += "\t[GPS LON]\tUNKNOWN\t[/GPS LON]\r\n\r\n";
				}
				
				// Add the footer
				data += "[/FIBERDROID LTS FILE]";
				
				// Convert the data to a byte array for writing to the file
				byte [] bytedata = data.getBytes();
				
				// Attempt to write the data to the file
				try 
				{
					// getBytes uses the platform default charset, and the loader decodes with new
					// String(byte[]), which also uses it, so both sides agree on one device.
					output.write(bytedata);
				} 
				catch (IOException e) 
				{
					G.myToast.setText("Error: Could not write data to file.");
					G.myToast.show();
					// The stream is closed before returning so the file handle is not left open. A
					// failure of that close is ignored because an error is already shown.
					try { output.close(); } catch (IOException e2) {}
					
					// Exit
					return;
				}

				try 
				{
					output.close();
				} 
				catch (IOException e) 
				{
					// A failed close can mean buffered data never reached the file, so success is
					// not reported and the dialog stays open.
					G.myToast.setText("An error occurred while closing the file.\n\nThe file may not have been saved correctly.");
					G.myToast.show();
					
					return;
				}
				
				// If we've made it this far, the save operation has succeeded without error!
				G.myToast.setText("File Saved Successfully!");
				G.myToast.show();
				
				// Dismiss the dialog
				G.LTSSaveDialog.dismiss();
			}
		}
		else if (v.equals(G.ViewID_LTS_FileView_Return))
		{
			// Only hides the view dialog; G.LTS2 keeps the loaded data until the next load
			// replaces it.
			G.LTSFileViewDialog.dismiss();
		}
		else if (v.equals(G.ViewID_LTS_ResetButton))
		{
			// Make sure the Bluetooth thread is running before adding a command to the send queue
			if (G.commThread != null && (G.commThread.getStatus() == AsyncTask.Status.RUNNING))
				G.commandQueue.add(new BTCommand((byte) -91));
			
		}
	}
	

	/**
	 * Builds a dialog only for the two known ids and returns null for any other id. The new dialog
	 * and its views are stored in G so onClick and onPrepareDialog can reach them.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		
		if (id == D.DIALOGS_SAVE_LTS_FILE)
		{
			// Create the Save Dialog
			G.LTSSaveDialog = new Dialog(LTS.this);
			G.LTSSaveDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			G.LTSSaveDialog.setContentView(R.layout.save_dialog);

			TextView FileNotesLabel = (TextView)G.LTSSaveDialog.findViewById(R.id.FileSaveDialog_NotesLabel);
			EditText FileNotesField = (EditText)G.LTSSaveDialog.findViewById(R.id.FileSaveDialog_FileNotes);
			// The notes label and field of the shared save layout are hidden because the file
			// written in onClick has no notes tag.
			FileNotesLabel.setVisibility(View.GONE);
			FileNotesField.setVisibility(View.GONE);
			
			// Get the dialog's buttons and filename field
			G.ViewID_LTSSaveDialog_Cancel = (Button)G.LTSSaveDialog.findViewById(R.id.FileSaveDialog_Cancel);
			G.ViewID_LTSSaveDialog_Save = (Button)G.LTSSaveDialog.findViewById(R.id.FileSaveDialog_Save);
			G.ViewID_LTSSaveDialog_FileNameEditText = (EditText)G.LTSSaveDialog.findViewById(R.id.FileSaveDialog_FileName);

			// Set up the onClick handlers
			G.ViewID_LTSSaveDialog_Cancel.setOnClickListener(this);
			// Both buttons come back to onClick: Save builds and writes the file, and Cancel
			// dismisses the dialog.
			G.ViewID_LTSSaveDialog_Save.setOnClickListener(this);
			
			// Finish by setting the return value
			dialog = G.LTSSaveDialog;
		}
		else if (id == D.DIALOGS_VIEW_LTS_FILE)
		{
			// Create the LTS File Viewing Dialog
			G.LTSFileViewDialog = new Dialog(LTS.this);
			G.LTSFileViewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			G.LTSFileViewDialog.setContentView(R.layout.lts_file_view);
			
			// Get the touch-screen controls
			G.ViewID_LTS_FileView_Return = (Button)G.LTSFileViewDialog.findViewById(R.id.LTS_FileView_Return);
			// These text views are filled from G.LTS2 in onPrepareDialog each time the dialog is
			// shown.
			G.ViewID_LTS_FileView_FileName = (TextView)G.LTSFileViewDialog.findViewById(R.id.LTS_FileView_Header_FileName);
			G.ViewID_LTS_FileView_Measurement1_Wavelength = (TextView)G.LTSFileViewDialog.findViewById(R.id.LTS_FileView_Measurement1_Wavelength);
			G.ViewID_LTS_FileView_Measurement2_Wavelength = (TextView)G.LTSFileViewDialog.findViewById(R.id.LTS_FileView_Measurement2_Wavelength);
			G.ViewID_LTS_FileView_Measurement3_Wavelength = (TextView)G.LTSFileViewDialog.findViewById(R.id.LTS_FileView_Measurement3_Wavelength);
			G.ViewID_LTS_FileView_Measurement1_dBm = (TextView)G.LTSFileViewDialog.findViewById(R.id.LTS_FileView_Measurement1_dBm);
			G.ViewID_LTS_FileView_Measurement2_dBm = (TextView)G.LTSFileViewDialog.findViewById(R.id.LTS_FileView_Measurement2_dBm);
			G.ViewID_LTS_FileView_Measurement3_dBm = (TextView)G.LTSFileViewDialog.findViewById(R.id.LTS_FileView_Measurement3_dBm);
			G.ViewID_LTS_FileView_Measurement1_dB = (TextView)G.LTSFileViewDialog.findViewById(R.id.LTS_FileView_Measurement1_dB);
			G.ViewID_LTS_FileView_Measurement2_dB = (TextView)G.LTSFileViewDialog.findViewById(R.id.LTS_FileView_Measurement2_dB);
			G.ViewID_LTS_FileView_Measurement3_dB = (TextView)G.LTSFileViewDialog.findViewById(R.id.LTS_FileView_Measurement3_dB);
			G.ViewID_LTS_FileView_Measurement1_Reference = (TextView)G.LTSFileViewDialog.findViewById(R.id.LTS_FileView_Measurement1_Reference);
			G.ViewID_LTS_FileView_Measurement2_Reference = (TextView)G.LTSFileViewDialog.findViewById(R.id.LTS_FileView_Measurement2_Reference);
			G.ViewID_LTS_FileView_Measurement3_Reference = (TextView)G.LTSFileViewDialog.findViewById(R.id.LTS_FileView_Measurement3_Reference);

			// Set up the click-response for the "Return" button
			G.ViewID_LTS_FileView_Return.setOnClickListener(this);
			
			// Finish by setting the return value
			dialog = G.LTSFileViewDialog;
		}
		
		return dialog;
	}
	
	/**
	 * Runs on every showDialog, after onCreateDialog has run once for the id, so the file view
	 * shows the latest G.LTS2 rather than the first file loaded.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
				
		if (id == D.DIALOGS_SAVE_LTS_FILE)
		{
			// Save Dialog Box
			G.ViewID_LTSSaveDialog_FileNameEditText.getText().toString();
		}
		else if (id == D.DIALOGS_VIEW_LTS_FILE)
		{
			// LTS File Viewing Dialog

			// Set up the decimal formatter
			DecimalFormat MeasurementFormat = new DecimalFormat("0.00");

			// Set the filename field
			G.ViewID_LTS_FileView_FileName.setText(G.LTS2.fileName);
			
			// Depending on the validity of Measurement1, set out the LTS information
			if (G.LTS2.pmMeasurement1Valid == false)
			{
				// A slot whose wavelength failed the 850 to 1625 range check at load time shows
				// dashes in every column.
				G.ViewID_LTS_FileView_Measurement1_Wavelength.setText("------");
				G.ViewID_LTS_FileView_Measurement1_dBm.setText("------");
				G.ViewID_LTS_FileView_Measurement1_dB.setText("------");
				G.ViewID_LTS_FileView_Measurement1_Reference.setText("------");
			}
			else
			{
				G.ViewID_LTS_FileView_Measurement1_Wavelength.setText(Integer.toString(G.LTS2.pmWavelength1));
				
				// A measurement of 327.68 shows HIGH and -327.68 shows LOW, with dashes for
				// reference and dB. The test is exact float equality, so only text that parses to
				// exactly that float matches; 327.67 is shown as a number.
				if (G.LTS2.pmMeasurement1 == 327.68f)
				{
					G.ViewID_LTS_FileView_Measurement1_dBm.setText("HIGH");
					G.ViewID_LTS_FileView_Measurement1_dB.setText("------");
					G.ViewID_LTS_FileView_Measurement1_Reference.setText("------");
				}
				else if (G.LTS2.pmMeasurement1 == -327.68f)
				{
					G.ViewID_LTS_FileView_Measurement1_dBm.setText("LOW");
					G.ViewID_LTS_FileView_Measurement1_dB.setText("------");
					G.ViewID_LTS_FileView_Measurement1_Reference.setText("------");
				}
				else
				{
					G.ViewID_LTS_FileView_Measurement1_dBm.setText(Float.toString(G.LTS2.pmMeasurement1));
					
					// When the measurement is an ordinary number, a reference equal to 327.68
					// replaces both the reference and the dB column with dashes.
					if (G.LTS2.pmReference1 == 327.68f)
					{
						G.ViewID_LTS_FileView_Measurement1_Reference.setText("------");
						G.ViewID_LTS_FileView_Measurement1_dB.setText("------");
					}
					else
					{
						G.ViewID_LTS_FileView_Measurement1_Reference.setText(MeasurementFormat.format(G.LTS2.pmReference1));
						// Relative loss is measurement minus reference, formatted to two decimals:
						// -12.5 measured against a -3.25 reference shows "-9.25". The dBm column
						// uses Float.toString without this format.
						G.ViewID_LTS_FileView_Measurement1_dB.setText(MeasurementFormat.format(G.LTS2.pmMeasurement1 - G.LTS2.pmReference1));
					}
				}
			}
			
			// Depending on the validity of Measurement2, set out the LTS information
			if (G.LTS2.pmMeasurement2Valid == false)
			{
				G.ViewID_LTS_FileView_Measurement2_Wavelength.setText("------");
				G.ViewID_LTS_FileView_Measurement2_dBm.setText("------");
				G.ViewID_LTS_FileView_Measurement2_dB.setText("------");
				G.ViewID_LTS_FileView_Measurement2_Reference.setText("------");
			}
			else
			{
				// Same display rules as slot 1, applied to the second slot's fields.
				G.ViewID_LTS_FileView_Measurement2_Wavelength.setText(Integer.toString(G.LTS2.pmWavelength2));
				
				if (G.LTS2.pmMeasurement2 == 327.68f)
				{
					G.ViewID_LTS_FileView_Measurement2_dBm.setText("HIGH");
					G.ViewID_LTS_FileView_Measurement2_dB.setText("------");
					G.ViewID_LTS_FileView_Measurement2_Reference.setText("------");
				}
				else if (G.LTS2.pmMeasurement2 == -327.68f)
				{
					G.ViewID_LTS_FileView_Measurement2_dBm.setText("LOW");
					G.ViewID_LTS_FileView_Measurement2_dB.setText("------");
					G.ViewID_LTS_FileView_Measurement2_Reference.setText("------");
				}
				else
				{
					G.ViewID_LTS_FileView_Measurement2_dBm.setText(Float.toString(G.LTS2.pmMeasurement2));
					
					if (G.LTS2.pmReference2 == 327.68f)
					{
						G.ViewID_LTS_FileView_Measurement2_Reference.setText("------");
						G.ViewID_LTS_FileView_Measurement2_dB.setText("------");
					}
					else
					{
						G.ViewID_LTS_FileView_Measurement2_Reference.setText(MeasurementFormat.format(G.LTS2.pmReference2));
						G.ViewID_LTS_FileView_Measurement2_dB.setText(MeasurementFormat.format(G.LTS2.pmMeasurement2 - G.LTS2.pmReference2));
					}
				}
			}
			
			// Depending on the validity of Measurement3, set out the LTS information
			if (G.LTS2.pmMeasurement3Valid == false)
			{
				G.ViewID_LTS_FileView_Measurement3_Wavelength.setText("------");
				G.ViewID_LTS_FileView_Measurement3_dBm.setText("------");
				G.ViewID_LTS_FileView_Measurement3_dB.setText("------");
				G.ViewID_LTS_FileView_Measurement3_Reference.setText("------");
			}
			else
			{
				// Same display rules as slot 1, applied to the third slot's fields.
				G.ViewID_LTS_FileView_Measurement3_Wavelength.setText(Integer.toString(G.LTS2.pmWavelength3));
				
				if (G.LTS2.pmMeasurement3 == 327.68f)
				{
					G.ViewID_LTS_FileView_Measurement3_dBm.setText("HIGH");
					G.ViewID_LTS_FileView_Measurement3_dB.setText("------");
					G.ViewID_LTS_FileView_Measurement3_Reference.setText("------");
				}
				else if (G.LTS2.pmMeasurement3 == -327.68f)
				{
					G.ViewID_LTS_FileView_Measurement3_dBm.setText("LOW");
					G.ViewID_LTS_FileView_Measurement3_dB.setText("------");
					G.ViewID_LTS_FileView_Measurement3_Reference.setText("------");
				}
				else
				{
					G.ViewID_LTS_FileView_Measurement3_dBm.setText(Float.toString(G.LTS2.pmMeasurement3));

					if (G.LTS2.pmReference3 == 327.68f)
					{
						G.ViewID_LTS_FileView_Measurement3_Reference.setText("------");
						G.ViewID_LTS_FileView_Measurement3_dB.setText("------");
					}
					else
					{
						G.ViewID_LTS_FileView_Measurement3_Reference.setText(MeasurementFormat.format(G.LTS2.pmReference3));
						G.ViewID_LTS_FileView_Measurement3_dB.setText(MeasurementFormat.format(G.LTS2.pmMeasurement3 - G.LTS2.pmReference3));
					}
				}
			}
		}
	}
	
	/**
	 * Handles the file picker result and the reference confirmation; any other request code is
	 * ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// If the picker returns without RESULT_OK, the activity finishes itself in file-view mode
		// or when the scope flag is off; otherwise it stays on this screen.
		if (requestCode == D.REQUEST_FILE_LOAD)
		{
			// Return code from the LTS File Selection Screen
			if (resultCode == Activity.RESULT_OK)
			{
				// Get the filename and its full path
				String FullPath = data.getExtras().getString("FullPath");
				// FullPath is the file that is read, and Name is used only for the toast and
				// G.LTS2.fileName; both come from the picker's result extras.
				String Name = data.getExtras().getString("Name");
				
				// Open the file and read it into a buffer
				File sourcefile = new File(FullPath);
				InputStream input;
				
				try
				{
					input = new FileInputStream(sourcefile);
				}
				catch (FileNotFoundException e)
				{
					G.myToast.setText("Error: File not found");
					G.myToast.show();
					return;
					
				}

				// The whole file is read into a buffer sized to its length, then decoded into one
				// string for tag searching.
				byte[] filedata = new byte[(int)sourcefile.length()];
				
				try
				{
					input.read(filedata);
					input.close();
				}
				catch (IOException e)
				{
					try { input.close(); } catch (IOException e2) {}
					G.myToast.setText("Error: File could not be read");
					G.myToast.show();
					return;
				}
				
				// Decoded with the default charset, matching getBytes in the save path.
				String filestring = new String(filedata);

				// Allocate a place in G for the new LTS file information
				G.LTS2 = new LTS_State();
				
				// Parse the filebuffer into the appropriate data structures
				int marker_start	= filestring.indexOf("[WAVELENGTH 1]", 0) + 15;
				// Offsets step over the tag and the tabs around the value. "[WAVELENGTH 1]" is 14
				// characters, so +15 also skips the tab after it, and -1 drops the tab before the
				// closing tag. For "\t[WAVELENGTH 1]\t1310\t[/WAVELENGTH 1]", the tag starts at 1,
				// so start is 16; the closing tag is at 21, so end is 20 and the substring is
				// "1310".
				int marker_end 		= filestring.indexOf("[/WAVELENGTH 1]", 0) - 1;
				// Integer.decode accepts the plain decimal text written by Integer.toString. Text
				// that does not parse throws NumberFormatException, which this method does not
				// catch.
				int wavelength_val = Integer.decode(filestring.substring(marker_start, marker_end));
				G.LTS2.pmWavelength1 = wavelength_val;

				// The measurement tag is 15 characters and the reference tag 13, hence +16 and
				// +14. Every tag must appear exactly as saved, because a missing tag makes indexOf
				// return -1 and the substring bounds invalid.
				marker_start	= filestring.indexOf("[MEASUREMENT 1]", 0) + 16;
				marker_end 		= filestring.indexOf("[/MEASUREMENT 1]", 0) - 1;
				float measurement_val = Float.parseFloat(filestring.substring(marker_start, marker_end));
				G.LTS2.pmMeasurement1 = measurement_val;

				marker_start	= filestring.indexOf("[REFERENCE 1]", 0) + 14;
				marker_end 		= filestring.indexOf("[/REFERENCE 1]", 0) - 1;
				float reference_val = Float.parseFloat(filestring.substring(marker_start, marker_end));
				G.LTS2.pmReference1 = reference_val;
				
				// A slot is valid only when its wavelength lies within 850 to 1625 inclusive; a
				// stored 0, for example, marks it invalid and the view dialog shows dashes.
				G.LTS2.pmMeasurement1Valid = true;
				if ((wavelength_val < 850) || (wavelength_val > 1625))
					G.LTS2.pmMeasurement1Valid = false;

				
				// Slots 2 and 3 repeat the same offsets and range check, using their own numbered
				// tags.
				marker_start	= filestring.indexOf("[WAVELENGTH 2]", 0) + 15;
				marker_end 		= filestring.indexOf("[/WAVELENGTH 2]", 0) - 1;
				wavelength_val = Integer.decode(filestring.substring(marker_start, marker_end));
				G.LTS2.pmWavelength2 = wavelength_val;

				marker_start	= filestring.indexOf("[MEASUREMENT 2]", 0) + 16;
				marker_end 		= filestring.indexOf("[/MEASUREMENT 2]", 0) - 1;
				measurement_val = Float.parseFloat(filestring.substring(marker_start, marker_end));
				G.LTS2.pmMeasurement2 = measurement_val;

				marker_start	= filestring.indexOf("[REFERENCE 2]", 0) + 14;
				marker_end 		= filestring.indexOf("[/REFERENCE 2]", 0) - 1;	
				reference_val = Float.parseFloat(filestring.substring(marker_start, marker_end));
				G.LTS2.pmReference2 = reference_val;
				
				G.LTS2.pmMeasurement2Valid = true;
				if ((wavelength_val < 850) || (wavelength_val > 1625))
					G.LTS2.pmMeasurement2Valid = false;

				
				marker_start	= filestring.indexOf("[WAVELENGTH 3]", 0) + 15;
				marker_end 		= filestring.indexOf("[/WAVELENGTH 3]", 0) - 1;
				wavelength_val = Integer.decode(filestring.substring(marker_start, marker_end));
				G.LTS2.pmWavelength3 = wavelength_val;

				marker_start	= filestring.indexOf("[MEASUREMENT 3]", 0) + 16;
				marker_end 		= filestring.indexOf("[/MEASUREMENT 3]", 0) - 1;
				measurement_val = Float.parseFloat(filestring.substring(marker_start, marker_end));
				G.LTS2.pmMeasurement3 = measurement_val;

				marker_start	= filestring.indexOf("[REFERENCE 3]", 0) + 14;
				marker_end 		= filestring.indexOf("[/REFERENCE 3]", 0) - 1;				
				reference_val = Float.parseFloat(filestring.substring(marker_start, marker_end));
				G.LTS2.pmReference3 = reference_val;
				
				G.LTS2.pmMeasurement3Valid = true;				
				if ((wavelength_val < 850) || (wavelength_val > 1625))
					G.LTS2.pmMeasurement3Valid = false;
				
				G.LTS2.fileName = Name;
				
				G.myToast.setText("Loaded File: " + Name);
				G.myToast.show();
				
				// Display the LTS_File Viewing Dialog Box
				showDialog(D.DIALOGS_VIEW_LTS_FILE);
			}
			else if ((G.Mode == D.MODE_FILEVIEW) || (!G.OTDR.flags.ScopeEnabled))
			{
				// If no file was chosen and the scope is not enabled (or in mode 1), exit this activity
				finish();
			}
		}
		else if (requestCode == D.REQUEST_REFERENCE_CONFIRMATION)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// Only a confirmed change queues the reference command; cancelling queues nothing.
				G.commandQueue.add(new BTCommand((byte) -93));
			}
		}
	}
}
