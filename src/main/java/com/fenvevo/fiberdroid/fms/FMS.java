/*
 * Activity that shows the files in the app's own external Downloads directory as a table. onCreate
 * refills the static fileList with a header row followed by one row per file, turning each file's
 * modification date and size into strings. It then binds the list to a FileArrayAdapter. The
 * adapter keeps a reference to that same list and, for each row, fills the name, date, type, size
 * and wavelength cells and shades them, with a separate colour for the header.
 */
package com.fenvevo.fiberdroid.fms;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvevo.fiberdroid.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FMS extends Activity
{
	private static ListView fileListView;
	private static FileArrayAdapter adapter;
	/**
	 * Static and shared across activity instances; onCreate clears it first so that reopening the
	 * screen does not duplicate rows.
	 */
	private static List<FileListElement> fileList = new ArrayList<FileListElement>();
	
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fms);
        
        // Obtain the file icon
        getApplication().getResources().getDrawable(R.drawable.fileicon);
        
        // populate the file list
		fileList.clear();
		// Row 0 is the column header; getView relies on position 0 being this row when it picks
		// the darker colour.
		fileList.add(new FileListElement(
				"Name", "Date", "Type", "Size", "WL", null));
			
		// List all files in the app's downloads directory
		File directory;
		directory = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		// No storage (no directory) or a failed listing lists nothing.
		File[] files = (directory == null) ? null : directory.listFiles();
		
		if (files != null && files.length > 0)
		{
			for (File f : files)
        	{	
	        	String nameString = f.getName();
	        	
	        	long dateraw = f.lastModified();
	        	Date filedate = new Date(dateraw);
	        	
	        	// Date.getYear counts from 1900, so 2023 gives 123 and then 23; years 2000 to 2009
	        	// print as a single digit, for example 2005 gives 5.
	        	int year = filedate.getYear() - 100;	// two-digit year since 2000
	        	// getMonth is zero-based, hence the +1; month and day are padded to two digits, so
	        	// March 7 becomes 03/07.
	        	String monthstr = Integer.toString(filedate.getMonth() + 1);
	        	if (filedate.getMonth() + 1 < 10) monthstr = ("0" + monthstr);
	        	String datestr = Integer.toString(filedate.getDate());
	        	if (filedate.getDate() < 10) datestr = ("0" + datestr);
	        	String dateString = (monthstr + "/" + datestr + "/" + (Integer.toString(year)));
				
	        	// Size Calculation
	        	long size = f.length();
	        	String sizeString;
	        	Long.toString(f.length());
	        	// Uses decimal units with integer division: 1,500,000 bytes shows as 1 MB, 999,999
	        	// as 999 KB and 999 as 999 B.
	        	if (size >= 1000000)
	        		sizeString = (Long.toString(size / 1000000) + " MB");
	        	else if (size >= 1000)
	        		sizeString = (Long.toString(size / 1000) + " KB");
	        	else
	        		sizeString = (Long.toString(size) + " B");
	        	
				// The type column always reads OTDR and the wavelength column stays blank; the
				// size string goes in the PW slot, matching the header's Size column.
				fileList.add( new FileListElement(
					nameString, dateString, "OTDR", sizeString, "", null));
				
			}
		}
		
		fileListView = ((ListView)findViewById(R.id.FMSListView));
		fileListView.setDivider(null);
		fileListView.setDividerHeight(0);
		// The adapter is handed fileList itself, so later changes to that list change what the
		// list view shows.
		adapter = new FileArrayAdapter(getApplicationContext(), R.layout.icon_list_item, fileList);
		fileListView.setAdapter(adapter);
	        
        getWindow().setWindowAnimations(android.R.style.Animation_Toast);
        
	}


	// The File List Element class
	// This class handles the information for each
	// element in the file list
	public class FileListElement
	{
		public String filename;
		public String date;
		public String range;
		public String PW;
		public String WL;
		public Drawable icon;		
		
		// Constructor
		public FileListElement(String filename, String date, String range, String PW, String WL, Drawable icon)
		{
			this.filename = filename;
			this.date = date;
			this.range = range;
			this.PW = PW;
			this.WL = WL;
			this.icon = icon;
		}
		
	}
	
	// The Array Adapter class
	// This class handles the actual listing operation
	public class FileArrayAdapter extends ArrayAdapter<FileListElement>
	{
		private TextView name;
		private TextView date;
		private TextView range;
		private TextView pw;
		private TextView wl;
		private ImageView icon;
		
		private Context context;
		private List<FileListElement> files = new ArrayList<FileListElement>();
		
		// Constructor
		public FileArrayAdapter(Context context, int textViewResourceId, List<FileListElement> objects)
		{
			super(context, textViewResourceId, objects);
			this.context = context;
			// files is the caller's list object, not a copy; getCount and getItem read it
			// directly.
			this.files = objects;
		}
		
		public int getCount() 
		{
			return this.files.size();
		}
 
		public FileListElement getItem(int index) 
		{
			return this.files.get(index);
		}
 
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// Create the View from the Layout Inflater
			View row = convertView;
			// A recycled row is reused as it is; only a missing row is inflated from
			// fms_list_item.
			if (row == null) 
			{
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.fms_list_item, parent, false);
			}
			
			// Initialize References to Various Screen Components
			name = (TextView)row.findViewById(R.id.fmsItemName);
			date = (TextView)row.findViewById(R.id.fmsItemDate);
			range = (TextView)row.findViewById(R.id.fmsItemRange);
			pw = (TextView)row.findViewById(R.id.fmsItemPulseWidth);
			wl = (TextView)row.findViewById(R.id.fmsItemWavelength);
			icon = (ImageView)row.findViewById(R.id.fmsItemIcon);
			
			// Get a Reference to the Current File Profile Object
			final FileListElement file = getItem(position);
			
			// Fill in Each Element of the Row
			name.setText(file.filename);
			date.setText(file.date);
			range.setText(file.range);
			pw.setText(file.PW);
			wl.setText(file.WL);
			icon.setImageDrawable(file.icon);
			
			// Apply Background Color Based on Current Row Number
			final int RowBackColor ;
			// The header row is dark grey, and data rows alternate light blue at even positions
			// and light grey at odd ones, so row 1 is grey and row 2 blue.
			if (position == 0)
				RowBackColor = Color.rgb(170, 170, 170);
			else
				RowBackColor = ((position % 2 == 0) ? Color.rgb(204, 204, 255): Color.rgb(204, 204, 204));
			// The icon cell keeps its own background.
			name.setBackgroundColor(RowBackColor);
			date.setBackgroundColor(RowBackColor);
			range.setBackgroundColor(RowBackColor);
			pw.setBackgroundColor(RowBackColor);
			wl.setBackgroundColor(RowBackColor);
			
			return row;
		}
	}
	
	
}
