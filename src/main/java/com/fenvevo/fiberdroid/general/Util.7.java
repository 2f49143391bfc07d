package com.fenvevo.fiberdroid.general;

import android.graphics.PointF;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;
import com.fenvevo.fiberdroid.activities.OTDR;
import com.fenvevo.fiberdroid.bluetooth.BTCommThread;
import com.fenvevo.fiberdroid.bluetooth.BTCommand;
import com.fenvevo.fiberdroid.global.G;
import com.fenvevo.fiberdroid.types.Line;
import com.fenvevo.fiberdroid.types.OTDR_State;
import java.io.IOException;

/**
 * Helpers for mapping screen points to graph coordinates, moving and recalculating
 * the OTDR cursors, fitting least-squares lines, switching units and zoom, starting
 * scans and disconnecting from the instrument.
 */
public class Util
{
	//Convert from screen coordinates (e.g. finger touch points), to graphing coords (based on graph min/max of x/y axis)
	public static PointF getPointInGraphCoordsFromScreenCoords(float ScreenX, float ScreenY)
	{
		int Margins[]; //T,L,B,R
		
		Margins = G.ChartRenderer.getMargins();

		int XLeft = G.ChartView.getLeft() + Margins[1];
		int XRight = G.ChartView.getLeft() + G.ChartView.getWidth() - Margins[3];
		int YTop = G.ChartView.getTop() + Margins[0];
		int YBottom = G.ChartView.getTop() + G.ChartView.getHeight() - Margins[2];
		
		double RealMinX, RealMaxX;
		double RealMinY, RealMaxY;
		
		RealMinX = G.ChartRenderer.getXAxisMin();
		RealMaxX = G.ChartRenderer.getXAxisMax();
		
		RealMinY = G.ChartRenderer.getYAxisMin();
		RealMaxY = G.ChartRenderer.getYAxisMax();
		
		// G.ChartRect is rebuilt on every call from the current view position and margins, as a
		// side effect of the conversion.
		G.ChartRect = new Rect(XLeft, YTop, XRight, YBottom);
		
		// Maps the plot area linearly onto the axis range. Example: plot left 100, width 400, X
		// axis 0 to 10 km; ScreenX 300 gives (300-100)*10/400+0 = 5 km.
		float GraphX = (float)((ScreenX - G.ChartRect.left) * (RealMaxX - RealMinX) / G.ChartRect.width() + RealMinX);
		// Measured up from the plot bottom because screen Y grows downward, so the top edge maps
		// to the Y axis maximum.
		float GraphY = (float)((G.ChartRect.top + G.ChartRect.height() - ScreenY) * (RealMaxY - RealMinY) / G.ChartRect.height() + RealMinY);
		
		return new PointF(GraphX, GraphY);
	}
	
	/**
	 * position is in the current distance unit. The active cursor is clamped to 0..actualRange in
	 * km. Cursor A is kept at or before cursor B by moving the other cursor. Each moved cursor is
	 * then snapped to a sample index. If cursorActive is neither 0 nor 1, nothing moves, but the
	 * two-point readouts are still refreshed.
	 */
	public static void SetCursor(float position)
	{
		float CursorADistanceInKm;
		float CursorBDistanceInKm;
		
		boolean CursorAChanged = false, CursorBChanged = false;
		
		if(G.OTDR.cursorActive == 0)
		{
			CursorAChanged = true;
			G.OTDR.cursorADistance = position;
			
			if(G.OTDR.cursorADistance < 0.0f)
				G.OTDR.cursorADistance = 0.0f;
			
			CursorADistanceInKm = G.OTDR.cursorADistance;
			
			if(G.OTDR.distanceUnit == 1)
				CursorADistanceInKm /= 3.28084f;  //convert from feet
			else if(G.OTDR.distanceUnit == 2)
				CursorADistanceInKm /= 0.62137f;  //convert from miles

			// The limit is checked in km, so it holds the same whichever distanceUnit is shown.
			if(CursorADistanceInKm > G.OTDR.actualRange)
				CursorADistanceInKm = G.OTDR.actualRange;

			if(G.OTDR.distanceUnit == 0)
				G.OTDR.cursorADistance = CursorADistanceInKm;
			else if(G.OTDR.distanceUnit == 1)
				G.OTDR.cursorADistance = CursorADistanceInKm * 3.28084f;  //convert to feet
			else if(G.OTDR.distanceUnit == 2)
				G.OTDR.cursorADistance = CursorADistanceInKm * 0.62137f;  //convert to miles
			
			// Pushing B along keeps cursor A at or before cursor B.
			if(G.OTDR.cursorADistance > G.OTDR.cursorBDistance)
			{
				G.OTDR.cursorBDistance = G.OTDR.cursorADistance;
				CursorBChanged = true;
			}
		}
		else if(G.OTDR.cursorActive == 1)
		{
			CursorBChanged = true;
			G.OTDR.cursorBDistance = position;
			
			if(G.OTDR.cursorBDistance < 0.0f)
				G.OTDR.cursorBDistance = 0.0f;
			
			CursorBDistanceInKm = G.OTDR.cursorBDistance;
			
			if(G.OTDR.distanceUnit == 1)
				CursorBDistanceInKm /= 3.28084f;  //convert from feet
			else if(G.OTDR.distanceUnit == 2)
				CursorBDistanceInKm /= 0.62137f;  //convert from miles

			if(CursorBDistanceInKm > G.OTDR.actualRange)
				CursorBDistanceInKm = G.OTDR.actualRange;

			if(G.OTDR.distanceUnit == 0)
				G.OTDR.cursorBDistance = CursorBDistanceInKm;
			else if(G.OTDR.distanceUnit == 1)
				G.OTDR.cursorBDistance = CursorBDistanceInKm * 3.28084f;  //convert to feet
			else if(G.OTDR.distanceUnit == 2)
				G.OTDR.cursorBDistance = CursorBDistanceInKm * 0.62137f;  //convert to miles
			
			// Same ordering rule from the B side: A is pulled back rather than B being stopped.
			if(G.OTDR.cursorBDistance < G.OTDR.cursorADistance)
			{
				G.OTDR.cursorADistance = G.OTDR.cursorBDistance;
				CursorAChanged = true;
			}
		}
		
		if(CursorAChanged)
		{
			CursorADistanceInKm = G.OTDR.cursorADistance;
			
			if(G.OTDR.distanceUnit == 1)
				CursorADistanceInKm /= 3.28084f;  //convert from feet
			else if(G.OTDR.distanceUnit == 2)
				CursorADistanceInKm /= 0.62137f;  //convert from miles
			
			// Snapping to an index and converting back means the stored distance is always a
			// sample position, not the raw touch position.
			G.OTDR.cursorAIndex = getIndexFromDistanceInKm(CursorADistanceInKm, 1);
			
			// Keeps the index inside data; the last valid slot is data.length-1.
			if(G.OTDR.cursorAIndex >= G.OTDR.data.length)
				G.OTDR.cursorAIndex = G.OTDR.data.length-1;
			
			G.OTDR.cursorADistance = getDistanceInKmFromIndex(G.OTDR.cursorAIndex);
			
			if(G.OTDR.distanceUnit == 1)
				G.OTDR.cursorADistance *= 3.28084f;  //convert to feet
			else if(G.OTDR.distanceUnit == 2)
				G.OTDR.cursorADistance *= 0.62137f;  //convert to miles
			
			OTDR.UpdateDisplay_Graph();
			
			//Update Cursor A Loss and Distance
			G.OTDR.measurements.CursorALoss = Util.getCursorLoss(0);
			OTDR.UpdateDisplay_CursorALossDistance();
		}
		
		if(CursorBChanged)
		{
			CursorBDistanceInKm = G.OTDR.cursorBDistance;
			
			if(G.OTDR.distanceUnit == 1)
				CursorBDistanceInKm /= 3.28084f;  //convert from feet
			else if(G.OTDR.distanceUnit == 2)
				CursorBDistanceInKm /= 0.62137f;  //convert from miles
			
			G.OTDR.cursorBIndex = getIndexFromDistanceInKm(CursorBDistanceInKm, 1);
			
			if(G.OTDR.cursorBIndex >= G.OTDR.data.length)
				G.OTDR.cursorBIndex = G.OTDR.data.length-1;
			
			G.OTDR.cursorBDistance = getDistanceInKmFromIndex(G.OTDR.cursorBIndex);
			
			if(G.OTDR.distanceUnit == 1)
				G.OTDR.cursorBDistance *= 3.28084f;  //convert to feet
			else if(G.OTDR.distanceUnit == 2)
				G.OTDR.cursorBDistance *= 0.62137f;  //convert to miles
			
			OTDR.UpdateDisplay_Graph();
			
			//Update Cursor B Loss and Distance
			G.OTDR.measurements.CursorBLoss = Util.getCursorLoss(1);
			OTDR.UpdateDisplay_CursorBLossDistance();
		}
		
		OTDR.UpdateDisplay_TwoPointLossDistance();
		OTDR.UpdateDisplay_dBPerKm();
	}
	
	
	/**
	 * Least-squares fit of data over [StartIndex, EndIndex), with the sample index as X.
	 * StartIndex is raised to zeroMeterOffset and EndIndex is capped at dataPoints. An empty or
	 * one-point range leaves sumSqX at 0, so m and b come out NaN instead of throwing.
	 */
	public static Line GetLSALine(int StartIndex, int EndIndex)
	{
		Line LSALine = new Line();
		
		float SumY = 0.0f, AvgY;
		float AvgX;
		float sumSqX, m, b;
				
		sumSqX = m = 0.0f;
		
		if(StartIndex < G.OTDR.zeroMeterOffset)
			StartIndex = G.OTDR.zeroMeterOffset;
		
		if(EndIndex > G.OTDR.dataPoints)
			EndIndex = G.OTDR.dataPoints;
		
		for(int i=StartIndex;i<EndIndex;i++)
		{
			SumY += G.OTDR.data[i];
		}
		 
		AvgY = SumY / (float)(EndIndex - StartIndex);
		AvgX = (float)((EndIndex - StartIndex)/2 + StartIndex);
		
		for(int i=StartIndex;i<EndIndex;i++)
		{
			float t1 = (float)(i - AvgX);
			t1 = t1*t1;
			
			sumSqX += t1;
		}
		 
		for(int i=StartIndex;i<EndIndex;i++)
		{
			float t1 = (float)(i - AvgX);
			float t2 = (float)(G.OTDR.data[i] - AvgY);
			
			m += t1*t2;
		}
		 
		// Slope is sum((x-x̄)(y-ȳ)) / sum((x-x̄)²) and intercept is ȳ - m·x̄. Example: points
		// (0,1),(1,3),(2,5) give m = 4/2 = 2 and b = 3 - 2·1 = 1.
		m = m/sumSqX;
		b = AvgY - m*AvgX;
		
		LSALine.p1x = StartIndex;
		LSALine.p2x = EndIndex;
		
		LSALine.p1y = m*(float)LSALine.p1x + b;
		LSALine.p2y = m*(float)LSALine.p2x + b;
		
		LSALine.m = m;
		LSALine.b = b;
		
		return LSALine;
	}
	
	/**
	 * Same fit as GetLSALine, but over TraceSeries points, so X is in graph units rather than
	 * index. WhichCursor 0/1 picks cursor A/B and WhichLine 0/1 the left/right window. Any other
	 * pair leaves both indexes 0.
	 */
	public static Line GetLSALine2(int WhichCursor, int WhichLine)
	{
		Line LSALine = new Line();
		
		int StartIndex = 0, EndIndex = 0;
		float SumY = 0.0f, AvgY;
		float SumX = 0.0f, AvgX;
		float sumSqX, m, b;
		
		sumSqX = m = 0.0f;
		
		//Cursor A Left Line, get the start/end indexes
		if(WhichCursor == 0 && WhichLine == 0)
		{
			StartIndex = G.LSA1StartIndex;
			EndIndex = G.LSA1EndIndex;
		}
		//Cursor A Right Line, get the start/end indexes
		else if(WhichCursor == 0 && WhichLine == 1)
		{
			StartIndex = G.LSA2StartIndex;
			EndIndex = G.LSA2EndIndex;
		}
		//Cursor B Left Line, get the start/end indexes 
		else if(WhichCursor == 1 && WhichLine == 0)
		{
			StartIndex = G.LSA3StartIndex;
			EndIndex = G.LSA3EndIndex;
		}
		//Cursor B Right Line, get the start/end indexes
		else if(WhichCursor == 1 && WhichLine == 1)
		{
			StartIndex = G.LSA4StartIndex;
			EndIndex = G.LSA4EndIndex;
		}
		
		for(int i=StartIndex;i<EndIndex;i++)
			SumY += G.TraceSeries.getY(i);
		 
		AvgY = SumY / (float)(EndIndex - StartIndex);
		
		for(int i=StartIndex;i<EndIndex;i++)
			SumX += G.TraceSeries.getX(i);
		
		AvgX = SumX / (float)(EndIndex - StartIndex);
		 
		for(int i=StartIndex;i<EndIndex;i++)
		{
			float t1 = (float)((double)G.TraceSeries.getX(i) - AvgX);
			t1 = t1*t1;
			
			sumSqX += t1;
		}
		 
		for(int i=StartIndex;i<EndIndex;i++)
		{
			float t1 = (float)((double)G.TraceSeries.getX(i) - AvgX);
			float t2 = (float)((double)G.TraceSeries.getY(i) - AvgY);
			
			m += t1*t2;
		}
		 
		m = m/sumSqX;
		b = AvgY - m*AvgX;
		
		LSALine.p1x = (float)G.TraceSeries.getX(StartIndex);
		// The end point is read at EndIndex, one past the last fitted point, so EndIndex must be a
		// valid TraceSeries index.
		LSALine.p2x = (float)G.TraceSeries.getX(EndIndex);
		
		LSALine.p1y = m*(float)LSALine.p1x + b;
		LSALine.p2y = m*(float)LSALine.p2x + b;
		
		LSALine.m = m;
		LSALine.b = b;
		
		return LSALine;
	}
	
	/**
	 * Swaps the shown and stored traces. Cursor indexes are looked up in the newly shown trace
	 * from the old cursor distances. If either index falls past dataPoints, both are reset.
	 */
	public static void SwapPrimarySecondary()
	{
		OTDR_State temp = new OTDR_State();
		
		temp = G.OTDR;
		
		G.OTDR = G.OTDR2;
		G.OTDR2 = temp;
		
		// Carries the zoom level over so the swap keeps the current magnification.
		G.OTDR.zoom = G.OTDR2.zoom;
		
		G.OTDR.cursorAIndex = getIndexFromDistanceInKm(G.OTDR2.cursorADistance, 1);
		G.OTDR.cursorBIndex = getIndexFromDistanceInKm(G.OTDR2.cursorBDistance, 1);
		
		//Cursor positions outside the new trace are reset
		if(G.OTDR.cursorAIndex > G.OTDR.dataPoints || G.OTDR.cursorBIndex > G.OTDR.dataPoints)
		{
			// Defaults to a quarter and a half of the trace, e.g. 4000 and 8000 for 16000 points.
			G.OTDR.cursorAIndex = G.OTDR.dataPoints / 4;
			G.OTDR.cursorBIndex = G.OTDR.dataPoints / 2;
		}
		
		G.OTDR.cursorADistance = getDistanceInKmFromIndex(G.OTDR.cursorAIndex);
		G.OTDR.cursorBDistance = getDistanceInKmFromIndex(G.OTDR.cursorBIndex);
		
		G.OTDR.measurements.CursorALoss = getCursorLoss(0);
		G.OTDR.measurements.CursorBLoss = getCursorLoss(1);
		
		OTDR.UpdateDisplay_Graph();
		OTDR.UpdateDisplay_PulseWidth();
		OTDR.UpdateDisplay_Range();
		OTDR.UpdateDisplay_Wavelength();
		OTDR.UpdateDisplay_Avg();
		OTDR.UpdateDisplay_IOR();
		OTDR.UpdateDisplay_CursorALossDistance();
		OTDR.UpdateDisplay_CursorBLossDistance();
		OTDR.UpdateDisplay_TwoPointLossDistance();
		OTDR.UpdateDisplay_dBPerKm();
		OTDR.UpdateDisplay_Events();
	}
	
	
	/**
	 * Big-endian: b1 is the most significant byte. Masking with 0xFF stops sign extension of
	 * negative bytes. Example: 0x01,0x02,0x03,0x04 gives 0x01020304; a b1 of 0x80 or above gives a
	 * negative int.
	 */
	public static int FourBytesToInt(byte b1, byte b2, byte b3, byte b4)
	{
		int byte1 = b1 & 0xFF;
		int byte2 = b2 & 0xFF;
		int byte3 = b3 & 0xFF;
		int byte4 = b4 & 0xFF;
		
		return((byte1 << 24) | (byte2 << 16) | (byte3 << 8) | byte4);
	}
	
	/**
	 * Big-endian and unsigned, range 0..65535. Example: 0x12,0x34 gives 0x1234 = 4660.
	 */
	public static int TwoBytesToInt(byte b1, byte b2)
	{
		int byte1 = b1 & 0xFF;
		int byte2 = b2 & 0xFF;
		
		return((byte1 << 8) | byte2);
	}
	
	/**
	 * In Mode 1 or 2, the scan command is queued only when commThread exists and is running, and
	 * Mode becomes 0. In any other mode it is queued at once. In both cases the flipper is moved
	 * off the event table view.
	 */
	public static void StartNormalScan()
	{
		Beep();
		
		if(G.Mode == 1 || G.Mode == 2) //Only scan from these modes if the connection thread is running
		{
			if(G.commThread != null)
			{
				if (G.commThread.getStatus() == AsyncTask.Status.RUNNING)
			    {
					G.Mode = 0;
					G.commandQueue.add(new BTCommand((byte)101));
									
					View flipperView = G.ViewID_InfoEventPageFlipper.getCurrentView();
					
					if(flipperView == (View)G.ViewID_OTDREventTableView)
					{
						G.ViewID_InfoEventPageFlipper.showNext();
					}
			    }
				else
				{
					Beep();	
					G.myToast.setText("Not connected to an instrument...");
					G.myToast.show();
				}
			}
			else
			{
				G.myToast.setText("Not connected to an instrument...");
				G.myToast.show();
			}
		}
		else
		{
			G.commandQueue.add(new BTCommand((byte)101));
			
			
			View flipperView = G.ViewID_InfoEventPageFlipper.getCurrentView();
			
			if(flipperView == (View)G.ViewID_OTDREventTableView)
			{
				G.ViewID_InfoEventPageFlipper.showNext();
			}
		}
	}
	
	public static void StartAutoScan()
	{
		Beep();
		
		if(G.Mode == 1 || G.Mode == 2) //Only scan from these modes if the connection thread is running
		{
			if(G.commThread != null)
			{
				if (G.commThread.getStatus() == AsyncTask.Status.RUNNING)
			    {
					G.Mode = 0;
					G.commandQueue.add(new BTCommand((byte)102));
					
					// The wait toast is shown only when G.OTDR is not already flagged as scanning.
					if(!G.OTDR.flags.scanning)
					{
						G.myToast.setDuration(Toast.LENGTH_SHORT);
						G.myToast.setText("Please Wait...");
						G.myToast.show();
					}
					
					View flipperView = G.ViewID_InfoEventPageFlipper.getCurrentView();
					
					if(flipperView == (View)G.ViewID_OTDREventTableView)
					{
						G.ViewID_InfoEventPageFlipper.showNext();
					}
			    }
				else
				{
					Beep();	
					G.myToast.setText("Not connected to an instrument...");
					G.myToast.show();
				}
			}
			else
			{
				G.myToast.setText("Not connected to an instrument...");
				G.myToast.show();
			}
		}
		else
		{
			G.commandQueue.add(new BTCommand((byte)102));
			
			if(!G.OTDR.flags.scanning)
			{
				G.myToast.setDuration(Toast.LENGTH_SHORT);
				G.myToast.setText("Please Wait...");
				G.myToast.show();
			}
			
			View flipperView = G.ViewID_InfoEventPageFlipper.getCurrentView();
			
			if(flipperView == (View)G.ViewID_OTDREventTableView)
			{
				G.ViewID_InfoEventPageFlipper.showNext();
			}
		}
	}
	
	/**
	 * ConstructionModeWavelengths selects command 103 or 104. Any other value queues no command,
	 * although Mode still becomes 0 when starting from Mode 1 or 2.
	 */
	public static void StartConstructionScan()
	{
		Beep();
		
		if(G.Mode == 1 || G.Mode == 2) //Only scan from these modes if the connection thread is running
		{
			if(G.commThread != null)
			{
				if (G.commThread.getStatus() == AsyncTask.Status.RUNNING)
			    {
					G.Mode = 0;
					
					if(G.OTDR.ConstructionModeWavelengths == 0)
						G.commandQueue.add(new BTCommand((byte)103));
					else if(G.OTDR.ConstructionModeWavelengths == 1)
						G.commandQueue.add(new BTCommand((byte)104));
					
					View flipperView = G.ViewID_InfoEventPageFlipper.getCurrentView();
					
					if(flipperView == (View)G.ViewID_OTDREventTableView)
					{
						G.ViewID_InfoEventPageFlipper.showNext();
					}
			    }
				else
				{
					Beep();	
					G.myToast.setText("Not connected to an instrument...");
					G.myToast.show();
				}
			}
			else
			{
				G.myToast.setText("Not connected to an instrument...");
				G.myToast.show();
			}
		}
		else
		{
			if(G.OTDR.ConstructionModeWavelengths == 0)
				G.commandQueue.add(new BTCommand((byte)103));
			else if(G.OTDR.ConstructionModeWavelengths == 1)
				G.commandQueue.add(new BTCommand((byte)104));
			
			View flipperView = G.ViewID_InfoEventPageFlipper.getCurrentView();
			
			if(flipperView == (View)G.ViewID_OTDREventTableView)
			{
				G.ViewID_InfoEventPageFlipper.showNext();
			}
		}
	}
	
	public static void Disconnect()
	{
		// Blocks the calling thread in a busy loop until another thread has drained commandQueue,
		// so command 5 goes out before the streams below are closed. If the queue is never
		// drained, this method never returns.
		G.commandQueue.add(new BTCommand((byte)5));
		
		//Wait until the queued commands have been sent
		while(G.commandQueue.size() > 0)
		{
			
		}
		
		
		if(G.btIS != null)
		{
			try
			{
				G.btIS.close();
			}
			catch(IOException e1)
			{
				// On a failed close the field is cleared; after a clean close it still holds the
				// closed stream.
				G.btIS = null;
			}
		}
		
		if(G.btOS != null)
		{
			try
			{
				G.btOS.close();
			}
			catch(IOException e1)
			{
				G.btOS = null;
			}
		}
		
		if(G.btSocket != null)
		{
			try
			{
				G.btSocket.close();
			}
			catch(IOException e1)
			{
				G.btSocket = null;
			}
		}
		
		if(G.commThread != null)
			G.commThread.cancel(true);
		
		// An AsyncTask can be executed only once, so a fresh BTCommThread is created for the next
		// connection.
		G.commThread = new BTCommThread();
		
		G.BTDisconnectTimer.cancel();
		G.Mode = 1;
		G.OTDR = new OTDR_State();
		
		Toast.makeText(G.MainActivityContext, "Diconnected", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Same teardown as Disconnect, but without sending command 5 or waiting on the queue.
	 */
	public static void DisconnectForFirmwareUpgrade()
	{
		if(G.btIS != null)
		{
			try
			{
				G.btIS.close();
			}
			catch(IOException e1)
			{
				G.btIS = null;
			}
		}
		
		if(G.btOS != null)
		{
			try
			{
				G.btOS.close();
			}
			catch(IOException e1)
			{
				G.btOS = null;
			}
		}
		
		if(G.btSocket != null)
		{
			try
			{
				G.btSocket.close();
			}
			catch(IOException e1)
			{
				G.btSocket = null;
			}
		}
		
		if(G.commThread != null)
			G.commThread.cancel(true);
		
		G.commThread = new BTCommThread();
		
		G.BTDisconnectTimer.cancel();
		G.Mode = 1;
		G.OTDR = new OTDR_State();
		
		Toast.makeText(G.MainActivityContext, "Diconnected, firmware update in progress.\nPlease switch your attention to the instrument for further instructions.", Toast.LENGTH_LONG).show();
	}
	
	
	/**
	 * setting 0, 1 or 2 selects km, feet or miles, matching the conversion factors below. Any
	 * other value keeps the current unit. The instrument command is sent only outside Modes 1 and
	 * 2.
	 */
	public static void SwitchUnitOfMeasure(int setting)
	{
		if(setting == 0)
		{
			//Tell the device
			if(G.Mode != 1 && G.Mode != 2) //If off for some reason, don't send a command....
			{
				G.OTDR.distanceUnit = 0;
				
				G.commandQueue.add(new BTCommand((byte)113));
			}
			else
				G.OTDR.distanceUnit = 0;
		}
		else if(setting == 1)
		{
			//Tell the device
			if(G.Mode != 1 && G.Mode != 2) //If off for some reason, don't send a command....
			{
				G.OTDR.distanceUnit = 1;
				
				G.commandQueue.add(new BTCommand((byte)114));
			}
			else
				G.OTDR.distanceUnit = 1;
		}
		else if(setting == 2)
		{
			//Tell the device
			if(G.Mode != 1 && G.Mode != 2) //If off for some reason, don't send a command....
			{
				G.OTDR.distanceUnit = 2;
				
				G.commandQueue.add(new BTCommand((byte)115));
			}
			else
				G.OTDR.distanceUnit = 2;
		}
		
		float CursorADistanceInKm;
		
		// Cursor distances are rebuilt from the stored indexes rather than converted from the old
		// unit, so repeated switches do not accumulate rounding.
		CursorADistanceInKm = getDistanceInKmFromIndex(G.OTDR.cursorAIndex);
		
		if(G.OTDR.distanceUnit == 0)
			G.OTDR.cursorADistance = CursorADistanceInKm;
		else if(G.OTDR.distanceUnit == 1)
			G.OTDR.cursorADistance = CursorADistanceInKm * 3.28084f; //Feet
		else if(G.OTDR.distanceUnit == 2)
			G.OTDR.cursorADistance = CursorADistanceInKm * 0.62137f; //Miles
		
		G.OTDR.measurements.CursorALoss = getCursorLoss(0);
		
		float CursorBDistanceInKm;
		
		CursorBDistanceInKm = getDistanceInKmFromIndex(G.OTDR.cursorBIndex);
		
		if(G.OTDR.distanceUnit == 0)
			G.OTDR.cursorBDistance = CursorBDistanceInKm;
		else if(G.OTDR.distanceUnit == 1)
			G.OTDR.cursorBDistance = CursorBDistanceInKm * 3.28084f; //Feet
		else if(G.OTDR.distanceUnit == 2)
			G.OTDR.cursorBDistance = CursorBDistanceInKm * 0.62137f; //Miles
		
		G.OTDR.measurements.CursorBLoss = getCursorLoss(1);
		
		// The display is refreshed only in Modes 1 and 2.
		if(G.Mode == 1 || G.Mode == 2)
		{
			OTDR.UpdateDisplay_Range();
			OTDR.UpdateDisplay_CursorALossDistance();
			OTDR.UpdateDisplay_CursorBLossDistance();
			OTDR.UpdateDisplay_TwoPointLossDistance();
			OTDR.UpdateDisplay_dBPerKm();
			OTDR.UpdateDisplay_Events();
		
			OTDR.UpdateDisplay_Graph();
		}
	}
	
	/**
	 * In Mode 1 or 2, zoom steps 1→2→4→8→16→32 and stays at 32. The progress value is zoom/32 as a
	 * truncated percentage: 2 gives 6, 4 gives 12, 32 gives 100. In Mode 0, command 99 is queued
	 * for the instrument instead. Other modes do nothing.
	 */
	public static void ZoomIn()
	{
		if(G.Mode == 1 || G.Mode == 2)
		{
			if(G.OTDR.zoom < 2)
			{
				G.OTDR.zoom = 2;
				G.VSB.setProgress(6);
			}
			else if(G.OTDR.zoom < 4)
			{
				G.OTDR.zoom = 4;
				G.VSB.setProgress(12);
			}
			else if(G.OTDR.zoom < 8)
			{
				G.OTDR.zoom = 8;
				G.VSB.setProgress(25);
			}
			else if(G.OTDR.zoom < 16)
			{
				G.OTDR.zoom = 16;
				G.VSB.setProgress(50);
			}
			else if(G.OTDR.zoom < 32)
			{
				G.OTDR.zoom = 32;
				G.VSB.setProgress(100);
			}
			
			G.OTDR.cursorAPickedUp = false;
			G.OTDR.cursorBPickedUp = false;
			
			OTDR.UpdateDisplay_Graph();
			
			G.myToast.setText("Zoom: " + Integer.toString(G.OTDR.zoom) + "x");
			G.myToast.show();

			G.ViewID_ZoomVal.setText(Integer.toString(G.OTDR.zoom) + "x");
		}
		else if(G.Mode == 0)
		{
			//Send the zoom command to the instrument
			G.commandQueue.add(new BTCommand((byte)99));
		}
	}
}
