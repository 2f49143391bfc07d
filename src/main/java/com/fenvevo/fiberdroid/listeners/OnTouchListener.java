/*
 * Handles touches on the two arrow views and on the trace graph. Holding an arrow clicks it once,
 * then after 250 ms clicks it again and again through a runnable that re-posts itself, until
 * release stops it, zeroes the repeat count and empties G.commandQueue. On the graph, a press near
 * the active cursor picks it up and starts ScrollRepeater, which calls doZoomedScroll every 25 ms.
 * Each MOVE stores the finger's offset from the cursor in distanceOfFingerForScroll, and
 * doZoomedScroll uses it to move, clamp, order and snap the cursors. Other graph touches go to a
 * GestureDetector, whose vertical flings zoom or queue commands.
 */
package com.fenvevo.fiberdroid.listeners;

import android.graphics.PointF;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.fenvevo.fiberdroid.activities.OTDR;
import com.fenvevo.fiberdroid.bluetooth.BTCommand;
import com.fenvevo.fiberdroid.general.Util;
import com.fenvevo.fiberdroid.global.D;
import com.fenvevo.fiberdroid.global.G;

public class OnTouchListener implements android.view.View.OnTouchListener
{
	/**
	 * Finger x minus the active cursor's distance, in display units, set on each MOVE while a
	 * cursor is held; zero means there is nothing to move, and fling zooms reset it so a held
	 * cursor does not jump at the new scale.
	 */
	public static float distanceOfFingerForScroll = 0;
	
	private GestureDetector gestureDetector = new GestureDetector(new MyGestureDetector());
	
	/**
	 * Runs ScrollRepeater; removing its callbacks on UP or CANCEL is what ends the scroll loop.
	 */
	private Handler ScrollHandler = new Handler();
	
	
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		boolean result = false;

		if (v.equals(G.ViewID_LeftArrow))
		{
			int action = event.getActionMasked();
			if (action == MotionEvent.ACTION_DOWN)
			{
				// Removing first means a repeated DOWN never leaves two repeat chains running at
				// once.
				G.ViewID_LeftArrow.removeCallbacks(LeftArrowRepeatClickRunnable);
				G.ViewID_LeftArrow.performClick();
				// A short tap released within 250 ms gives exactly one click.
				G.ViewID_LeftArrow.postDelayed(LeftArrowRepeatClickRunnable, 250);
			}
			else
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
			{
				G.ViewID_LeftArrow.removeCallbacks(LeftArrowRepeatClickRunnable);
				G.LeftArrowRepeatCount = 0;
				// Release also zeroes the count that the repeat runnable increments and empties
				// the command queue.
				G.commandQueue.clear();
			}
			// Returning true for the DOWN keeps the rest of the gesture coming to this listener.
			result = true;
		}
		else
		if (v.equals(G.ViewID_RightArrow))
		{
			int action = event.getActionMasked();
			if (action == MotionEvent.ACTION_DOWN)
			{
				G.ViewID_RightArrow.removeCallbacks(RightArrowRepeatClickRunnable);
				G.ViewID_RightArrow.performClick();
				G.ViewID_RightArrow.postDelayed(RightArrowRepeatClickRunnable, 250);
			}
			else
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
			{
				G.ViewID_RightArrow.removeCallbacks(RightArrowRepeatClickRunnable);
				G.RightArrowRepeatCount = 0;
				G.commandQueue.clear();
			}
			result = true;
		}
		else
		{
			int action = event.getActionMasked();
			
			if (action == MotionEvent.ACTION_DOWN)
			{
				if (G.Mode == D.MODE_FILEVIEW || G.Mode == D.MODE_FILELIVE)
				{					
					PointF pt = Util.getPointInGraphCoordsFromScreenCoords(event.getX(), event.getY());
					
					// G.OTDR.range is converted by the same factors used for cursor distances, so
					// both are in display units and can be compared with pt.x.
					float range = G.OTDR.range;
					if (G.OTDR.distanceUnit == D.UNIT_KF)
					{
						range = range * D.CONVERT_KMKF;
					}
					else
					if (G.OTDR.distanceUnit == D.UNIT_MI)
					{
						range = range * D.CONVERT_KMMI;
					}
					
					// The hit window is 4% of the visible span on each side: range 10 at zoom 4
					// shows 2.5, so the window is 0.1 either side of the cursor.
					float cursorTouchRange = (range / G.OTDR.zoom) * 0.04f;
					
					float xLoc = 0;
					if (G.OTDR.cursorActive == D.CURSOR_A)
					{
						xLoc = G.OTDR.cursorADistance;
					}
					else
					{
						xLoc = G.OTDR.cursorBDistance;
					}
					
					// Only the active cursor can be picked up, and only inside the open interval
					// around it.
					if (pt.x > xLoc - cursorTouchRange && pt.x < xLoc + cursorTouchRange)
					{
						if (G.OTDR.cursorActive == D.CURSOR_A)
						{
							G.OTDR.cursorAPickedUp = true;
						}
						else
						{
							G.OTDR.cursorBPickedUp = true;
						}
						
						G.vibrator.vibrate(50);
						OTDR.UpdateDisplay_Graph();
						
						ScrollHandler.removeCallbacks(ScrollRepeater);
						// Returning true skips the gesture detector, so this press cannot begin a
						// zoom fling.
						ScrollHandler.postDelayed(ScrollRepeater, 10);
						
						return true;
					}					
				}				
			}
			else
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
			{
				if (G.OTDR.cursorAPickedUp || G.OTDR.cursorBPickedUp)
				{
					G.OTDR.cursorAPickedUp = false;
					G.OTDR.cursorBPickedUp = false;
					OTDR.UpdateDisplay_Graph();
					
					ScrollHandler.removeCallbacks(ScrollRepeater);
					
					// Clearing the offset stops the next pick-up from applying a stale offset
					// before its first MOVE.
					distanceOfFingerForScroll = 0;
				}
			}
			else
			if (action == MotionEvent.ACTION_MOVE)
			{
				if (G.OTDR.cursorAPickedUp || G.OTDR.cursorBPickedUp)
				{
					if (G.Mode == D.MODE_FILEVIEW || G.Mode == D.MODE_FILELIVE)
					{
						PointF pt = Util.getPointInGraphCoordsFromScreenCoords(event.getX(), event.getY());
						
						distanceOfFingerForScroll = pt.x;
						
						// With synchFactor at 1, the multiply and divide leave values unchanged:
						// finger at 3.2 and cursor at 3.0 give an offset of 0.2.
						float synchFactor = 1.0f;
						
						float cursorDistance = 0.0f;
						
						if (G.OTDR.cursorActive == D.CURSOR_A)
						{
							cursorDistance = G.OTDR.cursorADistance;
						}
						else
						{
							cursorDistance = G.OTDR.cursorBDistance;
						}
						
						cursorDistance = cursorDistance * synchFactor;
						
						distanceOfFingerForScroll -= cursorDistance;
						
						distanceOfFingerForScroll = distanceOfFingerForScroll / synchFactor;
					}
				}
			}	
			else
			if (action == MotionEvent.ACTION_POINTER_DOWN)
			{
				// A second finger going down resets zoom to 1 and the seek bar to 0, and the event
				// stays out of the gesture detector.
				if (event.getPointerCount() == 2)
				{
					G.OTDR.zoom = 1;
					G.VSB.setProgress(0);
					OTDR.UpdateDisplay_Graph();
					G.myToast.setText("Zoom: " + Integer.toString(G.OTDR.zoom) + "x");
					G.myToast.show();
					G.ViewID_ZoomVal.setText(Integer.toString(G.OTDR.zoom) + "x");
					return true;
				}
				
			}
			
			// Everything not returned above, including presses away from the cursor, ends up here.
			result = gestureDetector.onTouchEvent(event);
		}

		return result;
	}
	
	
	
	/**
	 * Called every 25 ms while a cursor is held. At zoom 1 the whole offset is added once and
	 * cleared, so the cursor jumps to the finger. At higher zoom a quarter is added on each tick
	 * and kept, so a finger held still 0.2 ahead moves the cursor 0.05 per tick, 2 units per
	 * second.
	 */
	private void doZoomedScroll()
	{
		if (OnTouchListener.distanceOfFingerForScroll != 0)
		{
			boolean CursorAChanged = false;
			boolean CursorBChanged = false;
			
			if (G.OTDR.cursorActive == D.CURSOR_A)
			{
				CursorAChanged = true;
				
				if (G.OTDR.zoom == 1)
				{
					G.OTDR.cursorADistance += OnTouchListener.distanceOfFingerForScroll;
					OnTouchListener.distanceOfFingerForScroll = 0;
				}
				else
				{
					G.OTDR.cursorADistance += OnTouchListener.distanceOfFingerForScroll / 4.0f;
				}
				
				
				// The value is turned into km to clamp it to 0..actualRange, then converted back
				// to display units.
				float cursorA = G.OTDR.cursorADistance;
				if (G.OTDR.distanceUnit == D.UNIT_KF)
				{
					cursorA = cursorA / D.CONVERT_KMKF;
				}
				else
				if (G.OTDR.distanceUnit == D.UNIT_MI)
				{
					cursorA = cursorA / D.CONVERT_KMMI;
				}
				
				if (cursorA < 0)
				{
					cursorA = 0;
				}
				
				if (cursorA > G.OTDR.actualRange)
				{
					cursorA = G.OTDR.actualRange;
				}
				
				// Pushes B forward when A passes it, so A never ends up after B; B is then snapped
				// below.
				if (G.OTDR.cursorADistance > G.OTDR.cursorBDistance)
				{
					G.OTDR.cursorBDistance = G.OTDR.cursorADistance;
					CursorBChanged = true;
				}					
				
				if (G.OTDR.distanceUnit == D.UNIT_KM)
				{
					G.OTDR.cursorADistance = cursorA;
				}
				else
				if (G.OTDR.distanceUnit == D.UNIT_KF)
				{
					G.OTDR.cursorADistance = cursorA * D.CONVERT_KMKF;
				}
				else
				if (G.OTDR.distanceUnit == D.UNIT_MI)
				{
					G.OTDR.cursorADistance = cursorA * D.CONVERT_KMMI;
				}							
			}
			else			
			if (G.OTDR.cursorActive == D.CURSOR_B)
			{
				CursorBChanged = true;
				
				if (G.OTDR.zoom == 1)
				{
					G.OTDR.cursorBDistance += OnTouchListener.distanceOfFingerForScroll;
					OnTouchListener.distanceOfFingerForScroll = 0;
				}
				else
				{
					G.OTDR.cursorBDistance += OnTouchListener.distanceOfFingerForScroll / 4.0f;
				}					
				
				float cursorB = G.OTDR.cursorBDistance;
				if (G.OTDR.distanceUnit == D.UNIT_KF)
				{
					cursorB = cursorB / D.CONVERT_KMKF;
				}
				else
				if (G.OTDR.distanceUnit == D.UNIT_MI)
				{
					cursorB = cursorB / D.CONVERT_KMMI;
				}
				
				if (cursorB < 0)
				{
					cursorB = 0;
				}
				
				if (cursorB > G.OTDR.actualRange)
				{
					cursorB = G.OTDR.actualRange;
				}
				
				if (G.OTDR.distanceUnit == D.UNIT_KM)
				{
					G.OTDR.cursorBDistance = cursorB;
				}
				else
				if (G.OTDR.distanceUnit == D.UNIT_KF)
				{
					G.OTDR.cursorBDistance = cursorB * D.CONVERT_KMKF;
				}
				else
				if (G.OTDR.distanceUnit == D.UNIT_MI)
				{
					G.OTDR.cursorBDistance = cursorB * D.CONVERT_KMMI;
				}
				
				// Keeps cursor B from falling behind cursor A by pulling A back, to B's clamped
				// place.
				if (G.OTDR.cursorADistance > G.OTDR.cursorBDistance)
				{
					G.OTDR.cursorADistance = G.OTDR.cursorBDistance;
					CursorAChanged = true;
				}					
			}			
			
			// Snapping: km distance to sample index on the primary trace, capped at the last
			// sample, then back to a distance, so the cursor sits exactly on a data point.
			if (CursorAChanged)
			{
				//first convert the distance to km again
				float cursorA = G.OTDR.cursorADistance;
				if (G.OTDR.distanceUnit == D.UNIT_KF)
				{
					cursorA = cursorA / D.CONVERT_KMKF;
				}
				else
				if (G.OTDR.distanceUnit == D.UNIT_MI)
				{
					cursorA = cursorA / D.CONVERT_KMMI;
				}	
				
				G.OTDR.cursorAIndex = Util.getIndexFromDistanceInKm(cursorA, D.PRIMARY_TRACE);
				// Only the upper bound is capped here.
				if (G.OTDR.cursorAIndex >= G.OTDR.data.length)
				{
					G.OTDR.cursorAIndex = G.OTDR.data.length - 1;
				}
				
				//recalculate distance by snapping to pts
				cursorA = Util.getDistanceInKmFromIndex(G.OTDR.cursorAIndex);
				if (G.OTDR.distanceUnit == D.UNIT_KM)
				{
					G.OTDR.cursorADistance = cursorA;
				}
				else
				if (G.OTDR.distanceUnit == D.UNIT_KF)
				{
					G.OTDR.cursorADistance = cursorA * D.CONVERT_KMKF;
				}
				else
				if (G.OTDR.distanceUnit == D.UNIT_MI)
				{
					G.OTDR.cursorADistance = cursorA * D.CONVERT_KMMI;
				}
								
			}
			
			// Same snapping as for A, for B.
			if (CursorBChanged)
			{
				//first convert the distance to km again
				float cursorB = G.OTDR.cursorBDistance;
				if (G.OTDR.distanceUnit == D.UNIT_KF)
				{
					cursorB = cursorB / D.CONVERT_KMKF;
				}
				else
				if (G.OTDR.distanceUnit == D.UNIT_MI)
				{
					cursorB = cursorB / D.CONVERT_KMMI;
				}	
				
				G.OTDR.cursorBIndex = Util.getIndexFromDistanceInKm(cursorB, D.PRIMARY_TRACE);
				if (G.OTDR.cursorBIndex >= G.OTDR.data.length)
				{
					G.OTDR.cursorBIndex = G.OTDR.data.length - 1;
				}	
				
				//recalculate distance by snapping to pts
				cursorB = Util.getDistanceInKmFromIndex(G.OTDR.cursorBIndex);
				if (G.OTDR.distanceUnit == D.UNIT_KM)
				{
					G.OTDR.cursorBDistance = cursorB;
				}
				else
				if (G.OTDR.distanceUnit == D.UNIT_KF)
				{
					G.OTDR.cursorBDistance = cursorB * D.CONVERT_KMKF;
				}
				else
				if (G.OTDR.distanceUnit == D.UNIT_MI)
				{
					G.OTDR.cursorBDistance = cursorB * D.CONVERT_KMMI;
				}
								
			}				
			
			OTDR.UpdateDisplay_Graph();
			// The redraw fits the LSA lines that the losses read, so they come after it.
			if (CursorAChanged)
			{
				G.OTDR.measurements.CursorALoss = Util.getCursorLoss(D.CURSOR_A);
				OTDR.UpdateDisplay_CursorALossDistance();
			}
			if (CursorBChanged)
			{
				G.OTDR.measurements.CursorBLoss = Util.getCursorLoss(D.CURSOR_B);
				OTDR.UpdateDisplay_CursorBLossDistance();
			}
			// Two-point loss and dB/km refresh on every tick that moved either cursor.
			OTDR.UpdateDisplay_TwoPointLossDistance();
			OTDR.UpdateDisplay_dBPerKm();
			
		}		
	}
	
	
	
	/**
	 * Re-posts itself before each click, every 5 ms in live mode and 50 ms otherwise, until
	 * release removes it; the count rises before each click and is reset to 0 on release.
	 */
	private Runnable LeftArrowRepeatClickRunnable = new Runnable()
	{
		public void run()
		{
			if (G.Mode == D.MODE_LIVE)
			{
				G.ViewID_LeftArrow.postDelayed(LeftArrowRepeatClickRunnable, 5);
			}
			else
			{
				G.ViewID_LeftArrow.postDelayed(LeftArrowRepeatClickRunnable, 50);
			}									
			G.LeftArrowRepeatCount++;				
			G.ViewID_LeftArrow.performClick();
		}
	};
	
	
	
	/**
	 * Mirror of the left-arrow repeater, acting on the right arrow view and its count.
	 */
	private Runnable RightArrowRepeatClickRunnable = new Runnable()
	{
		public void run()
		{
			if (G.Mode == D.MODE_LIVE)
			{
				G.ViewID_RightArrow.postDelayed(RightArrowRepeatClickRunnable, 5);
			}
			else
			{
				G.ViewID_RightArrow.postDelayed(RightArrowRepeatClickRunnable, 50);
			}				
			G.RightArrowRepeatCount++;				
			G.ViewID_RightArrow.performClick();
		}
	};
	
	
	
	/**
	 * Posting the next run before doZoomedScroll keeps the 25 ms loop going until UP or CANCEL
	 * removes it.
	 */
	private Runnable ScrollRepeater = new Runnable()
	{
		public void run()
		{
			ScrollHandler.postDelayed(ScrollRepeater, 25);				
			doZoomedScroll();
		}
	};
	
	
	
	/**
	 * A vertical fling needs at least 50 px of vertical travel, at most 40 px of horizontal drift
	 * and a vertical speed of at least 100. Up zooms in, or in live mode queues command 99. Down
	 * zooms out, or queues 100.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			float StartX;
			float StartY;
			float EndX;
			float EndY;
			// Any exception while reading the points, such as a null start event, makes the fling
			// unhandled.
			try
			{
				StartX = e1.getX();
				StartY = e1.getY();
				EndX = e2.getX();
				EndY = e2.getY();
			}
			catch (Exception e)
			{
				return false;
			}
				
			if (	Math.abs(StartY - EndY) < 50.0f ||
					Math.abs(StartX - EndX) > 40.0f ||
					Math.abs(velocityY) < 100.0f)
			{
				//not a vertical swipe
				return true;
			}
			else
			if (StartY > EndY)
			{
				// Swipe up
				if (G.Mode == D.MODE_FILEVIEW || G.Mode == D.MODE_FILELIVE)
				{
					Util.ZoomIn();
					OnTouchListener.distanceOfFingerForScroll = 0;
					return true;
				}
				else
				if (G.Mode == D.MODE_LIVE)
				{
					G.commandQueue.add(new BTCommand((byte) 99));
					return true;
				}
			}
			else
			if (StartY < EndY)
			{
				// Swipe down
				if (G.Mode == D.MODE_FILEVIEW || G.Mode == D.MODE_FILELIVE)
				{
					Util.ZoomOut();
					OnTouchListener.distanceOfFingerForScroll = 0;
					return true;
				}
				else
				if (G.Mode == D.MODE_LIVE)
				{
					G.commandQueue.add(new BTCommand((byte) 100));
					return true;
				}
			}				
			
			// Reached when neither file modes nor live mode is active.
			return false;
		}
	}

}
