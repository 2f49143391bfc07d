/*
 * Sends long presses on the scrolling button list to an empty start/stop handler. Every long press
 * returns false, so none is reported as consumed.
 */
package com.fenvevo.fiberdroid.listeners;

import android.view.View;
import android.widget.AdapterView;

import com.fenvevo.fiberdroid.global.G;

public class OnItemLongClickListener implements AdapterView.OnItemLongClickListener {

    public boolean onItemLongClick(AdapterView<?> parent, final View v, int position,
            long id) {
    	
    	// Any item in the button list triggers this, not only the start/stop button.
    	if (parent.equals(G.ViewID_OTDRScrollingButtonList)) {
    		Button_StartStop_LongClicked();
    	}
    	
    	return false;
    	
    }
    
    private void Button_StartStop_LongClicked() {
    	//
    	// Long click for Start/Stop Button
    	//
    }
}
