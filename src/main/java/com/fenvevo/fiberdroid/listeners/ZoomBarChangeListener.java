/*
 * Turns the vertical seek bar's progress into a zoom of 1 to 32 in every mode except live,
 * redrawing and showing the new zoom only when it changes; touching the bar vibrates.
 */
package com.fenvevo.fiberdroid.listeners;

import android.widget.SeekBar;

import com.fenvevo.fiberdroid.activities.OTDR;
import com.fenvevo.fiberdroid.global.D;
import com.fenvevo.fiberdroid.global.G;

public class ZoomBarChangeListener implements SeekBar.OnSeekBarChangeListener
{

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		if (seekBar == G.VSB)
		{
			if (G.Mode == D.MODE_LIVE)
			{
				//do nothing
			}
			else			
			{
				// Divides by 3.125 and rounds: progress 100 gives 32, 50 gives 16, and 0 or 1 give
				// 0, which is raised to 1.
				int CurrentZoom = (int)(progress / 3.125f + 0.5f);
				
				if (CurrentZoom < 1)
				{
					CurrentZoom = 1;
				}
				
				if (CurrentZoom > 32)
				{
					CurrentZoom = 32;
				}				
				
				// Only a real change redraws, so setProgress(0) from the two-finger reset, with
				// zoom already 1, does nothing more.
				if (CurrentZoom != G.OTDR.zoom)
				{
					G.OTDR.zoom = CurrentZoom;
					OTDR.UpdateDisplay_Graph();
					G.myToast.setText("Zoom: " + Integer.toString(G.OTDR.zoom) + "x");
					G.myToast.show();
					G.ViewID_ZoomVal.setText(Integer.toString(G.OTDR.zoom) + "x");
				}
			}					
		}		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		G.vibrator.vibrate(50);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{

	}

}
