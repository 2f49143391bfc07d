/*
 * Supplies the rows of a list that shows event table entries, one row per EventTable_Event. The
 * count and items are read from the events field, which the list constructor sets and refresh
 * replaces before asking the view to redraw. getView reuses a recycled row when given one,
 * otherwise inflates event_list_item, then fills each column from the event and styles the row as
 * a header or a data row.
 */
package com.fenvevo.fiberdroid.arrayAdapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvevo.fiberdroid.R;
import com.fenvevo.fiberdroid.types.EventTable_Event;

import java.util.ArrayList;
import java.util.List;

public class EventArrayAdapter extends ArrayAdapter<EventTable_Event>
{
	/**
	 * Starts empty, so an adapter built with the two-argument constructor reports zero rows until
	 * refresh is called.
	 */
	private List<EventTable_Event> events = new ArrayList<EventTable_Event>();
	private Context context;
	
	/**
	 * These hold the views of whichever row getView bound last; each call overwrites them.
	 */
	private TextView ViewID_Number;
	private ImageView ViewID_PassFail;
	private TextView ViewID_Distance;
	private TextView ViewID_Splice;
	private TextView ViewID_TwoPoint;
	private TextView ViewID_DbPerKm;
	private TextView ViewID_Type;
	private LinearLayout ViewID_EventBaseLayout;
	
	public EventArrayAdapter(Context context, int textViewResourceId)
	{
		super(context, textViewResourceId);
		this.context = context;
	}
	
	public EventArrayAdapter(Context context, int textViewResourceId, List<EventTable_Event> objects)
	{
		super(context, textViewResourceId, objects);
		this.context = context;
		this.events = objects;
	}
	
	public int getCount()
	{
		return(events.size());
	}
	
	public EventTable_Event getItem(int index)
	{
		return(events.get(index));
	}
	
	public void refresh(List<EventTable_Event> objects)
	{
		// notifyDataSetChanged makes the list call getCount and getView again, now against the new
		// list.
		this.events = objects;
		this.notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		if(row == null)
		{
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.event_list_item, parent, false);
		}
		
		// The lookups run on every call, including for a recycled row, because no per-row holder
		// is kept.
		this.ViewID_Number				= (TextView)			row.findViewById(R.id.Event_Number);
		this.ViewID_PassFail			= (ImageView)			row.findViewById(R.id.Event_PassFail);
		this.ViewID_Distance			= (TextView)			row.findViewById(R.id.Event_Distance);
		this.ViewID_Splice				= (TextView)			row.findViewById(R.id.Event_Loss);
		this.ViewID_TwoPoint			= (TextView)			row.findViewById(R.id.Event_TwoPoint);
		this.ViewID_DbPerKm				= (TextView)			row.findViewById(R.id.Event_DbPerKm);
		this.ViewID_Type				= (TextView)			row.findViewById(R.id.Event_Type);
		this.ViewID_EventBaseLayout		= (LinearLayout)		row.findViewById(R.id.EventBaseLayout);
		
		EventTable_Event event = getItem(position);
		this.ViewID_Number.setText(event.Number);
		// A passing event shows the green check mark, any other shows the red X.
		this.ViewID_PassFail.setImageResource(event.Pass ? R.drawable.green_checkmark : R.drawable.red_x);
		this.ViewID_Distance.setText(event.Distance);
		this.ViewID_Splice.setText(event.Splice);
		this.ViewID_TwoPoint.setText(event.TwoPoint);
		this.ViewID_DbPerKm.setText(event.DbPerKm);
		this.ViewID_Type.setText(event.Type);
		
		//Pick out the header row and color the cells and text differently
		if ("#".equals(event.Number))
		{
			this.ViewID_EventBaseLayout.setBackgroundColor(Color.rgb(204, 204, 255));
			this.ViewID_Number.setTypeface(null, Typeface.BOLD);
			this.ViewID_Distance.setTypeface(null, Typeface.BOLD);
			this.ViewID_Splice.setTypeface(null, Typeface.BOLD);
			this.ViewID_TwoPoint.setTypeface(null, Typeface.BOLD);
			this.ViewID_DbPerKm.setTypeface(null, Typeface.BOLD);
			this.ViewID_Type.setTypeface(null, Typeface.BOLD);
		}
		else
		{
			// Recycled rows may come back with header styling, so data rows reset the background
			// and every typeface here; without this a data row could stay bold on the lavender
			// colour.
			this.ViewID_EventBaseLayout.setBackgroundColor(Color.rgb(221, 221, 221));
			this.ViewID_Number.setTypeface(null, Typeface.NORMAL);
			this.ViewID_Distance.setTypeface(null, Typeface.NORMAL);
			this.ViewID_Splice.setTypeface(null, Typeface.NORMAL);
			this.ViewID_TwoPoint.setTypeface(null, Typeface.NORMAL);
			this.ViewID_DbPerKm.setTypeface(null, Typeface.NORMAL);
			this.ViewID_Type.setTypeface(null, Typeface.NORMAL);
		}
		
		return row;
	}
	
}
