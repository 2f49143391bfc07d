package com.fenvevo.fiberdroid.general;

import android.bluetooth.IBluetooth;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Environment;
import android.os.IBinder;
import com.fenvevo.fiberdroid.global.G;
import java.lang.reflect.Method;

public class Util
{
	// //////////////////////////////////////////////////////////////////////////
	// Methods
	// //////////////////////////////////////////////////////////////////////////
	public static IBluetooth getBluetoothInterface()
	{
		// Looks up the hidden ServiceManager and the IBluetooth stub through reflection. Any
		// exception on the way is swallowed, so the result is null whenever a lookup fails, and
		// callers must check for null.
		Class<?> ServiceManager;
		Method getService;
		IBinder BTBinder;
		Class<?> IBluetooth1;
		Class<?> IBluetoothClass0;
		Method asInterface;
		IBluetooth bluetooth = null;
		try
		{
			ServiceManager = Class.forName("android.os.ServiceManager");
			getService = ServiceManager.getDeclaredMethod("getService", String.class);
			BTBinder = (IBinder) getService.invoke(null, "bluetooth");

			IBluetooth1 = Class.forName("android.bluetooth.IBluetooth");
			// Relies on the nested class at index 0 declaring asInterface(IBinder). If it does
			// not, the lookup below throws and the method returns null.
			IBluetoothClass0 = IBluetooth1.getDeclaredClasses()[0];
			asInterface = IBluetoothClass0.getDeclaredMethod("asInterface", IBinder.class);
			// Lets the invoke succeed even when asInterface is not public.
			asInterface.setAccessible(true);
			bluetooth = (IBluetooth) asInterface.invoke(null, BTBinder);
		} catch (Exception e)
		{

		}

		return bluetooth;
	}

	public static void Beep()
	{
		int volume;
		// A music stream volume of 0 is treated as the phone being silenced.
		volume = G.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		// If the phone is on vibrate, then just vibrate for a little bit
		// instead of playing a sound.
		if (volume == 0)
		{
			G.vibrator.vibrate(50);
		}
		else
		{
			// Plays once (loop 0) at normal rate (1.0) with priority 1, using the stream volume
			// for both channels.
			G.soundPool.play(G.soundID_Beep, volume, volume, 1, 0, 1.0f);
		}
	}

	public static int CheckSDState()
	{
		String extstorage;
		// Return codes: 0 read/write, 1 unmounted, 2 read-only (also the starting value), 3 bad
		// removal, 4 checking, 5 no filesystem, 6 removed, 7 shared, 8 unmountable, 9 any other
		// state. Only 0 means the card can be written.
		int retcode = 2;
		extstorage = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(extstorage))
		{
			// We can read and write the media
			retcode = 0;
		}else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extstorage))
		{
			retcode = 2;
		}else if (Environment.MEDIA_BAD_REMOVAL.equals(extstorage))
		{
			retcode = 3;
		}else if (Environment.MEDIA_CHECKING.equals(extstorage))
		{
			retcode = 4;
		}else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extstorage))
		{
			retcode = 2;
		}else if (Environment.MEDIA_NOFS.equals(extstorage))
		{
			retcode = 5;
		}else if (Environment.MEDIA_REMOVED.equals(extstorage))
		{
			retcode = 6;
		}else if (Environment.MEDIA_SHARED.equals(extstorage))
		{
			retcode = 7;
		}else if (Environment.MEDIA_UNMOUNTABLE.equals(extstorage))
		{
			retcode = 8;
		}else if (Environment.MEDIA_UNMOUNTED.equals(extstorage))
		{
			retcode = 1;
		}else
		{
			retcode = 9;
		}

		return retcode;
	}

	public static void InterpretNewData_Params()
	{
		// actualRange is set only for the listed range values. Any other range, or any zoom other
		// than 1 with a range other than 1, leaves the previous actualRange in place.
		if(G.OTDR.zoom == 1)
		{
			if(G.OTDR.range == 1)
			{
				G.OTDR.actualRange = (float) 1;
			}
			else if(G.OTDR.range == 4)
			{
				// 4.096 and 16.384 are the range times 1.024.
				G.OTDR.actualRange = (float) 4.096;
			}
			else if(G.OTDR.range == 16)
			{
				G.OTDR.actualRange = (float) 16.384;
			}
			else if(G.OTDR.range == 64)
			{
				// 58.88 is 64 × 0.92 and 235.52 is 256 × 0.92.
				G.OTDR.actualRange = 58.88f;//-8% for this trace range
			}
			else if(G.OTDR.range == 256)
			{
				G.OTDR.actualRange = 235.52f;//-8% for this trace range
			}
		}
		else
		{
			if(G.OTDR.range == 1)
			{
				G.OTDR.actualRange = (float) 1;
			}
		}
	}

	public static void InterpretNewData_DataPoints()
	{
			//Invert waveform
			for(int CurrentPoint = 0; CurrentPoint < 240; CurrentPoint++)
			{
				// Flips each of the first 240 points about 180, so values in 0..180 stay in
				// 0..180. Running this twice on the same data restores the original.
				G.OTDR.data[CurrentPoint] = 180 - G.OTDR.data[CurrentPoint];
			}
		
			// dataPoints is fixed at 4064 even though only 240 points were touched above.
			G.OTDR.dataPoints = 4064;
	}

	public static void updateChartDatasetAndRenderer_Live()
	{
		int CurrentPoint;
		double dBMin;
		double dBMax;
		double DistanceMin = 0;
		double DistanceMax = 10000;
		double DistanceDelta;
		double HalfdBSpan;
		double dBDelta;
		double dBCenter;
		int LSAww;
		float CursorWidth;
		float cursorax;
		float cursorbx;
		double dBOffset;
		double DistanceOffset;
		float HalfDistanceRange;

		// Zoom must be nonzero. Example at zoom 4: HalfdBSpan is 4.5 and dBDelta is 0.05, so a
		// 0..180 sample spans 9 dB, twice the half span.
		HalfdBSpan = (float)36 / (float)G.OTDR.zoom / (float)2;
		// Spreads the 240 live points evenly between the edge distances.
		DistanceDelta = (G.OTDR.distanceAtRightEdge - G.OTDR.distanceAtLeftEdge) / 240f;//Note: not actual range
		dBDelta = (float)36 / (float)G.OTDR.zoom / 180f;

		// HalfDistanceRange is the number of points displayable on HALF of our
		// chart.
		HalfDistanceRange = (float) G.OTDR.dataPoints / (float) G.OTDR.zoom / 2;

		// Clear the chart series so we can re-add the data.
		G.CursorASeries.clear();
		G.CursorBSeries.clear();
		G.LSASeries1.clear();
		G.LSASeries2.clear();
		G.LSASeries3.clear();
		G.LSASeries4.clear();
		G.TraceSeries.clear();
		G.Trace2Series.clear();

		// The initial Distance limits are always overwritten by one of the two branches.
		if (G.OTDR.zoom == 1)
		{
			DistanceMin = G.OTDR.distanceAtLeftEdge;
			DistanceMax = G.OTDR.distanceAtRightEdge;
			dBMin = 0;
			dBMax = 36;
		}else
		{
			// Center the dB span on the active cursor.
			dBCenter = G.OTDR.dBAtActiveCursor;
			dBMin = dBCenter - HalfdBSpan;
			dBMax = dBCenter + HalfdBSpan;

			DistanceMin = G.OTDR.distanceAtLeftEdge;
			DistanceMax = G.OTDR.distanceAtRightEdge;
		}

		G.ChartRenderer.setRange(new double[] { DistanceMin, DistanceMax, dBMin, dBMax });

		//Calculate the offsets; the left value that we'll actually begin drawing
		dBOffset = dBMin;
		DistanceOffset = DistanceMin;

		// Add datapoints from the trace.
		int j;
		for (j = 0; j < 240; j++)
		{
			G.TraceSeries.add(
					   DistanceOffset + (j * DistanceDelta),
					   dBOffset + (G.OTDR.data[j] * dBDelta)
					   );
		}

		//Replot the Cursors
		CursorWidth = (float)G.OTDR.range / (float)G.OTDR.zoom / 1000f;
		// Each cursor is a two-point series from y 200 down to -200, well outside the dB range, so
		// it fills the chart height. Width is range/zoom/1000, ten times wider when picked up. For
		// example, range 16 at zoom 1 gives 0.016, or 0.16 when picked up.
		cursorax = (float) (DistanceOffset + (G.OTDR.cursorAIndex * DistanceDelta));
		G.CursorASeries.add(cursorax, 200);
		if (!G.OTDR.cursorAPickedUp)
		{
			G.CursorASeries.add(
							cursorax + CursorWidth,
							-200);
		}
		else
		{
			G.CursorASeries.add(
					cursorax + (CursorWidth * 10),
					-200);
		}

		cursorbx = (float) (DistanceOffset + (G.OTDR.cursorBIndex * DistanceDelta));
		G.CursorBSeries.add(cursorbx, 200);
		if (!G.OTDR.cursorBPickedUp)
		{
			G.CursorBSeries.add(
							cursorbx + CursorWidth,
							-200);
		}else
		{
			G.CursorBSeries.add(
					cursorbx + (CursorWidth * 10),
					-200);
		}
		
		//Calculate LSA.
		if (G.OTDR.lossMode == 1)
		{
			//Here the width of the leaves is determined by the zoom level
			if (G.OTDR.zoom == 1)
			{
				// The leaf offsets are divided by a width that halves as zoom doubles: 16 at zoom
				// 1, down to 1 for zoom 16 or any unlisted zoom. An offset of 160 covers 10 points
				// at zoom 1.
				LSAww = 16;
			}else if (G.OTDR.zoom == 2)
			{
				LSAww = 8;
			}else if (G.OTDR.zoom == 4)
			{
				LSAww = 4;
			}else if (G.OTDR.zoom == 8)
			{
				LSAww = 2;
			}else
			{
				LSAww = 1;
			}
			float PT1 = (float) G.OTDR.measurements.LSAPoint1Offset / LSAww;
			float PT2 = (float) G.OTDR.measurements.LSAPoint2Offset / LSAww;
			float PT3 = (float) G.OTDR.measurements.LSAPoint3Offset / LSAww;

			// Left side of the Cursor A, going away from the cursor
			if (G.OTDR.cursorAIndex < 240)
			{
				for (CurrentPoint = (int) (G.OTDR.cursorAIndex - PT1); CurrentPoint < G.OTDR.cursorAIndex; CurrentPoint++)
				{
					// A cursor near either edge can push the leaf outside the 240 live points, so
					// those indices are skipped.
					if ((CurrentPoint >= 0) && (CurrentPoint < 240))
					{
						G.LSASeries1.add(
										DistanceOffset + (CurrentPoint * DistanceDelta),
										dBOffset + (G.OTDR.data[CurrentPoint] * dBDelta)
										);
					}
				}

				// Right side of the Cursor A, going away from the cursor
				for (CurrentPoint = (int) (G.OTDR.cursorAIndex + PT2); CurrentPoint < G.OTDR.cursorAIndex + PT3; CurrentPoint++)
				{
					if ((CurrentPoint >= 0) && (CurrentPoint < 240))
					{
						G.LSASeries2.add(
										DistanceOffset + (CurrentPoint * DistanceDelta),
										dBOffset + (G.OTDR.data[CurrentPoint] * dBDelta)
										);
					}
				}
			}

			// Left side of the Cursor B, going away from the cursor
			if (G.OTDR.cursorBIndex < 240)
			{
				for (CurrentPoint = (int) (G.OTDR.cursorBIndex - PT1); CurrentPoint < G.OTDR.cursorBIndex; CurrentPoint++)
				{
					if ((CurrentPoint >= 0) && (CurrentPoint < 240))
					{
						G.LSASeries3.add(
										DistanceOffset + (CurrentPoint * DistanceDelta),
										dBOffset + (G.OTDR.data[CurrentPoint] * dBDelta)
										);
					}
				}

				// Right side of the Cursor B, going away from the cursor
				for (CurrentPoint = (int) (G.OTDR.cursorBIndex + PT2); CurrentPoint < G.OTDR.cursorBIndex + PT3; CurrentPoint++)
				{
					if ((CurrentPoint >= 0) && (CurrentPoint < 240))
					{
						G.LSASeries4.add(
										DistanceOffset + (CurrentPoint * DistanceDelta),
										dBOffset + (G.OTDR.data[CurrentPoint] * dBDelta)
										);
					}
				}
			}
		}
		else if (G.OTDR.lossMode == 2)
		{
			// Draws the LSALine endpoints last stored in G. This method does not recompute them.
			G.LSASeries1.add(
					DistanceOffset + (G.LSALine1.p1x * DistanceDelta),
					dBOffset + (G.LSALine1.p1y * dBDelta)
					);
			G.LSASeries1.add(
					DistanceOffset + (G.LSALine1.p2x * DistanceDelta),
					dBOffset + (G.LSALine1.p2y * dBDelta)
					);

			G.LSASeries2.add(
					DistanceOffset + (G.LSALine2.p1x * DistanceDelta),
					dBOffset + (G.LSALine2.p1y * dBDelta)
					);
			G.LSASeries2.add(
					DistanceOffset + (G.LSALine2.p2x * DistanceDelta),
					dBOffset + (G.LSALine2.p2y * dBDelta)
					);

			G.LSASeries3.add(
					DistanceOffset + (G.LSALine3.p1x * DistanceDelta),
					dBOffset + (G.LSALine3.p1y * dBDelta)
					);
			G.LSASeries3.add(
					DistanceOffset + (G.LSALine3.p2x * DistanceDelta),
					dBOffset + (G.LSALine3.p2y * dBDelta)
					);

			G.LSASeries4.add(
					DistanceOffset + (G.LSALine4.p1x * DistanceDelta),
					dBOffset + (G.LSALine4.p1y * dBDelta)
					);
			G.LSASeries4.add(
					DistanceOffset + (G.LSALine4.p2x * DistanceDelta),
					dBOffset + (G.LSALine4.p2y * dBDelta)
					);
		}

	}

	public static void initializeChartRenderer()
	{
		G.TraceRenderer.setColor(Color.BLACK);
		G.TraceRenderer.setLineWidth(1);

		G.Trace2Renderer.setColor(Color.GREEN);

		G.CursorARenderer.setFillBelowLine(true);
		G.CursorARenderer.setColor(Color.BLUE);
		G.CursorARenderer.setFillBelowLineColor(Color.BLUE);

		G.CursorBRenderer.setFillBelowLine(true);
		G.CursorBRenderer.setColor(Color.RED);
		G.CursorBRenderer.setFillBelowLineColor(Color.RED);

		G.LSARenderer1.setColor(Color.BLUE);
		G.LSARenderer1.setLineWidth(4);

		G.LSARenderer2.setColor(Color.RED);
		G.LSARenderer2.setLineWidth(4);

		G.ChartRenderer.setAxisTitleTextSize(16f);
		G.ChartRenderer.setChartTitleTextSize(20f);
		G.ChartRenderer.setLabelsTextSize(15f);
		G.ChartRenderer.setShowLegend(false);
		G.ChartRenderer.setYLabels(8);
		G.ChartRenderer.setXLabels(10);
		G.ChartRenderer.setShowAxes(true);
		G.ChartRenderer.setShowLabels(true);

		G.ChartRenderer.setMarginsColor(Color.WHITE);// Margin Background Color
		G.ChartRenderer.setLabelsColor(Color.BLACK);// Title Color
		G.ChartRenderer.setXLabelsColor(Color.BLACK);// X-axis Label Color
		G.ChartRenderer.setYLabelsColor(0, Color.BLACK);// Y-axis Label Color
		G.ChartRenderer.setPointSize(10);

		// Touch pan and zoom are off so the range set in code is what stays shown.
		G.ChartRenderer.setPanEnabled(false, false);
		G.ChartRenderer.setZoomEnabled(false, false);

		// A negative third margin pulls the plot area 10 pixels into that edge.
		G.ChartRenderer.setMargins(new int[] { 0, 0, -10, 0 });

		G.ChartRenderer.setBackgroundColor(Color.WHITE);
		G.ChartRenderer.setApplyBackgroundColor(true);
		G.ChartRenderer.setGridColor(0xFFDDDDDD);
		G.ChartRenderer.setShowGrid(true);

		G.ChartRenderer.setYLabelsAlign(Paint.Align.LEFT);
		G.ChartRenderer.setXLabelsAlign(Paint.Align.LEFT);
		G.ChartRenderer.setClickEnabled(true);

		G.ChartRenderer.setAntialiasing(true);
	}

	public static void updateChartDatasetAndRenderer()
	{
		
		int CurrentPoint;
		int start = -1;
		int end = -1;
		int skip = -1;
		float yPointMax;
		int MaxIndex;
		float XPosOffset;
		double minx;
		double maxx;
		double miny;
		double maxy;
		double Zoom_Distance;
		double Zoom_diBInDistance;
		double dBAtCursor;
		float ScalarPreCalc;
		float metersPerPointPrimary;
		float metersPerPointSecondary;
		float IORScaler;
		boolean PeakFindEnabled = false;
		boolean PeakFindEnabledDual = false;
		float DistanceUnitZoom = 1;
		float HalfDistanceRange;

		// Number of points displayable on half of the chart.
		HalfDistanceRange = (float) G.OTDR.dataPoints / (float) G.OTDR.zoom / 2;

		// Scale factor for the selected distance unit.
		if(G.OTDR.distanceUnit == 1)
    	{
    		// 3.28084 is feet per metre, so a km value becomes thousands of feet. 0.621371 is
    		// miles per km. Any other unit leaves km.
    		DistanceUnitZoom = 3.28084f;
    	}
		else if(G.OTDR.distanceUnit == 2)
    	{
    		DistanceUnitZoom = 0.621371f;
    	}
		
		// Clear the chart series so we can re-add the data.
		G.CursorASeries.clear();
		G.CursorBSeries.clear();

		G.LSASeries1.clear();
		G.LSASeries2.clear();
		G.LSASeries3.clear();
		G.LSASeries4.clear();

		G.TraceSeries.clear();
		G.Trace2Series.clear();

		//INITIALIZE STARTING POINTS (Decide where to begin reading from the dataset)
		//When zoomed, the range is centered on the active cursor
	    //(about half in front, and half behind the cursor).
		if (G.OTDR.zoom == 1)
		{
			// Index zeroMeterOffset is distance 0, so the trace starts there.
			start = G.OTDR.zeroMeterOffset;
			end = G.OTDR.dataPoints;
			
			//For the 64km and 256km ranges, limit the end point to
			//prevent overruns on the dataset.
			if(G.OTDR.range == 64 || G.OTDR.range == 256)
			{
				// Example: with an offset of 100, the last index read is 3579.
				end = 3680 - G.OTDR.zeroMeterOffset;
			}
		}
		else //--If we are not at x1 zoom--
		{
			//--Auto center around the active cursor--
			if (G.OTDR.cursorActive == 0)
			{
				// Example: cursor 1000 with a half range of 508 reads indices 492..1507.
				start = (int) (G.OTDR.cursorAIndex - HalfDistanceRange);
				end = (int) (G.OTDR.cursorAIndex + HalfDistanceRange);
			}
			else
			{
				start = (int) (G.OTDR.cursorBIndex - HalfDistanceRange);
				end = (int) (G.OTDR.cursorBIndex + HalfDistanceRange);
			}
			//--End auto center cursor--
			
			//*********
			//Bounds checking.
			if(start < G.OTDR.zeroMeterOffset)
			{
				start = G.OTDR.zeroMeterOffset;
			}
			if((end > G.OTDR.dataPoints))
			{
				end = G.OTDR.dataPoints;
			}
			
			if(G.OTDR.range == 64 || G.OTDR.range == 256)
			{
				// For 64 and 256 this replaces the centred end, even when zoomed.
				end = 3680 - G.OTDR.zeroMeterOffset;
			}
		}// --End if we are not at x1 zoom--

		//INITIALIZE (PRE-CALCULATIONS) STUFF
		///Set Peak Find On by default
		PeakFindEnabled = true;
		PeakFindEnabledDual = true;
		
		//We determine the peak hold width dependent upon the level
		//of zoom we currently have.
		if(G.OTDR.zoom < 2)
		{
			// skip is the stride between plotted points. At zoom 1, one point is plotted per 8
			// indices.
			skip = 8;
		}
		else if(G.OTDR.zoom < 4)
		{
			skip = 4;
		}
		else if(G.OTDR.zoom < 8)
		{
			skip = 3;
		}
		else if(G.OTDR.zoom < 16)
		{
			//Set peak find on to off for High zoom levels
			skip = 1;
			//Also set peak find disabled
			PeakFindEnabled = false;
		}
		else
		{
			//Set peak find on to off for High zoom levels
			skip = 1;
			//Also set peak find disabled
			PeakFindEnabled = false;
		}
		
		//Get the Metres/Point
		metersPerPointPrimary = getMetersPerPoint_nonA(1);
		//Account for IOR
	    IORScaler = 1.499f / G.OTDR.IOR;

        //Pre-calculate the scalar for the upcoming data loop.
		ScalarPreCalc = metersPerPointPrimary * IORScaler / 1000f;
		
		//--Populate Trace--
		for(CurrentPoint = start; CurrentPoint < end; CurrentPoint += skip)
		{
			if(PeakFindEnabled)
			{
				yPointMax = 0;
				MaxIndex = 0;
				
				// Examines every second index in the stride and keeps the largest value. The 4063
				// test keeps reads inside the 4064-point dataset.
				for(int TempPoint = CurrentPoint; TempPoint < (CurrentPoint + skip); TempPoint+=2)
				{
					//Stay within the dataset
					if(TempPoint <= 4063)
					{
						if(G.OTDR.data[TempPoint] > yPointMax)
						{
							yPointMax = G.OTDR.data[TempPoint];
							MaxIndex = TempPoint;
						}
					}
				}
				
				// Once one stride peaks below 12, peak finding stays off for the rest of this
				// trace and single samples are plotted.
				if(yPointMax < 12)
				{
					PeakFindEnabled = false;
				}
			}
			else
			{
				yPointMax = G.OTDR.data[CurrentPoint];
				MaxIndex = CurrentPoint;
			}
			
			//Always take the actual first point
			if(CurrentPoint == start)
			{
				// The first plotted point is always the sample at start, never a later peak.
				yPointMax = G.OTDR.data[CurrentPoint];
				MaxIndex = CurrentPoint;
			}
			
			//Convert the point index to a distance
			XPosOffset = (MaxIndex - G.OTDR.zeroMeterOffset) * ScalarPreCalc;
			
			XPosOffset = XPosOffset * DistanceUnitZoom;
	
			G.TraceSeries.add(XPosOffset, yPointMax);
			     
			// The LSA windows here use raw index offsets, without the zoom divisor. Because the
			// tests are else-if, a point inside overlapping windows goes only to the first match.
			if (G.OTDR.lossMode == 1)
			{
				// ADD ANY LEAST SQUARE DATA TO PROPER
				// LSASeriesX;
				if (MaxIndex >= (G.OTDR.cursorAIndex - G.OTDR.measurements.LSAPoint1Offset)
						&& MaxIndex <= G.OTDR.cursorAIndex)
				{

					G.LSASeries1.add(XPosOffset, yPointMax);

				}else if (MaxIndex >= (G.OTDR.cursorAIndex + G.OTDR.measurements.LSAPoint2Offset)
						&& MaxIndex <= (G.OTDR.cursorAIndex + G.OTDR.measurements.LSAPoint3Offset))
				{

					G.LSASeries2.add(XPosOffset, yPointMax);

				}else if (MaxIndex >= (G.OTDR.cursorBIndex - G.OTDR.measurements.LSAPoint1Offset)
						&& MaxIndex <= G.OTDR.cursorBIndex)
				{

					G.LSASeries3.add(XPosOffset, yPointMax);

				}else if (MaxIndex >= (G.OTDR.cursorBIndex + G.OTDR.measurements.LSAPoint2Offset)
						&& MaxIndex <= (G.OTDR.cursorBIndex + G.OTDR.measurements.LSAPoint3Offset))
				{

					G.LSASeries4.add(XPosOffset, yPointMax);

				}
			} // end LSA
		}

		//2 LINE METHOD LOSS - ADD LS DATA
		if (G.OTDR.lossMode == 2)
		{
			// Left side of the Cursor A, going away from the cursor
			G.LSALine1 = GetLSALine(
						G.OTDR.cursorAIndex - (int) G.OTDR.measurements.LSAPoint1Offset,
						G.OTDR.cursorAIndex);
			// ADD POINTS TO SERIES.
			for (CurrentPoint = (int) G.LSALine1.p1x; CurrentPoint < G.LSALine1.p2x; CurrentPoint++)
			{
				XPosOffset = (CurrentPoint - G.OTDR.zeroMeterOffset) * metersPerPointPrimary * IORScaler / 1000f;
				
				XPosOffset = XPosOffset * DistanceUnitZoom;
				
				// y comes from the fitted line (m·index + b), not from the samples.
				G.LSASeries1.add(XPosOffset, ((G.LSALine1.m * CurrentPoint) + G.LSALine1.b));
			}

			// Right side of the Cursor A, going away from the cursor
			G.LSALine2 = GetLSALine(
					G.OTDR.cursorAIndex + (int) G.OTDR.measurements.LSAPoint2Offset,
					G.OTDR.cursorAIndex + (int) G.OTDR.measurements.LSAPoint3Offset);
			for (CurrentPoint = (int) G.LSALine2.p1x; CurrentPoint < G.LSALine2.p2x; CurrentPoint++)
			{
				XPosOffset = (CurrentPoint - G.OTDR.zeroMeterOffset) * metersPerPointPrimary * IORScaler / 1000f;
				XPosOffset = XPosOffset * DistanceUnitZoom;
				
				G.LSASeries2.add(XPosOffset, ((G.LSALine2.m * CurrentPoint) + G.LSALine2.b));
			}

			// Left side of the Cursor B, going away from the cursor
			G.LSALine3 = GetLSALine(
						G.OTDR.cursorBIndex - (int) G.OTDR.measurements.LSAPoint1Offset,
						G.OTDR.cursorBIndex);
			for (CurrentPoint = (int) G.LSALine3.p1x; CurrentPoint < G.LSALine3.p2x; CurrentPoint++)
			{
				XPosOffset = (CurrentPoint - G.OTDR.zeroMeterOffset) * metersPerPointPrimary * IORScaler / 1000f;
				XPosOffset = XPosOffset * DistanceUnitZoom;
				
				G.LSASeries3.add(XPosOffset, ((G.LSALine3.m * CurrentPoint) + G.LSALine3.b));
			}

			// Right side of the Cursor B, going away from the cursor
			G.LSALine4 = GetLSALine(
					G.OTDR.cursorBIndex + (int) G.OTDR.measurements.LSAPoint2Offset,
					G.OTDR.cursorBIndex + (int) G.OTDR.measurements.LSAPoint3Offset);
			for (CurrentPoint = (int) G.LSALine4.p1x; CurrentPoint < G.LSALine4.p2x; CurrentPoint++)
			{
				XPosOffset = (CurrentPoint - G.OTDR.zeroMeterOffset) * metersPerPointPrimary * IORScaler / 1000f;
				XPosOffset = XPosOffset * DistanceUnitZoom;
				
				G.LSASeries4.add(XPosOffset, ((G.LSALine4.m * CurrentPoint) + G.LSALine4.b));
			}

		}
		
		// The second trace uses its own IOR, meters per point and offset, but the primary's zoom,
		// range and cursors.
		if (G.DualTraceEnabled)
		{
			//SAME POINTS AS DISCUSSED ON PRIMARY TRACE
			
			//Get the Meters/Point
			metersPerPointSecondary = getMetersPerPoint_nonA(2);
			//Account for IOR
		    IORScaler = 1.499f / G.OTDR2.IOR;
			
			//INITIALIZE STARTING POINTS (Decide where to begin reading from the dataset)
			if (G.OTDR.zoom == 1)
			{
				start = G.OTDR2.zeroMeterOffset;
				end = G.OTDR2.dataPoints;
				
				//For the 64km and 256km ranges, limit the end point to
				//prevent overruns on the dataset.
				if(G.OTDR.range == 64 || G.OTDR.range == 256)
				{
					end = 3680 - G.OTDR.zeroMeterOffset;
				}
			}
			else //--If we are not at x1 zoom--
			{
				//--Auto center around the active cursor--
				if (G.OTDR.cursorActive == 0)
				{
					start = (int) (G.OTDR.cursorAIndex - HalfDistanceRange);
					end = (int) (G.OTDR.cursorAIndex + HalfDistanceRange);
				}
				else
				{
					start = (int) (G.OTDR.cursorBIndex - HalfDistanceRange);
					end = (int) (G.OTDR.cursorBIndex + HalfDistanceRange);
				}
				//--End auto center cursor--
				
				//Convert the primary trace's indexes to the secondary trace's
				start = (int) ((start * (metersPerPointPrimary / metersPerPointSecondary)));
				end = (int) ((end * (metersPerPointPrimary / metersPerPointSecondary)));
				
				//*********
				//Bounds checking.
				if(start < G.OTDR2.zeroMeterOffset)
				{
					start = G.OTDR2.zeroMeterOffset;
				}
				if((end > G.OTDR2.dataPoints))
				{
					end = G.OTDR2.dataPoints;
				}
				
				if(G.OTDR.range == 64 || G.OTDR.range == 256)
				{
					end = 3680 - G.OTDR.zeroMeterOffset;
				}
			}// --End if we are not at x1 zoom--

			//INITIALIZE (PRE-CALCULATIONS) STUFF
			///Set Peak Find On by default
			PeakFindEnabledDual = true;
			
			//We determine the peak hold width dependent upon the level
			//of zoom we currently have.
			if(G.OTDR.zoom < 2)
			{
				skip = 8;
			}
			else if(G.OTDR.zoom < 4)
			{
				skip = 4;
			}
			else if(G.OTDR.zoom < 8)
			{
				skip = 2;
			}
			else if(G.OTDR.zoom < 16)
			{
				//Set peak find on to off for High zoom levels
				skip = 1;
				//Also set peak find disabled
				PeakFindEnabledDual = false;
			}
			else
			{
				//Set peak find on to off for High zoom levels
				skip = 1;
				//Also set peak find disabled
				PeakFindEnabledDual = false;
			}
			
			//--Populate Trace 2--
			for(CurrentPoint = start; CurrentPoint < end; CurrentPoint += skip)
			{
				if(PeakFindEnabledDual)
				{
					yPointMax = 0;
					MaxIndex = 0;
					
					for(int TempPoint = CurrentPoint; TempPoint < (CurrentPoint + skip); TempPoint++)
					{
						if(G.OTDR2.data[TempPoint] > yPointMax)
						{
							yPointMax = G.OTDR2.data[TempPoint];
							MaxIndex = TempPoint;
						}
					}
					
					if(yPointMax < 12)
					{
						PeakFindEnabledDual = false;
						// After peak finding stops, the stride doubles for the remaining points.
						// At zoom 1 it goes from 8 to 16.
						skip *= 2;
					}
				}
				else
				{
					yPointMax = G.OTDR2.data[CurrentPoint];
					MaxIndex = CurrentPoint;
				}

				//Always take the actual first point
				if(CurrentPoint == start)
				{
					yPointMax = G.OTDR2.data[CurrentPoint];
					MaxIndex = CurrentPoint;
				}

				//Convert the point index to a distance
				XPosOffset = (MaxIndex - G.OTDR2.zeroMeterOffset) * metersPerPointSecondary * IORScaler / 1000f;
				
				XPosOffset = XPosOffset * DistanceUnitZoom;
	
				G.Trace2Series.add(XPosOffset, yPointMax);
			}
		}

		//Replot the Cursors as narrow vertical bars
		XPosOffset = (G.OTDR.cursorAIndex - G.OTDR.zeroMeterOffset) * ScalarPreCalc;
		XPosOffset = XPosOffset * DistanceUnitZoom;
		G.CursorASeries.add(XPosOffset, 200);
		G.CursorASeries.add(0.00001f + XPosOffset, -200);

		XPosOffset = (G.OTDR.cursorBIndex - G.OTDR.zeroMeterOffset) * ScalarPreCalc * DistanceUnitZoom;
		G.CursorBSeries.add(XPosOffset, 200);
		G.CursorBSeries.add(0.00001f + XPosOffset, -200);

		if (G.OTDR.zoom == 1)
		{
			minx = 0;
			maxx = G.OTDR.actualRange;
			miny = 0;
			maxy = 36;
			
			// Zoom 1 shows 0..actualRange in the chosen unit and 0..36 on the dB axis.
			maxx = maxx *DistanceUnitZoom;
		}
		else
		{
			// Example: range 16 at zoom 4 gives a half-width of 2, so the window is 4 wide around
			// the cursor. The dB half-span 18/zoom is 4.5.
			Zoom_Distance = (float) ((float)G.OTDR.range / G.OTDR.zoom) / 2f;
			
			Zoom_diBInDistance = 18f / G.OTDR.zoom;
			
			Zoom_Distance = Zoom_Distance*DistanceUnitZoom;
			
			//Center the displayed region on the active cursor.
			if(G.OTDR.cursorActive == 0)
			{
				minx = (G.OTDR.cursorADistance - Zoom_Distance);
				// Clamping writes back to G, so an out-of-range cursor index is moved to the last
				// sample.
				if(G.OTDR.cursorAIndex >= G.OTDR.data.length)
				{
					G.OTDR.cursorAIndex = G.OTDR.data.length - 1;
				}
				dBAtCursor = G.OTDR.data[G.OTDR.cursorAIndex];
			}
			else
			{
				minx = (G.OTDR.cursorBDistance - Zoom_Distance);
				if(G.OTDR.cursorBIndex >= G.OTDR.data.length)
				{
					G.OTDR.cursorBIndex = G.OTDR.data.length - 1;
				}
				dBAtCursor = G.OTDR.data[G.OTDR.cursorBIndex];
			}
			
			maxx = minx + Zoom_Distance + Zoom_Distance;

			miny = dBAtCursor - Zoom_diBInDistance;
			maxy = dBAtCursor + Zoom_diBInDistance;
		}
		
		// A picked-up cursor is drawn 5 wide instead of 2.
		if (G.OTDR.cursorAPickedUp)
		{
			G.CursorARenderer.setLineWidth(5);
		}
		else
		{
			G.CursorARenderer.setLineWidth(2);
		}

		if (G.OTDR.cursorBPickedUp)
		{
			G.CursorBRenderer.setLineWidth(5);
		}
		else
		{
			G.CursorBRenderer.setLineWidth(2);
		}

		G.ChartRenderer.setRange(new double[] { minx, maxx, miny, maxy });

	}

}
