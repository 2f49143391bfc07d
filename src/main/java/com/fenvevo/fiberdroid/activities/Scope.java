package com.fenvevo.fiberdroid.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvevo.fiberdroid.R;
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
 * Screen that shows the scope image. It stores itself in G so the static methods below can reach
 * the image view, the progress bar and this activity.
 */
public class Scope extends Activity
{
	//Aspect ratio of the scope image.
	double aspectRatio;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scope);
		// These must be set before Scope_ShowLoadFileDialog runs further down, because that static
		// method starts the file list from G.ScopeActivity.
		G.ScopeActivityContext = this;
		G.ScopeActivity = this;
		
		getWindow().setWindowAnimations(android.R.style.Animation_Toast);
		
		//Set up the button that displays the scope image.
		G.ViewID_ScopeImage = (ImageView)findViewById(R.id.Scope_ScopeImage);
		G.ViewID_ScopeImage.setOnClickListener(G.MyOnClickListener);
		
		//Set up the progress bar
		G.ViewID_ScopeProgress = (ProgressBar)findViewById(R.id.Scope_ProgressBar);
		// Progress values given to this bar must lie in the range 0 to 48000.
		G.ViewID_ScopeProgress.setMax(48000);
		
		//Set up the "Please Wait" message.
		G.ViewID_ScopePleaseWaitMessage = (TextView)findViewById(R.id.Scope_PleaseWait);
		
		//Our action depends on whether we're changing modes, or we're in file-load mode.
		if ((G.Mode == D.MODE_LIVE) || (G.Mode == D.MODE_FILELIVE))
		{
			// Show the image already on disk first, then ask for a fresh one. If no file exists
			// yet, the progress bar stays visible.
			UpdateScopeImage();
			if ((G.commThread != null) && (G.commThread.getStatus() == AsyncTask.Status.RUNNING))
			{
				// The request is queued only while the comm thread runs. Otherwise the screen
				// keeps whatever image is on disk.
				G.commandQueue.add(new BTCommand((byte) 7));			//Get updated scope image if we're in normal mode
			}
		}
		else
		{
			//We're in file load mode.
			if ((G.Mode == D.MODE_LIVE) || (G.Mode == D.MODE_FILELIVE))
			{
				G.myToast.setText("The video scope feature is not available on this instrument!");
				G.myToast.show();
			}
			// The chosen file comes back in onActivityResult with request code 0.
			Scope_ShowLoadFileDialog();
		}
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
	}
	@Override
	synchronized public void onPause()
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
	
	@Override
	//Define the system "back" key
	public void onBackPressed()
	{
		// UpdateScopeImage hides the bar only once an image file exists. Until then Back does
		// nothing, and only the Home menu item leaves.
		if (G.ViewID_ScopeProgress.getVisibility() != View.VISIBLE)		//If the progress bar is visible, we're loading the image or waiting to see what image we want to load.
		{
			finish();
		}
		return;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.scope_menu, menu);
	    return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int errorCode;
		boolean HandledOption = true;				//Only the Home option reports the menu event as consumed.
		//Handle the click on the Home icon. Go back to the main screen.
		if (item.getItemId() == R.id.scope_menu_home)
		{
			finish();
		}
		else
		{
			//Handle the click on the Refresh button. Update the scope image.
			if (item.getItemId() == R.id.scope_menu_refresh)
			{
				// Refresh reuses the image's click handler in G.MyOnClickListener rather than
				// queuing its own command.
				G.ViewID_ScopeImage.performClick();
			}
			//Handle the click on the Save button. Save the scope image to the SD card
			else if (item.getItemId() == R.id.scope_menu_save)
			{
				errorCode = Util.CheckSDState();
				Util.Beep();		//Beep unconditionally.
				if (errorCode == D.ERROR_NONE)		//0 means SD Card is okay.
				{
					// The ID 10 must match onCreateDialog. Android builds the dialog once and then
					// reuses it for this activity.
					showDialog(D.DIALOG_SAVE_SCOPE_FILE);
				}
				else if (errorCode == D.ERROR_SD_SHARED)
				{
					// Each code maps to one message. A code not listed here shows nothing.
					Toast.makeText(this, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Shared), Toast.LENGTH_LONG).show();
				}
				else if (errorCode == D.ERROR_SD_BADREMOVAL)
				{
					Toast.makeText(this, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Bad_Removal), Toast.LENGTH_LONG).show();
				}
				else if (errorCode == D.ERROR_SD_CHECKING)
				{
					Toast.makeText(this, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Checking), Toast.LENGTH_LONG).show();
				}
				else if (errorCode == D.ERROR_SD_NOFS)
				{
					Toast.makeText(this, G.ApplicationContext.getResources().getString(R.string.SDError_Media_NoFS), Toast.LENGTH_LONG).show();
				}
				else if (errorCode == D.ERROR_SD_READONLY)
				{
					Toast.makeText(this, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Read_Only), Toast.LENGTH_LONG).show();
				}
				else if (errorCode == D.ERROR_SD_REMOVED)
				{
					Toast.makeText(this, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Removed), Toast.LENGTH_LONG).show();
				}
				else if (errorCode == D.ERROR_SD_UNMOUNTABLE)
				{
					Toast.makeText(this, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Unmountable), Toast.LENGTH_LONG).show();
				}
				else if (errorCode == D.ERROR_SD_UNMOUNTED)
				{
					Toast.makeText(this, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Unmounted), Toast.LENGTH_LONG).show();
				}
				else if (errorCode == D.ERROR_SD_GENERIC)
				{
					Toast.makeText(this, G.ApplicationContext.getResources().getString(R.string.SDError_Generic), Toast.LENGTH_LONG).show();
				}
			}
			else if (item.getItemId() == R.id.scope_menu_load)
			{
				//If the SD card is okay, then go to the file manager; else, display a message.
				Scope_ShowLoadFileDialog();
			}
			HandledOption = false;
		}
		
		return HandledOption;
	}
	
	
	@Override
	protected Dialog onCreateDialog(int dialogID)
	{
		Dialog dialog = null;
		// Only ID 10 is built. Any other ID returns null.
		if (dialogID == D.DIALOG_SAVE_SCOPE_FILE)
		{
			G.ScopeSaveDialog = new Dialog(this);
			G.ScopeSaveDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			G.ScopeSaveDialog.setContentView(R.layout.save_dialog);
			// Fixed size of 666 by 250 pixels, whatever the screen size.
			G.ScopeSaveDialog.getWindow().setLayout(666, 250);
			TextView notesLabel = (TextView)G.ScopeSaveDialog.findViewById(R.id.FileSaveDialog_NotesLabel);
			EditText notesField = (EditText)G.ScopeSaveDialog.findViewById(R.id.FileSaveDialog_FileNotes);
			// The shared save layout has a notes field, which a scope image does not use.
			notesLabel.setVisibility(View.GONE);
			notesField.setVisibility(View.GONE);
			
			G.ViewID_ScopeSaveDialog_Cancel			= (Button)G.ScopeSaveDialog.findViewById(R.id.FileSaveDialog_Cancel);
			G.ViewID_ScopeSaveDialog_Save			= (Button)G.ScopeSaveDialog.findViewById(R.id.FileSaveDialog_Save);
			
			// Both buttons go to the shared listener. It tells them apart by the G fields set just
			// above.
			G.ViewID_ScopeSaveDialog_Cancel.setOnClickListener(G.MyOnClickListener);
			G.ViewID_ScopeSaveDialog_Save.setOnClickListener(G.MyOnClickListener);
			
			dialog = G.ScopeSaveDialog;
		}
		return dialog;
	}
	
	
	//=====Handlers for Intents We Start=====
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		String FullPath, Name;
		
		// Request code 0 matches the startActivityForResult call in Scope_ShowLoadFileDialog.
		if (requestCode == D.REQUEST_FILE_LOAD)
		{
			if (resultCode == Activity.RESULT_OK)	//If we loaded the file
			{
				FullPath		= data.getExtras().getString("FullPath");
				Name			= data.getExtras().getString("Name");
				// This is the same fixed file that UpdateScopeImage reads. Each load overwrites
				// it.
				File destFile	= new File(G.MainActivityContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "CURRENT_SCOPE_IMAGE.bmp");
				File sourceFile	= new File(FullPath);
				
				//Copy the file to the "current" location.
				InputStream		input = null;
				OutputStream	output;
				try
				{
					input	= new FileInputStream(sourceFile);
					output	= new FileOutputStream(destFile);
				}
				catch (FileNotFoundException e)
				{
					// If either file cannot be opened, leave quietly and keep the current image.
					try { if (input != null) input.close(); } catch (IOException e2) {}
					return;
				}
				// The whole file is read into one buffer sized from its length.
				byte[] filedata  = new byte[(int)sourceFile.length()];
				try
				{
					input.read(filedata);
					output.write(filedata);
					input.close();
					output.close();
				}
				catch (IOException e)
				{
					try { input.close(); output.close(); } catch (IOException e2) {}
					G.myToast.setText("Error: File could not be read");
					G.myToast.show();
					return;
				}
				
				// A file that is no image shows nothing and says so.
				if (UpdateScopeImage()) G.myToast.setText("Loaded File: " + Name);
				else G.myToast.setText("Error: File format not recognized");
				G.myToast.show();
			}
			else
			{
				// On cancel, leave only in file mode or when the scope is not enabled. Otherwise
				// stay on the current image.
				if ((G.Mode == D.MODE_FILEVIEW) || (G.OTDR.flags.ScopeEnabled == false))		//If we canceled out of the file dialog, then exit.
				{
					finish();
				}
			}
		}
	}
	
	
	//=====Custom Methods=====
	/** Returns false when the image file is there but can't be decoded. */
	public static boolean UpdateScopeImage()
	{
		if (G.MainActivityContext != null)
		{
			File scopeFile = new File(G.MainActivityContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "CURRENT_SCOPE_IMAGE.bmp");
			if (scopeFile.exists())
			{
				//Flip the image
				Bitmap scopeBMP = BitmapFactory.decodeFile(scopeFile.getAbsolutePath());
				if (scopeBMP == null) return false;
				Matrix m = new Matrix();
				// Mirror top to bottom. For example, row 0 of a 480-row image becomes row 479.
				m.preScale(1, -1);
				// Filtering is off because the scale is an exact mirror and needs no smoothing.
				Bitmap flippedBMP = Bitmap.createBitmap(scopeBMP, 0, 0, scopeBMP.getWidth(), scopeBMP.getHeight(), m, false);
				
				G.ViewID_ScopeImage.setImageBitmap(flippedBMP);
				
				// Weight 0 with MATCH_PARENT in both directions, so the image fills the layout
				// over the other views.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0);
				G.ViewID_ScopeImage.setLayoutParams(lp);		//Make the ImageView Overlap & Cover the Layout
				
				G.ViewID_ScopeProgress.setVisibility(View.INVISIBLE);				//Make the progress bar Invisible
			}
		}
		return true;
	}
	
	
	/**
	 * Static so it can be called from elsewhere. It relies on G.ScopeActivity, so a Scope instance
	 * must already have been created.
	 */
	public static void Scope_ShowLoadFileDialog()
	{
		int errorCode = Util.CheckSDState();
		Util.Beep();
		if (errorCode == D.ERROR_NONE)
		{
			Intent LoadFileIntent = new Intent(G.ScopeActivityContext, FileList.class);
			// The two flags are separate bits, so adding them gives the same value as OR.
			LoadFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION + Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			G.ScopeActivity.startActivityForResult(LoadFileIntent, D.REQUEST_FILE_LOAD);
		}
		else if (errorCode == D.ERROR_SD_SHARED)
		{
			// Messages here use G.MainActivity as context (this method is static).
			Toast.makeText(G.MainActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Shared), Toast.LENGTH_LONG).show();
		}
		else if (errorCode == D.ERROR_SD_BADREMOVAL)
		{
			Toast.makeText(G.MainActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Bad_Removal), Toast.LENGTH_LONG).show();
		}
		else if (errorCode == D.ERROR_SD_CHECKING)
		{
			Toast.makeText(G.MainActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Checking), Toast.LENGTH_LONG).show();
		}
		else if (errorCode == D.ERROR_SD_NOFS)
		{
			Toast.makeText(G.MainActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_NoFS), Toast.LENGTH_LONG).show();
		}
		else if (errorCode == D.ERROR_SD_READONLY)
		{
			Toast.makeText(G.MainActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Read_Only), Toast.LENGTH_LONG).show();
		}
		else if (errorCode == D.ERROR_SD_REMOVED)
		{
			Toast.makeText(G.MainActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Removed), Toast.LENGTH_LONG).show();
		}
		else if (errorCode == D.ERROR_SD_UNMOUNTABLE)
		{
			Toast.makeText(G.MainActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Unmountable), Toast.LENGTH_LONG).show();
		}
		else if (errorCode == D.ERROR_SD_UNMOUNTED)
		{
			Toast.makeText(G.MainActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Unmounted), Toast.LENGTH_LONG).show();
		}
		else if (errorCode == D.ERROR_SD_GENERIC)
		{
			Toast.makeText(G.MainActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Generic), Toast.LENGTH_LONG).show();
		}
	}
	
}
