/*
 * Shows a picker window of trace, firmware, scope-image or LTS files and returns the picked file's
 * full path and name to the caller; the folder and file suffix come from the integer flags of the
 * launching intent. A long press on a row opens a context menu whose labels drive rename, delete,
 * note editing, e-mail sharing and two trace comparisons. Macro bend analysis and bidirectional
 * analysis load the chosen file into G.OTDR2, check it against G.OTDR, rewrite event tables in
 * place and redraw through OTDR. Actions that need more input start a child activity and finish in
 * onActivityResult, which relies on ContextMenuFileName and flag kept from earlier calls.
 */
package com.fenvevo.fiberdroid.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvevo.fiberdroid.R;
import com.fenvevo.fiberdroid.general.Util;
import com.fenvevo.fiberdroid.global.D;
import com.fenvevo.fiberdroid.global.G;
import com.fenvevo.fiberdroid.types.OTDR_State;
import com.fenvevo.fiberdroid.types.OTDR_State_Event_Class;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Acts as the click listener for the two dual-trace buttons and the item listener for the file
 * list.
 */
public class FileList extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener
{
	/**
	 * Name of the row last chosen through the context menu. onActivityResult reads it when a
	 * rename, delete or notes dialog returns, because the menu info is no longer available then.
	 */
	private String ContextMenuFileName;
	/**
	 * Holds the visible file names. It is cleared and refilled after each rename or delete.
	 */
	private ArrayAdapter<String> FileListArray;
	public static ListView FileListView;
	/**
	 * Mode read from the launching intent: 0 primary trace, 1 secondary trace, 2 firmware, 3 scope
	 * image, 4 LTS. Every method below uses it to pick the title, folder, suffix filter or context
	 * menu.
	 */
	private int flag;
	
	private Button SwapDualButton;
	private Button UnloadDualButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.filelist);
		
		// Fixes the window at 666 by 355 pixels.
		getWindow().setLayout(666, 355);

		TextView TitleText = (TextView) findViewById(R.id.FileList_Title);
		TextView SubtitleText = (TextView) findViewById(R.id.FileList_Subtitle);
		
		// The flags field carries a mode number rather than Intent flag bits. Values other than 0
		// to 4 keep the layout's own title.
		flag = getIntent().getFlags();
		if(flag == 0)
			TitleText.setText("Select Primary Trace File:");
		else if(flag == 1)
		{
			TitleText.setText("Select Secondary Trace File:");
			
			// The unload and swap buttons are wired and shown only while dual trace display is on.
			if(G.DualTraceEnabled)
			{
				// get the button resources
				UnloadDualButton = (Button) findViewById(R.id.LoadFileDialog_Button_UnloadDual);
				SwapDualButton = (Button) findViewById(R.id.LoadFileDialog_Button_SwapPrimary);
				
				// assign a click listener to the buttons
				UnloadDualButton.setOnClickListener(this);
				SwapDualButton.setOnClickListener(this);
				
				// turn the buttons on
				UnloadDualButton.setVisibility(View.VISIBLE);
				SwapDualButton.setVisibility(View.VISIBLE);
			}
		}
		else if(flag == 2)
		{
			TitleText.setText("Select Firmware Upgrade File:");
			SubtitleText.setVisibility(View.GONE);
		}
		else if(flag == 3)
		{
			TitleText.setText("Select Scope File:");
			SubtitleText.setVisibility(View.GONE);
		}
		else if(flag == 4)
		{
			TitleText.setText("Select LTS File:");
			SubtitleText.setVisibility(View.GONE);
		}

		// Default result, so any exit other than a row click reports a cancel to the caller.
		setResult(RESULT_CANCELED);
		
		FileListArray = new ArrayAdapter<String>(this, R.layout.file_list_item);
		FileListView = (ListView) findViewById(R.id.FileList_List);
		FileListView.setAdapter(FileListArray);
		FileListView.setOnItemClickListener(this);
		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(FileListView);
		
		// display list of .lts files available
		if(flag == 4)
		{
			int num = 0;
			File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			File[] dirContents = dir.listFiles();
			String str;
			
			if (dirContents.length > 0)
			{
				for (File file : dirContents)
				{
					str = file.getName();
					
					// The suffix test has no dot and is case sensitive, so any name ending in
					// these letters is listed.
					if (str.endsWith("lts"))
	    			{
	    				FileListArray.add(str);
	    				num++;
	    			}
				}
			}
		}
		// display list of .bmp files available
		else if(flag == 3)
		{
			int num = 0;
			File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			File[] dirContents = dir.listFiles();
			String str;
			
			if (dirContents.length > 0)
			{
				for (File file : dirContents)
				{
					str = file.getName();
					
					// One fixed file name is kept out of the scope image list.
					if (str.endsWith("bmp") && !(str.equals("CURRENT_SCOPE_IMAGE.bmp")))
	    			{
	    				FileListArray.add(str);
	    				num++;
	    			}
				}
			}
		}
		// display list of .bin files available
		else if(flag == 2)
		{
			int num = 0;
			// Firmware files come from the app's external files root, not its Downloads folder;
			// onItemClick uses the same choice when it builds the returned path.
			File dir = getExternalFilesDir(null);
			File[] dirContents = dir.listFiles();
			String str;
			
			if (dirContents.length > 0)
			{
				for (File file : dirContents)
				{
					str = file.getName();
					
					if (str.endsWith("bin"))
	    			{
	    				FileListArray.add(str);
	    				num++;
	    			}
				}
			}
			
			// When no .bin file exists, a single row naming the expected folder is shown instead.
			if(num == 0)
				FileListArray.add("No upgrade files found. Please make sure you've placed the upgrade file in the following directory\n\n" + getExternalFilesDir(null).toString());
		}
		else
		{
			File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			File[] dirContents = dir.listFiles();
			
			if (dirContents.length > 0)
			{
				for (File file : dirContents)
				{
					String str = file.getName();
					
					if (str.endsWith("sor"))
	    			{
	    				FileListArray.add(str);
	    			}
				}
			}
		}
	}
	
	@Override public void onBackPressed()
	{
		Intent intent = new Intent();
	    // Back reports a cancel with an empty but non-null data intent.
	    setResult(RESULT_CANCELED, intent);
		finish();
	}
	
	@Override public void onClick(View v)
	{
		// unload the secondary trace
		if(v.equals(UnloadDualButton))
		{
			// Turning dual mode off and redrawing removes the second trace from view. The result
			// is still a cancel because no file was picked.
			G.DualTraceEnabled = false;
			OTDR.UpdateDisplay_Graph();
			Intent intent = new Intent();
		    setResult(RESULT_CANCELED, intent);
			finish();
		}
		// swap primary and secondary traces
		else if(v == SwapDualButton)
		{
			// Swaps the two traces, then closes with a cancel so the caller loads nothing.
			Util.SwapPrimarySecondary();
			Intent intent = new Intent();
		    setResult(RESULT_CANCELED, intent);
			finish();
		}
	}
	
	/**
	 * Rows come from file_list_item and are cast to TextView, so the row text is the file name
	 * itself.
	 */
	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		File dir;
		
		if(flag == 2)
				dir = getExternalFilesDir(null);
		else
			dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		
		String str = ( (TextView) view ).getText().toString();
		Intent intent = new Intent();
		// Folder and name are joined with a double slash, e.g. folder D and name a.sor give
		// D//a.sor.
		intent.putExtra("FullPath", dir + "//" + str);
		intent.putExtra("Name", str);
	    setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Only modes 0, 1 and 3 build a menu; other modes add no items. Each item's id is its index in
	 * the chosen string array, and onContextItemSelected uses that index to look the label up
	 * again.
	 */
	@Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		String[] menuItems;

		switch (v.getId())
		{
			case R.id.FileList_List:
				if(flag == 0)
				{
					AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
					
					menu.setHeaderTitle(FileListArray.getItem(info.position));
					
					menuItems = getResources().getStringArray(R.array.fileContextMenuArray);
					
					for (int i = 0; i < menuItems.length; i++)
					{
						menu.add(Menu.NONE, i, i, menuItems[i]);
					}
				}
				else if(flag == 1)
				{
					AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
					
					menu.setHeaderTitle(FileListArray.getItem(info.position));
					
					menuItems = getResources().getStringArray(R.array.fileContextMenuArrayDual);
					
					for (int i = 0; i < menuItems.length; i++)
					{
						menu.add(Menu.NONE, i, i, menuItems[i]);
					}
				}
				else if(flag == 3)
				{
					AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
					
					menu.setHeaderTitle(FileListArray.getItem(info.position));
					
					menuItems = getResources().getStringArray(R.array.scopeFileContextMenuArray);
					
					for (int i = 0; i < menuItems.length; i++)
					{
						menu.add(Menu.NONE, i, i, menuItems[i]);
					}
				}
			break;
		}
	}

	/**
	 * Maps the item id back to its label with the same flag-based array choice as
	 * onCreateContextMenu, then dispatches on the label text, so the resource strings must equal
	 * the literals below exactly. Returns false for an unknown label and on each early exit of the
	 * analyses.
	 */
	@Override public boolean onContextItemSelected(MenuItem item) 
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int contextMenuItemIndex = item.getItemId();
		int fileMenuItemIndex = info.position;
		String[] menuItems;
		String fileName, contextMenuItemName;
		boolean success = true;
		
		if(flag == 0)
		{
			menuItems = getResources().getStringArray(R.array.fileContextMenuArray);
		}
		else if(flag == 1)
		{
			menuItems = getResources().getStringArray(R.array.fileContextMenuArrayDual);
		}
		else
		{
			menuItems = getResources().getStringArray(R.array.scopeFileContextMenuArray);
		}
		
		fileName = FileListArray.getItem(fileMenuItemIndex);
		contextMenuItemName = menuItems[contextMenuItemIndex];
		
		// Kept for onActivityResult, which runs after the child dialog closes.
		ContextMenuFileName = fileName;
		
		if (contextMenuItemName.equals("Rename File"))
		{
			Intent TextEntryIntent = new Intent(FileList.this, GenericTextEntry.class);
			TextEntryIntent.putExtra("Title", "Enter new file name:");
			TextEntryIntent.putExtra("Width", 600);
			TextEntryIntent.putExtra("Height", 270);
			TextEntryIntent.putExtra("Initial Text", fileName);
			TextEntryIntent.putExtra("Editor Lines", 1);
			TextEntryIntent.putExtra("Editor Font Size", 20);
			// The new name comes back in the User Text extra of onActivityResult.
			startActivityForResult(TextEntryIntent, D.REQUEST_FILE_RENAME);
		}
		else if (contextMenuItemName.equals("Edit Notes"))
		{
			File dir = G.MainActivityContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			File otdrSaveFile = new File(dir + "/" + ContextMenuFileName);
			String otdrSaveFilePath = otdrSaveFile.getPath();

			// The file's existing notes prefill the editor.
			String startingText = Util.GetTelcordiaFileNotes(otdrSaveFilePath);

			Intent TextEntryIntent = new Intent(FileList.this, GenericTextEntry.class);
			TextEntryIntent.putExtra("Title", "Notes:");
			TextEntryIntent.putExtra("Width", 600);
			TextEntryIntent.putExtra("Height", 325);
			TextEntryIntent.putExtra("Initial Text", startingText);
			TextEntryIntent.putExtra("Editor Lines", 4);
			TextEntryIntent.putExtra("Editor Font Size", 14);
			startActivityForResult(TextEntryIntent, D.REQUEST_FILE_EDITNOTES);
		}
		else if (contextMenuItemName.equals("E-Mail File"))
		{
			File dir = G.MainActivityContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			File otdrSaveFile = new File(dir + "/" + ContextMenuFileName);
			String otdrSaveFilePath = otdrSaveFile.getPath();
			
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("application/octet-stream");
			sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + otdrSaveFilePath));
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "FBE-300 OTDR Trace File: \"" + ContextMenuFileName + "\"");
			sendIntent.putExtra(Intent.EXTRA_TEXT, "This e-mail was sent from the TTI FTE-1700 Android application.");
			startActivity(Intent.createChooser(sendIntent, "Select E-Mail Application"));
		}
		else if (contextMenuItemName.equals("Delete File"))
		{
			Intent ConfirmationIntent = new Intent(FileList.this, GenericConfirmation.class);
			ConfirmationIntent.putExtra("Title", "Confirm Action:");
			ConfirmationIntent.putExtra("Message", "Are you sure you want to delete this file?");
			// The file is deleted only when this confirmation returns RESULT_OK.
			startActivityForResult(ConfirmationIntent, D.REQUEST_DELETE_CONFIRMATION);
		}
		else if (contextMenuItemName.equals("Perform Macro Bend Analysis"))
		{
			int ErrorCode = D.ERROR_NONE;
			int numMacroEventsFound = 0;
			boolean SwappedTraces = false;
			
			File dir = G.MainActivityContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			File thisFile = new File(dir + "/" + ContextMenuFileName);
			String thisFilePath = thisFile.getPath();
			
			// Util.loadFile reports failure by setting actualRange to -1 and putting the error
			// code in averageMode, so both are checked before the trace is used.
			OTDR_State loadedFile = (OTDR_State)(Util.loadFile(thisFilePath));
			if(loadedFile.actualRange == -1)
				ErrorCode = loadedFile.averageMode;
			
			if(ErrorCode != D.ERROR_NONE)
			{
				G.myToast.setText("ERROR: Could not load file.");
				G.myToast.show();
				return false;
			}
			
			// The file becomes the secondary trace while dual display is off, so no unchecked pair
			// is drawn. Every rejection below clears G.OTDR2 again.
			G.OTDR2 = loadedFile;
			G.DualTraceEnabled = false;
			
			// A file that already holds a Macro event is refused, so the analysis cannot be
			// applied twice.
			if(G.OTDR2.events.size() > 0)
			{
				for(OTDR_State_Event_Class e : G.OTDR2.events)
				{
					if(e.Type.equals("Macro"))
					{
						G.myToast.setText("Macro bend analysis has already been completed on this file.");
						G.myToast.show();
						G.OTDR2 = null;
						return false;
					}
				}
			}

			// The matching below compares sample indices across traces. Both traces must therefore
			// share range and pulse width, and they must differ in wavelength.
			if(G.OTDR.range != G.OTDR2.range)
			{
				G.myToast.setText("The primary and secondary traces must have the same range.");
				G.myToast.show();
				G.OTDR2 = null;
				return false;
			}
			
			if(G.OTDR.pulseWidth != G.OTDR2.pulseWidth)
			{
				G.myToast.setText("The primary and secondary traces must have the same pulse width.");
				G.myToast.show();
				G.OTDR2 = null;
				return false;
			}
			
			if(G.OTDR.wavelength == G.OTDR2.wavelength)
			{
				G.myToast.setText("The primary and secondary traces must have different wavelengths.");
				G.myToast.show();
				G.OTDR2 = null;
				return false;
			}
			
			// Orders the pair so G.OTDR2 holds the longer wavelength, whose events are searched.
			// For example, a primary of 1550 and a file of 1310 are swapped, leaving the file in
			// G.OTDR. SwappedTraces records this so it can be undone.
			if(G.OTDR.wavelength > G.OTDR2.wavelength)
			{
				OTDR_State tempOTDR = G.OTDR;
				G.OTDR = G.OTDR2;
				G.OTDR2 = tempOTDR;
				SwappedTraces = true;
			}
			
			if(G.OTDR2.events.size() == 0)
			{
				G.myToast.setText("No events found for macro bend analysis.");
				G.myToast.show();
				
				// Undoes the ordering swap so the on-screen primary is restored before the
				// secondary is dropped.
				if(SwappedTraces)
				{
					OTDR_State tempOTDR = G.OTDR;
					G.OTDR = G.OTDR2;
					G.OTDR2 = tempOTDR;
				}
				
				G.OTDR2 = null;
				return false;
			}
			
			// copy the event table of the longer-wavelength trace
			boolean matchFound = false;
			// Working copy that receives the Macro rows. Inserting into G.OTDR2.events while the
			// for-each loop walks it would make the iterator throw
			// ConcurrentModificationException.
			ArrayList<OTDR_State_Event_Class> eventTableCopy = new ArrayList<OTDR_State_Event_Class>();
			for(OTDR_State_Event_Class e : G.OTDR2.events)
			{
				eventTableCopy.add(e);
				
				if(e.Type.equals("Link"))
				{
					int lastIndex = e.Index;
				}
			}
			
			// see if the difference between any of the loss values exceed the macro loss threshold
			for(OTDR_State_Event_Class e2 : G.OTDR2.events)
			{
				// see if there is a matching event within 8 pts in the other trace
				for(OTDR_State_Event_Class e1 : G.OTDR.events)
				{
					// Strict window: the indices may differ by at most 7, so e1.Index 100 matches
					// e2.Index 93 to 107. Because of the break below, only the first matching e1
					// is used.
					if((e2.Index > e1.Index - 8) && (e2.Index < e1.Index + 8))
					{
						matchFound = true;
						
						// if it's within the distance and is not the End Of Fiber event
						Double Event2Loss, Event1Loss;
						try
						{
							// Losses are stored as text. If a loss does not parse, this pairing is
							// skipped and the scan moves on to the next event of the other trace,
							// with matchFound already true.
							Event2Loss = Double.valueOf(e2.Loss).doubleValue();
							Event1Loss = Double.valueOf(e1.Loss).doubleValue();
						}
						catch(NumberFormatException e)
						{
					    	continue;
						}
						
						// Example: an e2 loss of 0.85 and an e1 loss of 0.20 give 0.65. If that
						// reaches G.MacroLossDifferenceThreshold, a Macro row with loss +0.650 is
						// added, unless e2 is the Link event.
						Double LossDifference = Event2Loss - Event1Loss;
						if(LossDifference >= G.MacroLossDifferenceThreshold)
						{
							if(!e2.Type.equals("Link"))
							{
								DecimalFormat VectorFormat = new DecimalFormat("0.000");
								OTDR_State_Event_Class newMacroEvent = new OTDR_State_Event_Class();
								
								newMacroEvent.DbKm = "";
								newMacroEvent.Distance = e2.Distance;
								newMacroEvent.DistanceInKm = e2.DistanceInKm;
								newMacroEvent.Index = e2.Index;
								newMacroEvent.Loss = "+" + VectorFormat.format(LossDifference);
								newMacroEvent.Pass = false;
								newMacroEvent.TwoPoint = "";
								newMacroEvent.Type = "Macro";
								
								int thisEventIndex = 0;
								// Finds e2's own row in the copy by index and type, so the Macro
								// row lands directly after it. Earlier insertions shift positions,
								// which is why the search runs again each time.
								for(int i = 0; i < eventTableCopy.size(); i++)
								{
									OTDR_State_Event_Class e = eventTableCopy.get(i);
									if((e.Index == e2.Index) && (e.Type.equals(e2.Type)))
									{
										thisEventIndex = i;
										break;
									}
								}
								eventTableCopy.add(thisEventIndex + 1, newMacroEvent);
								numMacroEventsFound++;
							}
						}
						break;
					}
				}
				// if the event is not in the other trace, its own loss must still reach the macro loss threshold
				if(!matchFound)
				{
					// With no counterpart in the other trace, e2's own loss is compared against
					// the same threshold. Link events are not excluded on this path.
					Double Event2Loss;
					try
					{
						Event2Loss = Double.valueOf(e2.Loss).doubleValue();
					}
					catch(NumberFormatException e)
					{
				    	continue;
					}
					
					if(Event2Loss >= G.MacroLossDifferenceThreshold)
					{
						Double LossDifference = Event2Loss;
						DecimalFormat VectorFormat = new DecimalFormat("0.000");
						OTDR_State_Event_Class newMacroEvent = new OTDR_State_Event_Class();
						
						newMacroEvent.DbKm = "";
						newMacroEvent.Distance = e2.Distance;
						newMacroEvent.DistanceInKm = e2.DistanceInKm;
						newMacroEvent.Index = e2.Index;
						newMacroEvent.Loss = "+" + VectorFormat.format(LossDifference);
						newMacroEvent.Pass = false;
						newMacroEvent.TwoPoint = "";
						newMacroEvent.Type = "Macro";
						
						int thisEventIndex = 0;
						for(int i = 0; i < eventTableCopy.size(); i++)
						{
							OTDR_State_Event_Class e = eventTableCopy.get(i);
							if((e.Index == e2.Index) && (e.Type.equals(e2.Type)))
							{
								thisEventIndex = i;
								break;
							}
						}
						eventTableCopy.add(thisEventIndex + 1, newMacroEvent);
						numMacroEventsFound++;
					}
				}
				// Reset for each outer event. The continue above skips this line, but matchFound
				// is already false on that path.
				matchFound = false;
			}
			
			// Writes the augmented table back into the longer-wavelength trace's own event list.
			G.OTDR2.events.clear();
			for(OTDR_State_Event_Class e : eventTableCopy)
				G.OTDR2.events.add(e);

			// try to delete the file
			if(numMacroEventsFound > 0)
			{
				// The file is deleted before it is rewritten under the same name. If deletion
				// fails, nothing is saved, but the in-memory results are still shown below. The
				// events belong to the longer wavelength: when that is the trace loaded on the
				// screen (SwappedTraces), the chosen file is left as it is and the results are
				// only shown.
				boolean deleted = SwappedTraces || thisFile.delete();
				
				if(deleted == false)
				{
					G.myToast.setText("ERROR: Results could not be saved.");
					G.myToast.show();
				}
				else
				{
					// Swaps so that G.OTDR holds the longer-wavelength trace with its Macro rows.
					// In the unswapped case this puts the loaded file in G.OTDR just before it is
					// saved under its old name.
					OTDR_State tempOTDR = G.OTDR;
					G.OTDR = G.OTDR2;
					G.OTDR2 = tempOTDR;
					if(!SwappedTraces) Util.SaveOTDRFileAsTelcordiaSR4731(dir, thisFile.getName());
				}
			}
			
			// Dual display is turned back on for every path that reaches this line, including when
			// no Macro event was found.
			G.DualTraceEnabled = true;
			OTDR.UpdateDisplay_Graph();
			OTDR.UpdateDisplay_Events();
			
			// finish only schedules the close, so the toast set below still appears.
			finish();
			
			if(numMacroEventsFound == 0)
				G.myToast.setText("No macro bend events found");
			else if(numMacroEventsFound == 1)
				G.myToast.setText("Found 1 macro bend event");
			else
				G.myToast.setText("Found " + Integer.toString(numMacroEventsFound) + " macro bend events");
			G.myToast.show();
		}
		else if (contextMenuItemName.equals("Perform Bidirectional Analysis"))
		{
			int ErrorCode = D.ERROR_NONE;
			int numBidiEventsFound = 0;
			
			File dir = G.MainActivityContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			File thisFile = new File(dir + "/" + ContextMenuFileName);
			String thisFilePath = thisFile.getPath();
			
			// Uses the same load-failure check as the macro branch.
			OTDR_State loadedFile = (OTDR_State)(Util.loadFile(thisFilePath));
			if(loadedFile.actualRange == -1)
				ErrorCode = loadedFile.averageMode;
			
			if(ErrorCode != D.ERROR_NONE)
			{
				G.myToast.setText("ERROR: Could not load file.");
				G.myToast.show();
				return false;
			}
			
			G.OTDR2 = loadedFile;
			G.DualTraceEnabled = false;
			
			if(G.OTDR.range != G.OTDR2.range)
			{
				G.myToast.setText("The primary and secondary traces must have the same range.");
				G.myToast.show();
				G.OTDR2 = null;
				return false;
			}
			
			if(G.OTDR.pulseWidth != G.OTDR2.pulseWidth)
			{
				G.myToast.setText("The primary and secondary traces must have the same pulse width.");
				G.myToast.show();
				G.OTDR2 = null;
				return false;
			}
			
			// Unlike the macro analysis, both traces must share wavelength. The file is handled as
			// a shot of the same fiber from the far end, as the reversal below shows.
			if(G.OTDR.wavelength != G.OTDR2.wavelength)
			{
				G.myToast.setText("The primary and secondary traces must have the same wavelength.");
				G.myToast.show();
				G.OTDR2 = null;
				return false;
			}
			
			if((G.OTDR.events.size() == 0) || (G.OTDR2.events.size() == 0))
			{
				G.myToast.setText("No events found for bidirectional analysis.");
				G.myToast.show();
				G.OTDR2 = null;
				return false;
			}
			
			// get indices of the two EOF events in the traces
			int Trace1EOFIndex = 0;
			int Trace2EOFIndex = 0;
			// The first Link event in each table is taken as end of fiber. Index 0 also means "not
			// found", so a Link at index 0 is rejected as well.
			for(OTDR_State_Event_Class e : G.OTDR.events)
			{
				if(e.Type.equals("Link"))
				{
					Trace1EOFIndex = e.Index;
					break;
				}
			}
			for(OTDR_State_Event_Class e : G.OTDR2.events)
			{
				if(e.Type.equals("Link"))
				{
					Trace2EOFIndex = e.Index;
					break;
				}
			}
			
			if(Trace1EOFIndex == 0)
			{
				G.myToast.setText("Primary trace has no EOF event.");
				G.myToast.show();
				G.OTDR2 = null;
				return false;
			}
			
			if(Trace2EOFIndex == 0)
			{
				G.myToast.setText("Secondary trace has no EOF event.");
				G.myToast.show();
				G.OTDR2 = null;
				return false;
			}
			
			// Inclusive window of 8 samples: a primary EOF of 500 accepts a secondary EOF from 492
			// to 508.
			if((Trace1EOFIndex < Trace2EOFIndex - 8) || (Trace1EOFIndex > Trace2EOFIndex + 8))
			{
				G.myToast.setText("End of fiber events do not match, cannot compare these traces.");
				G.myToast.show();
				G.OTDR2 = null;
				return false;
			}
			
			// get the number of samples from the end of fiber to the end of the data
			int file2NumPointsFromEOFToEnd = G.OTDR2.dataPoints - G.OTDR2.zeroMeterOffset - Trace2EOFIndex;
			// shift the near-end data by a pulse-width-dependent amount
			file2NumPointsFromEOFToEnd -= (G.OTDR2.pulseWidth / 20);
			
			// invert the file
			float file2FlippedData[] = new float[G.OTDR2.dataPoints];
			// The reversal goes through a scratch array, because copying in place would overwrite
			// values that are still to be read.
			for(int i = 0; i < G.OTDR2.dataPoints; i++)
				file2FlippedData[i] = G.OTDR2.data[G.OTDR2.dataPoints - 1 - i];
			for(int i = 0; i < G.OTDR2.dataPoints; i++)
				G.OTDR2.data[i] = file2FlippedData[i];
			
			// move all of the data from the far end to the beginning
			for(int i = file2NumPointsFromEOFToEnd; i < G.OTDR2.dataPoints; i++)
				G.OTDR2.data[i - file2NumPointsFromEOFToEnd] = G.OTDR2.data[i];
			
			// and then zero out the end of the file
			for(int i = G.OTDR2.dataPoints - file2NumPointsFromEOFToEnd; i < G.OTDR2.dataPoints; i++)
				G.OTDR2.data[i] = 0.0f;
			
			// adjust the event markers
			for(OTDR_State_Event_Class e : G.OTDR2.events)
			{
				// Mirrors each event index the same way as the samples: new =
				// dataPoints-1-shift-old, e.g. 999-475-500 = 24 in the example above. Events that
				// would land below 0 are clamped to 0.
				e.Index = G.OTDR2.dataPoints - 1 - file2NumPointsFromEOFToEnd - e.Index;
				if(e.Index < 0)
					e.Index = 0;
			}
			
			// average the loss values of events common to both traces
			for(OTDR_State_Event_Class e2 : G.OTDR.events)
			{
				// see if there is a matching event within 25 pts in the other trace
				for(OTDR_State_Event_Class e1 : G.OTDR2.events)
				{
					// Here e2 walks the primary and e1 the reversed secondary, the reverse of the
					// macro loop's naming. The window allows up to 24 samples either way, and only
					// the first match per primary event counts.
					if((e2.Index > e1.Index - 25) && (e2.Index < e1.Index + 25))
					{
						Double Trace1Loss, Trace2Loss;
						try
						{
							Trace1Loss = Double.valueOf(e2.Loss);
							Trace2Loss = Double.valueOf(e1.Loss);
						}
						catch(NumberFormatException e)
						{
					    	continue;
						}
						
						// Example: losses 0.30 and 0.50 give +0.400; -0.10 and -0.30 give -0.200;
						// zero is written as +0.000. Only the primary's event is changed.
						Double Average = (Trace1Loss + Trace2Loss) / 2.0;
						DecimalFormat VectorFormat = new DecimalFormat("0.000");
						
						e2.Comment = "Bi-directional average loss.";
						
						if(Average >= 0.0)
							e2.Loss = "+" + VectorFormat.format(Average);
						else
							e2.Loss = VectorFormat.format(Average);
						
						numBidiEventsFound++;
						break;
					}
				}
			}
			
			if(numBidiEventsFound == 0)
			{
				G.myToast.setText("No common events were found.");
				G.myToast.show();
				G.OTDR2 = null;
				return false;
			}
			
			// prompt user for trace name
			Intent TextEntryIntent = new Intent(FileList.this, GenericTextEntry.class);
			// The results are written only after a name returns, in the REQUEST_BIDI_FILENAME
			// branch of onActivityResult. Until then the averaged losses exist only in G.OTDR.
			TextEntryIntent.putExtra("Title", "Enter file name to save results.");
			TextEntryIntent.putExtra("Initial Text", fileName);
			TextEntryIntent.putExtra("Editor Lines", 1);
			TextEntryIntent.putExtra("Editor Font Size", 20);
			startActivityForResult(TextEntryIntent, D.REQUEST_BIDI_FILENAME);
		}
		else
			success = false;

		return success;
	}
	
	/**
	 * Completes the actions started from the context menu. The typed text arrives in the User Text
	 * extra, and the target file is ContextMenuFileName.
	 */
	@Override public void onActivityResult(int thisRequestCode, int resultCode, Intent data) 
	{
		if(thisRequestCode == D.REQUEST_BIDI_FILENAME && resultCode == RESULT_OK)
		{
			File dir = G.MainActivityContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			File newFile = new File(dir + "/" + data.getExtras().getString("User Text"));
			// An existing name is refused rather than overwritten. This activity stays open, so
			// the analysis can be started again with another name.
			if(newFile.exists())
			{
				G.myToast.setText("Warning: A file with that name already exists.");
				G.myToast.show();
				return;
			}
			
			OutputStream outputStream = null;

			try
			{
				outputStream = new FileOutputStream(newFile);
			}
			catch (FileNotFoundException e)
			{
				G.myToast.setText("Warning: The file could not be created.");
				G.myToast.show();
				return;
			}

			// The stream is opened before the bytes are built, so a name that cannot be created
			// fails before Util.createTelcordiaFile_BiDi runs.
			byte[] fileData = Util.createTelcordiaFile_BiDi();

			try
			{
				outputStream.write(fileData);
			}
			catch (IOException e)
			{
				G.myToast.setText("Warning: The file could not be written.");
				G.myToast.show();
				// Closes the stream after a failed write and ignores any close error, since the
				// write error has already been shown.
				try { outputStream.close(); } catch (IOException e2) {}
				return;
			}

			try
			{
				outputStream.close();
			}
			catch (IOException e)
			{
				G.myToast.setText("Warning: The file could not be closed.");
				G.myToast.show();
				return;
			}
			
			// Dual display and its bidirectional mode are turned on only after the file is written
			// and closed.
			G.DualTraceEnabled = true;
			G.DualTraceIsBidi = true;
			OTDR.UpdateDisplay_Graph();
			OTDR.UpdateDisplay_Events();
			
			G.myToast.setText("File saved successfully!");
			G.myToast.show();
			finish();
			
			return;
		}
		else if(thisRequestCode == D.REQUEST_FILE_RENAME)
		{
			if(resultCode == RESULT_OK)
			{
				File dir = G.MainActivityContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
				File oldFile = new File(dir + "/" + ContextMenuFileName);
				File newFile = new File(dir + "/" + data.getExtras().getString("User Text"));
				// renameTo reports only success or failure, hence the generic message.
				boolean Success = oldFile.renameTo(newFile);
				
				if(!Success)
				{
					G.myToast.setText("Rename failed: No reason provided by system.");
					G.myToast.show();
				}
				else
				{
					// clear the file list and reload it
					FileListArray.clear();
					
					// display list of .bmp files available
					if(flag == 3)
					{
						int num = 0;
						dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
						File[] dirContents = dir.listFiles();
						String str;
						
						if (dirContents.length > 0)
						{
							for (File file : dirContents)
							{
								str = file.getName();
								
								if (str.endsWith("bmp") && !(str.equals("CURRENT_SCOPE_IMAGE.bmp")))
				    			{
				    				FileListArray.add(str);
				    				num++;
				    			}
							}
						}
					}
					// display list of .bin files available
					else if(flag == 2)
					{
						int num = 0;
						dir = getExternalFilesDir(null);
						File[] dirContents = dir.listFiles();
						String str;
						
						if (dirContents.length > 0)
						{
							for (File file : dirContents)
							{
								str = file.getName();
								
								if (str.endsWith("bin"))
				    			{
				    				FileListArray.add(str);
				    				num++;
				    			}
							}
						}
						
						if(num == 0)
							FileListArray.add("No upgrade files found. Please make sure you've placed the upgrade file in the following directory\n\n" + getExternalFilesDir(null).toString());
					}
					else
					{
						dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
						File[] dirContents = dir.listFiles();
						
						if (dirContents.length > 0)
						{
							for (File file : dirContents)
							{
								String str = file.getName();
								
								if (str.endsWith("sor"))
				    			{
				    				FileListArray.add(str);
				    			}
							}
						}
					}
				}
			}
		}
		else if(thisRequestCode == D.REQUEST_DELETE_CONFIRMATION)
		{
			if(resultCode == RESULT_OK)
			{
				File dir = G.MainActivityContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
				File oldFile = new File(dir + "/" + ContextMenuFileName);
				// The result of delete is not checked; the list reload below shows whether the
				// file is gone.
				oldFile.delete();
				
				// clear the file list and reload it
				FileListArray.clear();
				
				// display list of .bmp files available
				if(flag == 3)
				{
					int num = 0;
					dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
					File[] dirContents = dir.listFiles();
					String str;
					
					if (dirContents.length > 0)
					{
						for (File file : dirContents)
						{
							str = file.getName();
							
							if (str.endsWith("bmp") && !(str.equals("CURRENT_SCOPE_IMAGE.bmp")))
			    			{
			    				FileListArray.add(str);
			    				num++;
			    			}
						}
					}
				}
				// display list of .bin files available
				else if(flag == 2)
				{
					int num = 0;
					dir = getExternalFilesDir(null);
					File[] dirContents = dir.listFiles();
					String str;
					
					if (dirContents.length > 0)
					{
						for (File file : dirContents)
						{
							str = file.getName();
							
							if (str.endsWith("bin"))
			    			{
			    				FileListArray.add(str);
			    				num++;
			    			}
						}
					}
					
					if(num == 0)
						FileListArray.add("No upgrade files found. Please make sure you've placed the upgrade file in the following directory\n\n" + getExternalFilesDir(null).toString());
				}
				else
				{
					dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
					File[] dirContents = dir.listFiles();
					
					if (dirContents.length > 0)
					{
						for (File file : dirContents)
						{
							String str = file.getName();
							
							if (str.endsWith("sor"))
			    			{
			    				FileListArray.add(str);
			    			}
						}
					}
				}
			}
		}
		else if(thisRequestCode == D.REQUEST_FILE_EDITNOTES)
		{
			if(resultCode == RESULT_OK)
			{
				// The on-screen trace is held here while G.OTDR temporarily takes the loaded file.
				// Its notes are replaced, the old file is deleted and rewritten under the same
				// name, and the held trace is put back only after the save call.
				OTDR_State OTDR_TempOTDR = G.OTDR;
				
				File dir = G.MainActivityContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
				String thisFilePath = dir + "/" + ContextMenuFileName;
				
				G.OTDR = (OTDR_State)Util.loadFile(thisFilePath);
				
				G.OTDR.commentsForSave = data.getExtras().getString("User Text");

				File thisFile = new File(thisFilePath);
				thisFile.delete();
				
				Util.SaveOTDRFileAsTelcordiaSR4731(dir, ContextMenuFileName);
				G.OTDR = OTDR_TempOTDR;
			}
		}
	}
}
