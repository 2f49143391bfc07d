/*
 * Supplies a list of images, one per Icon, each row an ImageView showing the drawable whose id the
 * icon carries. Rows are recycled when the list passes one back, and refresh swaps the backing
 * list before asking for a redraw.
 */
package com.fenvevo.fiberdroid.arrayAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.fenvevo.fiberdroid.R;
import com.fenvevo.fiberdroid.types.Icon;

import java.util.ArrayList;
import java.util.List;

public class IconArrayAdapter extends ArrayAdapter<Icon>
{
	private List<Icon> icons = new ArrayList<Icon>();
	private Context context;
	
	private ImageView iconIcon;
	
	public IconArrayAdapter(Context context, int textViewResourceId, List<Icon> objects)
	{
		super(context, textViewResourceId, objects);
		this.context = context;
		this.icons = objects;
	}
	
	public int getCount()
	{
		return(icons.size());
	}
	
	public Icon getItem(int index)
	{
		return (icons.get(index));
	}
	
	public void refresh(List<Icon> objects)
	{
		this.icons = objects;
		this.notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		if(row == null)
		{
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passing parent with false gives the row the list's layout parameters without
			// attaching it, which the list does itself.
			row = inflater.inflate(R.layout.icon_list_item, parent, false);
		}
		
		Icon icon = getItem(position);
		this.iconIcon		= (ImageView)	row.findViewById(R.id.icon_icon);
		// The icon's resourceId is resolved through the constructor's context, so it must name a
		// drawable there.
		this.iconIcon.setImageDrawable(context.getResources().getDrawable(icon.resourceId));
		return row;
	}
	
}
