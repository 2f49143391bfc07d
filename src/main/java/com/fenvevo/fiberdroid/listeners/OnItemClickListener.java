/*
 * Routes taps from two adapter views to instrument and display actions. Taps on the scrolling
 * button list are matched by item id to one public static handler per button, so the handlers can
 * also be called without a listener instance. Taps on the scrolling event list either flip the
 * info page or move a cursor to the tapped event. Most handlers branch on G.Mode: the file-view
 * modes change cursor, icon or loss state locally and redraw the graph, while live mode queues
 * BTCommand objects on G.commandQueue. The save, load and compare handlers first check storage
 * with Util.CheckSDState and show one toast for each error code.
 */
package com.fenvevo.fiberdroid.listeners;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.fenvevo.fiberdroid.R;
import com.fenvevo.fiberdroid.activities.FileList;
import com.fenvevo.fiberdroid.activities.OTDR;
import com.fenvevo.fiberdroid.arrayAdapters.IconArrayAdapter;
import com.fenvevo.fiberdroid.bluetooth.BTCommand;
import com.fenvevo.fiberdroid.general.Util;
import com.fenvevo.fiberdroid.global.D;
import com.fenvevo.fiberdroid.global.G;
import com.fenvevo.fiberdroid.types.EventTable_Event;
import com.fenvevo.fiberdroid.types.Icon;

public class OnItemClickListener implements AdapterView.OnItemClickListener {

    public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {

    	// The parent is matched with equals against two stored view references, so taps from any
    	// other adapter view fall through and do nothing.
    	if (parent.equals(G.ViewID_OTDRScrollingButtonList)) {

    		// The button branch dispatches on id, not position, and compares it with the
    		// D.ICONORDER_* constants; an id matching none of them is ignored.
    		if (id == D.ICONORDER_STARTSTOP) {
    			Button_StartStop_Clicked();
    		} else if (id == D.ICONORDER_CURSOR) {
    			Button_AB_Clicked();
    		} else if (id == D.ICONORDER_LASER) {
    			Button_Laser_Clicked();
    		} else if (id == D.ICONORDER_RANGE) {
    			Button_Range_Clicked();
    		} else if (id == D.ICONORDER_PW) {
    			Button_PulseWidth_Clicked();
    		} else if (id == D.ICONORDER_AVG) {
    			Button_Average_Clicked();
    		} else if (id == D.ICONORDER_IOR) {
    			Button_IOR_Clicked();
    		} else if (id == D.ICONORDER_SAVE) {
    			Button_SaveFile_Clicked();
    		} else if (id == D.ICONORDER_LOAD) {
    			Button_LoadFile_Clicked();
    		} else if (id == D.ICONORDER_COMPARE) {
    			Button_Compare_Clicked();
    		} else if (id == D.ICONORDER_LOSS) {
    			Button_Loss_Clicked();
    		}
    	} else if (parent.equals(G.ViewID_OTDRScrollingEventList)) {
    		// The event row with id 0 is handled apart from real events: it shows the flipper's
    		// next page instead of moving a cursor, and only in live mode does it also queue
    		// command 64.
    		if (id == 0) {
    			G.ViewID_InfoEventPageFlipper.showNext();
    			
    			if (G.Mode == D.MODE_LIVE) {
    		  		G.commandQueue.add(new BTCommand((byte) 64));
    			}
    	          
    		} else {
    			Util.Beep();
    			// The item is fetched by position, so position must index
    			// G.EventListArrayAdapter's items.
    			EventTable_Event Event = G.EventListArrayAdapter.getItem(position);
    			// Move the cursor of the wavescreen to this location
    			if (G.Mode == D.MODE_FILEVIEW || G.Mode == D.MODE_FILELIVE) {
    				// In both file modes the cursor is set locally from the event's distance, and
    				// nothing is sent to the instrument.
    				Util.SetCursor(Event.DistanceInKm);
    			
    			} else {
    			
	    			byte payload[] = new byte[2];
	    			
	    			// In any other mode the distance is turned into a sample index on the primary
	    			// trace, because the instrument is sent an index rather than a distance.
	    			int samplenumber = Util.getIndexFromDistanceInKm_nonA(Event.DistanceInKm, D.PRIMARY_TRACE); 
	    			
	    			// The payload is big-endian, high byte first: sample 1000 (0x03E8) gives
	    			// payload[0] = 0x03 and payload[1] = 0xE8. Only the low 16 bits of the index
	    			// are sent.
	    			payload[1] = (byte)(samplenumber & 255);
	    			payload[0] = (byte)(samplenumber >> 8);
	    			
	    			// Command 92 carries the two-byte index and is queued before command 64, so
	    			// the two are added in that order.
	    			G.commandQueue.add(new BTCommand((byte) 92,payload));
	    			
	    			G.commandQueue.add(new BTCommand((byte) 64));
    			}
    		}
    	
    	}
    }
    
    
 
    /**
     * A scan mode other than these three starts nothing.
     */
    public static void Button_StartStop_Clicked() {
    	// Start/Stop Scan
		if (G.OTDRScanMode == D.SCANMODE_EXPERT) {
			Util.StartNormalScan();
		} else if (G.OTDRScanMode == D.SCANMODE_AUTO) {
			Util.StartAutoScan();
		} else if (G.OTDRScanMode == D.SCANMODE_CONSTRUCTION) {
			Util.StartConstructionScan();
		}
    }
    
   
    
    public static void Button_AB_Clicked() {
    	// Swap cursor
    	Util.Beep();
    	
		// In file modes the swap is done locally. In any other mode only command 98 is queued, and
		// cursorActive is not changed here.
		if ((G.Mode == D.MODE_FILEVIEW) || (G.Mode == D.MODE_FILELIVE)) {
			if (G.OTDR.cursorActive == D.CURSOR_A) {
				// The cursor icon is replaced in place by removing it and re-adding at the same
				// slot, so the icon list keeps its length and order. If cursorActive is neither A
				// nor B, the icon stays but the refresh and redraw still run.
				G.OTDRIconList.remove(D.ICONORDER_CURSOR);
				G.OTDRIconList.add(D.ICONORDER_CURSOR,new Icon(R.drawable.cursor_b2));
				G.OTDR.cursorActive = D.CURSOR_B;
				} 
			else if (G.OTDR.cursorActive == D.CURSOR_B) {
				G.OTDRIconList.remove(D.ICONORDER_CURSOR);
				G.OTDRIconList.add(D.ICONORDER_CURSOR,new Icon(R.drawable.cursor_a2));
				G.OTDR.cursorActive = D.CURSOR_A;
			}
			
			// Now refresh Icons
			((IconArrayAdapter)G.IconListView.getAdapter()).refresh(G.OTDRIconList);
			
			// If arrow buttons active, indicate which cursor is selected
			if (G.ArrowButtonControls == D.ARROWCONTROLS_CURSOR) {
				// The nub image is updated only while the arrow buttons drive the cursor, so it
				// always names the active cursor.
				if (G.OTDR.cursorActive == D.CURSOR_A) {
					G.ViewID_Nub.setImageDrawable(G.ApplicationContext.getResources().getDrawable(R.drawable.ac_a));
				} else if (G.OTDR.cursorActive == D.CURSOR_B) {
					G.ViewID_Nub.setImageDrawable(G.ApplicationContext.getResources().getDrawable(R.drawable.ac_b));
				}

			}
		
			// update graph
			OTDR.UpdateDisplay_Graph();
			
		} else {
			// Ask the instrument to swap cursors
    	  	G.commandQueue.add(new BTCommand((byte) 98));
		}
    
    }
    
    /**
     * Laser, Range, PulseWidth and Average all follow this shape and differ only in the command
     * byte. From a file mode they switch to live only when G.commThread exists and reports
     * RUNNING. They set G.Mode before queuing the button's command (107 here) and then command 2,
     * and then force the measurement view. In any other mode only the button's command is queued.
     */
    public static void Button_Laser_Clicked() {
    	Util.Beep();
		if ((G.Mode == D.MODE_FILEVIEW) || (G.Mode == D.MODE_FILELIVE)) {
			if (G.commThread != null) {
				// AsyncTask.Status.RUNNING is the only accepted status; PENDING or FINISHED gives
				// the same toast as a null thread.
				if (G.commThread.getStatus() == AsyncTask.Status.RUNNING) {										
						// The mode is switched before anything is queued, so any code reading
						// G.Mode after this handler sees live mode once the commands are on the
						// queue.
						G.Mode = D.MODE_LIVE;
		            	G.myToast.setText("View: Live");
		            	G.myToast.show();
		            	G.commandQueue.add(new BTCommand((byte) 107));
		            	G.commandQueue.add(new BTCommand((byte) 2));
		            	Util.ForceMeasurementAndParameterView();
				} else {
					Util.Beep();
			    	G.myToast.setText("Not connected to an instrument...");
			    	G.myToast.show();				
				}
			} else {
		    	G.myToast.setText("Not connected to an instrument...");
		    	G.myToast.show();		
			}
			
		} else {
			G.commandQueue.add(new BTCommand((byte) 107));
	    	Util.ForceMeasurementAndParameterView();
		}
		
    }
   
    /**
     * Same flow as Button_Laser_Clicked, with command 106 in place of 107.
     */
    public static void Button_Range_Clicked() {
    	Util.Beep();
		if ((G.Mode == D.MODE_FILEVIEW) || (G.Mode == D.MODE_FILELIVE)) {
			if (G.commThread != null) {
				if (G.commThread.getStatus() == AsyncTask.Status.RUNNING) {										
						G.Mode = D.MODE_LIVE;
		            	G.myToast.setText("View: Live");
		            	G.myToast.show();
		            	G.commandQueue.add(new BTCommand((byte) 106));
		            	G.commandQueue.add(new BTCommand((byte) 2));
		            	Util.ForceMeasurementAndParameterView();
				} else {
					Util.Beep();
			    	G.myToast.setText("Not connected to an instrument...");
			    	G.myToast.show();				
				}
			} else {
				Util.Beep();
		    	G.myToast.setText("Not connected to an instrument...");
		    	G.myToast.show();		
			}
			
		} else {
			G.commandQueue.add(new BTCommand((byte) 106));
	    	Util.ForceMeasurementAndParameterView();		
		}
    
    }
    /**
     * Same flow as Button_Laser_Clicked, with command 108.
     */
    public static void Button_PulseWidth_Clicked() {
    	Util.Beep();
		if ((G.Mode == D.MODE_FILEVIEW) || (G.Mode == D.MODE_FILELIVE)) {
			if (G.commThread != null) {
				if (G.commThread.getStatus() == AsyncTask.Status.RUNNING) {										
						G.Mode = D.MODE_LIVE;
		            	G.myToast.setText("View: Live");
		            	G.myToast.show();
		            	G.commandQueue.add(new BTCommand((byte) 108));
		            	G.commandQueue.add(new BTCommand((byte) 2));
		            	Util.ForceMeasurementAndParameterView();
				} else {
					Util.Beep();
			    	G.myToast.setText("Not connected to an instrument...");
			    	G.myToast.show();				
				}
			} else {
		    	G.myToast.setText("Not connected to an instrument...");
		    	G.myToast.show();		
			}
			
		} else {
			G.commandQueue.add(new BTCommand((byte) 108));
	    	Util.ForceMeasurementAndParameterView();

		}
    }
    /**
     * Same flow as Button_Laser_Clicked, with command 109.
     */
    public static void Button_Average_Clicked() {
    	Util.Beep();
		if ((G.Mode == D.MODE_FILEVIEW) || (G.Mode == D.MODE_FILELIVE)) {
			if (G.commThread != null) {
				if (G.commThread.getStatus() == AsyncTask.Status.RUNNING) {										
						G.Mode = D.MODE_LIVE;
		            	G.myToast.setText("View: Live");
		            	G.myToast.show();
		            	G.commandQueue.add(new BTCommand((byte) 109));
		            	G.commandQueue.add(new BTCommand((byte) 2));
		            	Util.ForceMeasurementAndParameterView();
				} else {
					Util.Beep();
			    	G.myToast.setText("Not connected to an instrument...");
			    	G.myToast.show();				
				}
			} else {
				Util.Beep();
		    	G.myToast.setText("Not connected to an instrument...");
		    	G.myToast.show();		
			}
			
		} else {
			G.commandQueue.add(new BTCommand((byte) 109));
	    	Util.ForceMeasurementAndParameterView();
		}
    }
    /**
     * Unlike the four handlers above, this one does no connection check: any mode other than the
     * two file modes opens the IOR dialog directly.
     */
    public static void Button_IOR_Clicked() {
    	Util.Beep();
		if (G.Mode == D.MODE_FILEVIEW) {
			G.myToast.setText("Not connected to an instrument...");
	    	G.myToast.show();
		} else if (G.Mode == D.MODE_FILELIVE) {
			G.myToast.setText("Cannot change IOR of saved file...");
			G.myToast.show();		
		} else {
			G.OTDRActivity.showDialog(D.DIALOG_CHANGE_IOR);
		}
		
    }
    /**
     * Storage state is read before the beep. Only ERROR_NONE opens the save dialog, and in live
     * mode command 3 is queued first. An error code not listed here gives no feedback at all.
     */
    public static void Button_SaveFile_Clicked() {
    	int state = Util.CheckSDState();
    	Util.Beep();
    	if (state == D.ERROR_NONE) {
    		if (G.Mode == D.MODE_LIVE) {
    			G.commandQueue.add(new BTCommand((byte) 3));
    		}
    		G.OTDRActivity.showDialog(D.DIALOG_SAVE_OTDR_FILE);
    	} else if (state == D.ERROR_SD_SHARED) {
    		 Toast.makeText(G.OTDRActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Shared), Toast.LENGTH_LONG).show();
    	} else if (state == D.ERROR_SD_BADREMOVAL) {
    		Toast.makeText(G.OTDRActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Bad_Removal), Toast.LENGTH_LONG).show();
    	} else if (state == D.ERROR_SD_CHECKING) {
    		Toast.makeText(G.OTDRActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Checking), Toast.LENGTH_LONG).show();
    	} else if (state == D.ERROR_SD_NOFS) {
    		Toast.makeText(G.OTDRActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_NoFS), Toast.LENGTH_LONG).show();
    	} else if (state == D.ERROR_SD_READONLY) {
    		Toast.makeText(G.OTDRActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Read_Only), Toast.LENGTH_LONG).show();
    	} else if (state == D.ERROR_SD_REMOVED) {
    		Toast.makeText(G.OTDRActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Removed), Toast.LENGTH_LONG).show();
    	} else if (state == D.ERROR_SD_UNMOUNTABLE) {
    		Toast.makeText(G.OTDRActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Unmountable), Toast.LENGTH_LONG).show();
    	} else if (state == D.ERROR_SD_UNMOUNTED) {
    		Toast.makeText(G.OTDRActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Unmounted), Toast.LENGTH_LONG).show();
    	} else if (state == D.ERROR_SD_GENERIC) {
    		Toast.makeText(G.OTDRActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Generic), Toast.LENGTH_LONG).show();
    	}

	}
    
    /**
     * A live scan is stopped only when G.OTDR.flags.scanning is set. The file picker is started
     * for a result, which returns to G.OTDRActivity under REQUEST_FILE_LOAD.
     */
    public static void Button_LoadFile_Clicked() {
    	
    	int state = Util.CheckSDState();
    	Util.Beep();
    	if (state == D.ERROR_NONE) {
    		// Stop a running live scan before loading
    		if ((G.Mode == D.MODE_LIVE) && (G.OTDR.flags.scanning)) {
    			G.commandQueue.add(new BTCommand((byte) 101));
    		}
    		
			Intent LoadFileIntent = new Intent(G.OTDRActivityContext, FileList.class);
			// Intent.addFlags ORs its argument into the flags, so 0 leaves them unchanged; compare
			// passes 1 instead.
			LoadFileIntent.addFlags(0);
			G.OTDRActivity.startActivityForResult(LoadFileIntent, D.REQUEST_FILE_LOAD);
		
     } else if (state == D.ERROR_SD_SHARED) {
    		Toast.makeText(G.OTDRActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Shared), Toast.LENGTH_LONG).show();
    	} else if (state == D.ERROR_SD_BADREMOVAL) {
    		Toast.makeText(G.OTDRActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Bad_Removal), Toast.LENGTH_LONG).show();
    	} else if (state == D.ERROR_SD_CHECKING) {
    		Toast.makeText(G.OTDRActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Checking), Toast.LENGTH_LONG).show();
    	} else if (state == D.ERROR_SD_NOFS) {
    		Toast.makeText(G.OTDRActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_NoFS), Toast.LENGTH_LONG).show();
    	} else if (state == D.ERROR_SD_READONLY) {
    		Toast.makeText(G.OTDRActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Read_Only), Toast.LENGTH_LONG).show();
    	} else if (state == D.ERROR_SD_REMOVED) {
    		Toast.makeText(G.OTDRActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Removed), Toast.LENGTH_LONG).show();
    	} else if (state == D.ERROR_SD_UNMOUNTABLE) {
    		Toast.makeText(G.OTDRActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Unmountable), Toast.LENGTH_LONG).show();
    	} else if (state == D.ERROR_SD_UNMOUNTED) {
    		Toast.makeText(G.OTDRActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Unmounted), Toast.LENGTH_LONG).show();
    	} else if (state == D.ERROR_SD_GENERIC) {
    		Toast.makeText(G.OTDRActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Generic), Toast.LENGTH_LONG).show();
    	}

		
    }
    
    /**
     * The live-mode and bidirectional checks come before the storage check and the beep, so those
     * two toasts show without a beep.
     */
    public static void Button_Compare_Clicked() {
    	
		if ((G.Mode == D.MODE_LIVE)) {
			//
			// Make sure we are not in live mode
			//
			G.myToast.setText("Not available for live data, please load a file first.");
			G.myToast.show();
		} else if (G.DualTraceIsBidi) {
			G.myToast.setText("Bidirectional trace loaded, cannot change secondary trace.");
			G.myToast.show();
		} else {
			// Now we know we have a file, let's just check to see if we can read the file location
			int state = Util.CheckSDState();
			Util.Beep();
			if (state == D.ERROR_NONE) {
				Intent i = new Intent(G.OTDRActivityContext, FileList.class);
	    		// Sub-activity used in compare mode
	    		i.addFlags(1);
				
	    		// The separate request code lets the activity's result handling tell a compare
	    		// load apart from a plain load.
	    		G.OTDRActivity.startActivityForResult(i,D.REQUEST_FILE_LOAD_DUAL);
	        } else if (state == D.ERROR_SD_SHARED) {
	    		Toast.makeText(G.OTDRActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Shared), Toast.LENGTH_LONG).show();
	    	} else if (state == D.ERROR_SD_BADREMOVAL) {
	    		Toast.makeText(G.OTDRActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Bad_Removal), Toast.LENGTH_LONG).show();
	    	} else if (state == D.ERROR_SD_CHECKING) {
	    		Toast.makeText(G.OTDRActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Checking), Toast.LENGTH_LONG).show();
	    	} else if (state == D.ERROR_SD_NOFS) {
	    		Toast.makeText(G.OTDRActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_NoFS), Toast.LENGTH_LONG).show();
	    	} else if (state == D.ERROR_SD_READONLY) {
	    		Toast.makeText(G.OTDRActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Read_Only), Toast.LENGTH_LONG).show();
	    	} else if (state == D.ERROR_SD_REMOVED) {
	    		Toast.makeText(G.OTDRActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Removed), Toast.LENGTH_LONG).show();
	    	} else if (state == D.ERROR_SD_UNMOUNTABLE) {
	    		Toast.makeText(G.OTDRActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Unmountable), Toast.LENGTH_LONG).show();
	    	} else if (state == D.ERROR_SD_UNMOUNTED) {
	    		Toast.makeText(G.OTDRActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Media_Unmounted), Toast.LENGTH_LONG).show();
	    	} else if (state == D.ERROR_SD_GENERIC) {
	    		Toast.makeText(G.OTDRActivity, G.ApplicationContext.getResources().getString(R.string.SDError_Generic), Toast.LENGTH_LONG).show();
	    	}

		}

    }

    /**
     * In file modes each tap cycles the loss mode OFF, then AVG, then LSA, and back to OFF. For
     * example, a tap from AVG sets LSA and shows "Loss Mode: LSA". Live mode only queues command
     * 97, and any other mode does nothing, not even beep.
     */
    public static void Button_Loss_Clicked() {
    	if ((G.Mode == D.MODE_FILEVIEW) || (G.Mode == D.MODE_FILELIVE)) {
    		Util.Beep();
    		if (G.OTDR.lossMode == D.LOSS_OFF) {
    			G.OTDR.lossMode = D.LOSS_AVG;
    			G.myToast.setText("Loss Mode: Average");
    		} else if (G.OTDR.lossMode == D.LOSS_AVG) {
    			G.OTDR.lossMode = D.LOSS_LSA;
    			G.myToast.setText("Loss Mode: LSA");
    		} else if (G.OTDR.lossMode == D.LOSS_LSA) {
    			// Leaving LSA hands the arrow buttons back to the cursor and updates the nub image
    			// to match, so this path redraws the graph here and again below.
    			G.ArrowButtonControls = D.ARROWCONTROLS_CURSOR;
    			
    			if (G.OTDR.cursorActive == D.CURSOR_A) {
 					G.ViewID_Nub.setImageDrawable(G.ApplicationContext.getResources().getDrawable(R.drawable.ac_a));
 				} else if (G.OTDR.cursorActive == D.CURSOR_B) {
 					G.ViewID_Nub.setImageDrawable(G.ApplicationContext.getResources().getDrawable(R.drawable.ac_b));
 				}
    			
    			G.OTDR.lossMode = D.LOSS_OFF;
    			G.myToast.setText("Loss Mode: Off");
    			OTDR.UpdateDisplay_Graph();
    			
    		} 

    		G.myToast.show();
    		OTDR.UpdateDisplay_Graph();
    		// Update loss values
    		G.OTDR.measurements.CursorALoss = Util.getCursorLoss(D.CURSOR_A);
    		G.OTDR.measurements.CursorBLoss = Util.getCursorLoss(D.CURSOR_B);
    		OTDR.UpdateDisplay_CursorALossDistance();
    		OTDR.UpdateDisplay_CursorBLossDistance();
    	} else if (G.Mode == D.MODE_LIVE) {
    		// Live data: let the instrument handle the loss mode
    		Util.Beep();
    		G.commandQueue.add(new BTCommand((byte) 97));

    	}
    }
    
}
