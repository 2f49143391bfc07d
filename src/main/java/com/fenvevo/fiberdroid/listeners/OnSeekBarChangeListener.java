/*
 * Rewrites a threshold dialog's label as its seek bar moves. The bar is matched by reference
 * against four stored seek bars, and each label adds a fixed offset to the progress value. Touch
 * start and touch stop are ignored.
 */
package com.fenvevo.fiberdroid.listeners;

import android.widget.SeekBar;

import com.fenvevo.fiberdroid.global.G;

public class OnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

	@Override
	public void onProgressChanged(SeekBar seekBar,  int progress, boolean fromUser) {

        // Bars are compared with ==, so a seek bar that is not one of the four stored ones leaves
        // every label unchanged.
        if(seekBar == G.ViewID_EventLossThresholdDialog_SeekBar) {
            // The division by 100.0f is float division: progress 40 gives (40+10)/100 = 0.5, shown
            // as "0.5", and progress 0 gives 0.1 dB.
            G.ViewID_EventLossThresholdDialog_Text.setText("Splice must be < " + Float.toString((progress+10)/100.0f) + " dB");
        } else if(seekBar == G.ViewID_EventORLThresholdDialog_SeekBar) {
            // The offset makes progress 0 read "-25 dB" and progress 10 read "-35 dB".
            G.ViewID_EventORLThresholdDialog_Text.setText("ORL must be < -" + Integer.toString(progress+25) + " dB");
        } else if(seekBar == G.ViewID_EventEOFThresholdDialog_SeekBar) {
            // Progress 0 reads as 3 dB, so the label never shows a value below 3.
            G.ViewID_EventEOFThresholdDialog_Text.setText("End of fiber at > " + Integer.toString(progress+3) + " dB loss");
        } else if(seekBar == G.ViewID_EventLinkThresholdDialog_SeekBar) {
            G.ViewID_EventLinkThresholdDialog_Text.setText("Link loss must be < " + Integer.toString(progress+3) + " dB");
        } 

		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
		
	}

}
