/*
 * Static helpers for an Android app that works with OTDR traces; nearly all of them read and write
 * the global state in G, which holds the primary trace G.OTDR, the secondary G.OTDR2, the chart
 * series and renderers, dialogs and the Bluetooth command queue. Trace data arrives in one of two
 * ways: as a 240-point live frame, which the InterpretNewData methods reshape and
 * updateChartDatasetAndRenderer_Live draws, or as an SR-4731 .sor file, whose map of named blocks
 * the Load methods split and decode. Sample indexes become distances through
 * getMetersPerPoint_nonA, the zero offset and a 1.499/IOR scale. The cursor, loss, zoom and swap
 * methods keep indexes and display-unit distances in step, then ask the OTDR activity to redraw.
 * The create methods rebuild the same block layout for saving and seal it with a CRC-16, while
 * scan, zoom and unit changes reach a connected instrument as BTCommand bytes queued for the comm
 * task.
 */
package com.fenvevo.fiberdroid.general;

import android.bluetooth.IBluetooth;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import com.fenvevo.fiberdroid.global.D;
import com.fenvevo.fiberdroid.global.G;
import java.lang.reflect.Method;
import android.location.Location;
import com.fenvevo.fiberdroid.types.OTDR_State;
import com.fenvevo.fiberdroid.types.OTDR_State_Event_Class;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.io.FileOutputStream;
import java.io.OutputStream;
import android.content.Context;
import android.location.Criteria;
import android.location.LocationManager;
import android.widget.EditText;
import com.fenvevo.fiberdroid.R;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;
import com.fenvevo.fiberdroid.activities.OTDR;
import com.fenvevo.fiberdroid.bluetooth.BTCommThread;
import com.fenvevo.fiberdroid.bluetooth.BTCommand;
import com.fenvevo.fiberdroid.types.Line;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.view.Display;

/**
 * All members are static and the class keeps no fields of its own. Each method works directly on
 * the shared globals in G, so the order in which callers invoke them decides what the chart, the
 * files and the instrument see.
 */
public class Util
{
	// //////////////////////////////////////////////////////////////////////////
	// Methods
	// //////////////////////////////////////////////////////////////////////////
	public static IBluetooth getBluetoothInterface()
	{
		// Looks up the system Bluetooth binder through the hidden
		// android.os.ServiceManager.getService by reflection. It then wraps the binder with the
		// asInterface method of whichever nested class IBluetooth.getDeclaredClasses lists first.
		// Any reflection or invocation failure is swallowed, so callers get null rather than an
		// exception.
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
			IBluetoothClass0 = IBluetooth1.getDeclaredClasses()[0];
			asInterface = IBluetoothClass0.getDeclaredMethod("asInterface", IBinder.class);
			// setAccessible lets the reflective call reach asInterface even when the method is not
			// public.
			asInterface.setAccessible(true);
			bluetooth = (IBluetooth) asInterface.invoke(null, BTBinder);
		} catch (Exception e)
		{

		}

		return bluetooth;
	}

	/**
	 * Gives audible feedback at the current music-stream volume. A music volume of exactly 0 is
	 * treated as the silent case and replaced by a 50 ms vibration.
	 */
	public static void Beep()
	{
		int volume;
		volume = G.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		// If the phone is on vibrate, then just vibrate for a little bit
		// instead of playing a sound.
		if (volume == 0)
		{
			G.vibrator.vibrate(50);
		}
		else
		{
			// The integer stream volume is passed as both the left and right volume, with priority
			// 1, no loop and rate 1.0.
			G.soundPool.play(G.soundID_Beep, volume, volume, 1, 0, 1.0f);
		}
	}

	/**
	 * Maps Environment.getExternalStorageState to a D error code. Only MEDIA_MOUNTED yields
	 * ERROR_NONE, and one branch always overwrites the initial ERROR_SD_READONLY.
	 */
	public static int CheckSDState()
	{
		String extstorage;
		int retcode = D.ERROR_SD_READONLY;
		extstorage = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(extstorage))
		{
			// We can read and write the media
			retcode = D.ERROR_NONE;
		}else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extstorage))
		{
			retcode = D.ERROR_SD_READONLY;
		}else if (Environment.MEDIA_BAD_REMOVAL.equals(extstorage))
		{
			retcode = D.ERROR_SD_BADREMOVAL;
		}else if (Environment.MEDIA_CHECKING.equals(extstorage))
		{
			retcode = D.ERROR_SD_CHECKING;
		}else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extstorage))
		{
			retcode = D.ERROR_SD_READONLY;
		}else if (Environment.MEDIA_NOFS.equals(extstorage))
		{
			retcode = D.ERROR_SD_NOFS;
		}else if (Environment.MEDIA_REMOVED.equals(extstorage))
		{
			retcode = D.ERROR_SD_REMOVED;
		}else if (Environment.MEDIA_SHARED.equals(extstorage))
		{
			retcode = D.ERROR_SD_SHARED;
		}else if (Environment.MEDIA_UNMOUNTABLE.equals(extstorage))
		{
			retcode = D.ERROR_SD_UNMOUNTABLE;
		}else if (Environment.MEDIA_UNMOUNTED.equals(extstorage))
		{
			retcode = D.ERROR_SD_UNMOUNTED;
		}else
		{
			// Reached for any state string the chain above does not test.
			retcode = D.ERROR_SD_GENERIC;
		}

		return retcode;
	}

	/**
	 * Sets G.OTDR.actualRange, the displayed span, from the nominal range code. At zoom 1 each of
	 * the codes 1, 4, 16, 64 and 256 gets a value. When zoomed in, only range 1 is updated and
	 * every other range keeps its previous actualRange.
	 */
	public static void InterpretNewData_Params()
	{
		if(G.OTDR.zoom == 1)
		{
			if(G.OTDR.range == 1)
			{
				G.OTDR.actualRange = 1f;
			}
			else if(G.OTDR.range == 4)
			{
				// 4.096 and 16.384 are the nominal 4 and 16 multiplied by 1.024; range 1 keeps its
				// nominal value of 1.
				G.OTDR.actualRange = 4.096f;
			}
			else if(G.OTDR.range == 16)
			{
				G.OTDR.actualRange = 16.384f;
			}
			else if(G.OTDR.range == 64)
			{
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
				G.OTDR.actualRange = 1f;
			}
		}
	}

	/**
	 * Prepares a fresh live frame in G.OTDR.data. The first 240 values, one per plotted point of
	 * the live chart, are flipped about 180, so v becomes 180 - v (30 becomes 150, 180 becomes 0).
	 * dataPoints is then set to 4064 whatever the frame held.
	 */
	public static void InterpretNewData_DataPoints()
	{
			//Invert waveform
			for(int CurrentPoint = 0; CurrentPoint < 240; CurrentPoint++)
			{
				// Applying the flip twice restores the original values, so each frame must pass
				// through here exactly once.
				G.OTDR.data[CurrentPoint] = 180 - G.OTDR.data[CurrentPoint];
			}
		
			G.OTDR.dataPoints = 4064;
	}

	/**
	 * Rebuilds every chart series from the 240-point live frame. x runs linearly from
	 * distanceAtLeftEdge to distanceAtRightEdge in 240 steps. y maps the frame value 0..180 onto a
	 * span of 36/zoom dB above dBMin, so at zoom 1 the value 180 lands at 36 dB. Cursors become
	 * narrow bars. Depending on lossMode, the LSA series get either raw frame points near each
	 * cursor or the end points of G.LSALine1..4.
	 */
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

		// Worked numbers at zoom 2: HalfdBSpan = 36/2/2 = 9 dB and dBDelta = 36/2/180 = 0.1 dB per
		// frame unit. A frame value of 90 therefore sits 9 dB above dBMin, the centre of the
		// window.
		HalfdBSpan = 36f / G.OTDR.zoom / 2;
		// Spacing between frame points in the chart's distance unit; for example, edges at 0 and
		// 4.8 give 0.02 per point.
		DistanceDelta = (G.OTDR.distanceAtRightEdge - G.OTDR.distanceAtLeftEdge) / 240f;//Note: not actual range
		dBDelta = 36f / G.OTDR.zoom / 180f;

		// Clear the chart series so we can re-add the data.
		G.CursorASeries.clear();
		G.CursorBSeries.clear();
		G.LSASeries1.clear();
		G.LSASeries2.clear();
		G.LSASeries3.clear();
		G.LSASeries4.clear();
		G.TraceSeries.clear();
		G.Trace2Series.clear();

		// At zoom 1 the dB axis is fixed at 0..36. When zoomed in, a window of 36/zoom dB is
		// centred on dBAtActiveCursor, so 20 dB at zoom 4 gives 15.5..24.5. The distance edges are
		// the same in both branches.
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

		// The array is x min, x max, y min, y max.
		G.ChartRenderer.setRange(new double[] { DistanceMin, DistanceMax, dBMin, dBMax });

		//Calculate the offsets; the left value that we'll actually begin drawing
		dBOffset = dBMin;
		DistanceOffset = DistanceMin;

		// Add datapoints from the trace.
		int j;
		for (j = 0; j < 240; j++)
		{
			// Frame index j becomes x = left edge + j × DistanceDelta and y = dBMin + value ×
			// dBDelta. Every series below uses this same mapping, so all of them line up with the
			// trace.
			G.TraceSeries.add(
					   DistanceOffset + (j * DistanceDelta),
					   dBOffset + (G.OTDR.data[j] * dBDelta)
					   );
		}

		//Replot the Cursors
		CursorWidth = (float)G.OTDR.range / G.OTDR.zoom / 1000f;
		// Bar width is range/zoom/1000 in chart units: range 16 at zoom 1 gives 0.016, and a
		// picked-up cursor is drawn ten times wider, at 0.16. Each bar runs from y = 200 down to y
		// = -200, well beyond the 0..36 dB axis used at zoom 1.
		cursorax = (float) (DistanceOffset + (G.OTDR.cursorAIndex * DistanceDelta));
		// The cursor's frame index goes through the same mapping as a trace point, so the bar's
		// left edge sits on that frame point.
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
		if (G.OTDR.lossMode == D.LOSS_AVG)
		{
			//Here the width of the leaves is determined by the zoom level
			if (G.OTDR.zoom == 1)
			{
				// The leaf-width divisor halves with each zoom step: 16, 8, 4, 2, then 1 for zoom
				// 16 and above. It scales the LSA offsets down to frame points.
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
			// PT1 is how far the left leaf reaches back from a cursor, and PT2..PT3 is the stretch
			// ahead of it. With an LSAPoint1Offset of 160 at zoom 1, the left leaf covers 10 frame
			// points.
			float PT1 = G.OTDR.measurements.LSAPoint1Offset / LSAww;
			float PT2 = G.OTDR.measurements.LSAPoint2Offset / LSAww;
			float PT3 = G.OTDR.measurements.LSAPoint3Offset / LSAww;

			// Left side of the Cursor A, going away from the cursor
			if (G.OTDR.cursorAIndex < 240)
			{
				// Leaves are drawn only for a cursor inside the 240-point frame. The left leaf of
				// cursor A runs from cursorAIndex - PT1 up to but not including the cursor, and
				// the (int) cast truncates a fractional start toward zero.
				for (CurrentPoint = (int) (G.OTDR.cursorAIndex - PT1); CurrentPoint < G.OTDR.cursorAIndex; CurrentPoint++)
				{
					// Indexes outside 0..239 are dropped, so a leaf near either edge is cut short
					// rather than reading past the frame.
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
						// The right leaf of cursor A covers frame points from cursorAIndex + PT2
						// to just before cursorAIndex + PT3, leaving out the PT2 points nearest
						// the cursor.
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
				// Cursor B's two leaves follow the same rules and go into LSASeries3 and
				// LSASeries4.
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
		else if (G.OTDR.lossMode == D.LOSS_LSA)
		{
			// LOSS_LSA mode plots only the end points of the four fitted lines. It takes p1x/p2x
			// as frame indexes and p1y/p2y as frame values, through the trace's own x/y mapping.
			// Nothing is refitted here; the lines are whatever updateChartDatasetAndRenderer last
			// stored in G.LSALine1..4.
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

	/**
	 * Sets the one-time styling of the chart: series colours and widths, label sizes and colours,
	 * the grid, margins and background. It adds no data; the update methods later supply the
	 * series points and the axis range.
	 */
	public static void initializeChartRenderer()
	{
		G.TraceRenderer.setColor(Color.BLACK);
		G.TraceRenderer.setLineWidth(1);

		G.Trace2Renderer.setColor(Color.GREEN);

		// Each cursor is drawn as a two-point series by the update methods, and filling below that
		// line gives the bar a solid body in the cursor's colour.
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

		// Pan and zoom gestures are disabled, so the visible window only changes when the update
		// methods call setRange. ZoomIn and ZoomOut change G.OTDR.zoom instead.
		G.ChartRenderer.setPanEnabled(false, false);
		G.ChartRenderer.setZoomEnabled(false, false);

		// Margins are in top, left, bottom, right order, the order
		// getPointInGraphCoordsFromScreenCoords reads them in. Only the bottom margin is set, to
		// -10.
		G.ChartRenderer.setMargins(new int[] { 0, 0, -10, 0 });

		G.ChartRenderer.setBackgroundColor(Color.WHITE);
		G.ChartRenderer.setApplyBackgroundColor(true);
		G.ChartRenderer.setGridColor(0xFFDDDDDD);
		G.ChartRenderer.setShowGrid(true);

		G.ChartRenderer.setYLabelsAlign(Paint.Align.LEFT);
		G.ChartRenderer.setXLabelsAlign(Paint.Align.LEFT);
		// Click handling is enabled; touch points are converted to chart values by
		// getPointInGraphCoordsFromScreenCoords.
		G.ChartRenderer.setClickEnabled(true);

		G.ChartRenderer.setAntialiasing(true);
	}

	/**
	 * Rebuilds the chart from the full-resolution trace in G.OTDR, and from G.OTDR2 when dual
	 * trace is on. It chooses a window of sample indexes: the whole trace at zoom 1, otherwise
	 * dataPoints/zoom samples centred on the active cursor. It thins the window to one point per
	 * stride of skip samples, converts each kept index to a distance, and fills or refits the LSA
	 * zones for the loss mode. Finally it draws the cursors and sets the axis range. As a side
	 * effect it may clamp the active cursor index.
	 */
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
		double Zoom_dBHalfSpan;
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
		HalfDistanceRange = (float) G.OTDR.dataPoints / G.OTDR.zoom / 2;

		// Scale factor for the selected distance unit.
		if(G.OTDR.distanceUnit == D.UNIT_KF)
    	{
    		// Distances are computed in km and multiplied by this factor: CONVERT_KMKF for kf, the
    		// km-to-mile factor 0.621371 for mi, and 1 for km.
    		DistanceUnitZoom = D.CONVERT_KMKF;
    	}
		else if(G.OTDR.distanceUnit == D.UNIT_MI)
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
			// At zoom 1 the window starts at zeroMeterOffset, so samples before the zero point are
			// never plotted and the first plotted point lands at distance 0.
			start = G.OTDR.zeroMeterOffset;
			end = G.OTDR.dataPoints;
			
			//For the 64km and 256km ranges, limit the end point to
			//prevent overruns on the dataset.
			if(G.OTDR.range == 64 || G.OTDR.range == 256)
			{
				// For ranges 64 and 256 the window end is pinned to 3680 - zeroMeterOffset instead
				// of dataPoints; an offset of 80, for example, stops the window at index 3600.
				end = 3680 - G.OTDR.zeroMeterOffset;
			}
		}
		else //--If we are not at x1 zoom--
		{
			//--Auto center around the active cursor--
			if (G.OTDR.cursorActive == D.CURSOR_A)
			{
				// With 4064 data points at zoom 4, HalfDistanceRange is 4064/4/2 = 508, so cursor
				// A at index 2000 gives the window 1492..2508 before the bounds checks.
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
				// Clamping keeps the window inside zeroMeterOffset..dataPoints. Near either end
				// this shortens the window rather than shifting it, so the cursor is no longer
				// centred there.
				start = G.OTDR.zeroMeterOffset;
			}
			if((end > G.OTDR.dataPoints))
			{
				end = G.OTDR.dataPoints;
			}
			
			if(G.OTDR.range == 64 || G.OTDR.range == 256)
			{
				// This also overrides the clamp above, so at ranges 64 and 256 the window always
				// ends at 3680 - zeroMeterOffset, even when the cursor-centred end was smaller.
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
			// skip is the stride between plotted points: 8 samples at zoom 1, 4 at zoom 2, 3 below
			// zoom 8, and every sample from zoom 8 up, where peak finding is also switched off.
			// About 4064 samples at zoom 1 thus give roughly 508 plotted points.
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
		metersPerPointPrimary = getMetersPerPoint_nonA(D.PRIMARY_TRACE);
		//Account for IOR
	    IORScaler = 1.499f / G.OTDR.IOR;

        //Pre-calculate the scalar for the upcoming data loop.
		ScalarPreCalc = metersPerPointPrimary * IORScaler / 1000f;
		
		//--Populate Trace--
		for(CurrentPoint = start; CurrentPoint < end; CurrentPoint += skip)
		{
			// Peak finding keeps, within each stride, the largest value found at even offsets from
			// CurrentPoint (0, 2, 4 and 6 for a stride of 8). It plots that maximum at its own
			// sample position instead of at the stride start.
			if(PeakFindEnabled)
			{
				yPointMax = 0;
				MaxIndex = 0;
				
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
				
				// Once a stride's peak is below 12, peak finding stays off for the rest of this
				// trace, and every later stride plots only its first sample.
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
				yPointMax = G.OTDR.data[CurrentPoint];
				MaxIndex = CurrentPoint;
			}
			
			//Convert the point index to a distance
			XPosOffset = (MaxIndex - G.OTDR.zeroMeterOffset) * ScalarPreCalc;
			
			// ScalarPreCalc = metersPerPoint × (1.499/IOR) / 1000 turns a sample count past the
			// zero point into km. For example, range 16 (4 m per point), IOR 1.499 and
			// zeroMeterOffset 10 put index 260 at 250 × 4 / 1000 = 1.0 km, which becomes 0.621
			// when the unit is miles.
			XPosOffset = XPosOffset * DistanceUnitZoom;
	
			G.TraceSeries.add(XPosOffset, yPointMax);
			     
			// In LOSS_AVG mode each plotted point is also copied into the leaf series whose index
			// zone contains its MaxIndex. The else-if chain places a point in the first matching
			// zone only, so where zones of A and B overlap, A's series gets the point.
			if (G.OTDR.lossMode == D.LOSS_AVG)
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
		if (G.OTDR.lossMode == D.LOSS_LSA)
		{
			// Left side of the Cursor A, going away from the cursor
			G.LSALine1 = GetLSALine(
						G.OTDR.cursorAIndex - (int) G.OTDR.measurements.LSAPoint1Offset,
						G.OTDR.cursorAIndex);
			// ADD POINTS TO SERIES.
			for (CurrentPoint = (int) G.LSALine1.p1x; CurrentPoint < G.LSALine1.p2x; CurrentPoint++)
			{
				// LOSS_LSA mode fits a least-squares line to each zone with GetLSALine and keeps
				// it in G.LSALine1..4, where getCursorLoss and the live renderer read it. Each
				// fitted line is drawn as one point per sample from p1x to just before p2x, with y
				// taken from m × index + b rather than from the data.
				XPosOffset = (CurrentPoint - G.OTDR.zeroMeterOffset) * metersPerPointPrimary * IORScaler / 1000f;
				
				XPosOffset = XPosOffset * DistanceUnitZoom;
				
				G.LSASeries1.add(XPosOffset, ((G.LSALine1.m * CurrentPoint) + G.LSALine1.b));
			}

			// Right side of the Cursor A, going away from the cursor
			G.LSALine2 = GetLSALine(
					G.OTDR.cursorAIndex + (int) G.OTDR.measurements.LSAPoint2Offset,
					G.OTDR.cursorAIndex + (int) G.OTDR.measurements.LSAPoint3Offset);
			// The right-hand zone starts LSAPoint2Offset samples past the cursor, so the samples
			// just after the cursor stay out of the fit. It ends at LSAPoint3Offset, and
			// GetLSALine clamps both ends to the trace.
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
			// Cursor B's zones mirror cursor A's: the left fit ends at cursorBIndex, and the right
			// fit spans cursorBIndex + LSAPoint2Offset to cursorBIndex + LSAPoint3Offset.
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
		
		// The secondary trace uses its own meters per point, IOR scale, zero offset and data. Its
		// zoom, active cursor and the 64/256 range tests come from the primary G.OTDR.
		if (G.DualTraceEnabled)
		{
			//SAME POINTS AS DISCUSSED ON PRIMARY TRACE
			
			//Get the Meters/Point
			metersPerPointSecondary = getMetersPerPoint_nonA(D.SECONDARY_TRACE);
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
				if (G.OTDR.cursorActive == D.CURSOR_A)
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
				// Primary indexes are rescaled to the secondary's sample spacing. With 4 m per
				// point on the primary and 1 m on the secondary, index 500 becomes 2000.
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
				// Here the stride for zoom 4..7 is 2, where the primary trace uses 3.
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
					
					// The last stride may be cut short by the end of the span.
					for(int TempPoint = CurrentPoint; TempPoint < (CurrentPoint + skip) && TempPoint < end; TempPoint++)
					{
						// Unlike the primary loop, this one checks every sample of the stride, not
						// only even offsets.
						if(G.OTDR2.data[TempPoint] > yPointMax)
						{
							yPointMax = G.OTDR2.data[TempPoint];
							MaxIndex = TempPoint;
						}
					}
					
					if(yPointMax < 12)
					{
						PeakFindEnabledDual = false;
						// After peak finding switches off, the stride doubles once, so the rest of
						// the secondary trace is sampled more thinly; at zoom 1 that is every 16th
						// sample.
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
	
				// The x position uses OTDR2's zero offset, meters per point and IOR scale,
				// together with the primary's unit factor.
				G.Trace2Series.add(XPosOffset, yPointMax);
			}
		}

		//Replot the Cursors as narrow vertical bars
		XPosOffset = (G.OTDR.cursorAIndex - G.OTDR.zeroMeterOffset) * ScalarPreCalc;
		XPosOffset = XPosOffset * DistanceUnitZoom;
		// Each cursor is a near-vertical segment 0.00001 units wide, running from y 200 to y -200.
		// It sits at the cursor sample's distance, converted with the same scale as the trace.
		G.CursorASeries.add(XPosOffset, 200);
		G.CursorASeries.add(0.00001f + XPosOffset, -200);

		XPosOffset = (G.OTDR.cursorBIndex - G.OTDR.zeroMeterOffset) * ScalarPreCalc * DistanceUnitZoom;
		G.CursorBSeries.add(XPosOffset, 200);
		G.CursorBSeries.add(0.00001f + XPosOffset, -200);

		if (G.OTDR.zoom == 1)
		{
			// At zoom 1 the x axis runs from 0 to actualRange in the display unit, and the y axis
			// from 0 to 36 dB.
			minx = 0;
			maxx = G.OTDR.actualRange;
			miny = 0;
			maxy = 36;
			
			maxx = maxx *DistanceUnitZoom;
		}
		else
		{
			// When zoomed, the half-width of the window is range/zoom/2 in the display unit and
			// the dB half span is 18/zoom. Range 16 at zoom 4, for example, shows ±2 km and ±4.5
			// dB around the active cursor.
			Zoom_Distance = (float)G.OTDR.range / G.OTDR.zoom / 2f;
			
			Zoom_dBHalfSpan = 18f / G.OTDR.zoom;
			
			Zoom_Distance = Zoom_Distance*DistanceUnitZoom;
			
			//Center the displayed region on the active cursor.
			if(G.OTDR.cursorActive == D.CURSOR_A)
			{
				// cursorADistance is already held in the display unit, so it serves directly as
				// the window centre.
				minx = (G.OTDR.cursorADistance - Zoom_Distance);
				// The index is clamped to data.length - 1 before the dB value is read, and the
				// clamped value is written back to G.OTDR.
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

			// The y window is centred on the data value at the active cursor.
			miny = dBAtCursor - Zoom_dBHalfSpan;
			maxy = dBAtCursor + Zoom_dBHalfSpan;
		}
		
		// A picked-up cursor is drawn with line width 5 instead of 2.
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

	/**
	 * Reads length bytes of a trace file and identifies the format by its leading bytes. For the
	 * 'Map'-prefixed block format it passes the buffer to LoadTelcordiaFile2, which fills G.OTDR
	 * or G.OTDR2. Returns LoadTelcordiaFile2's result (0 or -1), ERROR_FILEFORMATUNKNOWN for
	 * unrecognised or unsupported formats, or ERROR_IOEXCEPTION_FILEREAD. The stream is closed
	 * once the read has returned.
	 */
	@SuppressWarnings("resource")
	public static int loadOTDRFileFromInputStream(InputStream is,int length,int primaryOrSecondary) 
	{
		byte[] theData=new byte[length];
		int filetype=D.FORMAT_UNKNOWN;
		try {
			// A single read call fills the buffer. The format tests then read up to bytes 0..4, so
			// a shorter buffer throws ArrayIndexOutOfBoundsException.
			is.read(theData);} catch (IOException e) {return D.ERROR_IOEXCEPTION_FILEREAD;}
		try{is.close();} catch(IOException e) {}
		// A leading '[' introduces the two bracketed text formats, told apart by the next four
		// characters. Otherwise the file must start with 'M', 'a', 'p' and a zero byte.
		if(theData[0]=='[') {
			if(theData[1]=='O'&&theData[2]=='V'&&theData[3]=='X'&&theData[4]=='A') filetype=D.FORMAT_CERTSOFT_OVXA;
			if(theData[1]=='T'&&theData[2]=='T'&&theData[3]=='I'&&theData[4]==' ') filetype=D.FORMAT_CERTSOFT_OVX;
		}
		else {
			if(theData[0]=='M'&&theData[1]=='a'&&theData[2]=='p'&&theData[3]==0) filetype=D.FORMAT_TELCORDIA; //telcordia
		}
		if(filetype==D.FORMAT_UNKNOWN) return D.ERROR_FILEFORMATUNKNOWN;
		else {
			int resultCode=0;
			if(filetype==D.FORMAT_TELCORDIA) resultCode=LoadTelcordiaFile2(theData,primaryOrSecondary); //telcordia
			if(filetype==D.FORMAT_CERTSOFT_OVXA||filetype==D.FORMAT_CERTSOFT_OVX) resultCode=D.ERROR_FILEFORMATUNKNOWN; // recognised, but no reader for them
			return resultCode;
		}
	}
	/**
	 * Loads a trace file into a new OTDR_State without changing G.OTDR; only a Bidi block writes
	 * to G.OTDR2 and the dual-trace flags. Failures come back as an OTDR_State whose actualRange
	 * is -1 and whose averageMode holds the D error code, so callers must check actualRange before
	 * using the result as a trace.
	 */
	public static Object loadFile(String FullPath) 
	{ 
		File f = new File(FullPath);
		// File.length returns 0 for a missing file. The FileNotFoundException below then decides
		// the result.
		final int theLength=(int) f.length();
		InputStream in;
		Object resultCode = null;
        try {
            in = new FileInputStream(FullPath);
            resultCode=loadFile(in,theLength);
        } catch (FileNotFoundException e) {OTDR_State errorContainer=new OTDR_State();errorContainer.actualRange=-1;errorContainer.averageMode=D.ERROR_FILENOTFOUND;resultCode=errorContainer;}
		return resultCode;
	}
	/**
	 * Follows the same error-container convention as loadFile(String). Only the 'Map' format is
	 * accepted, and the stream is closed after a successful read.
	 */
	public static Object loadFile(InputStream is, int length) 
	{
		byte[] theData=new byte[length];
		int filetype=D.FORMAT_UNKNOWN;
		try {is.read(theData);
			is.close();
		} 
		catch (IOException e) {OTDR_State errorContainer=new OTDR_State();errorContainer.actualRange=-1;errorContainer.averageMode=D.ERROR_IOEXCEPTION_FILEREAD;return errorContainer;}
		// Reads bytes 0..3, so an input shorter than 4 bytes throws instead of returning an error
		// container.
		if(theData[0]=='M'&&theData[1]=='a'&&theData[2]=='p'&&theData[3]==0) filetype=D.FORMAT_TELCORDIA; //telcordia
		if(filetype==D.FORMAT_TELCORDIA) { 
			return LoadTelcordiaFile(theData);
		}
		else {OTDR_State errorContainer=new OTDR_State();errorContainer.actualRange=-1;errorContainer.averageMode=D.ERROR_FILEFORMATUNKNOWN;return errorContainer;}
	}
	/**
	 * Opens the file and loads it as the primary trace into G.OTDR. Returns ERROR_FILENOTFOUND if
	 * the file cannot be opened; otherwise returns the code from loadOTDRFileFromInputStream,
	 * which also closes the stream.
	 */
	public static int loadOTDRFile(String FullPath) 
	{ 
		File f = new File(FullPath);
		final int theLength=(int) f.length();
		InputStream in;
		int resultCode = D.ERROR_FILENOTFOUND;
        try {
            in = new FileInputStream(FullPath);
        } catch (FileNotFoundException e) {return resultCode;}
        resultCode=loadOTDRFileFromInputStream(in,theLength,D.PRIMARY_TRACE);
		return resultCode;
	}
	/**
	 * Same as loadOTDRFile, but fills G.OTDR2, the secondary trace.
	 */
	public static int loadSecondaryOTDRFile(String FullPath) 
	{ 
		File f = new File(FullPath);
		final int theLength=(int) f.length();
		InputStream in;
		int resultCode = D.ERROR_FILENOTFOUND;
        try {
            in = new FileInputStream(FullPath);
        } catch (FileNotFoundException e) {return resultCode;}
        resultCode=loadOTDRFileFromInputStream(in,theLength,D.SECONDARY_TRACE);
		return resultCode;
	}
	/**
	 * Returns the comment text of a 'Map'-format file without loading the trace. It parses the
	 * map, copies every block, then takes the null-terminated string at offset 38 of the first
	 * block whose name starts with 'Gen'. A missing or unreadable file gives an empty string. A
	 * file whose map or blocks are shorter than their headers claim throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String GetTelcordiaFileNotes(String theFullPath)
	{
		String notes="";
		File f=new File(theFullPath);
		if(!f.exists()) return notes;
		final int theLength=(int) f.length();
		byte[] theData=new byte[theLength];
		InputStream in;
		try{in=new FileInputStream(theFullPath);
		in.read(theData);
		in.close(); }
		catch (FileNotFoundException e) {return notes;} 
		catch (IOException e) {return notes;}
		
		 int totalLength;
         byte[] tmpBuffer = new byte[4];
         tmpBuffer[0] = theData[9];
         tmpBuffer[1] = theData[8];
         tmpBuffer[2] = theData[7];
         tmpBuffer[3] = theData[6];
         // Bytes 6..9 hold the map length in little-endian order. Passing them highest address
         // first to the big-endian FourBytesToInt reassembles it; 66 00 00 00, for example, gives
         // 102.
         totalLength = FourBytesToInt(tmpBuffer[0], tmpBuffer[1], tmpBuffer[2], tmpBuffer[3]);

         int chunkCount;
         byte[] tmpChunkBuffer = new byte[2];
         tmpChunkBuffer[0] = theData[11];
         tmpChunkBuffer[1] = theData[10];
         // The count at bytes 10..11 includes the map itself, so chunkCount - 1 blocks follow; a
         // count of 7 means 6 blocks.
         chunkCount = TwoBytesToInt(tmpChunkBuffer[0], tmpChunkBuffer[1]);
         String[] ChunkID = new String[chunkCount - 1];
 		long[] ChunkDataLength = new long[chunkCount - 1];
 		 int i = 0;
         int j = 0;
         int byteBuffer;
         i = 12;
         // Each map entry is a null-terminated name, a 2-byte revision and a 4-byte little-endian
         // block length. i walks the entries in order and ends on the first byte after the map,
         // where the first block's data begins.
         for (j = 0; j < chunkCount - 1; j++)
         {
            
             int idLength = 0;
             do
             {
                 byteBuffer = theData[i++];
                 idLength++;

             } while (byteBuffer != 0);
             // idLength counts the terminator, so the copied name is idLength - 1 bytes long,
             // running from i - idLength up to i - 2. 'GenParams' plus its zero byte gives
             // idLength 10 and a 9-byte name.
             byte[] byteChunkID = new byte[idLength - 1];
             int m = 0;
             for (int k = i - idLength; k < i - idLength + idLength - 1; k++)
             {
                 byteChunkID[m++] = theData[k];
             }
             ChunkID[j] = new String(byteChunkID);
             // Skips the 2-byte revision between the name and the length.
             i += 2;
             byte[] tmpChunkData = new byte[4];
             tmpChunkData[0] = theData[i + 3];
             tmpChunkData[1] = theData[i + 2];
             tmpChunkData[2] = theData[i + 1];
             tmpChunkData[3] = theData[i];
             i += 4;
             ChunkDataLength[j] = FourBytesToInt(tmpChunkData[0], tmpChunkData[1], tmpChunkData[2], tmpChunkData[3]);
         }
         byte byteTmp;
         byte[][] Chunks = new byte[chunkCount - 1][];
 		for (j = 0; j < chunkCount - 1; j++)
 		{
 			Chunks[j] = new byte[(int)ChunkDataLength[j]];
 		}
 		// Blocks are stored back to back in map order, so each copy continues from where the
 		// previous block ended.
 		for (j = 0; j < chunkCount - 1; j++)
 		{
 			int m = 0;
 			long endd=i + ChunkDataLength[j];
 			for (int k = i; k < endd; k++)
 			{
 				byteTmp = theData[i++];
 				Chunks[j][m++] = byteTmp;
 			}
 		}
 		for(j=0;j<chunkCount-1;j++)
 		{
 			// Only the first three bytes of each block's own name are compared.
 			if(Chunks[j][0]=='G'&&Chunks[j][1]=='e'&&Chunks[j][2]=='n') //Gen param block 
 			{
 				int lengthOfComment=0;
 				// Offset 38 is where createTelcordiaGenParamsBlock writes the comment. The scan
 				// runs to the first zero byte, bounded only by the array.
 				int scanIndex=38;
 				while(Chunks[j][scanIndex++]!=0) lengthOfComment++;
 				if(lengthOfComment==0) notes="";
 				else {
 					byte[] commentArray=new byte[lengthOfComment];
 					int commentIndex=0;
 					int readIndex=38;
 					while(commentIndex<lengthOfComment)
 					{
 						commentArray[commentIndex++]=Chunks[j][readIndex++];
 					}
 					notes=new String(commentArray);
 				}
 				// For a file with at most 101 blocks, j = 100 ends the loop after the first Gen
 				// block.
 				j=100; //by pass
 			}
 		}	
 		return notes;
	}
	/**
	 * Parses a 'Map'-format buffer into a new OTDR_State. It repeats the map and block split of
	 * GetTelcordiaFileNotes, then reads the Gen comment, Sup location, Fxd parameters, Key events
	 * and Dat samples, each from the first block with a matching name. The loops run in this fixed
	 * order, whatever order the file lists the blocks in. The Fxd loop must come before the Key
	 * loop, because event indexes need the range, IOR and zero offset it sets.
	 */
	public static OTDR_State LoadTelcordiaFile(byte[] theData)
	{		 
         OTDR_State OTDRFile= new OTDR_State();
		
		 int totalLength;
         byte[] tmpBuffer = new byte[4];
         tmpBuffer[0] = theData[9];
         tmpBuffer[1] = theData[8];
         tmpBuffer[2] = theData[7];
         tmpBuffer[3] = theData[6];
         totalLength = FourBytesToInt(tmpBuffer[0], tmpBuffer[1], tmpBuffer[2], tmpBuffer[3]);

         int chunkCount;
         byte[] tmpChunkBuffer = new byte[2];
         tmpChunkBuffer[0] = theData[11];
         tmpChunkBuffer[1] = theData[10];
         chunkCount = TwoBytesToInt(tmpChunkBuffer[0], tmpChunkBuffer[1]);
         String[] ChunkID = new String[chunkCount - 1];
 		long[] ChunkDataLength = new long[chunkCount - 1];
 		 int i = 0;
         int j = 0;
         int byteBuffer;
         i = 12;
         // Same map walk as GetTelcordiaFileNotes, with no bounds checks, so a truncated file
         // throws ArrayIndexOutOfBoundsException.
         for (j = 0; j < chunkCount - 1; j++)
         {
            
             int idLength = 0;
             do
             {
                 byteBuffer = theData[i++];
                 idLength++;

             } while (byteBuffer != 0);
             byte[] byteChunkID = new byte[idLength - 1];
             int m = 0;
             for (int k = i - idLength; k < i - idLength + idLength - 1; k++)
             {
                 byteChunkID[m++] = theData[k];
             }
             ChunkID[j] = new String(byteChunkID);
             i += 2;
             byte[] tmpChunkData = new byte[4];
             tmpChunkData[0] = theData[i + 3];
             tmpChunkData[1] = theData[i + 2];
             tmpChunkData[2] = theData[i + 1];
             tmpChunkData[3] = theData[i];
             i += 4;
             ChunkDataLength[j] = FourBytesToInt(tmpChunkData[0], tmpChunkData[1], tmpChunkData[2], tmpChunkData[3]);
         }
         byte byteTmp;
         byte[][] Chunks = new byte[chunkCount - 1][];
 		for (j = 0; j < chunkCount - 1; j++)
 		{
 			Chunks[j] = new byte[(int)ChunkDataLength[j]];
 		}
 		for (j = 0; j < chunkCount - 1; j++)
 		{
 			int m = 0;
 			long endd=i + ChunkDataLength[j];
 			for (int k = i; k < endd; k++)
 			{
 				byteTmp = theData[i++];
 				Chunks[j][m++] = byteTmp;
 			}
 		}
 		//
 		// by this point we have all the chunks and their contents are in Chunks, ChunkDataLength is still available for the length of each chunk.
 		//
 		for(j=0;j<chunkCount-1;j++)
 		{
 			if(Chunks[j][0]=='G'&&Chunks[j][1]=='e'&&Chunks[j][2]=='n') //Gen param block 
 			{
 				int lengthOfComment=0;
 				int scanIndex=38;
 				while(Chunks[j][scanIndex++]!=0) lengthOfComment++;
 				if(lengthOfComment==0) OTDRFile.commentsForSave="";
 				else {
 					byte[] commentArray=new byte[lengthOfComment];
 					int commentIndex=0;
 					int readIndex=38;
 					while(commentIndex<lengthOfComment)
 					{
 						commentArray[commentIndex++]=Chunks[j][readIndex++];
 					}
 					// The comment is trimmed, so leading and trailing spaces do not survive a
 					// load.
 					OTDRFile.commentsForSave=new String(commentArray).trim();
 				}
 				j=100; //by pass
 			}
 		}
			for(j=0;j<chunkCount-1;j++)
			{
				if(Chunks[j][0]=='S'&&Chunks[j][1]=='u'&&Chunks[j][2]=='p') //supplier param block
				{
					// Latitude occupies 12 characters from offset 24, a separator byte follows at
					// 36, and longitude fills 37..48; this is the layout
					// createTelcordiaSupParamsBlock writes. A space at 24 means no location was
					// saved.
					i=24; //latitude starts at 24.
					if(Chunks[j][i]!=' ')
					{
						byte[] latarr=new byte[12]; // latitude below
						byte[] lonarr=new byte[12]; //longitude below
						for(int k=0;k<12;k++)
						{
							latarr[k]=Chunks[j][i++];
						}
						i++; //one byte between latitude and longitude
						for(int k=0;k<12;k++)
						{
							lonarr[k]=Chunks[j][i++];
						}
						// The writer pads values with '0' characters, so 45.5 is stored as
						// '45.500000000' and still parses to 45.5. Text that is not a number makes
						// Double.valueOf throw NumberFormatException, which is not caught here.
						String lats=new String(latarr);
						String lons=new String(lonarr);
						OTDRFile.location=new Location("");
						OTDRFile.location.setLatitude(Double.valueOf(lats));
						OTDRFile.location.setLongitude(Double.valueOf(lons));
					}
					j=100; //bypass
				}
			}
			for(j=0;j<chunkCount-1;j++)
			{
				if(Chunks[j][0]=='F'&&Chunks[j][1]=='x'&&Chunks[j][2]=='d') //Fxd param block
				{
					// FxdParams fields read here, by offset: unit 14, wavelength 16..17,
					// acquisition offset 18..21, pulse width 28..29, sample spacing 30..33, point
					// count 34..37, IOR 38..41, averages 44..47 and range 54..57, all
					// little-endian. i tracks only the low byte of each field; the higher bytes
					// use fixed offsets.
					i=14; //distance units starts at 14
					char c1=(char) Chunks[j][i++];
					char c2=(char) Chunks[j][i++];
					if(c1=='k'&&c2=='m')  OTDRFile.distanceUnit=D.UNIT_KM; //km
					if(c1=='k'&&c2=='f')  OTDRFile.distanceUnit=D.UNIT_KF; //kft
					if(c1=='m'&&c2=='i')  OTDRFile.distanceUnit=D.UNIT_MI; //miles
					int aLength=Chunks[j][17]& 0xFF; //Nominal Wavelength
					aLength<<=8;
					aLength=aLength|(Chunks[j][i]&0xFF);
					i+=2;
					// The wavelength is stored in tenths of a nanometre, so 15500 gives 1550.
					OTDRFile.wavelength=aLength/10;
					int actualOffset = Chunks[j][21] & 0xFF; //Actual Offset
					actualOffset<<=8;
					actualOffset=actualOffset|(Chunks[j][20]&0xFF);
					actualOffset<<=8;
					actualOffset=actualOffset|(Chunks[j][19]&0xFF);
					actualOffset<<=8;
					// The acquisition offset is in 100 ps units. It is turned into a sample offset
					// once the range is known.
					actualOffset=actualOffset|(Chunks[j][i]&0xFF);
					i+=4;
					i+=4; //skip
					i+=2; //skip
					aLength = Chunks[j][29] & 0xFF; // Pulse Width
					aLength<<=8;
					aLength=aLength|(Chunks[j][i]&0xFF);
					i+=2;
					OTDRFile.pulseWidth=aLength;
					int DS = Chunks[j][33] & 0xFF;
					DS<<=8;
					DS=DS|(Chunks[j][32]&0xFF);
					DS<<=8;
					DS=DS|(Chunks[j][31]&0xFF);
					DS<<=8;
					DS=DS|(Chunks[j][i]&0xFF); //Actual sampling interval
					i+=4;
					aLength = Chunks[j][37] & 0xFF; // datapoints
					aLength<<=8;
					aLength=aLength|(Chunks[j][36]&0xFF);
					aLength<<=8;
					aLength=aLength|(Chunks[j][35]&0xFF);
					aLength<<=8;
					aLength=aLength|(Chunks[j][i]&0xFF);
					// The Dat block's own count overwrites this one when that block is present.
					OTDRFile.dataPoints=aLength;
					i+=4;
					aLength = Chunks[j][41] & 0xFF; // IOR
					aLength<<=8;
					aLength=aLength|(Chunks[j][40]&0xFF);
					aLength<<=8;
					aLength=aLength|(Chunks[j][39]&0xFF);
					aLength<<=8;
					aLength=aLength|(Chunks[j][i]&0xFF);
					i+=4;
					// IOR is stored multiplied by 100000, so 146820 reads as 1.4682.
					OTDRFile.IOR=aLength/100000f;
					i+=2; //skip
					OTDRFile.averagesComplete = Chunks[j][47] & 0xFF; // number of averages
					OTDRFile.averagesComplete<<=8;
					OTDRFile.averagesComplete=OTDRFile.averagesComplete|(Chunks[j][46]&0xFF);
					OTDRFile.averagesComplete<<=8;
					OTDRFile.averagesComplete=OTDRFile.averagesComplete|(Chunks[j][45]&0xFF);
					OTDRFile.averagesComplete<<=8;
					OTDRFile.averagesComplete=OTDRFile.averagesComplete|(Chunks[j][i]&0xFF);
					i+=4;
					i+=2; //skip
					i+=4; //skip
					aLength = Chunks[j][57] & 0xFF; // range
					aLength<<=8;
					aLength=aLength|(Chunks[j][56]&0xFF);
					aLength<<=8;
					aLength=aLength|(Chunks[j][55]&0xFF);
					aLength<<=8;
					aLength=aLength|(Chunks[j][i]&0xFF);
					i+=4;
					double tempRange = aLength;
					// The range is stored in the file's distance unit, times 10. Dividing by the
					// unit factor brings it back to km × 10, so 16 km written in kf as 160 ×
					// CONVERT_KMKF reads back as 160 and rounds to 16.
					if (OTDRFile.distanceUnit == D.UNIT_KF) tempRange = tempRange / D.CONVERT_KMKF;
					if (OTDRFile.distanceUnit == D.UNIT_MI) tempRange = tempRange / D.CONVERT_KMMI;
					OTDRFile.range=(int)Math.round(tempRange/10f);
					// This must follow the range assignment above, because getZeroMeterFromAO
					// divides by the meters per point of OTDRFile.range.
					OTDRFile.zeroMeterOffset=getZeroMeterFromAO(actualOffset,OTDRFile);
					i+=4;
					j=100; //bypass.
				}
			}
			for(j=0;j<chunkCount-1;j++)
			{
				if(Chunks[j][0]=='K'&&Chunks[j][1]=='e'&&Chunks[j][2]=='y') //Event block
				{
					int eventPointTable, eventLossMag, eventType;
					byte[] eventCode = new byte[6];
            
                    // Events are rebuilt from scratch. Their count sits at offsets 10..11 of the
                    // Key block.
                    OTDRFile.events.clear();
                    i = 10;
                    
					int aLength = Chunks[j][11] & 0xFF;
					aLength = aLength << 8;
					aLength = aLength | (Chunks[j][i]&0xFF);
					i+=2;
					int NumberOfEvents = aLength;

					for (int events = 0; events < NumberOfEvents; events++)
                    {
                        // Each event record begins with a 2-byte event number, skipped here.
                        int queerAddition2BytesOnThisPlanet=2;
                        i+=queerAddition2BytesOnThisPlanet;
                        // The event position in 100 ps units, later converted to km and to a
                        // sample index.
                        aLength = Chunks[j][i + 3] & 0xFF;
                        aLength<<=8;
                        aLength=aLength|(Chunks[j][i + 2]&0xFF);
                        aLength<<=8;
                        aLength=aLength|(Chunks[j][i + 1]&0xFF);
                        aLength<<=8;
                        aLength=aLength|(Chunks[j][i]&0xFF);
                        i+=4;
                        eventPointTable = aLength;
                        aLength = Chunks[j][i + 1] & 0xFF;
                        aLength<<=8;
                        aLength=aLength|(Chunks[j][i]&0xFF);
                        // These two bytes are the field that createTelcordiaKeyEventsBlock fills
                        // with the attenuation coefficient.
                        eventType = aLength;
                        i+=2;
                        aLength= Chunks[j][i + 1] & 0xFF;
                        aLength<<=8;
                        aLength=aLength|(Chunks[j][i]&0xFF);
                        eventLossMag=aLength;
                        i+=2;
                        // The short cast restores the sign of the loss: bytes 83 FF become -125, a
                        // loss of -0.125 dB. 0x7FFF, which the writer uses for a loss it could not
                        // parse, becomes '-N/A-' below.
                        short sEventLossMag=(short)eventLossMag;
						// Skips the 4 reflectance bytes; the 6-character event code follows.
						i= i+4;
						eventCode[0] = Chunks[j][i++];
						eventCode[1] = Chunks[j][i++];
						eventCode[2] = Chunks[j][i++];
						eventCode[3] = Chunks[j][i++];
						eventCode[4] = Chunks[j][i++];
						eventCode[5] = Chunks[j][i++];
						// Skips the 22 bytes that the writer fills with 'LS' and 20 zeros, landing
						// on the comment string.
						i += 2;
						i += 20;
						// The comment is copied up to its zero terminator. A comment of 10000
						// bytes or more throws ArrayIndexOutOfBoundsException.
						byte[] lossComponentArray = new byte[10000];
						for (int k = 0;; k++)
						{
							byte ByteVal = Chunks[j][i++];
							if (ByteVal == 0) break;
							lossComponentArray[k] = ByteVal;
						}
						// a comment of this app's own begins "42", the length of its fixed layout;
						// other comments (empty, or plain text) have no layout to read
						byte[] commentBuffer = new byte[2];
						commentBuffer[0] = lossComponentArray[0];
						commentBuffer[1] = lossComponentArray[1];
						String lossComponentString = new String(commentBuffer);
						short lossComponent = 0;
						try { lossComponent = new Short(lossComponentString); } catch (NumberFormatException e) {}
						OTDR_State_Event_Class NewEvent=new OTDR_State_Event_Class();
						// The offsets follow from the writer's layout. '42' (2 bytes), 'Pass, ' or
						// 'Fail, ' (6) and '2-Point = ' (10) put the two-point text at 18..24. ',
						// ' and 'dB/Km = ' (2 + 8) then put the dB/km text at 35..41.
						if(lossComponent==42) {
							// pass/fail flag, then the two point loss and dB/km text at fixed positions
							if(lossComponentArray[2]=='P')
								NewEvent.Pass=true;
							else NewEvent.Pass=false;
							NewEvent.TwoPoint="";NewEvent.TwoPoint+=(char)lossComponentArray[18];
							NewEvent.TwoPoint+=(char)lossComponentArray[19];
							NewEvent.TwoPoint+=(char)lossComponentArray[20];
							NewEvent.TwoPoint+=(char)lossComponentArray[21];
							NewEvent.TwoPoint+=(char)lossComponentArray[22];
							NewEvent.TwoPoint+=(char)lossComponentArray[23];
							NewEvent.TwoPoint+=(char)lossComponentArray[24];
							NewEvent.DbKm="";NewEvent.DbKm+=(char)lossComponentArray[35];
							NewEvent.DbKm+=(char)lossComponentArray[36];
							NewEvent.DbKm+=(char)lossComponentArray[37];
							NewEvent.DbKm+=(char)lossComponentArray[38];
							NewEvent.DbKm+=(char)lossComponentArray[39];
							NewEvent.DbKm+=(char)lossComponentArray[40];
							NewEvent.DbKm+=(char)lossComponentArray[41];
						}
						// i already stands past the comment's terminator, on the next event
						float EventDistance = getDistanceInKmFrom100psUnits(eventPointTable);
						NewEvent.DistanceInKm=EventDistance;
						DecimalFormat DistanceFormat;
					        
						// Fewer decimals are used as the distance grows: 4.25 km formats as
						// 4.2500, 42.5 as 42.500 and 142.5 as 142.50, with each tier also
						// requiring its cursor A distance test to pass.
						if (EventDistance < 10 && OTDRFile.cursorADistance > -10) DistanceFormat = new DecimalFormat("0.0000");
						else if (EventDistance < 100 && OTDRFile.cursorADistance > -100) DistanceFormat = new DecimalFormat("0.000");
						else DistanceFormat = new DecimalFormat("0.00");

						NewEvent.Distance=DistanceFormat.format(EventDistance);
					        
						NewEvent.Type=new String(eventCode).trim();
						// Uses this file's own IOR, range and zero offset, read from the Fxd block
						// before this loop.
						NewEvent.Index=getIndexFromDistanceInKm(NewEvent.DistanceInKm,OTDRFile);
						NewEvent.Loss=String.valueOf(sEventLossMag/1000f);
						// 'Link' events also get no loss value, and a positive loss gets an
						// explicit '+' prefix.
						if ((sEventLossMag == 0x7FFF)||NewEvent.Type.equals("Link")) NewEvent.Loss="-N/A-"; //no loss value for this event
						else if(sEventLossMag > 0) NewEvent.Loss="+"+NewEvent.Loss;
						OTDRFile.events.add(NewEvent);
					}
					j=100; //bypass
				}
			}
			for (j=0;j<chunkCount-1;j++)
			{
				if(Chunks[j][0]=='D'&&Chunks[j][1]=='a'&&Chunks[j][2]=='t') //Data Block
				{
					// Dat block layout: the point count at 8..11, then a 2-byte scale-factor
					// count, a 4-byte section count and a 2-byte scale factor, with samples from
					// offset 20.
					i=8;
					int aLength = Chunks[j][11] & 0xFF; // total data points
					aLength<<=8;
					aLength=aLength|(Chunks[j][10]&0xFF);
					aLength<<=8;
					aLength=aLength|(Chunks[j][9]&0xFF);
					aLength<<=8;
					aLength=aLength|(Chunks[j][i]&0xFF);
					i+=4;
					OTDRFile.dataPoints=aLength;
					i+=2+4+2;
					for (int k = 0; k < OTDRFile.dataPoints; k++)
					{
						aLength = Chunks[j][i + 1] & 0xFF;
						aLength<<=8;
						aLength=aLength|(Chunks[j][i]&0xFF);
						i+=2;
						// Samples are 40 dB minus the stored thousandths, so 27500 gives 12.5 dB;
						// this is the inverse of the writer's encoding.
						OTDRFile.data[k] = 40f - aLength / 1000f;
					}
					j=100; //bypass
				}
			}
			for (j = 0; j < chunkCount - 1; j++) {
				if (Chunks[j][0] == 'B' && Chunks[j][1] == 'i'
						&& Chunks[j][2] == 'd' && Chunks[j][3] == 'i') { // Bidi block
					// The first 5 bytes are the 'Bidi' name and its terminator; the rest is a
					// Java-serialised OTDR_State.
					byte[] needed = new byte[Chunks[j].length - 5];

					for (int k = 0; k < Chunks[j].length - 5; k++)
						needed[k] = Chunks[j][k + 5];
					// Unlike the other blocks, this one goes straight into the globals, and every
					// Bidi block is processed, not only the first.
					G.OTDR2 = (OTDR_State) deserializeObject(needed);
					G.DualTraceEnabled = true;
					G.DualTraceIsBidi = true;
				}
			}
			// Displayed span in km: samples past the zero point times meters per point. At range
			// 4, (4064 - 64) × 1.0 / 1000 = 4.0 km.
			OTDRFile.actualRange = (OTDRFile.dataPoints-OTDRFile.zeroMeterOffset)*getMetersPerPoint_nonA(OTDRFile)/1000f;
			// Cursors start at a quarter and a half of the trace. Their distances come from
			// getDistanceInKmFromIndex, which reads G.OTDR's IOR, range and zero offset, not
			// OTDRFile's.
			OTDRFile.cursorAIndex=OTDRFile.dataPoints/4;
			OTDRFile.cursorADistance=getDistanceInKmFromIndex(OTDRFile.cursorAIndex);
			OTDRFile.cursorBIndex=OTDRFile.dataPoints/2;
			OTDRFile.cursorBDistance=getDistanceInKmFromIndex(OTDRFile.cursorBIndex);
			OTDRFile.lossMode=G.OTDR.lossMode;
			return OTDRFile;
	}

	/**
	 * Bounds-checked variant of the 'Map' parser that writes its results straight into G.OTDR
	 * (PRIMARY_TRACE) or G.OTDR2. Returns 0 on success. Returns -1 as soon as the buffer is
	 * shorter than a header, map entry, block length or record claims, possibly after some fields
	 * of the target trace have already been written. Each block type is taken from its first
	 * occurrence, processed in the order Gen, Sup, Fxd, Key, Dat.
	 */
	public static int LoadTelcordiaFile2(byte[] InputBytes, int primaryOrSecondary) {
		if (InputBytes == null || InputBytes.length < 12) return -1;
		FourBytesToInt(InputBytes[9],InputBytes[8],InputBytes[7],InputBytes[6]);
		int NumberOfBlocks = TwoBytesToInt(InputBytes[11],InputBytes[10]);
		// A count below 1 cannot include the map itself and is rejected; a count of 1 means a map
		// with no blocks.
		if (NumberOfBlocks < 1) return -1;
		String[] BlockNames = new String[NumberOfBlocks-1];
		long[] BlockLengths = new long[NumberOfBlocks-1];
		
		int i,j,k,m,n,q,start,ByteVal,NumberOfEvents,EPT,ERV,EL;
		long longStart;
		byte[] IDBytes;
		int index = 12;
		for(i=0; i<NumberOfBlocks-1; i++) {
			// The block name runs from index up to its 0x00 terminator
			n = index; // Starting offset
			// Scans to the name's zero byte. Running off the buffer first means the map is
			// truncated.
			while (true) {
				if (n >= InputBytes.length) return -1;
				if (InputBytes[n++]==0x00) break;
			}
			j = n-index; // Counter
			IDBytes = new byte[j-1];
			q = index;
			m = 0;
			while (q < index+j-1) {
				IDBytes[m++] = InputBytes[q];
				q++;
			}
			BlockNames[i] = new String(IDBytes);
			// j counts the name plus its terminator, so index + j is the revision and index + j +
			// 2 the 4-byte length. For 'GenParams' at index 12, the length sits at 24..27 and the
			// next entry starts at 28.
			start = index+j+2;
			if (start < 0 || start+4 > InputBytes.length) return -1;
			BlockLengths[i] = FourBytesToInt(InputBytes[start+3],InputBytes[start+2],InputBytes[start+1],InputBytes[start]);
			index = start+4;
		}
		
		byte[][] Blocks = new byte[NumberOfBlocks-1][];
		// remaining is the byte count after the map. The block lengths must add up to no more than
		// that, or the file is rejected before any block is copied.
		long remaining = InputBytes.length - index;
		for(i=0; i<NumberOfBlocks-1; i++) {
			if (BlockLengths[i] < 0 || BlockLengths[i] > remaining) return -1;
			remaining -= BlockLengths[i];
			Blocks[i] = new byte[(int) BlockLengths[i]];
		}
		
		for(i=0; i<NumberOfBlocks-1; i++) {
			m = 0;
			longStart = index;
			long end = index+BlockLengths[i];
			while (longStart < end) {
				// Blocks are copied back to back in map order, starting from the first byte after
				// the map.
				Blocks[i][m++] = InputBytes[index++];
				longStart++;
			}
		}
		
		for(i=0; i<NumberOfBlocks-1; i++) 
			if (Blocks[i].length >= 3 && Blocks[i][0] == 0x47 && Blocks[i][1] == 0x65 && Blocks[i][2] == 0x6E) { // "Gen" - Process the GenInformation block
				// The comment string starts at offset 26h (38) and is terminated by 0x00.
				int CommentLength = 0;
				for(j=38; j<Blocks[i].length; j++) {
					if (Blocks[i][j] == 0x00) {
						break;
					}
					CommentLength++;
				}
				// A Gen block of 38 bytes or fewer yields an empty comment here, not an error.
				if (CommentLength != 0) { // There is a comment.
					byte[] CommentBytes = new byte[CommentLength];
					k = 0;
					for(j=38; j<38+CommentLength; j++) {
						if (Blocks[i][j] == 0x00) {
							break;
						}
						CommentBytes[k++] = Blocks[i][j];
					}
					if (primaryOrSecondary == D.PRIMARY_TRACE) {
						G.OTDR.commentsForSave = new String(CommentBytes).trim();
					}
					else {
						G.OTDR2.commentsForSave = new String(CommentBytes).trim();
					}
				}
				else {
					if (primaryOrSecondary == D.PRIMARY_TRACE) {
						G.OTDR.commentsForSave = "";
					}
					else {
						G.OTDR2.commentsForSave = "";
					}
				}
				break;
			}
		
		for(i=0; i<NumberOfBlocks-1; i++) 
			if (Blocks[i].length >= 3 && Blocks[i][0] == 0x53 && Blocks[i][1] == 0x75 && Blocks[i][2] == 0x70) { // "Sup" - Process the SupParams block
				// Latitude and longitude are stored as two 12-character strings from offset 18h (24).
				if (Blocks[i].length >= 24+12+1+12 && Blocks[i][24] != 0x20) { // Location exists.
					// Both fields and the separator between them need 49 bytes. A shorter block,
					// or a space at offset 24, leaves the trace's location as it was.
					byte[] LatArr = new byte[12]; for(j=0; j<12; j++) LatArr[j] = Blocks[i][24+(j)];
					byte[] LonArr = new byte[12]; for(j=0; j<12; j++) LonArr[j] = Blocks[i][24+12+1+(j)];
					String lat = new String(LatArr);
					String lng = new String(LonArr);
					if (primaryOrSecondary == D.PRIMARY_TRACE) {
						G.OTDR.location = new Location("");
						// A field that does not parse as a number makes Double.valueOf throw
						// NumberFormatException out of this method.
						G.OTDR.location.setLatitude(Double.valueOf(lat));
						G.OTDR.location.setLongitude(Double.valueOf(lng));
					}
					else {
						G.OTDR2.location = new Location("");
						G.OTDR2.location.setLatitude(Double.valueOf(lat));
						G.OTDR2.location.setLongitude(Double.valueOf(lng));
					}
				}
				break;
			}
		
		int Wavelength,PulseWidth,ActualX;
		for(i=0; i<NumberOfBlocks-1; i++) 
			if (Blocks[i].length >= 3 && Blocks[i][0] == 0x46 && Blocks[i][1] == 0x78 && Blocks[i][2] == 0x64) { // "Fxd" - Process the FxdParams block
				 float IOR;
				 // The fields read here run up to the range at offset 57, so shorter blocks are
				 // rejected.
				 if (Blocks[i].length < 58) return -1;
				 m = 16; // Offset Index
				 Wavelength = (Blocks[i][m+1] & 0xFF);
				 // m steps through the fields in file order: wavelength at 16, acquisition offset
				 // 18, skipped 22..27, pulse width 28, sample spacing 30, point count 34, IOR 38,
				 // skipped 42..43, averages 44, skipped 48..53 and range 54.
				 Wavelength = (Wavelength << 8) |(Blocks[i][m] & 0xFF); // Wavelength in tenths of nanometers
				 m+=2;
				 // Stored in tenths of a nanometre; the integer division drops the tenths, so
				 // 13105 gives 1310.
				 if (primaryOrSecondary == D.PRIMARY_TRACE) G.OTDR.wavelength = Wavelength/10;
				 else G.OTDR2.wavelength = Wavelength/10;
				 // Acquisition offset
				 ActualX = (Blocks[i][m+3] & 0xFF);
				 ActualX = (ActualX<<8) | (Blocks[i][m+2] & 0xFF);
				 ActualX = (ActualX<<8) | (Blocks[i][m+1] & 0xFF);					 
				 ActualX = (ActualX<<8) | (Blocks[i][m] & 0xFF);
				 m+=4;
				 m+=4;
				 m+=2;
				 PulseWidth = (Blocks[i][m+1] & 0xFF);
				 PulseWidth = (PulseWidth << 8) |(Blocks[i][m] & 0xFF);
				 m+=2;
				 if (primaryOrSecondary == D.PRIMARY_TRACE) G.OTDR.pulseWidth = PulseWidth;
				 else G.OTDR2.pulseWidth = PulseWidth;
                 int UnusedSpacing = (Blocks[i][m+3] & 0xFF);
                 UnusedSpacing = (UnusedSpacing << 8) | (Blocks[i][m+2] & 0xFF);
                 UnusedSpacing = (UnusedSpacing << 8) | (Blocks[i][m+1] & 0xFF);
                 UnusedSpacing = (UnusedSpacing << 8) | (Blocks[i][m] & 0xFF);
                 m+=4;
				 int DataPoints = (Blocks[i][m+3] & 0xFF); 
				 DataPoints = (DataPoints<<8) | (Blocks[i][m+2] & 0xFF);
				 DataPoints = (DataPoints<<8) | (Blocks[i][m+1] & 0xFF);
				 DataPoints = (DataPoints<<8) | (Blocks[i][m] & 0xFF);
				 m+=4;
				 if (primaryOrSecondary == D.PRIMARY_TRACE) G.OTDR.dataPoints = DataPoints;
				 else G.OTDR2.dataPoints = DataPoints;
				 int IOR_Times100000 = (Blocks[i][m+3] & 0xFF);
				 IOR_Times100000 = (IOR_Times100000 << 8) | (Blocks[i][m+2] & 0xFF);
				 IOR_Times100000 = (IOR_Times100000 << 8) | (Blocks[i][m+1] & 0xFF);					 
				 IOR_Times100000 = (IOR_Times100000 << 8) | (Blocks[i][m] & 0xFF);
				 m+=4;
				 // 146820, for example, gives 1.4682.
				 IOR = IOR_Times100000/100000.0f;
				 if (primaryOrSecondary == D.PRIMARY_TRACE) G.OTDR.IOR = IOR;
				 else G.OTDR2.IOR = IOR;
				 m+=2;
				 int AveragesUsed = (Blocks[i][m+3] & 0xFF);
				 AveragesUsed = (AveragesUsed<<8) | (Blocks[i][m+2] & 0xFF);
				 AveragesUsed = (AveragesUsed<<8) | (Blocks[i][m+1] & 0xFF);
				 AveragesUsed = (AveragesUsed<<8) | (Blocks[i][m] & 0xFF);
				 m+=4;
				 if (primaryOrSecondary == D.PRIMARY_TRACE) G.OTDR.averagesComplete = AveragesUsed;
				 else G.OTDR2.averagesComplete = AveragesUsed;
				 m+=2;
				 m+=4;
				 int range = (Blocks[i][m+3] & 0xFF);
				 range = (range<<8) | (Blocks[i][m+2] & 0xFF);
				 range = (range<<8) | (Blocks[i][m+1] & 0xFF);
				 range = (range<<8) | (Blocks[i][m] & 0xFF);
				 m+=4;
				 // The range is stored times 10, so 160 gives 16.
				 if (primaryOrSecondary == D.PRIMARY_TRACE) G.OTDR.range = range/10;
				 else G.OTDR2.range = range/10;
				 // Use the acquisition offset to set the zero meter offset
				 if (primaryOrSecondary == D.PRIMARY_TRACE) G.OTDR.zeroMeterOffset = getZeroMeterFromAO(ActualX,primaryOrSecondary);
				 else G.OTDR2.zeroMeterOffset = getZeroMeterFromAO(ActualX,primaryOrSecondary);
				 m+=4 + 2 + 2 + 2 + 2 + 2 + 2 + 2 + 16;
				 break;
			 }

		for(i=0; i<NumberOfBlocks-1; i++) 
			if (Blocks[i].length >= 3 && Blocks[i][0] == 0x4B && Blocks[i][1] == 0x65 && Blocks[i][2] == 0x79) { // "Key" - Process events
				if (Blocks[i].length < 12) return -1;
				m=0;
				byte[] ECCharArr = new byte[6];
				// Events are cleared before parsing, so a -1 return part way through leaves only
				// the events read so far.
				if (primaryOrSecondary == D.PRIMARY_TRACE) G.OTDR.events.clear();
				else G.OTDR2.events.clear();
				m+=10;
				NumberOfEvents = (Blocks[i][m+1] & 0xFF);
				NumberOfEvents = (NumberOfEvents<<8) | (Blocks[i][m] & 0xFF);
				m+=2;
				for(k=0; k<NumberOfEvents; k++) {
					// Each event needs at least its 42 fixed bytes before the comment: number 2,
					// position 4, coefficient 2, loss 2, reflectance 4, code 6 and the 22-byte
					// 'LS' filler.
					if (m < 0 || m + 42 > Blocks[i].length) return -1;
					m+=2;
					 EPT = (Blocks[i][m+3] & 0xFF);
					 EPT = (EPT<<8) | (Blocks[i][m+2] & 0xFF);
					 EPT = (EPT<<8) | (Blocks[i][m+1] & 0xFF);					 
					 EPT = (EPT<<8) | (Blocks[i][m] & 0xFF);
					 // Event distance in 100ps units.
					 m+=4;
					 ERV = (Blocks[i][m+1] & 0xFF);
					 ERV = (ERV<<8) | (Blocks[i][m] & 0xFF);
					 // Event reflectance
					 m+=2;
					 EL = (Blocks[i][m+1] & 0xFF);
					 EL = (EL<<8) | (Blocks[i][m] & 0xFF);
					 // Event loss.
					 m+=2;
					 m+=4;
					 ECCharArr[0] = Blocks[i][m++];
					 ECCharArr[1] = Blocks[i][m++];
					 ECCharArr[2] = Blocks[i][m++];
					 ECCharArr[3] = Blocks[i][m++];
					 ECCharArr[4] = Blocks[i][m++];
					 ECCharArr[5] = Blocks[i][m++];
					 m+=2;
					 m+=20;
					 
					 byte[] EBCharArr = new byte[10000];
					 int count = 0;
					 while (true) {
						 // The comment must end with a zero byte inside the block and be shorter
						 // than 10000 bytes; otherwise the file is rejected.
						 if (m >= Blocks[i].length || count >= EBCharArr.length) return -1;
						 ByteVal = Blocks[i][m++] & 0xFF;
						 if (ByteVal == 0x00) break; // break at the end of byte stream.			
						 EBCharArr[count++] = (byte)ByteVal;
					 }
					  
					 byte[] LBytes = {EBCharArr[0],EBCharArr[1]};
					 String strLength = new String(LBytes);
					 // The comment's first two characters are read as a decimal length. Only "42"
					 // selects the layout with the pass flag at 2 and the text fields at 18..24
					 // and 35..41; an empty or plain-text comment has no layout.
					 short ShortLength = 0;
					 try { ShortLength = new Short(strLength); } catch (NumberFormatException e) {}
					 OTDR_State_Event_Class NewEvent = new OTDR_State_Event_Class();
					 if (ShortLength == 0x2A) { // 42 Bytes.
						 if (EBCharArr[2] == 0x50) NewEvent.Pass = true; // "P"
						 else NewEvent.Pass = false;
						 NewEvent.TwoPoint = "";
						 NewEvent.TwoPoint += (char)(EBCharArr[18]);
						 NewEvent.TwoPoint += (char)(EBCharArr[19]);
						 NewEvent.TwoPoint += (char)(EBCharArr[20]);
						 NewEvent.TwoPoint += (char)(EBCharArr[21]);
						 NewEvent.TwoPoint += (char)(EBCharArr[22]);
						 NewEvent.TwoPoint += (char)(EBCharArr[23]);
						 NewEvent.TwoPoint += (char)(EBCharArr[24]);
						 NewEvent.DbKm = "";
						 NewEvent.DbKm += (char)(EBCharArr[35]);
						 NewEvent.DbKm += (char)(EBCharArr[36]);
						 NewEvent.DbKm += (char)(EBCharArr[37]);
						 NewEvent.DbKm += (char)(EBCharArr[38]);
						 NewEvent.DbKm += (char)(EBCharArr[39]);
						 NewEvent.DbKm += (char)(EBCharArr[40]);
						 NewEvent.DbKm += (char)(EBCharArr[41]);
					 }
					 // m already stands past the comment's terminator, on the next event.
					 
					 NewEvent.DistanceInKm = getDistanceInKmFrom100psUnits(EPT);
					 DecimalFormat DistanceFormat;
					 // Decimal places shrink as the distance grows, as in LoadTelcordiaFile.
					 if (NewEvent.DistanceInKm < 10 && G.OTDR.cursorADistance > -10) DistanceFormat = new DecimalFormat("0.0000");
					 else if (NewEvent.DistanceInKm < 100 && G.OTDR.cursorADistance > -100) DistanceFormat = new DecimalFormat("0.000");
					 else DistanceFormat = new DecimalFormat("0.00");
					 NewEvent.Distance = DistanceFormat.format(NewEvent.DistanceInKm);
					 NewEvent.Type = new String(ECCharArr).trim();
					 NewEvent.Index = getIndexFromDistanceInKm(NewEvent.DistanceInKm,D.PRIMARY_TRACE);
					 // Loss is stored in thousandths of a dB, so 125 becomes '+0.125', and 0xFFFF
					 // is shown as '-N/A-'.
					 NewEvent.Loss = String.valueOf(EL/1000.0f);
					 if (EL == 0xFFFF) NewEvent.Loss = "-N/A-";
					 else if (EL > 0) NewEvent.Loss = "+"+NewEvent.Loss;
					if (primaryOrSecondary == D.PRIMARY_TRACE) G.OTDR.events.add(NewEvent);
					else G.OTDR2.events.add(NewEvent);
					
				}
				break;
			}
		
		for(i=0; i<NumberOfBlocks-1; i++) 
			if (Blocks[i].length >= 3 && Blocks[i][0] == 0x44 && Blocks[i][1] == 0x61 && Blocks[i][2] == 0x74) { // "Dat" - Process data
				if (Blocks[i].length < 12) return -1;
				// Point count at 8..11. The next 8 bytes (scale-factor count, section count, scale
				// factor) are skipped, so samples start at offset 20.
				m=8;
				int DataPoints = (Blocks[i][m+3] & 0xFF);
				DataPoints = (DataPoints<<8) | (Blocks[i][m+2] & 0xFF);
				DataPoints = (DataPoints<<8) | (Blocks[i][m+1] & 0xFF);					 
				DataPoints = (DataPoints<<8) | (Blocks[i][m] & 0xFF);
				m+=4;
				if (primaryOrSecondary == D.PRIMARY_TRACE) G.OTDR.dataPoints = DataPoints;
				else G.OTDR2.dataPoints = DataPoints;
				m+=2;
				m+=4;
				m+=2;
				if (primaryOrSecondary == D.PRIMARY_TRACE) {
					for (k=0; k<G.OTDR.dataPoints; k++) {
						// Returns -1 if the claimed count exceeds the data array or the block
						// holds fewer than two bytes per point.
						if (k >= G.OTDR.data.length || m+1 >= Blocks[i].length) return -1;
						int e = (Blocks[i][m+1] & 0xFF);
						e = (e<<8) | (Blocks[i][m] & 0xFF);
						m+=2;
						// Stored thousandths become dB below 40, so 27500 gives 12.5.
						G.OTDR.data[k] = 40.0f - e/1000.0f;
					}
				}
				else {
					for (k=0; k<G.OTDR2.dataPoints; k++) {
						if (k >= G.OTDR2.data.length || m+1 >= Blocks[i].length) return -1;
						int e = (Blocks[i][m+1] & 0xFF);
						e = (e<<8) | (Blocks[i][m] & 0xFF);
						m+=2;
						G.OTDR2.data[k] = e/1000.0f;
					}
				}
				break;
			}
		
		if (primaryOrSecondary == D.PRIMARY_TRACE) {
			// Span and starting cursor positions are derived exactly as in LoadTelcordiaFile.
			G.OTDR.actualRange = (G.OTDR.dataPoints-G.OTDR.zeroMeterOffset)*getMetersPerPoint_nonA(primaryOrSecondary)/1000.f;
			G.OTDR.cursorAIndex = G.OTDR.dataPoints/4;
			G.OTDR.cursorADistance = getDistanceInKmFromIndex(G.OTDR.cursorAIndex);
			G.OTDR.cursorBIndex = G.OTDR.dataPoints/2;
			G.OTDR.cursorBDistance = getDistanceInKmFromIndex(G.OTDR.cursorBIndex);
		}
		else {
			G.OTDR2.actualRange = (G.OTDR2.dataPoints-G.OTDR2.zeroMeterOffset)*getMetersPerPoint_nonA(primaryOrSecondary)/1000.f;
			G.OTDR2.cursorAIndex = G.OTDR2.dataPoints/4;
			G.OTDR2.cursorADistance = getDistanceInKmFromIndex(G.OTDR2.cursorAIndex);
			G.OTDR2.cursorBIndex = G.OTDR2.dataPoints/2;
			G.OTDR2.cursorBDistance = getDistanceInKmFromIndex(G.OTDR2.cursorBIndex);
		}
		
		return 0;

	}
	
	
	
	/**
	 * Finds the first occurrence of TagString in bytes and returns the text after it, up to the
	 * next '[' or the end of the data; tag '[Name]' in '[Name]Fiber 1[Date]...' gives 'Fiber 1'.
	 * An absent tag or an empty value gives an empty string.
	 */
	public static String ReadTag(String TagString, byte[] bytes) {
        int index,counter;
        int  StartIndex=0,EndIndex;
        byte[] TagStr = TagString.getBytes();
        
        counter = 0;
        for (index=0; index < bytes.length; index++) {
                if (bytes[index] == TagStr[counter]) {
                        counter++;
                }
                else {
                        counter = (bytes[index] == TagStr[0]) ? 1 : 0; // this byte may start the tag anew
                }
                if (counter == TagStr.length) {
                        StartIndex = index+1; // Reading should start here.
                        break;
                }
        }

        if (counter != TagStr.length) return("");
        
        // The value runs up to the next '[', or to the end of the data
        index = StartIndex;
        counter = 0;
        while (index < bytes.length) {
                if (bytes[index++] == '[') break;
                counter++;
        }
        byte[] StampedBytes = null;
        if (counter>=1) {
                StampedBytes = new byte[counter];
                EndIndex = StartIndex + counter;
                counter = 0;
                for (index = StartIndex; index < EndIndex; index++) {
                        StampedBytes[counter++] = bytes[index];
                }
           return(new String(StampedBytes));
        }
        return "";
    }
	
	
	
	
	
	
	/**
	 * Writes the live trace built by createTelcordiaFile_Live to FilePath/FileName and never
	 * overwrites an existing file. err is set before each step, so a failure reports the step that
	 * failed: ERROR_FILENOTFOUND if the file cannot be created, ERROR_IOEXCEPTION_FILEWRITE or
	 * ERROR_IOEXCEPTION_FILECLOSE for the write or close, and ERROR_NONE on success.
	 */
	public static int SaveLiveFileAsTelcordiaSR4731(File FilePath, String FileName) {
	
		File file = new File (FilePath, FileName);
		
		int err = D.ERROR_FILENOTFOUND;
		if (file.exists()) err = D.ERROR_FILEEXISTS;
		else {
			OutputStream os = null;
			try {
				os = new FileOutputStream(file);
				err = D.ERROR_FILENOTFOUND; // Default
			} 
			catch (FileNotFoundException ex) {
				return err; // Return error code 1000
			}
			byte[] bytesOfTelcordiaFile = createTelcordiaFile_Live();

			try {
				err = D.ERROR_IOEXCEPTION_FILEWRITE;
				os.write(bytesOfTelcordiaFile);
				err = D.ERROR_IOEXCEPTION_FILECLOSE;
				os.close();
				err = D.ERROR_NONE;
			} 
			catch (IOException ex) { 
				try { os.close(); } catch (IOException e) {}
				return err;
			}
		}
		
		return err;
	}
	

	/**
	 * Assembles a complete .sor image: a 102-byte map listing seven blocks (the map, five
	 * parameter and data blocks, and the checksum block), then the five blocks' bytes, the 6-byte
	 * checksum block name and a 2-byte CRC. The 110 fixed bytes are the map (a 12-byte header plus
	 * entries of 16, 16, 16, 16, 14 and 12 bytes) and the 8-byte checksum block.
	 */
	public static byte[] createTelcordiaFile_Live() {
		byte[] GenParams = createTelcordiaGenParamsBlock();
		byte[] SupParams = createTelcordiaSupParamsBlock();
		byte[] FxdParams = createTelcordiaFxdParamsBlock_Live();
		byte[] KeyEvents = createTelcordiaKeyEventsBlock();
		byte[] DataPts = createTelcordiaDataPointsBlock_Live();
		byte[] fileToReturn = new byte[110 + GenParams.length
				+ SupParams.length + FxdParams.length + KeyEvents.length
				+ DataPts.length];
		int i = 0;
		fileToReturn[i++] = (byte) 0x4D; // Magic Byte -- M
		fileToReturn[i++] = (byte) 0x61; // Magic Byte -- a
		fileToReturn[i++] = (byte) 0x70; // Magic Byte -- p
		fileToReturn[i++] = (byte) 0x00; // Magic Byte -- null
		fileToReturn[i++] = (byte) 0xC8; // Update Revision
		fileToReturn[i++] = (byte) 0x00; // Update Revision
		fileToReturn[i++] = (byte) 0x66; // Map Block Length
		fileToReturn[i++] = (byte) 0x00; // Map Block Length
		fileToReturn[i++] = (byte) 0x00; // Map Block Length
		fileToReturn[i++] = (byte) 0x00; // Map Block Length
		fileToReturn[i++] = (byte) 0x07; // Number of Blocks
		fileToReturn[i++] = (byte) 0x00; // Number of Blocks
		fileToReturn[i++] = (byte) 0x47; // G -- Begin ASCII Block ID
		fileToReturn[i++] = (byte) 0x65; // e
		fileToReturn[i++] = (byte) 0x6E; // n
		fileToReturn[i++] = (byte) 0x50; // P
		fileToReturn[i++] = (byte) 0x61; // a
		fileToReturn[i++] = (byte) 0x72; // r
		fileToReturn[i++] = (byte) 0x61; // a
		fileToReturn[i++] = (byte) 0x6D; // m
		fileToReturn[i++] = (byte) 0x73; // s -- End ASCII Block ID
		fileToReturn[i++] = (byte) 0x00; // Null-terminator
		fileToReturn[i++] = (byte) 0xC8; // Update Revision
		fileToReturn[i++] = (byte) 0x00; // Update Revision
		// Block lengths are written little-endian, lowest byte first; the readers reverse this
		// order when calling FourBytesToInt.
		fileToReturn[i++] = (byte) (GenParams.length & 0xFF); // Length
		fileToReturn[i++] = (byte) ((GenParams.length >> 8) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((GenParams.length >> 16) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((GenParams.length >> 24) & 0xFF); // Length
		fileToReturn[i++] = (byte) 0x53; // S -- Begin ASCII Block ID
		fileToReturn[i++] = (byte) 0x75; // u
		fileToReturn[i++] = (byte) 0x70; // p
		fileToReturn[i++] = (byte) 0x50; // P
		fileToReturn[i++] = (byte) 0x61; // a
		fileToReturn[i++] = (byte) 0x72; // r
		fileToReturn[i++] = (byte) 0x61; // a
		fileToReturn[i++] = (byte) 0x6D; // m
		fileToReturn[i++] = (byte) 0x73; // s -- End ASCII Block ID
		fileToReturn[i++] = (byte) 0x00; // Null-terminator
		fileToReturn[i++] = (byte) 0xC8; // Update Revision
		fileToReturn[i++] = (byte) 0x00; // Update Revision
		fileToReturn[i++] = (byte) (SupParams.length & 0xFF); // Length
		fileToReturn[i++] = (byte) ((SupParams.length >> 8) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((SupParams.length >> 16) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((SupParams.length >> 24) & 0xFF); // Length
		fileToReturn[i++] = (byte) 0x46; // F -- Begin ASCII Block ID
		fileToReturn[i++] = (byte) 0x78; // x
		fileToReturn[i++] = (byte) 0x64; // d
		fileToReturn[i++] = (byte) 0x50; // P
		fileToReturn[i++] = (byte) 0x61; // a
		fileToReturn[i++] = (byte) 0x72; // r
		fileToReturn[i++] = (byte) 0x61; // a
		fileToReturn[i++] = (byte) 0x6D; // m
		fileToReturn[i++] = (byte) 0x73; // s -- End ASCII Block ID
		fileToReturn[i++] = (byte) 0x00; // Null-terminator
		fileToReturn[i++] = (byte) 0xC8; // Update Revision
		fileToReturn[i++] = (byte) 0x00; // Update Revision
		fileToReturn[i++] = (byte) (FxdParams.length & 0xFF); // Length
		fileToReturn[i++] = (byte) ((FxdParams.length >> 8) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((FxdParams.length >> 16) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((FxdParams.length >> 24) & 0xFF); // Length
		fileToReturn[i++] = (byte) 0x4B; // K -- Begin ASCII Block ID
		fileToReturn[i++] = (byte) 0x65; // e
		fileToReturn[i++] = (byte) 0x79; // y
		fileToReturn[i++] = (byte) 0x45; // E
		fileToReturn[i++] = (byte) 0x76; // v
		fileToReturn[i++] = (byte) 0x65; // e
		fileToReturn[i++] = (byte) 0x6E; // n
		fileToReturn[i++] = (byte) 0x74; // t
		fileToReturn[i++] = (byte) 0x73; // s -- End ASCII Block ID
		fileToReturn[i++] = (byte) 0x00; // Null-terminator
		fileToReturn[i++] = (byte) 0xC8; // Update Revision
		fileToReturn[i++] = (byte) 0x00; // Update Revision
		fileToReturn[i++] = (byte) (KeyEvents.length & 0xFF); // Length
		fileToReturn[i++] = (byte) ((KeyEvents.length >> 8) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((KeyEvents.length >> 16) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((KeyEvents.length >> 24) & 0xFF); // Length
		fileToReturn[i++] = (byte) 0x44; // D -- Begin ASCII Block ID
		fileToReturn[i++] = (byte) 0x61; // a
		fileToReturn[i++] = (byte) 0x74; // t
		fileToReturn[i++] = (byte) 0x61; // a
		fileToReturn[i++] = (byte) 0x50; // P
		fileToReturn[i++] = (byte) 0x74; // t
		fileToReturn[i++] = (byte) 0x73; // s -- End ASCII Block ID
		fileToReturn[i++] = (byte) 0x00; // Null-terminator
		fileToReturn[i++] = (byte) 0xC8; // Update Revision
		fileToReturn[i++] = (byte) 0x00; // Update Revision
		fileToReturn[i++] = (byte) (DataPts.length & 0xFF); // Length
		fileToReturn[i++] = (byte) ((DataPts.length >> 8) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((DataPts.length >> 16) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((DataPts.length >> 24) & 0xFF); // Length
		fileToReturn[i++] = (byte) 0x43; // C -- Begin ASCII Block ID
		fileToReturn[i++] = (byte) 0x6B; // k
		fileToReturn[i++] = (byte) 0x73; // s
		fileToReturn[i++] = (byte) 0x75; // u
		fileToReturn[i++] = (byte) 0x6D; // m -- End ASCII Block ID
		fileToReturn[i++] = (byte) 0x00; // Null-terminator
		fileToReturn[i++] = (byte) 0xC8; // Update Revision
		fileToReturn[i++] = (byte) 0x00; // Update Revision
		fileToReturn[i++] = (byte) 0x08; // Length of the Cksum block (8 bytes)
		fileToReturn[i++] = (byte) 0x00; // Zeros
		fileToReturn[i++] = (byte) 0x00; // Zeros
		fileToReturn[i++] = (byte) 0x00; // Zeros

		// Blocks must be copied in the same order as their map entries, because readers locate
		// each block by adding up the lengths before it.
		for (int m = 0; m < GenParams.length; m++)
			fileToReturn[i++] = GenParams[m];

		for (int m = 0; m < SupParams.length; m++)
			fileToReturn[i++] = SupParams[m];

		for (int m = 0; m < FxdParams.length; m++)
			fileToReturn[i++] = FxdParams[m];

		for (int m = 0; m < KeyEvents.length; m++)
			fileToReturn[i++] = KeyEvents[m];

		for (int m = 0; m < DataPts.length; m++)
			fileToReturn[i++] = DataPts[m];

		fileToReturn[i++] = (byte) 0x43; // C -- Begin ASCII Block ID
		fileToReturn[i++] = (byte) 0x6B; // k
		fileToReturn[i++] = (byte) 0x73; // s
		fileToReturn[i++] = (byte) 0x75; // u
		fileToReturn[i++] = (byte) 0x6D; // m -- End ASCII Block ID
		fileToReturn[i++] = (byte) 0x00; // Null-terminator

		// Now we create the checksum over the whole file (its last two bytes
		// still zero), followed by two extra zero bytes
		byte[] data = fileToReturn;

		// Each step shifts the register left, feeds the data bit in at the bottom and, if the bit
		// shifted out was 1, XORs in 0x1021. In this form the trailing zero bytes are needed
		// before the register holds the finished checksum.
		int crc16 = 65535;
		int bWalk = 0;
		// data bytes are signed, so negative ones sign-extend. After each left shift only bit 7 is
		// tested, so the extra high bits never reach the test.
		int B = data[bWalk++];
		int zeroBytes = 0;

		int cCRCPoly = 4129;// x^16+x^12+x^5+1

		while (true) {
			for (int b = 0; b < 8; b++) { // check each bit in the byte
				byte cit = (byte) ((B >> 7) & 1); // the byte's top bit
				// '+' binds more tightly than '^', so the branch below computes ((crc16 << 1) +
				// cit) ^ 0x1021.
				if ((crc16 >> 15) == 1) // check the first bit of the
										// previous result to see if it's
										// set. (16 bit)
					crc16 = (crc16 << 1) + cit ^ cCRCPoly; // if it's set,
															// we'll xor the
															// result with
															// the
															// generator
				else
					crc16 = (crc16 << 1) + cit;
				crc16 &= 0xFFFF; // a 16-bit register
				B <<= 1;
			}
			if (bWalk < data.length) {
				B = data[bWalk++];
			} else {
				// Two zero bytes after the data end the loop, 16 extra shifts in all.
				if (zeroBytes == 2)
					break;
				B = 0;
				zeroBytes++;
			}
		}

		// The checksum is stored low byte first in the last two bytes of the image, the zeros that
		// were counted into the sum.
		byte[] checksum = {
				(byte) (crc16 & 0x00FF),
				(byte) ((crc16 >> 8) & 0x00FF) };

		fileToReturn[i++] = checksum[0];
		fileToReturn[i++] = checksum[1];

		return fileToReturn;
	}

	/**
	 * Builds the Dat block from G.OTDR.file, dropping the samples before zeroMeterOffset so that
	 * the first stored point is the zero point. The block is 20 header bytes plus 2 bytes per
	 * remaining sample: 4064 samples with an offset of 64 give 20 + 4000 × 2 = 8020 bytes. The
	 * count is written twice, as the total and as the size of the single section, followed by the
	 * scale factor 1000.
	 */
	public static byte[] createTelcordiaDataPointsBlock_Live() {
		int undeletedDataPoints = (G.OTDR.dataPoints - G.OTDR.zeroMeterOffset);
		byte[] block = new byte[20 + undeletedDataPoints * 2];

		int numDataPoints = undeletedDataPoints;
		int i = 0;
		block[i++] = (byte) 0x44; // Begin ASCII Name -- D
		block[i++] = (byte) 0x61; // a
		block[i++] = (byte) 0x74; // t
		block[i++] = (byte) 0x61; // a
		block[i++] = (byte) 0x50; // P
		block[i++] = (byte) 0x74; // t
		block[i++] = (byte) 0x73; // s -- End Name
		block[i++] = (byte) 0x00; // Null-terminator

		block[i++] = (byte) (numDataPoints & 0xFF); // Num Data Points
		block[i++] = (byte) ((numDataPoints >> 8) & 0xFF); // Num Data Points
		block[i++] = (byte) ((numDataPoints >> 16) & 0xFF); // Num Data Points
		block[i++] = (byte) ((numDataPoints >> 24) & 0xFF); // Num Data Points
		block[i++] = (byte) 0x01; // Number of Scale Factors -- One section
		block[i++] = (byte) 0x00; // Number of Scale Factors -- One section

		// First Section Information
		block[i++] = (byte) (numDataPoints & 0xFF); // Num data points -- one
													// section
		block[i++] = (byte) ((numDataPoints >> 8) & 0xFF); // Num data points --
															// one section
		block[i++] = (byte) ((numDataPoints >> 16) & 0xFF); // Num data points
															// -- one section
		block[i++] = (byte) ((numDataPoints >> 24) & 0xFF); // Num data points
															// -- one section

		block[i++] = (byte) 0xE8; // Scale Factor (x 1000) -- one
									// section
		block[i++] = (byte) 0x03; // Scale Factor (x 1000) -- one
									// section

		// Values
		for (int m = G.OTDR.zeroMeterOffset; m < G.OTDR.dataPoints; m++) {
			final float dB = G.OTDR.file[m];
			// Stored value is (40 - dB) in thousandths: 12.5 dB gives 27500, written as 0x6C 0x6B.
			// It is rounded to the nearest. Only the low 16 bits are kept, so dB above 40 or
			// below -25.535 does not survive.
			final int dB1K = Math.round((40f - dB) * 1000);
			block[i++] = (byte) (dB1K & 0xFF);
			block[i++] = (byte) ((dB1K >> 8) & 0xFF);
		}
		
		return block;

	}


	/**
	 * Builds the 92-byte FxdParams block from G.OTDR for saving a live trace. Fields sit at the
	 * offsets LoadTelcordiaFile and LoadTelcordiaFile2 read: unit 14, wavelength 16, acquisition
	 * offset 18, pulse width 28, sample spacing 30, IOR 38, averages 44 and range 54. The
	 * acquisition offset comes from getAO_Live, which always returns 0, and the spacing from
	 * getDS_Live.
	 */
	public static byte[] createTelcordiaFxdParamsBlock_Live() {
		byte[] block = new byte[92];
		// Wavelength is written in tenths of a nanometre, so 1550 becomes 15500 (0x3C8C).
		short wavelength = (short) (G.OTDR.wavelength * 10);
		short pulsewidth = (short) (G.OTDR.pulseWidth);
		// Data Block ID -- FxdParams
		block[0] = (byte) 0x46; // Begin ASCII Name -- F
		block[1] = (byte) 0x78; // x
		block[2] = (byte) 0x64; // d
		block[3] = (byte) 0x50; // P
		block[4] = (byte) 0x61; // a
		block[5] = (byte) 0x72; // r
		block[6] = (byte) 0x61; // a
		block[7] = (byte) 0x6D; // m
		block[8] = (byte) 0x73; // s -- End ASCII Name
		block[9] = (byte) 0x00; // Null-terminator

		block[10] = (byte) 0x00;
		block[11] = (byte) 0x00;
		block[12] = (byte) 0x00;
		block[13] = (byte) 0x00;

		/*
		 * Distance Units -- Starts At byte 14 (from the beginning of the block)
		 * unit 0: "km" 0x6b 0x6d, unit 1: "kf" 0x6b 0x66, unit 2: "mi" 0x6d 0x69
		 */
		if (G.OTDR.distanceUnit == D.UNIT_KM) {
			// A unit other than km, kf or mi leaves bytes 14..15 at zero.
			block[14] = (byte) 0x6b;
			block[15] = (byte) 0x6d;
		} else if (G.OTDR.distanceUnit == D.UNIT_KF) {
			block[14] = (byte) 0x6b;
			block[15] = (byte) 0x66;
		} else if (G.OTDR.distanceUnit == D.UNIT_MI) {
			block[14] = (byte) 0x6d;
			block[15] = (byte) 0x69;
		}

		// Wavelength
		block[16] = (byte) (wavelength & 0xFF); // Wavelength
		block[17] = (byte) ((wavelength >> 8) & 0xFF); // Wavelength

		int AO = Util.getAO_Live();
		block[18] = (byte) (AO & 0xFF); // AO
		block[19] = (byte) ((AO >> 8) & 0xFF); // AO
		block[20] = (byte) ((AO >> 16) & 0xFF); // AO
		block[21] = (byte) ((AO >> 24) & 0xFF); // AO

		block[22] = (byte) (0x00);
		block[23] = (byte) (0x00);
		block[24] = (byte) (0x00);
		block[25] = (byte) (0x00);

		// Pulse Width #1
		block[26] = (byte) 0x01;
		block[27] = (byte) 0x00;
		block[28] = (byte) (pulsewidth & 0xFF);
		block[29] = (byte) ((pulsewidth >> 8) & 0xFF);

		final int DS = getDS_Live();
		block[30] = (byte) (DS & 0xFF);
		block[31] = (byte) ((DS >> 8) & 0xFF);
		block[32] = (byte) ((DS >> 16) & 0xFF);
		block[33] = (byte) ((DS >> 24) & 0xFF);

		block[34] = (byte) 0xE0;
		block[35] = (byte) 0x0F;
		block[36] = (byte) 0x00;
		block[37] = (byte) 0x00; // Trailing Zeros

		// IOR times 100000, truncated toward zero by the int cast.
		int IOR = (int) (G.OTDR.IOR * 100000f);
		block[38] = (byte) (IOR & 0xFF);
		block[39] = (byte) ((IOR >> 8) & 0xFF);
		block[40] = (byte) ((IOR >> 16) & 0xFF);
		block[41] = (byte) ((IOR >> 24) & 0xFF);

		block[42] = (byte) 0x20;
		block[43] = (byte) 0x03;

		// Number of Averages
		int NAV = G.OTDR.averagesComplete;
		block[44] = (byte) (NAV & 0xFF);
		block[45] = (byte) ((NAV >> 8) & 0xFF);
		block[46] = (byte) ((NAV >> 16) & 0xFF);
		block[47] = (byte) ((NAV >> 24) & 0xFF);

		block[48] = (byte) 0x00;
		block[49] = (byte) 0x00;
		block[50] = (byte) 0x00;
		block[51] = (byte) 0x00;

		block[52] = (byte) 0x00;
		block[53] = (byte) 0x00; // Trailing Zeros

		// Range, -1 stands for the maximum range
		int ARD = G.OTDR.range * 10;
		// Range is written in the file's distance unit times 10, so range 16 in km gives 160. Auto
		// range, -1, is written as 2560, the 256 km value.
		if (G.OTDR.range == -1)
			ARD = 2560;
	
		// The km × 10 value is converted to kf or mi and truncated, the inverse of the division
		// LoadTelcordiaFile applies when reading.
		if (G.OTDR.distanceUnit == D.UNIT_KF)
			ARD = (int) (ARD * D.CONVERT_KMKF);
		else if (G.OTDR.distanceUnit == D.UNIT_MI)
			ARD = (int) (ARD * D.CONVERT_KMMI);

		block[54] = (byte) (ARD & 0xFF);
		block[55] = (byte) ((ARD >> 8) & 0xFF);
		block[56] = (byte) ((ARD >> 16) & 0xFF);
		block[57] = (byte) ((ARD >> 24) & 0xFF);

		// AO again
		block[58] = (byte) (AO & 0xFF); // AO
		block[59] = (byte) ((AO >> 8) & 0xFF); // AO
		block[60] = (byte) ((AO >> 16) & 0xFF); // AO
		block[61] = (byte) ((AO >> 24) & 0xFF); // AO

		block[62] = (byte) 0xFF;
		block[63] = (byte) 0xFF;

		block[64] = (byte) 0xE8;
		block[65] = (byte) 0x03;
		block[66] = (byte) 0x00;
		block[67] = (byte) 0x00; // Trailing Zeros

		block[68] = (byte) 0xC8;
		block[69] = (byte) 0x00;

		block[70] = (byte) 0x40;
		block[71] = (byte) 0x9C;

		block[72] = (byte) 0xB8;
		block[73] = (byte) 0x0B;

		block[74] = (byte) 0x53;
		block[75] = (byte) 0x54;

		block[76] = (byte) 0x00;
		block[77] = (byte) 0x00;
		block[78] = (byte) 0x00;
		block[79] = (byte) 0x00;

		block[80] = (byte) 0x00;
		block[81] = (byte) 0x00;
		block[82] = (byte) 0x00;
		block[83] = (byte) 0x00;

		block[84] = (byte) 0x00;
		block[85] = (byte) 0x00;
		block[86] = (byte) 0x00;
		block[87] = (byte) 0x00;

		block[88] = (byte) 0x00;
		block[89] = (byte) 0x00;
		block[90] = (byte) 0x00;
		block[91] = (byte) 0x00;
	
		return block;
		
	}
	
	/**
	 * Acquisition offset written for live saves. It is always 0, so a reader's zeroMeterOffset
	 * comes out as 0.
	 */
	public static int getAO_Live() {
    	return 0;
    }
	
	/**
	 * Sample spacing in 100 ps steps, scaled by 10000: meters per point divided by 0.029979246 m,
	 * the distance light covers in 100 ps in vacuum. Range 4 (1 m per point) gives 10000 /
	 * 0.029979246 ≈ 333564.
	 */
	public static int getDS_Live() {
		int DSFactor = 10000;
		float metersPerPoint = Util.getMetersPerPoint_nonA(D.PRIMARY_TRACE);
		float OneHundredPicosecondSteps = DSFactor * metersPerPoint / 0.029979246f; // variable DS in SR-4731.
		return Math.round(OneHundredPicosecondSteps);
	}
	

	/**
	 * Same save flow as SaveLiveFileAsTelcordiaSR4731, but with the bytes of createTelcordiaFile.
	 * An existing file is never overwritten, and the result names the step that failed, or is
	 * ERROR_NONE.
	 */
	public static int SaveOTDRFileAsTelcordiaSR4731(File path, String name) {
		File file = new File(path, name);
		if (file.exists()) {
			return D.ERROR_FILEEXISTS; // file already exists
		}
		OutputStream os;
		try {
			os = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			return D.ERROR_FILENOTFOUND; // file could not be opened
		}
		byte[] data = Util.createTelcordiaFile();
		int result = D.ERROR_IOEXCEPTION_FILEWRITE; // write failed
		try {
			os.write(data);
			result = D.ERROR_IOEXCEPTION_FILECLOSE; // close failed
			os.close();
			result = D.ERROR_NONE;
		} catch (IOException e) {
			try { os.close(); } catch (IOException e2) {}
		}
		return result;
	}

	/**
	 * Like createTelcordiaFile, with an eighth block, 'Bidi', holding the serialised G.OTDR2 after
	 * the data points. The map grows by that block's 11-byte entry to 113 bytes (0x71), so the
	 * fixed part is 113 + 8 = 121 bytes.
	 */
	public static byte[] createTelcordiaFile_BiDi() {
		byte[] GenParams = createTelcordiaGenParamsBlock();
		byte[] SupParams = createTelcordiaSupParamsBlock();
		byte[] FxdParams = createTelcordiaFxdParamsBlock();
		byte[] KeyEvents = createTelcordiaKeyEventsBlock();
		byte[] DataPts = createTelcordiaDataPointsBlock();
		byte[] BiDi = createTelcordiaBidiBlock();
		byte[] fileToReturn = new byte[121 + GenParams.length
		                                   + SupParams.length + FxdParams.length + KeyEvents.length
		                                   + DataPts.length + BiDi.length];
		int i = 0;
		fileToReturn[i++] = (byte) 0x4D; // Magic Byte -- M
		fileToReturn[i++] = (byte) 0x61; // Magic Byte -- a
		fileToReturn[i++] = (byte) 0x70; // Magic Byte -- p
		fileToReturn[i++] = (byte) 0x00; // Magic Byte -- null
		fileToReturn[i++] = (byte) 0xC8; // Update Revision
		fileToReturn[i++] = (byte) 0x00; // Update Revision
		fileToReturn[i++] = (byte) 0x71; // Map Block Length
		fileToReturn[i++] = (byte) 0x00; // Map Block Length
		fileToReturn[i++] = (byte) 0x00; // Map Block Length
		fileToReturn[i++] = (byte) 0x00; // Map Block Length
		fileToReturn[i++] = (byte) 0x08; // Number of Blocks
		fileToReturn[i++] = (byte) 0x00; // Number of Blocks
		fileToReturn[i++] = (byte) 0x47; // G -- Begin ASCII Block ID
		fileToReturn[i++] = (byte) 0x65; // e
		fileToReturn[i++] = (byte) 0x6E; // n
		fileToReturn[i++] = (byte) 0x50; // P
		fileToReturn[i++] = (byte) 0x61; // a
		fileToReturn[i++] = (byte) 0x72; // r
		fileToReturn[i++] = (byte) 0x61; // a
		fileToReturn[i++] = (byte) 0x6D; // m
		fileToReturn[i++] = (byte) 0x73; // s -- End ASCII Block ID
		fileToReturn[i++] = (byte) 0x00; // Null-terminator
		fileToReturn[i++] = (byte) 0xC8; // Update Revision
		fileToReturn[i++] = (byte) 0x00; // Update Revision
		fileToReturn[i++] = (byte) (GenParams.length & 0xFF); // Length
		fileToReturn[i++] = (byte) ((GenParams.length >> 8) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((GenParams.length >> 16) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((GenParams.length >> 24) & 0xFF); // Length
		fileToReturn[i++] = (byte) 0x53; // S -- Begin ASCII Block ID
		fileToReturn[i++] = (byte) 0x75; // u
		fileToReturn[i++] = (byte) 0x70; // p
		fileToReturn[i++] = (byte) 0x50; // P
		fileToReturn[i++] = (byte) 0x61; // a
		fileToReturn[i++] = (byte) 0x72; // r
		fileToReturn[i++] = (byte) 0x61; // a
		fileToReturn[i++] = (byte) 0x6D; // m
		fileToReturn[i++] = (byte) 0x73; // s -- End ASCII Block ID
		fileToReturn[i++] = (byte) 0x00; // Null-terminator
		fileToReturn[i++] = (byte) 0xC8; // Update Revision
		fileToReturn[i++] = (byte) 0x00; // Update Revision
		fileToReturn[i++] = (byte) (SupParams.length & 0xFF); // Length
		fileToReturn[i++] = (byte) ((SupParams.length >> 8) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((SupParams.length >> 16) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((SupParams.length >> 24) & 0xFF); // Length
		fileToReturn[i++] = (byte) 0x46; // F -- Begin ASCII Block ID
		fileToReturn[i++] = (byte) 0x78; // x
		fileToReturn[i++] = (byte) 0x64; // d
		fileToReturn[i++] = (byte) 0x50; // P
		fileToReturn[i++] = (byte) 0x61; // a
		fileToReturn[i++] = (byte) 0x72; // r
		fileToReturn[i++] = (byte) 0x61; // a
		fileToReturn[i++] = (byte) 0x6D; // m
		fileToReturn[i++] = (byte) 0x73; // s -- End ASCII Block ID
		fileToReturn[i++] = (byte) 0x00; // Null-terminator
		fileToReturn[i++] = (byte) 0xC8; // Update Revision
		fileToReturn[i++] = (byte) 0x00; // Update Revision
		fileToReturn[i++] = (byte) (FxdParams.length & 0xFF); // Length
		fileToReturn[i++] = (byte) ((FxdParams.length >> 8) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((FxdParams.length >> 16) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((FxdParams.length >> 24) & 0xFF); // Length
		fileToReturn[i++] = (byte) 0x4B; // K -- Begin ASCII Block ID
		fileToReturn[i++] = (byte) 0x65; // e
		fileToReturn[i++] = (byte) 0x79; // y
		fileToReturn[i++] = (byte) 0x45; // E
		fileToReturn[i++] = (byte) 0x76; // v
		fileToReturn[i++] = (byte) 0x65; // e
		fileToReturn[i++] = (byte) 0x6E; // n
		fileToReturn[i++] = (byte) 0x74; // t
		fileToReturn[i++] = (byte) 0x73; // s -- End ASCII Block ID
		fileToReturn[i++] = (byte) 0x00; // Null-terminator
		fileToReturn[i++] = (byte) 0xC8; // Update Revision
		fileToReturn[i++] = (byte) 0x00; // Update Revision
		fileToReturn[i++] = (byte) (KeyEvents.length & 0xFF); // Length
		fileToReturn[i++] = (byte) ((KeyEvents.length >> 8) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((KeyEvents.length >> 16) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((KeyEvents.length >> 24) & 0xFF); // Length
		fileToReturn[i++] = (byte) 0x44; // D -- Begin ASCII Block ID
		fileToReturn[i++] = (byte) 0x61; // a
		fileToReturn[i++] = (byte) 0x74; // t
		fileToReturn[i++] = (byte) 0x61; // a
		fileToReturn[i++] = (byte) 0x50; // P
		fileToReturn[i++] = (byte) 0x74; // t
		fileToReturn[i++] = (byte) 0x73; // s -- End ASCII Block ID
		fileToReturn[i++] = (byte) 0x00; // Null-terminator
		fileToReturn[i++] = (byte) 0xC8; // Update Revision
		fileToReturn[i++] = (byte) 0x00; // Update Revision
		fileToReturn[i++] = (byte) (DataPts.length & 0xFF); // Length
		fileToReturn[i++] = (byte) ((DataPts.length >> 8) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((DataPts.length >> 16) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((DataPts.length >> 24) & 0xFF); // Length
		fileToReturn[i++] = (byte) 0x42; // B -- Begin ASCII Block ID
		fileToReturn[i++] = (byte) 0x69; // i
		fileToReturn[i++] = (byte) 0x64; // d
		fileToReturn[i++] = (byte) 0x69; // i -- End ASCII Block ID
		fileToReturn[i++] = (byte) 0x00; // Null-terminator
		fileToReturn[i++] = (byte) 0x00; // Update Revision
		fileToReturn[i++] = (byte) 0x00; // Update Revision
		fileToReturn[i++] = (byte) (BiDi.length & 0xFF); // Length
		fileToReturn[i++] = (byte) ((BiDi.length >> 8) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((BiDi.length >> 16) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((BiDi.length >> 24) & 0xFF); // Length
		fileToReturn[i++] = (byte) 0x43; // C -- Begin ASCII Block ID
		fileToReturn[i++] = (byte) 0x6B; // k
		fileToReturn[i++] = (byte) 0x73; // s
		fileToReturn[i++] = (byte) 0x75; // u
		fileToReturn[i++] = (byte) 0x6D; // m -- End ASCII Block ID
		fileToReturn[i++] = (byte) 0x00; // Null-terminator
		fileToReturn[i++] = (byte) 0xC8; // Update Revision
		fileToReturn[i++] = (byte) 0x00; // Update Revision
		fileToReturn[i++] = (byte) 0x08; // Length of the Cksum block (8 bytes)
		fileToReturn[i++] = (byte) 0x00; // Zeros
		fileToReturn[i++] = (byte) 0x00; // Zeros
		fileToReturn[i++] = (byte) 0x00; // Zeros

		for (int m = 0; m < GenParams.length; m++)
			fileToReturn[i++] = GenParams[m];

		for (int m = 0; m < SupParams.length; m++)
			fileToReturn[i++] = SupParams[m];

		for (int m = 0; m < FxdParams.length; m++)
			fileToReturn[i++] = FxdParams[m];

		for (int m = 0; m < KeyEvents.length; m++)
			fileToReturn[i++] = KeyEvents[m];

		for (int m = 0; m < DataPts.length; m++)
			fileToReturn[i++] = DataPts[m];

		// The Bidi block is the last block before the checksum, matching its place in the map.
		for (int m = 0; m < BiDi.length; m++)
			fileToReturn[i++] = BiDi[m];

		fileToReturn[i++] = (byte) 0x43; // C -- Begin ASCII Block ID
		fileToReturn[i++] = (byte) 0x6B; // k
		fileToReturn[i++] = (byte) 0x73; // s
		fileToReturn[i++] = (byte) 0x75; // u
		fileToReturn[i++] = (byte) 0x6D; // m -- End ASCII Block ID
		fileToReturn[i++] = (byte) 0x00; // Null-terminator

		// Now we create the checksum over the whole file (its last two bytes
		// still zero), followed by two extra zero bytes
		byte[] data = fileToReturn;

		// Same CRC-16 as createTelcordiaFile_Live, run over this larger image.
		int crc16 = 65535;
		int bWalk = 0;
		int B = data[bWalk++];
		int zeroBytes = 0;

		int cCRCPoly = 4129;// x^16+x^12+x^5+1

		while (true) {
			for (int b = 0; b < 8; b++) { // check each bit in the byte
				byte cit = (byte) ((B >> 7) & 1); // the byte's top bit
				if ((crc16 >> 15) == 1) // check the first bit of the
					// previous result to see if it's
					// set. (16 bit)
					crc16 = (crc16 << 1) + cit ^ cCRCPoly; // if it's set,
				// we'll xor the
				// result with
				// the
				// generator
				else
					crc16 = (crc16 << 1) + cit;
				crc16 &= 0xFFFF; // a 16-bit register
				B <<= 1;
			}
			if (bWalk < data.length) {
				B = data[bWalk++];
			} else {
				if (zeroBytes == 2)
					break;
				B = 0;
				zeroBytes++;
			}
		}

		byte[] checksum = {
				(byte) (crc16 & 0x00FF),
				(byte) ((crc16 >> 8) & 0x00FF) };

		fileToReturn[i++] = checksum[0];
		fileToReturn[i++] = checksum[1];

		return fileToReturn;
	}

    /**
     * Builds the .sor image for G.OTDR from the five create block methods, writing the 102-byte
     * map at fixed offsets. The layout, the 110-byte fixed part and the CRC match
     * createTelcordiaFile_Live, but the Fxd and Dat blocks come from the builders that are not the
     * live ones.
     */
    public static byte[] createTelcordiaFile() {
        byte[] gp = createTelcordiaGenParamsBlock();
        byte[] sp = createTelcordiaSupParamsBlock();
        byte[] fp = createTelcordiaFxdParamsBlock();
        byte[] ke = createTelcordiaKeyEventsBlock();
        byte[] dp = createTelcordiaDataPointsBlock();

        int length = gp.length+110+sp.length+fp.length+ke.length+dp.length;
        byte[] tlc = new byte[length];

        /* Map block */
        tlc[0] = (byte)0x4D;
        tlc[1] = (byte)0x61;
        tlc[2] = (byte)0x70;
        tlc[3] = (byte)0x00;
        tlc[4] = (byte)0xC8; // version 200
        tlc[5] = (byte)0x00;
        tlc[6] = (byte)0x66; // map block size 102
        tlc[7] = (byte)0x00;
        tlc[8] = (byte)0x00;
        tlc[9] = (byte)0x00;
        tlc[10] = (byte)0x07; // block count
        tlc[11] = (byte)0x00;

        /* GenParams parameters block labels */
        tlc[12] = (byte)0x47;
        tlc[13] = (byte)0x65;
        tlc[14] = (byte)0x6E;
        tlc[15] = (byte)0x50;
        tlc[16] = (byte)0x61;
        tlc[17] = (byte)0x72;
        tlc[18] = (byte)0x61;
        tlc[19] = (byte)0x6D;
        tlc[20] = (byte)0x73;
        tlc[21] = (byte)0x00;
        tlc[22] = (byte)0xC8;
        tlc[23] = (byte)0x00;
        // (byte) keeps the low 8 bits, so these four lines write the length little-endian.
        tlc[24] = (byte)gp.length;
        tlc[25] = (byte)(gp.length >> 8);
        tlc[26] = (byte)(gp.length >> 16);
        tlc[27] = (byte)(gp.length >> 24);

        /* SupParams parameters block labels */
        tlc[28] = (byte)0x53;
        tlc[29] = (byte)0x75;
        tlc[30] = (byte)0x70;
        tlc[31] = (byte)0x50;
        tlc[32] = (byte)0x61;
        tlc[33] = (byte)0x72;
        tlc[34] = (byte)0x61;
        tlc[35] = (byte)0x6D;
        tlc[36] = (byte)0x73;
        tlc[37] = (byte)0x00;
        tlc[38] = (byte)0xC8;
        tlc[39] = (byte)0x00;
        tlc[40] = (byte)sp.length;
        tlc[41] = (byte)(sp.length >> 8);
        tlc[42] = (byte)(sp.length >> 16);
        tlc[43] = (byte)(sp.length >> 24);

        /* FxdParams parameters block labels */
        tlc[44] = (byte)0x46;
        tlc[45] = (byte)0x78;
        tlc[46] = (byte)0x64;
        tlc[47] = (byte)0x50;
        tlc[48] = (byte)0x61;
        tlc[49] = (byte)0x72;
        tlc[50] = (byte)0x61;
        tlc[51] = (byte)0x6D;
        tlc[52] = (byte)0x73;
        tlc[53] = (byte)0x00;
        tlc[54] = (byte)0xC8;
        tlc[55] = (byte)0x00;
        tlc[56] = (byte)fp.length;
        tlc[57] = (byte)(fp.length >> 8);
        tlc[58] = (byte)(fp.length >> 16);
        tlc[59] = (byte)(fp.length >> 24);

        /* KeyEvents parameters block labels */
        tlc[60] = (byte)0x4B;
        tlc[61] = (byte)0x65;
        tlc[62] = (byte)0x79;
        tlc[63] = (byte)0x45;
        tlc[64] = (byte)0x76;
        tlc[65] = (byte)0x65;
        tlc[66] = (byte)0x6E;
        tlc[67] = (byte)0x74;
        tlc[68] = (byte)0x73;
        tlc[69] = (byte)0x00;
        tlc[70] = (byte)0xC8;
        tlc[71] = (byte)0x00;
        tlc[72] = (byte)ke.length;
        tlc[73] = (byte)(ke.length >> 8);
        tlc[74] = (byte)(ke.length >> 16);
        tlc[75] = (byte)(ke.length >> 24);

        /* DataPts parameters block labels */
        tlc[76] = (byte)0x44;
        tlc[77] = (byte)0x61;
        tlc[78] = (byte)0x74;
        tlc[79] = (byte)0x61;
        tlc[80] = (byte)0x50;
        tlc[81] = (byte)0x74;
        tlc[82] = (byte)0x73;
        tlc[83] = (byte)0x00;
        tlc[84] = (byte)0xC8;
        tlc[85] = (byte)0x00;
        tlc[86] = (byte)dp.length;
        tlc[87] = (byte)(dp.length >> 8);
        tlc[88] = (byte)(dp.length >> 16);
        tlc[89] = (byte)(dp.length >> 24);

        /* Cksum block labels */
        tlc[90] = (byte)0x43;
        tlc[91] = (byte)0x6B;
        tlc[92] = (byte)0x73;
        tlc[93] = (byte)0x75;
        tlc[94] = (byte)0x6D;
        tlc[95] = (byte)0x00;
        tlc[96] = (byte)0xC8;
        tlc[97] = (byte)0x00;
        tlc[98] = (byte)0x8;
        tlc[99] = (byte)0x0;
        tlc[100] = (byte)0x0;
        tlc[101] = (byte)0x0;

        /* Parameter block data */
        int index = 102;
        // Block bytes start right after the 102-byte map, in map order.
        for(int i = 0; i < gp.length; i++) {
            tlc[index++] = gp[i];
        }
        for(int i = 0; i < sp.length; i++) {
            tlc[index++] = sp[i];
        }
        for(int i = 0; i < fp.length; i++) {
            tlc[index++] = fp[i];
        }
        for(int i = 0; i < ke.length; i++) {
            tlc[index++] = ke[i];
        }
        for(int i = 0; i < dp.length; i++) {
            tlc[index++] = dp[i];
        }

        /* Cksum block data */
        tlc[index++] = (byte)0x43;
        tlc[index++] = (byte)0x6B;
        tlc[index++] = (byte)0x73;
        tlc[index++] = (byte)0x75;
        tlc[index++] = (byte)0x6D;
        tlc[index++] = (byte)0x00;

        /* Checksum with generating polynomial 0x1021, seeded with 0xFFFF,
           fed with the whole file followed by two zero bytes */
        int crc16 = 0xFFFF;
        int GeneratingPolynomial = 0x1021;

        int BytePtr = 0;
        // ch starts as the first byte. Each pass of the do loop shifts eight bits and then loads
        // the next byte, or a zero byte once the image is used up.
        int ch = tlc[BytePtr++];
        int ZeroBytes = 0;

        do{
            for (int i=0;i<8;i++) {
                byte Shift = (byte)((ch >> 7) & 1); // the byte's top bit
                // When the bit about to leave the 16-bit register is 1, the polynomial is XORed in
                // after the shift.
                if ((crc16 >> 15) == 1) {
                    crc16 = ((crc16 << 1) + Shift) ^ GeneratingPolynomial;
                } else {
                    crc16 = (crc16 << 1) + Shift;
                }
                crc16 &= 0xFFFF; // a 16-bit register
                ch <<= 1;
            }
            if (BytePtr < tlc.length)
                ch = tlc[BytePtr++];
            else {
                if(ZeroBytes == 2) {
                    // After the two flushing zero bytes the register holds the checksum. It fills
                    // the last two bytes, low byte first, so index ends exactly at tlc.length.
                    tlc[index++] = (byte) crc16;
                    tlc[index++] = (byte) (crc16 >> 8);
                    break;
                }
                ch = 0;
                ZeroBytes++;
            }
        } while(true);

        return tlc;
    }

    /**
     * Builds the KeyEvents block from G.OTDR.events in a 10000-byte scratch buffer and returns a
     * copy trimmed to the bytes written. Each event has 42 fixed bytes plus a text comment: '42',
     * 'Pass, ' or 'Fail, ', '2-Point = ' and 7 characters, ', dB/Km = ' and 7 characters, ', ',
     * then the event's own Comment and a zero byte. An event with an empty Comment takes 87 bytes,
     * so with the 12-byte head and the 22-byte tail the buffer holds at most 114 such events.
     */
    public static byte[] createTelcordiaKeyEventsBlock() {
        byte[] ke = new byte[10000];
        int EventIndex;
        short Loss;
        short NumberOfKeyEvents = (short)G.OTDR.events.size();
        byte[] EventInfo = new byte[6];
        short AttenuationCoefficient;
        int i, j, KeIndex;
        byte[] FinalSizeArray;

        // Uses the same per-wavelength fibre attenuation as getCursorLoss, times 1000, so 0.2 at
        // 1550 nm becomes 200. Wavelengths not listed default to 340.
        if(G.OTDR.wavelength == 850)
            AttenuationCoefficient = 3000;
        else if(G.OTDR.wavelength == 1300)
            AttenuationCoefficient = 700;
        else if(G.OTDR.wavelength == 1310)
            AttenuationCoefficient = 340;
        else if(G.OTDR.wavelength == 1490)
            AttenuationCoefficient = 340;
        else if(G.OTDR.wavelength == 1550)
            AttenuationCoefficient = 200;
        else if(G.OTDR.wavelength == 1625)
            AttenuationCoefficient = 200;
        else
            AttenuationCoefficient = 340;

        ke[0] = 0x4B;
        ke[1] = 0x65;
        ke[2] = 0x79;
        ke[3] = 0x45;
        ke[4] = 0x76;
        ke[5] = 0x65;
        ke[6] = 0x6E;
        ke[7] = 0x74;
        ke[8] = 0x73;
        ke[9] = 0x00;
        KeIndex = 10;

        /* Number of events */
        ke[KeIndex++] = (byte)(NumberOfKeyEvents);
        ke[KeIndex++] = (byte)(NumberOfKeyEvents >> 8);

        /* Event list */
        for(i=0; i<NumberOfKeyEvents; i++) {
            // Events are numbered from 1, in list order.
            ke[KeIndex++] = (byte)(i+1);
            ke[KeIndex++] = (byte)((i+1) >> 8);

            /* Event position as 100 ps time */
            EventIndex = get100psTimeFromIndex(G.OTDR.events.get(i).Index);
            // The sample index is written as a 100 ps time: index 1000 at 1 m per point, IOR 1.499
            // and no zero offset gives 33356.
            ke[KeIndex++] = (byte)(EventIndex);
            ke[KeIndex++] = (byte)(EventIndex >> 8);
            ke[KeIndex++] = (byte)(EventIndex >> 16);
            ke[KeIndex++] = (byte)(EventIndex >> 24);

            /* Event attenuation coefficient */
            ke[KeIndex++] = (byte)AttenuationCoefficient;
            ke[KeIndex++] = (byte)(AttenuationCoefficient >> 8);

            /* Event loss */
            Loss = 32767;
            // Loss text such as '+0.125' or '-0.2' parses to 125 or -200 thousandths. Text that is
            // not a number, such as '-N/A-', keeps 32767 (0x7FFF), which LoadTelcordiaFile shows
            // as '-N/A-' again.
            try {
                Loss = (short)Math.round(Float.valueOf(G.OTDR.events.get(i).Loss) * 1000.0f);
            } catch (NumberFormatException e) {
            }
            ke[KeIndex++] = (byte)Loss;
            ke[KeIndex++] = (byte)(Loss >> 8);

            /* Event reflectivity is not supported! */
            ke[KeIndex++] = (byte)0;
            ke[KeIndex++] = (byte)0;
            ke[KeIndex++] = (byte)0;
            ke[KeIndex++] = (byte)0;

            /* Event Type */
            short len = (short)(G.OTDR.events.get(i).Type.length());
            // The type is cut or zero-padded to exactly six bytes, and each char is narrowed to
            // its low 8 bits.
            if(len > 0)
                EventInfo[0] = (byte)G.OTDR.events.get(i).Type.charAt(0);
            else
                EventInfo[0] = 0x00;
            if(len > 1)
                EventInfo[1] = (byte)G.OTDR.events.get(i).Type.charAt(1);
            else
                EventInfo[1] = 0x00;
            if(len > 2)
                EventInfo[2] = (byte)G.OTDR.events.get(i).Type.charAt(2);
            else
                EventInfo[2] = 0x00;
            if(len > 3)
                EventInfo[3] = (byte)G.OTDR.events.get(i).Type.charAt(3);
            else
                EventInfo[3] = 0x00;
            if(len > 4)
                EventInfo[4] = (byte)G.OTDR.events.get(i).Type.charAt(4);
            else
                EventInfo[4] = 0x00;
            if(len > 5)
                EventInfo[5] = (byte)G.OTDR.events.get(i).Type.charAt(5);
            else
                EventInfo[5] = 0x00;
            ke[KeIndex++] = EventInfo[0];
            ke[KeIndex++] = EventInfo[1];
            ke[KeIndex++] = EventInfo[2];
            ke[KeIndex++] = EventInfo[3];
            ke[KeIndex++] = EventInfo[4];
            ke[KeIndex++] = EventInfo[5];

            // "LS" followed by 20 zero bytes
            ke[KeIndex++] = 0x4C;
            ke[KeIndex++] = 0x53;
            ke[KeIndex++] = 0x0;
            ke[KeIndex++] = 0x0;
            ke[KeIndex++] = 0x0;
            ke[KeIndex++] = 0x0;
            ke[KeIndex++] = 0x0;
            ke[KeIndex++] = 0x0;
            ke[KeIndex++] = 0x0;
            ke[KeIndex++] = 0x0;
            ke[KeIndex++] = 0x0;
            ke[KeIndex++] = 0x0;
            ke[KeIndex++] = 0x0;
            ke[KeIndex++] = 0x0;
            ke[KeIndex++] = 0x0;
            ke[KeIndex++] = 0x0;
            ke[KeIndex++] = 0x0;
            ke[KeIndex++] = 0x0;
            ke[KeIndex++] = 0x0;
            ke[KeIndex++] = 0x0;
            ke[KeIndex++] = 0x0;
            ke[KeIndex++] = 0x0;

            // Event comment: "42", then Pass or Fail
            ke[KeIndex++] = 0x34;
            ke[KeIndex++] = 0x32;
            if(G.OTDR.events.get(i).Pass) {
                ke[KeIndex++] = 0x50;
                ke[KeIndex++] = 0x61;
                ke[KeIndex++] = 0x73;
                ke[KeIndex++] = 0x73;
                ke[KeIndex++] = 0x2C;
                ke[KeIndex++] = 0x20;
            }
            else {
                ke[KeIndex++] = 0x46;
                ke[KeIndex++] = 0x61;
                ke[KeIndex++] = 0x69;
                ke[KeIndex++] = 0x6C;
                ke[KeIndex++] = 0x2C;
                ke[KeIndex++] = 0x20;
            }

            // Two point loss then comma 0x2C
            String TwoPoint = G.OTDR.events.get(i).TwoPoint;
            len = (short)TwoPoint.length();
            ke[KeIndex++] = 0x32; // 2
            ke[KeIndex++] = 0x2D; // -
            ke[KeIndex++] = 0x50; // P
            ke[KeIndex++] = 0x6F; // o
            ke[KeIndex++] = 0x69; // i
            ke[KeIndex++] = 0x6E; // n
            ke[KeIndex++] = 0x74; // t
            ke[KeIndex++] = 0x20; //
            ke[KeIndex++] = 0x3D; // =
            ke[KeIndex++] = 0x20;
            // The two-point text is padded with spaces or cut to 7 characters, which keeps the
            // dB/Km text at its fixed offset 35 within the comment.
            if (len > 0)
                ke[KeIndex++] = (byte) TwoPoint.charAt(0);
            else
                ke[KeIndex++] = 0x20;
            if (len > 1)
                ke[KeIndex++] = (byte) TwoPoint.charAt(1);
            else
                ke[KeIndex++] = 0x20;
            if (len > 2)
                ke[KeIndex++] = (byte) TwoPoint.charAt(2);
            else
                ke[KeIndex++] = 0x20;
            if (len > 3)
                ke[KeIndex++] = (byte) TwoPoint.charAt(3);
            else
                ke[KeIndex++] = 0x20;
            if (len > 4)
                ke[KeIndex++] = (byte) TwoPoint.charAt(4);
            else
                ke[KeIndex++] = 0x20;
            if (len > 5)
                ke[KeIndex++] = (byte) TwoPoint.charAt(5);
            else
                ke[KeIndex++] = 0x20;
            if (len > 6)
                ke[KeIndex++] = (byte) TwoPoint.charAt(6);
            else
                ke[KeIndex++] = 0x20;
            ke[KeIndex++] = 0x2C;
            ke[KeIndex++] = 0x20;

            // Event dB/Km then comma 0x2C
            String DbKm = G.OTDR.events.get(i).DbKm;
            len = (short)DbKm.length();
            ke[KeIndex++] = 0x64; // d
            ke[KeIndex++] = 0x42; // B
            ke[KeIndex++] = 0x2F; // /
            ke[KeIndex++] = 0x4B; // K
            ke[KeIndex++] = 0x6D; // m
            ke[KeIndex++] = 0x20; //
            ke[KeIndex++] = 0x3D; // =
            ke[KeIndex++] = 0x20;
            if (len > 0)
                ke[KeIndex++] = (byte) DbKm.charAt(0);
            else
                ke[KeIndex++] = 0x20;
            if (len > 1)
                ke[KeIndex++] = (byte) DbKm.charAt(1);
            else
                ke[KeIndex++] = 0x20;
            if (len > 2)
                ke[KeIndex++] = (byte) DbKm.charAt(2);
            else
                ke[KeIndex++] = 0x20;
            if (len > 3)
                ke[KeIndex++] = (byte) DbKm.charAt(3);
            else
                ke[KeIndex++] = 0x20;
            if (len > 4)
                ke[KeIndex++] = (byte) DbKm.charAt(4);
            else
                ke[KeIndex++] = 0x20;
            if (len > 5)
                ke[KeIndex++] = (byte) DbKm.charAt(5);
            else
                ke[KeIndex++] = 0x20;
            if (len > 6)
                ke[KeIndex++] = (byte) DbKm.charAt(6);
            else
                ke[KeIndex++] = 0x20;
            ke[KeIndex++] = 0x2C;
            ke[KeIndex++] = 0x20;

            // Comment; if no comment, then insert 0
            int CommentLen = G.OTDR.events.get(i).Comment.length();
            // The event's free comment follows the fixed part. A zero byte always ends the record;
            // it is added unless the comment already ends in one.
            if(CommentLen == 0) {
                ke[KeIndex++] = 0x0;
            }
            else {
                for(j=0; j<CommentLen; j++) {
                    ke[KeIndex++] = (byte)G.OTDR.events.get(i).Comment.charAt(j);
                }
                if(G.OTDR.events.get(i).Comment.charAt(j-1) != 0)
                    ke[KeIndex++] = 0x0;
            }

        }

        // Trailing zero bytes at end of KeyEvents block
        ke[KeIndex++] = 0x0;
        ke[KeIndex++] = 0x0;
        ke[KeIndex++] = 0x0;
        ke[KeIndex++] = 0x0;
        ke[KeIndex++] = 0x0;
        ke[KeIndex++] = 0x0;
        ke[KeIndex++] = 0x0;
        ke[KeIndex++] = 0x0;
        ke[KeIndex++] = 0x0;
        ke[KeIndex++] = 0x0;
        ke[KeIndex++] = 0x0;
        ke[KeIndex++] = 0x0;
        ke[KeIndex++] = 0x0;
        ke[KeIndex++] = 0x0;
        ke[KeIndex++] = 0x0;
        ke[KeIndex++] = 0x0;
        ke[KeIndex++] = 0x0;
        ke[KeIndex++] = 0x0;
        ke[KeIndex++] = 0x0;
        ke[KeIndex++] = 0x0;
        ke[KeIndex++] = 0x0;
        ke[KeIndex++] = 0x0;

        // The returned block ends with the 22 zero bytes written above.
        FinalSizeArray = new byte[KeIndex];
        for(i = 0; i<KeIndex; i++)
            FinalSizeArray[i] = ke[i];

        return FinalSizeArray;
    }

    /**
     * Builds the Dat block from G.OTDR.data, skipping the samples before zeroMeterOffset. The
     * array is sized for all dataPoints samples, so when zeroMeterOffset is above 0 its last
     * zeroMeterOffset × 2 bytes stay zero and still count in the block's length.
     */
    public static byte[] createTelcordiaDataPointsBlock() {
        int index;
        int i;
        int ShortDataPoint = 0;
        byte[] dp = new byte[20+G.OTDR.dataPoints*2];
        int NumberOfDataPts = G.OTDR.dataPoints - G.OTDR.zeroMeterOffset;

        dp[0] = 'D';
        dp[1] = 'a';
        dp[2] = 't';
        dp[3] = 'a';
        dp[4] = 'P';
        dp[5] = 't';
        dp[6] = 's';
        dp[7] = '\0';
        dp[8] = (byte)NumberOfDataPts;
        dp[9] = (byte)(NumberOfDataPts>>8);
        dp[10] = (byte)(NumberOfDataPts>>16);
        dp[11] = (byte)(NumberOfDataPts>>24);
        dp[12] = 1;
        dp[13] = 0;
        dp[14] = (byte)NumberOfDataPts;
        dp[15] = (byte)(NumberOfDataPts>>8);
        dp[16] = (byte)(NumberOfDataPts>>16);
        dp[17] = (byte)(NumberOfDataPts>>24);
        // -24 is 0xE8 as a byte, so bytes 18..19 hold 0x03E8 = 1000, the scale factor.
        dp[18] = (byte)-24; // WORD 1000
        dp[19] = 3;
        index = 20;
        for(i = G.OTDR.zeroMeterOffset; i < G.OTDR.dataPoints; i++) {
            // we format the data point in times 1000*dB
            ShortDataPoint = Math.round((40.0f - G.OTDR.data[i]) * 1000.0f);
            // 12.5 dB, for example, is written as 27500; only the low 16 bits are kept.
            dp[index++] = (byte)ShortDataPoint;
            dp[index++] = (byte)(ShortDataPoint>>8);
        }

        return dp;
    }


	//////////////////////////////////
	// CREATE TELCORDIA PARAMS BLOCK
	//////////////////////////////////
	public static byte[] createTelcordiaFxdParamsBlock(){
		// Builds the 92-byte FxdParams block for G.OTDR. Unlike the live builder, it writes the
		// real point count at 34..37 and an acquisition range in 100 ps units at 50..53, and takes
		// the offset and spacing from getAO and getDS.
		byte[] fxdparamsblock = new byte[92];
		short wavelength = (short) (G.OTDR.wavelength*10);
		short pulsewidth = (short) (G.OTDR.pulseWidth);

		fxdparamsblock[0] = 'F';
		fxdparamsblock[1] = 'x';
		fxdparamsblock[2] = 'd';
		fxdparamsblock[3] = 'P'; //Parameters block name
		fxdparamsblock[4] = 'a'; 
		fxdparamsblock[5] = 'r';
		fxdparamsblock[6] = 'a';
		fxdparamsblock[7] = 'm';
		fxdparamsblock[8] = 's';
		fxdparamsblock[9] = 0;
		fxdparamsblock[10] = 0;
		fxdparamsblock[11] = 0;
		fxdparamsblock[12] = 0;

		fxdparamsblock[13] = 0;

		if(G.OTDR.distanceUnit == D.UNIT_KM){
			fxdparamsblock[14] = 'k';
			fxdparamsblock[15] = 'm';		
		} else if(G.OTDR.distanceUnit == D.UNIT_KF){
			fxdparamsblock[14] = 'k';
			fxdparamsblock[15] = 'f';
		} else if(G.OTDR.distanceUnit == D.UNIT_MI){
			fxdparamsblock[14] = 'm';
			fxdparamsblock[15] = 'i';
		}

		//wavelength in tenths of a nm
		fxdparamsblock[16] = (byte)(wavelength & 0xFF);
		fxdparamsblock[17] = (byte)(((wavelength >> 8) & 0xFF));

		// getAO always returns 0, so files saved here carry no zero offset. This matches the Dat
		// block, which already starts at the zero point.
		int AO = getAO();
		fxdparamsblock[18] = (byte)(AO & 0xFF);
		fxdparamsblock[19] = (byte)((AO >> 8) & 0xFF);
		fxdparamsblock[20] = (byte)((AO >> 16) & 0xFF);
		fxdparamsblock[21] = (byte)((AO >> 24) & 0xFF);

		fxdparamsblock[22] = 0;
		fxdparamsblock[23] = 0;
		fxdparamsblock[24] = 0;
		fxdparamsblock[25] = 0;

		//number of data pts per channel
		fxdparamsblock[26] = 1;
		fxdparamsblock[27] = 0;

		fxdparamsblock[28] = (byte)(pulsewidth & 0xFF);
		fxdparamsblock[29] = (byte)(((pulsewidth >> 8) & 0xFF));

		//dataspacing in 100ps units
		int DS = getDS();
		// getDS gives meters per point times 500000, so range 4 gives 500000.
		fxdparamsblock[30] = (byte)(DS & 0xFF);
		fxdparamsblock[31] = (byte)((DS >> 8) & 0xFF);
		fxdparamsblock[32] = (byte)((DS >> 16) & 0xFF);
		fxdparamsblock[33] = (byte)((DS >> 24) & 0xFF);

		//actual number of data points used for this fiber
		fxdparamsblock[34] = (byte)(G.OTDR.dataPoints & 0xFF);
		fxdparamsblock[35] = (byte)((G.OTDR.dataPoints >> 8) & 0xFF);
		fxdparamsblock[36] = (byte)((G.OTDR.dataPoints >> 16) & 0xFF);
		fxdparamsblock[37] = (byte)((G.OTDR.dataPoints >> 24) & 0xFF);

		//user-configurable parameters
		//Index of Refraction
		int IOR = (int)(G.OTDR.IOR * 100000); 
		fxdparamsblock[38] = (byte)(IOR & 0xFF);
		fxdparamsblock[39] = (byte)((IOR >> 8) & 0xFF);
		fxdparamsblock[40] = (byte)((IOR >> 16) & 0xFF);
		fxdparamsblock[41] = (byte)((IOR >> 24) & 0xFF);

		//Backscatter coefficient in hundredths of a dB
		fxdparamsblock[42] = (byte) (800 & 0xFF);
		fxdparamsblock[43] = (byte) ((800 >> 8) & 0xFF);

		//Number of averages (supposed to be unsigned and possibly up to 262144)
		int NAV = G.OTDR.averagesComplete;
		fxdparamsblock[44] = (byte)(NAV & 0xFF);
		fxdparamsblock[45] = (byte)((NAV >> 8) & 0xFF);
		fxdparamsblock[46] = (byte)((NAV >> 16) & 0xFF);
		fxdparamsblock[47] = (byte)((NAV >> 24) & 0xFF);

		//Averaging time - measuring time minus dead times (setup time, configuration wait times,
		//electronics/detector stabilization times, etc. which are not included in battery current
		//criteria in 0.1 second units. TODO: Figure out how to include this.
		fxdparamsblock[48] = 0;	
		fxdparamsblock[49] = 0;

		//Acquisition range
		int AR = G.OTDR.range;

		//if in auto range mode, use a range of 256
		if(G.OTDR.range == -1){
			AR = 256;
		}
		// Acquisition range as a light travel time: metres divided by the speed in the fibre (c /
		// IOR), scaled to 100 ps units. 16 km at IOR 1.4682 gives 16000 / 2.0419e8 s ≈ 783580.
		AR = AR*1000; 
		double CIOR = (2.9979245E8f/G.OTDR.IOR);
		AR = (int)((AR/CIOR)*10000000000f);
		fxdparamsblock[50] = (byte)(AR & 0xFF);
		fxdparamsblock[51] = (byte)((AR >> 8) & 0xFF);
		fxdparamsblock[52] = (byte)((AR >> 16) & 0xFF);
		fxdparamsblock[53] = (byte)((AR >> 24) & 0xFF);

		//Acquisition range in distance units
		int ARD = G.OTDR.range*10;
		if(G.OTDR.range == -1){
			ARD = 2560; //auto range value is same as highest range
		}
		if(G.OTDR.distanceUnit == D.UNIT_KF) {
			ARD = (int) (ARD*D.CONVERT_KMKF); 		//convert km to kf
		} else if(G.OTDR.distanceUnit == D.UNIT_MI){
			ARD = (int) (ARD*0.621371f);		//convert km to mi
		}
		fxdparamsblock[54] = (byte)(ARD & 0xFF);
		fxdparamsblock[55] = (byte)((ARD >> 8) & 0xFF);
		fxdparamsblock[56] = (byte)((ARD >> 16) & 0xFF);
		fxdparamsblock[57] = (byte)((ARD >> 24) & 0xFF);

		//Front panel offset (average of 2 tick marks beyond offset, in hundredths of a dB)
		fxdparamsblock[58] = (byte)(AO & 0xFF);
		fxdparamsblock[59] = (byte)((AO >> 8) & 0xFF);
		fxdparamsblock[60] = (byte)((AO >> 16) & 0xFF);
		fxdparamsblock[61] = (byte)((AO >> 24) & 0xFF);

		//Noise floor scale factor in thousandths of a dB
		fxdparamsblock[62] = (byte)(65535 & 0xFF);
		fxdparamsblock[63] = (byte)((65535 >> 8) & 0xFF);

		//Power offset in thousandths of a dB
		fxdparamsblock[64] = (byte)(1000 & 0xFF);
		fxdparamsblock[65] = (byte)((1000 >> 8) & 0xFF);

		//Loss threshold in thousandths of a dB
		fxdparamsblock[66] = (byte)(0 & 0xFF);
		fxdparamsblock[67] = (byte)((0 >> 8) & 0xFF);

		//Refl threshold in thousandths of a dB
		fxdparamsblock[68] = (byte)(200 & 0xFF);
		fxdparamsblock[69] = (byte)((200 >> 8) & 0xFF);

		//End of fiber threshold in thousandths of a dB
		fxdparamsblock[70] = (byte)(40000 & 0xFF);
		fxdparamsblock[71] = (byte)((40000 >> 8) & 0xFF);

		fxdparamsblock[72] = (byte)(3000 & 0xFF);
		fxdparamsblock[73] = (byte)((3000 >> 8) & 0xFF);

		fxdparamsblock[74] = 'S';
		fxdparamsblock[75] = 'T';

		//unused reserved bytes
		fxdparamsblock[76] = 0;	
		fxdparamsblock[77] = 0;
		fxdparamsblock[78] = 0;
		fxdparamsblock[79] = 0;
		fxdparamsblock[80] = 0;
		fxdparamsblock[81] = 0;
		fxdparamsblock[82] = 0;
		fxdparamsblock[83] = 0;

		fxdparamsblock[84] = 0;
		fxdparamsblock[85] = 0;
		fxdparamsblock[86] = 0;
		fxdparamsblock[87] = 0;
		fxdparamsblock[88] = 0;
		fxdparamsblock[89] = 0;
		fxdparamsblock[90] = 0;
		fxdparamsblock[91] = 0;

		return fxdparamsblock;
	}

	/////////////////////////////////////
	// CREATE TELCORDIA SUPP PARAMS BLOCK
	/////////////////////////////////////
	public static byte[] createTelcordiaSupParamsBlock(){
		// Builds the 50-byte SupParams block. When a last known location is available, its
		// latitude and longitude are written as 12-character texts at 24..35 and 37..48 with a
		// comma at 36, and the location is also stored in G.OTDR.location. Otherwise byte 24 is a
		// space, which the readers take as no location.
		byte[] supparamsblock = new byte[50];

		supparamsblock[0] = 'S';
		supparamsblock[1] = 'u';
		supparamsblock[2] = 'p';
		supparamsblock[3] = 'P'; 													//Parameters block name
		supparamsblock[4] = 'a'; 
		supparamsblock[5] = 'r';
		supparamsblock[6] = 'a';
		supparamsblock[7] = 'm';
		supparamsblock[8] = 's';

		supparamsblock[9] = 0;
		supparamsblock[10] = 'T';
		supparamsblock[11] = 'T';
		supparamsblock[12] = 'I';
		supparamsblock[13] = 0;

		supparamsblock[14] = ' ';
		supparamsblock[15] = 0;
		supparamsblock[16] = ' ';
		supparamsblock[17] = 0;

		supparamsblock[18] = ' ';																														
		supparamsblock[19] = 0;

		supparamsblock[20] = ' ';
		supparamsblock[21] = 0;
		supparamsblock[22] = ' ';
		supparamsblock[23] = 0;

		//GPS here will simply be in the form of (lat, lng)
		Location loc = GetLocation();
		if(loc != null){	
			double lat = loc.getLatitude();
			double lng = loc.getLongitude();
			String LatString = String.valueOf(lat);
			String LngString = String.valueOf(lng);
			G.OTDR.location = loc;
			int i = 0;
			// String.valueOf gives text such as '-33.8688' (8 characters), which is padded with
			// '0' characters to '-33.86880000'. Longer values are cut to 12 characters.
			for(i = 0; i < LatString.length() && i < 12; i++){
				supparamsblock[24 + i] = (byte) LatString.charAt(i);					//add latitude
			}
			if(i < 12){
				for(int j = i; j < 12; j++){
					supparamsblock[j+24] = 0x30;										//0x30 is ASCII for number 0
				}
				// i is forced to 12 so the comma always lands at offset 36.
				i = 12;
			}
			supparamsblock[i + 24] = ',';												//add comma
			int j;
			for(j = 0; j < LngString.length() && j < 12; j++){
				supparamsblock[37 + j] = (byte) LngString.charAt(j);					//add longitude
			}
			if(j < 12){
				for(int k = j; k < 12; k++){
					supparamsblock[k + 37] = 0x30;										//0x30 is ASCII number 0
				}
			}
		} else {
			supparamsblock[24] = ' ';
			supparamsblock[25] = 0;
		}

		return supparamsblock;
	}

	//////////////////////////////////
	// CREATE TELCORDIA BIDI BLOCK
	//////////////////////////////////
	public static byte[] createTelcordiaBidiBlock(){
		// Wraps the Java-serialised G.OTDR2 behind the 5-byte 'Bidi' name and terminator.
		// LoadTelcordiaFile strips those 5 bytes and deserialises the rest.
		byte[] BidiValues = serializeObject(G.OTDR2);
		byte[] bidiblock = new byte[5 + BidiValues.length];
		bidiblock[0] = 'B';
		bidiblock[1] = 'i';
		bidiblock[2] = 'd';
		bidiblock[3] = 'i';
		bidiblock[4] = 0;
		for(int i = 0; i < BidiValues.length; i++){
			bidiblock[5 + i] = BidiValues[i];
		}
		return bidiblock;
	}

	//////////////////////////////////
	// SERIALIZE A CLASS
	//////////////////////////////////
	public static byte[] serializeObject(Object ClassInstance) {
		// Returns the object's Java serialisation bytes, or null if ObjectOutputStream throws, for
		// example with NotSerializableException when a field's class is not Serializable.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] bytes = null;
		try {
			ObjectOutput out = new ObjectOutputStream(bos);
			out.writeObject(ClassInstance);
			// Closing flushes the stream's buffered data, so the bytes are taken only after close.
			out.close();
			bytes = bos.toByteArray();
		} catch (IOException e) {}
		return bytes;
	}

	//////////////////////////////////
	// DESERIALIZE A CLASS
	//////////////////////////////////
	public static Object deserializeObject(byte[] b) {
		// Returns the deserialised object, or null on any ClassNotFoundException or IOException,
		// including the InvalidClassException raised for a refused class.
		try {
			// A file's bytes may come from anywhere: only the trace's own types are read back.
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b)) {
				@Override protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					// '[F' is the JVM name of float[]. Strings are read without a class lookup, so
					// they pass without being listed.
					if (!name.startsWith("com.fenvevo.fiberdroid.types.") && !name.equals("java.util.ArrayList") && !name.equals("[F"))
						throw new InvalidClassException(name, "not part of a trace");
					return super.resolveClass(desc);
				}
			};
			Object o = in.readObject(); 
			in.close();
			return o;
		} catch (ClassNotFoundException | IOException ex) {}
		return null;
	}

	//////////////////////////////////
	// GET LOCATION VALUES
	//////////////////////////////////
	public static Location GetLocation(){
		// Returns the last known fix from the best provider, but only when the GPS provider is
		// enabled. It returns null otherwise, or when no fix is cached; no new fix is requested.
		LocationManager locService = (LocationManager)G.ApplicationContext.getSystemService(Context.LOCATION_SERVICE);
		Location loc = null;
		if (locService.isProviderEnabled( LocationManager.GPS_PROVIDER)) {
			loc = locService.getLastKnownLocation( locService.getBestProvider(
					new Criteria(), false ) );
		}
		return loc;
	}

	//////////////////////////////////
	// CREATE TELCORDIA GEN PARAMS BLOCK
	//////////////////////////////////
	public static byte[] createTelcordiaGenParamsBlock(){
		// Builds a GenParams block of a fixed 4064 bytes, zero-padded after the comment. It holds
		// a two-byte code at 16 that depends on the wavelength, the wavelength in whole nanometres
		// at 18, 'BC' at 26, and G.OTDR.commentsForSave from offset 38 with a zero terminator.
		byte[] genparamsblock = new byte[4064];
		short wavelength = (short) G.OTDR.wavelength;

		Location loc = GetLocation();
		String LatString = "";
		String LngString = "";
		if(loc != null){
			double lat = loc.getLatitude();
			double lng = loc.getLongitude();
			LatString = String.valueOf(lat);
			LngString = String.valueOf(lng);
		}

		genparamsblock[0] = 'G';
		genparamsblock[1] = 'e';
		genparamsblock[2] = 'n';
		genparamsblock[3] = 'P'; //Parameters block name
		genparamsblock[4] = 'a'; 
		genparamsblock[5] = 'r';
		genparamsblock[6] = 'a';
		genparamsblock[7] = 'm';
		genparamsblock[8] = 's';

		genparamsblock[9] = 0;

		genparamsblock[10] = 'E';
		genparamsblock[11] = 'N';
		genparamsblock[12] = ' ';
		genparamsblock[13] = 0;

		genparamsblock[14] = ' ';
		genparamsblock[15] = 0;

		//850 and 1300 nm use a different code than the other wavelengths
		if(G.OTDR.wavelength == 850 || G.OTDR.wavelength == 1300){
			genparamsblock[16] = (byte) (0x8B);
			genparamsblock[17] = (byte) (0x02);
		} else {
			genparamsblock[16] = (byte) (0x8C);
			genparamsblock[17] = (byte) (0x02);
		}

		// Whole nanometres, so 1550 is written as 0x0E 0x06, unlike FxdParams, which stores
		// tenths.
		genparamsblock[18] = (byte)(wavelength & 0xFF);
		genparamsblock[19] = (byte)((wavelength >> 8));

		genparamsblock[20] = ' ';
		genparamsblock[21] = 0;

		genparamsblock[22] = ' ';
		genparamsblock[23] = 0;

		genparamsblock[24] = ' ';
		genparamsblock[25] = 0;

		genparamsblock[26] = 'B';
		genparamsblock[27] = 'C';
		genparamsblock[28] = 0;

		genparamsblock[29] = 0;
		genparamsblock[30] = 0;
		genparamsblock[31] = 0;
		genparamsblock[32] = 0;
		genparamsblock[33] = 0;
		genparamsblock[34] = 0;
		genparamsblock[35] = 0;

		genparamsblock[36] = ' ';
		genparamsblock[37] = 0;

		int i = 0;
		// There is room for 4025 characters plus the terminator at 4063. Each char is narrowed to
		// its low 8 bits.
		for(i = 0; i < G.OTDR.commentsForSave.length(); i++){
			genparamsblock[38 + i] = (byte) G.OTDR.commentsForSave.charAt(i);					//add comments
		}

		genparamsblock[38 + i] = 0;

		return genparamsblock;
	}

	//////////////////////////////////
	// SAVE FILE WHEN DATA RECEIVED
	//////////////////////////////////
	public static void FileReceivedForSave(){
		// Completes a pending live save, but only while the save progress dialog is showing and
		// G.FileDataUpdatedAndReadyForSave is set. It takes the name from the save dialog, writes
		// <name>.sor into the app's external Downloads folder and reports the result in a toast.
		// Clearing the flag at the end makes later calls do nothing until the flag is set again.
		if(G.FileSaveProgressDialog != null && G.FileSaveProgressDialog.isShowing() && G.FileDataUpdatedAndReadyForSave){
			EditText TextBox = (EditText)G.SaveDialog.findViewById(R.id.FileSaveDialog_FileName);
			String FileName = TextBox.getText().toString();
			// The name is kept in G.LastFilename even if the save then fails.
			G.LastFilename = FileName;
			
			File path = G.MainActivityContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			int ErrorCode;
			G.FileSaveProgressDialog.dismiss();
				ErrorCode = SaveLiveFileAsTelcordiaSR4731(path, FileName + ".sor");
			if(ErrorCode == D.ERROR_NONE){
				G.myToast.setText("File saved successfully!");
			}
			else if(ErrorCode == D.ERROR_FILEEXISTS){
				G.myToast.setText("Error: A file with this name already exists.");
			} else{
				G.myToast.setText("Error: File could not be saved.");
			}
			G.SaveDialog.dismiss();
			G.myToast.show();
			G.FileDataUpdatedAndReadyForSave = false;
		}
	}
	
	//////////////////////////////////
	// SAVE FILE WHEN DATA RECEIVED
	//////////////////////////////////
	public static void ConstructionFileReceivedForSave(String FileName){

			// Same save and toast as FileReceivedForSave, but for a name supplied by the caller
			// and without checking the dialog or the ready flag; it still clears that flag.
			File path = G.MainActivityContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			int ErrorCode;
			ErrorCode = SaveLiveFileAsTelcordiaSR4731(path, FileName + ".sor");
			if(ErrorCode == D.ERROR_NONE){
				G.myToast.setText("File saved successfully!");
			}
			else if(ErrorCode == D.ERROR_FILEEXISTS){
				G.myToast.setText("Error: A file with this name already exists.");
			} else{
				G.myToast.setText("Error: File could not be saved.");
			}
			G.myToast.show();
			G.FileDataUpdatedAndReadyForSave = false;	
	}

	///////////////////////////////////////////////////////
	// GET HOW FREQUENTLY 100 PICOSECOND UNITS OCCUR INSIDE
	// THE FILE RELATIVE TO THE SET NUMBER OF DATA POINTS
	///////////////////////////////////////////////////////
	public static int getDS() {
		// Sample spacing as meters per point times 500000, so 64 m at range 256 gives 32,000,000.
		float v = getMetersPerPoint_nonA(D.PRIMARY_TRACE); 	//meters per sample
		float d = 1000000f*0.5f;
		v *= d;
		return Math.round(v);
	}
	/**
	 * Acquisition offset for saves that are not live; always 0.
	 */
	public static int getAO() {
		return 0;
	}
	/**
	 * Converts a primary sample index to the light travel time in 100 ps units used for event
	 * positions. The distance (index - zeroMeterOffset) × metersPerPoint × 1.499/IOR is divided by
	 * 0.029979246 m. Index 1000 at range 4, IOR 1.499 and no offset is 1000 m, giving 33356.
	 */
	public static int get100psTimeFromIndex(int index) {
		float v = getMetersPerPoint_nonA(D.PRIMARY_TRACE); 	//meters per sample
		float f = 1.499f/G.OTDR.IOR;
		v = (index-G.OTDR.zeroMeterOffset)*v*f;
		return Math.round(v/0.029979246f);
	}	
	/**
	 * Turns an acquisition offset in 100 ps units into a rounded sample count for the given trace
	 * state: AO 1000 is 29.98 m, which at 4 m per point gives 7. A range that
	 * getMetersPerPoint_nonA does not list gives 0 m per point; for a positive AO, the division
	 * then makes Math.round return Integer.MAX_VALUE.
	 */
	public static int getZeroMeterFromAO(int AO, OTDR_State OTDRFile) {
		float v = getMetersPerPoint_nonA(OTDRFile); 	//meters per sample
		return Math.round(0.029979246f*AO/v);
	}

	/**
	 * Same conversion, using the range of the primary or secondary global trace.
	 */
	public static int getZeroMeterFromAO(int AO, int primaryOrSecondary) {
		float v = getMetersPerPoint_nonA(primaryOrSecondary); 	//meters per sample
		return Math.round(0.029979246f*AO/v);		
	}
	/**
	 * 100 ps of light travel in vacuum is 0.029979246 m, so 33356 units give about 1.0 km. No IOR
	 * scaling is applied here.
	 */
	public static float getDistanceInKmFrom100psUnits(int OneHundredPS) {
		float MetersPer100ps = 0.029979246f;
		return OneHundredPS*MetersPer100ps/1000;
	}
	/**
	 * Distance of a primary sample from the zero point in km, with the 1.499/IOR scale: index
	 * 1000, no offset, 1 m per point and IOR 1.4682 give 1000 × 1.0210 / 1000 ≈ 1.021 km. Always
	 * reads G.OTDR, whichever trace the index came from.
	 */
	public static float getDistanceInKmFromIndex(int index) {
		float f = 1.499f/G.OTDR.IOR;	
		float v = getMetersPerPoint_nonA(D.PRIMARY_TRACE);
		return (index-G.OTDR.zeroMeterOffset)*v*f/1000.0f;	
	}
	public static int getIndexFromDistanceInKm(float km, OTDR_State OTDRFile) {
		float f = 1.499f/OTDRFile.IOR;	
		float v = getMetersPerPoint_nonA(OTDRFile);
		// Inverse of the index-to-distance conversion, rounded to the nearest sample.
		return Math.round(OTDRFile.zeroMeterOffset+(km*1000f)/v/f);
	}
	/**
	 * Inverse of getDistanceInKmFromIndex for either global trace, rounded to the nearest sample.
	 * 1.021 km at IOR 1.4682 and 1 m per point gives back index 1000.
	 */
	public static int getIndexFromDistanceInKm(float km, int primaryOrSecondary) {
		float f;
		if(primaryOrSecondary == D.PRIMARY_TRACE){
			f = 1.499f/G.OTDR.IOR;
		} else {
			f = 1.499f/G.OTDR2.IOR;
		}			
		float v = getMetersPerPoint_nonA(primaryOrSecondary);
		if(primaryOrSecondary == D.PRIMARY_TRACE){
			return Math.round(G.OTDR.zeroMeterOffset+(km*1000f)/v/f);
		} else {
			return Math.round(G.OTDR2.zeroMeterOffset+(km*1000f)/v/f);
		}
	}
	/**
	 * Same as getIndexFromDistanceInKm but truncates toward zero, so 999.7 becomes 999 instead of
	 * 1000.
	 */
	public static int getIndexFromDistanceInKm_nonA(float km, int primaryOrSecondary) {
		float f;
		if(primaryOrSecondary == D.PRIMARY_TRACE){
			f = 1.499f/G.OTDR.IOR;
		} else {
			f = 1.499f/G.OTDR2.IOR;
		}			
		float v = getMetersPerPoint_nonA(primaryOrSecondary);
		if(primaryOrSecondary == D.PRIMARY_TRACE){
			return (int) (G.OTDR.zeroMeterOffset+(km*1000f)/v/f);
		} else {
			return (int) (G.OTDR2.zeroMeterOffset+(km*1000f)/v/f);
		}
	}	
	//Different ranges correspond to different numbers of meters per sample
	public static float getMetersPerPoint(int primaryOrSecondary){
		// A separate spacing table that also depends on the highres flag: range 16 gives 0.125 m
		// with it and 1.0 m without. Any range not listed, including -1, gives 0. The distance
		// conversions in this class use getMetersPerPoint_nonA instead.
		float MetersPerPoint = 0.125f;
		if(primaryOrSecondary == D.PRIMARY_TRACE){
			if(G.OTDR.range == 1 || (G.OTDR.range == 4 && G.OTDR.flags.highres))
				MetersPerPoint = 0.125f;
			else if(G.OTDR.range == 4 && !G.OTDR.flags.highres)
				MetersPerPoint = 0.5f;
			else if(G.OTDR.range == 16 && G.OTDR.flags.highres)
				MetersPerPoint = 0.125f;
			else if(G.OTDR.range == 16 && !G.OTDR.flags.highres)
				MetersPerPoint = 1.0f;
			else if(G.OTDR.range == 64)
				MetersPerPoint = 12.0f;
			else if(G.OTDR.range == 256)
				MetersPerPoint = 32.0f;
			else
				MetersPerPoint = 0.0f;
		} else{
			if(G.OTDR2.range == 1 || (G.OTDR2.range == 4 && G.OTDR2.flags.highres))
				MetersPerPoint = 0.125f;
			else if(G.OTDR2.range == 4 && !G.OTDR2.flags.highres)
				MetersPerPoint = 0.5f;
			else if(G.OTDR2.range == 16 && G.OTDR2.flags.highres)
				MetersPerPoint = 0.125f;
			else if(G.OTDR2.range == 16 && !G.OTDR2.flags.highres)
				MetersPerPoint = 1.0f;
			else if(G.OTDR2.range == 64)
				MetersPerPoint = 12.0f;
			else if(G.OTDR2.range == 256)
				MetersPerPoint = 32.0f;
			else
				MetersPerPoint = 0.0f;
		}
		return MetersPerPoint;
	}
	//Different ranges correspond to different numbers of meters per sample
	public static float getMetersPerPoint_nonA(OTDR_State OTDRFile){
		// Spacing per range for a trace state passed in: 0.25, 1, 4, 16 and 64 m for ranges 1, 4,
		// 16, 64 and 256. Any other value, -1 included, gives 0.
		if(OTDRFile.range == 1)
			return 0.25f;
		else if(OTDRFile.range == 4)
			return 1.0f;
		else if(OTDRFile.range == 16)
			return 4.0f;
		else if(OTDRFile.range == 64)
			return 16.0f;
		else if(OTDRFile.range == 256)
			return 64.0f;
		return 0;
	}
	//Different ranges correspond to different numbers of meters per sample (-1 is auto range)
	public static float getMetersPerPoint_nonA(int primaryOrSecondary){
		// At 4 m per point for range 16, 4064 samples cover 16.256 km.
		if(primaryOrSecondary == D.PRIMARY_TRACE){	
			// -1 (auto) reads as the 256 km range. Unlisted ranges give 0.
			if(G.OTDR.range == 1)
				return 0.25f;
			else if(G.OTDR.range == 4)
				return 1.0f;
			else if(G.OTDR.range == 16)
				return 4.0f;
			else if(G.OTDR.range == 64)
				return 16.0f;
			else if(G.OTDR.range == -1 || G.OTDR.range == 256)
				return 64.0f;
		} else{
			if(G.OTDR2.range == 1)
				return 0.25f;
			else if(G.OTDR2.range == 4)
				return 1.0f;
			else if(G.OTDR2.range == 16)
				return 4.0f;
			else if(G.OTDR2.range == 64)
				return 16.0f;
			else if(G.OTDR2.range == -1 || G.OTDR2.range == 256)
				return 64.0f;
		}
		return 0;
	} 

	/**
	 * Returns the loss at cursor A or B in dB according to the active loss mode: 0 when off, a
	 * difference of zone averages in LOSS_AVG, and the step between two fitted lines in LOSS_LSA.
	 * Any other lossMode also returns 0.
	 */
	public static float getCursorLoss(int whichCursor) {
		///////////////////////////////////
		// TWO POINT LOSS MODE
		///////////////////////////////////
		if(G.OTDR.lossMode == D.LOSS_OFF){
			return 0.0f;
			///////////////////////////////////
			// LEAST SQUARES AVERAGE MODE
			///////////////////////////////////
		} else if(G.OTDR.lossMode == D.LOSS_AVG){
			float LeftSum = 0, RightSum = 0;
			int LeftCount = 0, RightCount = 0;
			float L, R;
			float averageFiberAttenuation = 0;
			float mCursor;
			int iCursor;
			if(whichCursor == D.CURSOR_A){
				mCursor = G.OTDR.cursorADistance;
				iCursor = G.OTDR.cursorAIndex;
			}else {
				mCursor = G.OTDR.cursorBDistance;
				iCursor = G.OTDR.cursorBIndex;
			}
			float zoneTwoInKm = Util.getDistanceInKmFromIndex((int) G.OTDR.measurements.LSAPoint3Offset) - Util.getDistanceInKmFromIndex((int) G.OTDR.measurements.LSAPoint2Offset);
			float halfZoneOneInKm = 0.5f*Util.getDistanceInKmFromIndex((int) G.OTDR.measurements.LSAPoint1Offset);
			float zoneTwoOffsetPlusCursorInKm = Util.getDistanceInKmFromIndex((int) G.OTDR.measurements.LSAPoint2Offset) + mCursor;
			float halfZoneTwoInKm = 0.5f*zoneTwoInKm;
			// The two zone centres are the cursor minus half of zone one, and the cursor plus
			// LSAPoint2Offset plus half of zone two. Their gap, times the fibre attenuation, is
			// the slope loss taken out of the level difference.
			float centerInKm = zoneTwoOffsetPlusCursorInKm + halfZoneTwoInKm;
			float cursorToHalfZoneOneInKm = mCursor - halfZoneOneInKm;
			float distanceBetweenCenterOfZones = centerInKm - cursorToHalfZoneOneInKm;
			// Fibre attenuation in dB/km for each wavelength. A wavelength not listed leaves it at
			// 0, so no slope correction is made.
			if(G.OTDR.wavelength == 850){
				averageFiberAttenuation = 3f;
			} else if(G.OTDR.wavelength == 1300){
				averageFiberAttenuation = 0.7f;
			} else if(G.OTDR.wavelength == 1310){
				averageFiberAttenuation = 0.34f;
			} else if(G.OTDR.wavelength == 1490){
				averageFiberAttenuation = 0.34f;
			} else if(G.OTDR.wavelength == 1550){
				averageFiberAttenuation = 0.2f;
			} else if(G.OTDR.wavelength == 1625){
				averageFiberAttenuation = 0.2f;
			}
			// The left zone is [cursor - LSAPoint1Offset, cursor), limited below by
			// zeroMeterOffset. The right zone is [cursor + LSAPoint2Offset, cursor +
			// LSAPoint3Offset), limited by dataPoints. Both loops also stop at the array ends.
			int XStart = (iCursor - G.OTDR.measurements.LSAPoint1Offset > G.OTDR.zeroMeterOffset ? (int)(iCursor - G.OTDR.measurements.LSAPoint1Offset) : G.OTDR.zeroMeterOffset);
			int XEnd = (iCursor + G.OTDR.measurements.LSAPoint3Offset < G.OTDR.dataPoints ? (int)(iCursor + G.OTDR.measurements.LSAPoint3Offset) : G.OTDR.dataPoints);
			for(int i = XStart; i < iCursor && i < G.OTDR.data.length && i >= 0; i++){
				LeftSum += ((G.OTDR.data[i]));
				LeftCount++;
			}
			for(int i = iCursor + G.OTDR.measurements.LSAPoint2Offset < G.OTDR.dataPoints ? (int)(iCursor + G.OTDR.measurements.LSAPoint2Offset) : G.OTDR.dataPoints; i < XEnd && i < G.OTDR.data.length && i >= 0; i++){
				RightSum += ((G.OTDR.data[i]));
				RightCount++;
			}
			// Averages L 20.5 and R 20.1, with zone centres 0.5 km apart at 1550 nm, give 0.4 -
			// 0.5 × 0.2 = 0.3 dB. A zone with no samples makes its average 0/0, which is NaN, and
			// so is the result.
			L = (LeftSum/LeftCount);
			R = (RightSum/RightCount);
			return (L-R) - distanceBetweenCenterOfZones*averageFiberAttenuation;
			///////////////////////////////////
			// INSTANTANEOUS LENGTH MODE
			///////////////////////////////////
		} else if(G.OTDR.lossMode == D.LOSS_LSA){
			float valueOne, valueTwo;
			if(whichCursor == D.CURSOR_A){
				// The left line's value at its end (the cursor index, unless GetLSALine clamped
				// it), minus the right line extrapolated back to the cursor. A line not yet fitted
				// gives 0.
				if(G.LSALine1 == null){return 0f;}
				valueOne = G.LSALine1.p2y;
				if(G.LSALine2 == null){return 0f;}
				valueTwo = G.LSALine2.m*G.OTDR.cursorAIndex + G.LSALine2.b;
			} else if(whichCursor == D.CURSOR_B){
				if(G.LSALine3 == null){return 0f;}
				valueOne = G.LSALine3.p2y;
				if(G.LSALine4 == null){return 0f;}
				valueTwo = G.LSALine4.m*G.OTDR.cursorBIndex + G.LSALine4.b;
			} else {
				valueOne = 0;
				valueTwo = 0;
			}
			return valueOne - valueTwo;
		}
		return 0;
	}
	//Convert from screen coordinates (e.g. finger touch points), to graphing coords (based on graph min/max of x/y axis)
	public static PointF getPointInGraphCoordsFromScreenCoords(float ScreenX, float ScreenY)
	{
		// Maps a touch point to chart values by linear interpolation across the plotting
		// rectangle, which is the view's bounds minus the renderer margins. As a side effect it
		// stores that rectangle in G.ChartRect. The y axis is flipped because screen y grows
		// downward: in a rectangle 300 high with a 0..36 dB axis, a touch 75 below the top maps to
		// (300 - 75) × 36 / 300 = 27 dB.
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
		
		G.ChartRect = new Rect(XLeft, YTop, XRight, YBottom);
		
		// A rectangle starting at 0 and 400 wide, with an x axis of 0..4, puts ScreenX 100 at 1.0.
		float GraphX = (float)((ScreenX - G.ChartRect.left) * (RealMaxX - RealMinX) / G.ChartRect.width() + RealMinX);
		float GraphY = (float)((G.ChartRect.top + G.ChartRect.height() - ScreenY) * (RealMaxY - RealMinY) / G.ChartRect.height() + RealMinY);
		
		return new PointF(GraphX, GraphY);
	}
	
	/**
	 * Moves the active cursor to position, given in the display unit and clamped to
	 * 0..actualRange. The other cursor is pushed along when needed, so A never lies beyond B. Each
	 * changed cursor is then snapped to the nearest sample and its distance recomputed from that
	 * sample. After that the graph, that cursor's loss and the shared readouts are refreshed.
	 */
	public static void SetCursor(float position)
	{
		float CursorADistanceInKm;
		float CursorBDistanceInKm;
		
		boolean CursorAChanged = false, CursorBChanged = false;
		
		if(G.OTDR.cursorActive == D.CURSOR_A)
		{
			CursorAChanged = true;
			G.OTDR.cursorADistance = position;
			
			if(G.OTDR.cursorADistance < 0.0f)
				G.OTDR.cursorADistance = 0.0f;
			
			CursorADistanceInKm = G.OTDR.cursorADistance;
			
			if(G.OTDR.distanceUnit == D.UNIT_KF)
				CursorADistanceInKm /= D.CONVERT_KMKF;  //convert from feet
			else if(G.OTDR.distanceUnit == D.UNIT_MI)
				CursorADistanceInKm /= D.CONVERT_KMMI;  //convert from miles

			// actualRange is in km, so the comparison happens after the position is converted to
			// km.
			if(CursorADistanceInKm > G.OTDR.actualRange)
				CursorADistanceInKm = G.OTDR.actualRange;

			if(G.OTDR.distanceUnit == D.UNIT_KM)
				G.OTDR.cursorADistance = CursorADistanceInKm;
			else if(G.OTDR.distanceUnit == D.UNIT_KF)
				G.OTDR.cursorADistance = CursorADistanceInKm * D.CONVERT_KMKF;  //convert to feet
			else if(G.OTDR.distanceUnit == D.UNIT_MI)
				G.OTDR.cursorADistance = CursorADistanceInKm * D.CONVERT_KMMI;  //convert to miles
			
			// Dragging A past B moves B with it; B is then snapped on its own below.
			if(G.OTDR.cursorADistance > G.OTDR.cursorBDistance)
			{
				G.OTDR.cursorBDistance = G.OTDR.cursorADistance;
				CursorBChanged = true;
			}
		}
		else if(G.OTDR.cursorActive == D.CURSOR_B)
		{
			CursorBChanged = true;
			G.OTDR.cursorBDistance = position;
			
			if(G.OTDR.cursorBDistance < 0.0f)
				G.OTDR.cursorBDistance = 0.0f;
			
			CursorBDistanceInKm = G.OTDR.cursorBDistance;
			
			if(G.OTDR.distanceUnit == D.UNIT_KF)
				CursorBDistanceInKm /= D.CONVERT_KMKF;  //convert from feet
			else if(G.OTDR.distanceUnit == D.UNIT_MI)
				CursorBDistanceInKm /= D.CONVERT_KMMI;  //convert from miles

			if(CursorBDistanceInKm > G.OTDR.actualRange)
				CursorBDistanceInKm = G.OTDR.actualRange;

			if(G.OTDR.distanceUnit == D.UNIT_KM)
				G.OTDR.cursorBDistance = CursorBDistanceInKm;
			else if(G.OTDR.distanceUnit == D.UNIT_KF)
				G.OTDR.cursorBDistance = CursorBDistanceInKm * D.CONVERT_KMKF;  //convert to feet
			else if(G.OTDR.distanceUnit == D.UNIT_MI)
				G.OTDR.cursorBDistance = CursorBDistanceInKm * D.CONVERT_KMMI;  //convert to miles
			
			if(G.OTDR.cursorBDistance < G.OTDR.cursorADistance)
			{
				G.OTDR.cursorADistance = G.OTDR.cursorBDistance;
				CursorAChanged = true;
			}
		}
		
		if(CursorAChanged)
		{
			CursorADistanceInKm = G.OTDR.cursorADistance;
			
			if(G.OTDR.distanceUnit == D.UNIT_KF)
				CursorADistanceInKm /= D.CONVERT_KMKF;  //convert from feet
			else if(G.OTDR.distanceUnit == D.UNIT_MI)
				CursorADistanceInKm /= D.CONVERT_KMMI;  //convert from miles
			
			// Snapping turns 1.0004 km (1 m per point, IOR 1.499, no offset) into index 1000 and
			// then exactly 1.000 km, so the stored distance always matches a sample. The index is
			// also clamped to the data array.
			G.OTDR.cursorAIndex = getIndexFromDistanceInKm(CursorADistanceInKm, D.PRIMARY_TRACE);
			
			if(G.OTDR.cursorAIndex >= G.OTDR.data.length)
				G.OTDR.cursorAIndex = G.OTDR.data.length-1;
			
			G.OTDR.cursorADistance = getDistanceInKmFromIndex(G.OTDR.cursorAIndex);
			
			if(G.OTDR.distanceUnit == D.UNIT_KF)
				G.OTDR.cursorADistance *= D.CONVERT_KMKF;  //convert to feet
			else if(G.OTDR.distanceUnit == D.UNIT_MI)
				G.OTDR.cursorADistance *= D.CONVERT_KMMI;  //convert to miles
			
			// In LOSS_LSA mode, getCursorLoss reads G.LSALine1..4 as they stand when it runs.
			OTDR.UpdateDisplay_Graph();
			
			//Update Cursor A Loss and Distance
			G.OTDR.measurements.CursorALoss = Util.getCursorLoss(D.CURSOR_A);
			OTDR.UpdateDisplay_CursorALossDistance();
		}
		
		if(CursorBChanged)
		{
			CursorBDistanceInKm = G.OTDR.cursorBDistance;
			
			if(G.OTDR.distanceUnit == D.UNIT_KF)
				CursorBDistanceInKm /= D.CONVERT_KMKF;  //convert from feet
			else if(G.OTDR.distanceUnit == D.UNIT_MI)
				CursorBDistanceInKm /= D.CONVERT_KMMI;  //convert from miles
			
			G.OTDR.cursorBIndex = getIndexFromDistanceInKm(CursorBDistanceInKm, D.PRIMARY_TRACE);
			
			if(G.OTDR.cursorBIndex >= G.OTDR.data.length)
				G.OTDR.cursorBIndex = G.OTDR.data.length-1;
			
			G.OTDR.cursorBDistance = getDistanceInKmFromIndex(G.OTDR.cursorBIndex);
			
			if(G.OTDR.distanceUnit == D.UNIT_KF)
				G.OTDR.cursorBDistance *= D.CONVERT_KMKF;  //convert to feet
			else if(G.OTDR.distanceUnit == D.UNIT_MI)
				G.OTDR.cursorBDistance *= D.CONVERT_KMMI;  //convert to miles
			
			OTDR.UpdateDisplay_Graph();
			
			//Update Cursor B Loss and Distance
			G.OTDR.measurements.CursorBLoss = Util.getCursorLoss(D.CURSOR_B);
			OTDR.UpdateDisplay_CursorBLossDistance();
		}
		
		// These readouts are refreshed after every call, whichever cursor moved.
		OTDR.UpdateDisplay_TwoPointLossDistance();
		OTDR.UpdateDisplay_dBPerKm();
	}
	
	
	/**
	 * Least-squares straight line through G.OTDR.data over samples StartIndex to EndIndex - 1,
	 * after clamping to zeroMeterOffset..dataPoints. The slope m is Σ(x - x̄)(y - ȳ) / Σ(x - x̄)²
	 * and b = ȳ - m·x̄; values 5, 4, 3 at indexes 10..12 give m = -1 and b = 15. The end points
	 * are evaluated on the line at StartIndex and at EndIndex itself, one step past the last
	 * sample, so p2y is 2 in that example. Fewer than two samples make the denominator 0, giving
	 * NaN or infinite results.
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
		 
		AvgY = SumY / (EndIndex - StartIndex);
		AvgX = StartIndex + (EndIndex - StartIndex - 1) / 2f; // mean of StartIndex .. EndIndex-1
		
		for(int i=StartIndex;i<EndIndex;i++)
		{
			float t1 = i - AvgX;
			t1 = t1*t1;
			
			sumSqX += t1;
		}
		 
		for(int i=StartIndex;i<EndIndex;i++)
		{
			float t1 = i - AvgX;
			float t2 = G.OTDR.data[i] - AvgY;
			
			m += t1*t2;
		}
		 
		m = m/sumSqX;
		b = AvgY - m*AvgX;
		
		LSALine.p1x = StartIndex;
		LSALine.p2x = EndIndex;
		
		LSALine.p1y = m*LSALine.p1x + b;
		LSALine.p2y = m*LSALine.p2x + b;
		
		LSALine.m = m;
		LSALine.b = b;
		
		return LSALine;
	}
	
	/**
	 * Fits a least-squares line to G.TraceSeries points, in chart units, between the start and end
	 * indexes stored in G for the chosen cursor (A or B) and side (0 left, 1 right). The fit uses
	 * points StartIndex to EndIndex - 1, but p2x is read from point EndIndex, so that point must
	 * exist in the series. An unknown cursor or side leaves both indexes at 0, so the averages
	 * divide by zero.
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
		if(WhichCursor == D.CURSOR_A && WhichLine == 0)
		{
			StartIndex = G.LSA1StartIndex;
			EndIndex = G.LSA1EndIndex;
		}
		//Cursor A Right Line, get the start/end indexes
		else if(WhichCursor == D.CURSOR_A && WhichLine == 1)
		{
			StartIndex = G.LSA2StartIndex;
			EndIndex = G.LSA2EndIndex;
		}
		//Cursor B Left Line, get the start/end indexes 
		else if(WhichCursor == D.CURSOR_B && WhichLine == 0)
		{
			StartIndex = G.LSA3StartIndex;
			EndIndex = G.LSA3EndIndex;
		}
		//Cursor B Right Line, get the start/end indexes
		else if(WhichCursor == D.CURSOR_B && WhichLine == 1)
		{
			StartIndex = G.LSA4StartIndex;
			EndIndex = G.LSA4EndIndex;
		}
		
		for(int i=StartIndex;i<EndIndex;i++)
			SumY += G.TraceSeries.getY(i);
		 
		AvgY = SumY / (EndIndex - StartIndex);
		
		for(int i=StartIndex;i<EndIndex;i++)
			SumX += G.TraceSeries.getX(i);
		
		AvgX = SumX / (EndIndex - StartIndex);
		 
		for(int i=StartIndex;i<EndIndex;i++)
		{
			float t1 = (float)(G.TraceSeries.getX(i) - AvgX);
			t1 = t1*t1;
			
			sumSqX += t1;
		}
		 
		for(int i=StartIndex;i<EndIndex;i++)
		{
			float t1 = (float)(G.TraceSeries.getX(i) - AvgX);
			float t2 = (float)(G.TraceSeries.getY(i) - AvgY);
			
			m += t1*t2;
		}
		 
		m = m/sumSqX;
		b = AvgY - m*AvgX;
		
		LSALine.p1x = (float)G.TraceSeries.getX(StartIndex);
		LSALine.p2x = (float)G.TraceSeries.getX(EndIndex);
		
		LSALine.p1y = m*LSALine.p1x + b;
		LSALine.p2y = m*LSALine.p2x + b;
		
		LSALine.m = m;
		LSALine.b = b;
		
		return LSALine;
	}
	
	/**
	 * Exchanges the primary and secondary traces, then carries the old primary's zoom and cursor
	 * positions over to the new primary. The cursor distances, held in the display unit, are
	 * turned into km and mapped to indexes on the new trace; if either index lies beyond its data,
	 * both reset to a quarter and a half of the trace. Distances and losses are then recomputed
	 * and every display section refreshes. The swap must come first, because the index helpers
	 * read G.OTDR.
	 */
	public static void SwapPrimarySecondary()
	{
		OTDR_State temp = G.OTDR;
		
		G.OTDR = G.OTDR2;
		G.OTDR2 = temp;
		
		G.OTDR.zoom = G.OTDR2.zoom;
		
		// The cursor distances are kept in the display unit; the indexes come from km.
		float unitsPerKm = G.OTDR2.distanceUnit == D.UNIT_KF ? D.CONVERT_KMKF : G.OTDR2.distanceUnit == D.UNIT_MI ? D.CONVERT_KMMI : 1f;
		// A cursor shown at 3.0 km, moved to a new trace with 1 m per point, IOR 1.499 and no
		// offset, lands on index 3000.
		G.OTDR.cursorAIndex = getIndexFromDistanceInKm(G.OTDR2.cursorADistance / unitsPerKm, D.PRIMARY_TRACE);
		G.OTDR.cursorBIndex = getIndexFromDistanceInKm(G.OTDR2.cursorBDistance / unitsPerKm, D.PRIMARY_TRACE);
		
		//Cursor positions outside the new trace are reset
		if(G.OTDR.cursorAIndex > G.OTDR.dataPoints || G.OTDR.cursorBIndex > G.OTDR.dataPoints)
		{
			G.OTDR.cursorAIndex = G.OTDR.dataPoints / 4;
			G.OTDR.cursorBIndex = G.OTDR.dataPoints / 2;
		}
		
		unitsPerKm = G.OTDR.distanceUnit == D.UNIT_KF ? D.CONVERT_KMKF : G.OTDR.distanceUnit == D.UNIT_MI ? D.CONVERT_KMMI : 1f;
		G.OTDR.cursorADistance = getDistanceInKmFromIndex(G.OTDR.cursorAIndex) * unitsPerKm;
		G.OTDR.cursorBDistance = getDistanceInKmFromIndex(G.OTDR.cursorBIndex) * unitsPerKm;
		
		G.OTDR.measurements.CursorALoss = getCursorLoss(D.CURSOR_A);
		G.OTDR.measurements.CursorBLoss = getCursorLoss(D.CURSOR_B);
		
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
	 * Big-endian assembly, with b1 as the most significant byte. Callers reading little-endian
	 * file fields pass the bytes highest address first, so (00, 00, 00, 66) gives 102. The & 0xFF
	 * keeps negative bytes from sign-extending into the upper bits.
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
	 * Same for two bytes, so (00, 07) gives 7.
	 */
	public static int TwoBytesToInt(byte b1, byte b2)
	{
		int byte1 = b1 & 0xFF;
		int byte2 = b2 & 0xFF;
		
		return((byte1 << 8) | byte2);
	}
	
	/**
	 * Asks the instrument for a normal scan by queuing BTCommand 101 for the comm task. From a
	 * file mode this happens only while the comm AsyncTask is running, and the mode then switches
	 * to MODE_LIVE; otherwise a toast reports that no instrument is connected. In any other mode
	 * the command is queued without that check. Whenever the command is queued, the info/event
	 * flipper moves off the event table to the next view.
	 */
	public static void StartNormalScan()
	{
		Beep();
		
		if(G.Mode == D.MODE_FILEVIEW || G.Mode == D.MODE_FILELIVE) //Only scan from these modes if the connection thread is running
		{
			if(G.commThread != null)
			{
				if (G.commThread.getStatus() == AsyncTask.Status.RUNNING)
			    {
					G.Mode = D.MODE_LIVE;
					G.commandQueue.add(new BTCommand((byte)101));
									
					View flipperView = G.ViewID_InfoEventPageFlipper.getCurrentView();
					
					if(flipperView == G.ViewID_OTDREventTableView)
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
			
			if(flipperView == G.ViewID_OTDREventTableView)
			{
				G.ViewID_InfoEventPageFlipper.showNext();
			}
		}
	}
	
	/**
	 * Same flow as StartNormalScan with BTCommand 102. When G.OTDR.flags.scanning is false it also
	 * shows a short 'Please Wait...' toast.
	 */
	public static void StartAutoScan()
	{
		Beep();
		
		if(G.Mode == D.MODE_FILEVIEW || G.Mode == D.MODE_FILELIVE) //Only scan from these modes if the connection thread is running
		{
			if(G.commThread != null)
			{
				if (G.commThread.getStatus() == AsyncTask.Status.RUNNING)
			    {
					G.Mode = D.MODE_LIVE;
					G.commandQueue.add(new BTCommand((byte)102));
					
					if(!G.OTDR.flags.scanning)
					{
						G.myToast.setDuration(Toast.LENGTH_SHORT);
						G.myToast.setText("Please Wait...");
						G.myToast.show();
					}
					
					View flipperView = G.ViewID_InfoEventPageFlipper.getCurrentView();
					
					if(flipperView == G.ViewID_OTDREventTableView)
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
			
			if(flipperView == G.ViewID_OTDREventTableView)
			{
				G.ViewID_InfoEventPageFlipper.showNext();
			}
		}
	}
	
	/**
	 * Same flow, with command 103 or 104 chosen by G.OTDR.ConstructionModeWavelengths. Any other
	 * value queues nothing, though from a file mode the switch to MODE_LIVE still happens.
	 */
	public static void StartConstructionScan()
	{
		Beep();
		
		if(G.Mode == D.MODE_FILEVIEW || G.Mode == D.MODE_FILELIVE) //Only scan from these modes if the connection thread is running
		{
			if(G.commThread != null)
			{
				if (G.commThread.getStatus() == AsyncTask.Status.RUNNING)
			    {
					G.Mode = D.MODE_LIVE;
					
					if(G.OTDR.ConstructionModeWavelengths == D.CONSTRUCTION_MODE_8501300)
						G.commandQueue.add(new BTCommand((byte)103));
					else if(G.OTDR.ConstructionModeWavelengths == D.CONSTRUCTION_MODE_13101550)
						G.commandQueue.add(new BTCommand((byte)104));
					
					View flipperView = G.ViewID_InfoEventPageFlipper.getCurrentView();
					
					if(flipperView == G.ViewID_OTDREventTableView)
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
			if(G.OTDR.ConstructionModeWavelengths == D.CONSTRUCTION_MODE_8501300)
				G.commandQueue.add(new BTCommand((byte)103));
			else if(G.OTDR.ConstructionModeWavelengths == D.CONSTRUCTION_MODE_13101550)
				G.commandQueue.add(new BTCommand((byte)104));
			
			View flipperView = G.ViewID_InfoEventPageFlipper.getCurrentView();
			
			if(flipperView == G.ViewID_OTDREventTableView)
			{
				G.ViewID_InfoEventPageFlipper.showNext();
			}
		}
	}
	
	/**
	 * Queues command 5 and waits until the comm task has drained commandQueue, so it goes out
	 * before the caller closes the streams. An instrument that no longer polls never drains it,
	 * so the wait ends after a second, and what did not go out goes with the link.
	 */
	public static void SendDisconnectCommand()
	{
		G.commandQueue.add(new BTCommand((byte)5));
		
		long giveUp = System.currentTimeMillis() + 1000;
		while(G.commandQueue.size() > 0 && System.currentTimeMillis() < giveUp)
		{
			SystemClock.sleep(10);
		}
		G.commandQueue.clear();
	}
	
	/**
	 * Tears down the Bluetooth link in order: first the disconnect command, while the streams are
	 * still open, then the input stream, output stream and socket, then the comm task. The app
	 * then returns to file view with a fresh OTDR_State, so the displayed trace is discarded.
	 */
	public static void Disconnect()
	{
		SendDisconnectCommand();
		
		
		if(G.btIS != null)
		{
			try
			{
				G.btIS.close();
			}
			catch(IOException e1)
			{
				// The reference is cleared only when close throws; after a successful close it
				// still points at the closed stream.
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
		
		// A new, unstarted BTCommThread replaces the cancelled one, since an AsyncTask instance
		// can execute only once.
		G.commThread = new BTCommThread();
		
		G.BTDisconnectTimer.cancel();
		G.Mode = D.MODE_FILEVIEW;
		G.OTDR = new OTDR_State();
		
		Toast.makeText(G.MainActivityContext, "Disconnected", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Same teardown as Disconnect, but without sending the disconnect command first, and with a
	 * message pointing the user to the instrument.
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
		G.Mode = D.MODE_FILEVIEW;
		G.OTDR = new OTDR_State();
		
		Toast.makeText(G.MainActivityContext, "Disconnected, firmware update in progress.\nPlease switch your attention to the instrument for further instructions.", Toast.LENGTH_LONG).show();
	}
	
	
	/**
	 * Sets the distance unit of G.OTDR and, outside the file modes, also tells the instrument with
	 * BTCommand 113, 114 or 115. Cursor distances are then recomputed from the cursor indexes,
	 * which stay the same, and the losses are refreshed. The display is refreshed here only in
	 * file modes. An unknown setting leaves the unit as it was but still recomputes the distances.
	 */
	public static void SwitchUnitOfMeasure(int setting)
	{
		if(setting == D.UNIT_KM)
		{
			//Tell the device
			if(G.Mode != D.MODE_FILEVIEW && G.Mode != D.MODE_FILELIVE) //If off for some reason, don't send a command....
			{
				G.OTDR.distanceUnit = D.UNIT_KM;
				
				G.commandQueue.add(new BTCommand((byte)113));
			}
			else
				G.OTDR.distanceUnit = D.UNIT_KM;
		}
		else if(setting == D.UNIT_KF)
		{
			//Tell the device
			if(G.Mode != D.MODE_FILEVIEW && G.Mode != D.MODE_FILELIVE) //If off for some reason, don't send a command....
			{
				G.OTDR.distanceUnit = D.UNIT_KF;
				
				G.commandQueue.add(new BTCommand((byte)114));
			}
			else
				G.OTDR.distanceUnit = D.UNIT_KF;
		}
		else if(setting == D.UNIT_MI)
		{
			//Tell the device
			if(G.Mode != D.MODE_FILEVIEW && G.Mode != D.MODE_FILELIVE) //If off for some reason, don't send a command....
			{
				G.OTDR.distanceUnit = D.UNIT_MI;
				
				G.commandQueue.add(new BTCommand((byte)115));
			}
			else
				G.OTDR.distanceUnit = D.UNIT_MI;
		}
		
		float CursorADistanceInKm;
		
		// The km distance comes from the index, so repeated unit switches always start from the
		// same sample; a cursor at 1.0 km becomes 1.0 × CONVERT_KMKF in kf.
		CursorADistanceInKm = getDistanceInKmFromIndex(G.OTDR.cursorAIndex);
		
		if(G.OTDR.distanceUnit == D.UNIT_KM)
			G.OTDR.cursorADistance = CursorADistanceInKm;
		else if(G.OTDR.distanceUnit == D.UNIT_KF)
			G.OTDR.cursorADistance = CursorADistanceInKm * D.CONVERT_KMKF; //Feet
		else if(G.OTDR.distanceUnit == D.UNIT_MI)
			G.OTDR.cursorADistance = CursorADistanceInKm * D.CONVERT_KMMI; //Miles
		
		G.OTDR.measurements.CursorALoss = getCursorLoss(D.CURSOR_A);
		
		float CursorBDistanceInKm;
		
		CursorBDistanceInKm = getDistanceInKmFromIndex(G.OTDR.cursorBIndex);
		
		if(G.OTDR.distanceUnit == D.UNIT_KM)
			G.OTDR.cursorBDistance = CursorBDistanceInKm;
		else if(G.OTDR.distanceUnit == D.UNIT_KF)
			G.OTDR.cursorBDistance = CursorBDistanceInKm * D.CONVERT_KMKF; //Feet
		else if(G.OTDR.distanceUnit == D.UNIT_MI)
			G.OTDR.cursorBDistance = CursorBDistanceInKm * D.CONVERT_KMMI; //Miles
		
		G.OTDR.measurements.CursorBLoss = getCursorLoss(D.CURSOR_B);
		
		if(G.Mode == D.MODE_FILEVIEW || G.Mode == D.MODE_FILELIVE)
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
	 * In a file mode, steps the zoom through 1, 2, 4, 8, 16 and 32, setting the zoom bar to 0, 6,
	 * 12, 25, 50 or 100, then redraws and shows the new factor. At 32 the zoom stays put but the
	 * method still redraws. Picked-up cursors are dropped. In live mode only BTCommand 99 is
	 * queued and G.OTDR.zoom is left alone.
	 */
	public static void ZoomIn()
	{
		if(G.Mode == D.MODE_FILEVIEW || G.Mode == D.MODE_FILELIVE)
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
		else if(G.Mode == D.MODE_LIVE)
		{
			//Send the zoom command to the instrument
			G.commandQueue.add(new BTCommand((byte)99));
		}
	}
    
    //=================================================================================
    public static void ZoomOut() {
        // Mirror of ZoomIn. In a file mode each call steps down one level, so any zoom above 16
        // becomes 16, and it stops at 1. Live mode queues BTCommand 100 instead.
        if ((G.Mode == D.MODE_FILEVIEW) || (G.Mode == D.MODE_FILELIVE)) {
            if (G.OTDR.zoom > 16) {G.OTDR.zoom = 16; G.VSB.setProgress(50);} 
            else if (G.OTDR.zoom > 8) {G.OTDR.zoom = 8; G.VSB.setProgress(25);}
            else if (G.OTDR.zoom > 4) {G.OTDR.zoom = 4; G.VSB.setProgress(12);}
            else if (G.OTDR.zoom > 2) {G.OTDR.zoom = 2; G.VSB.setProgress(6);}
            else if (G.OTDR.zoom > 1) {G.OTDR.zoom = 1; G.VSB.setProgress(0);}
            G.OTDR.cursorAPickedUp = false;
            G.OTDR.cursorBPickedUp = false;
            OTDR.UpdateDisplay_Graph();
            G.myToast.setText("Zoom: " + Integer.toString(G.OTDR.zoom) + "x");
            G.myToast.show();     
            G.ViewID_ZoomVal.setText(Integer.toString(G.OTDR.zoom) + "x");
        } else if (G.Mode == D.MODE_LIVE) {
            G.commandQueue.add(new BTCommand((byte) 100));
        }        
    }        
    
    //=================================================================================
    public static void OpenHelpDocument(Context c) {
        // Copies the bundled quickstart PDF from the raw resources to quickstart.pdf at the root
        // of external storage, replacing any old copy. It then asks the system to view the file by
        // its file Uri. Any I/O failure, or a missing viewer app, ends the method silently.
        String fname = Environment.getExternalStorageDirectory() + File.separator + "quickstart.pdf";
        InputStream ins = G.MainActivityContext.getResources().openRawResource(R.raw.quickstart);
        ByteArrayOutputStream outs = new ByteArrayOutputStream();
        byte[] buffer = new byte[0x400];
        int size = 0;
        File f = new File(fname);
        if (f.exists()) f.delete();
        try {
            // The whole resource is buffered in memory before the file is written.
            while ((size = ins.read(buffer, 0, buffer.length)) >= 0) {
                outs.write(buffer, 0, size);
            }
        } catch (IOException ex) {
            return;
        }
        try {
            ins.close();
        } catch (IOException ex) {}
        buffer = outs.toByteArray();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
        } catch (FileNotFoundException ex) {
            return;
        }
        try {
            fos.write(buffer);
        } catch (IOException ex) {
            try { fos.close(); } catch (IOException e) {}
            return;
        }
        try {
            fos.close();
        } catch (IOException ex) {}
        Uri path = Uri.fromFile(new File(fname));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(path);
        try {
            c.startActivity(intent);
        } catch (ActivityNotFoundException ex) {}
    }
    
    //=================================================================================
    public static void ForceMeasurementAndParameterView() {        
        if (G.ViewID_InfoEventPageFlipper.getDisplayedChild() == 0) {
            G.ViewID_InfoEventPageFlipper.showNext();
        }
    }        
    
    //=================================================================================
    public static void RGBArrayToBMPFile(int W, int H, File outputFile, byte[] RGBData) {
        // Writes a 24-bit BMP: the fixed 54-byte header, then three bytes per input value, with no
        // row padding. A 240-pixel row is 720 bytes, already a multiple of 4. RGBData must hold
        // the 240 × 200 = 48000 values the header states, since the output length follows
        // RGBData's length. BMP rows run bottom-up for a positive height, so the first 240 values
        // form the bottom row.
        byte[] output = new byte[(RGBData.length * 3) + 54];                
        int inputIndex = 0;
        // 24-bit BMP header, sized for a fixed 240x200 image
        output[0] = 0x42;
        output[1] = 0x4D;
        output[2] = (byte)0xB6;
        output[3] = 0x32;
        output[4] = 0x02;
        output[5] = 0x00;
        output[6] = 0x00;
        output[7] = 0x00;
        output[8] = 0x00;
        output[9] = 0x00;
        output[10] = 0x36;
        output[11] = 0x00;
        output[12] = 0x00;
        output[13] = 0x00;
        output[14] = 0x28;
        output[15] = 0x00;
        output[16] = 0x00;
        output[17] = 0x00;
        output[18] = (byte)0xF0;
        output[19] = 0x00;
        output[20] = 0x00;
        output[21] = 0x00;
        output[22] = (byte)0xC8;
        output[23] = 0x00;
        output[24] = 0x00;
        output[25] = 0x00;
        output[26] = 0x01;
        output[27] = 0x00;
        output[28] = 24;
        output[29] = 0x00;
        output[30] = 0x00;
        output[31] = 0x00;
        output[32] = 0x00;
        output[33] = 0x00;
        output[34] = (byte)0x80;
        output[35] = 0x32;
        output[36] = 0x02;
        output[37] = 0x00;
        output[38] = 0x00;
        output[39] = 0x00;
        output[40] = 0x00;
        output[41] = 0x00;
        output[42] = 0x00;
        output[43] = 0x00;
        output[44] = 0x00;
        output[45] = 0x00;
        output[46] = 0x00;
        output[47] = 0x00;
        output[48] = 0x00;
        output[49] = 0x00;
        output[50] = 0x00;
        output[51] = 0x00;
        output[52] = 0x00;
        output[53] = 0x00;
        // Values 0..3 are palette colours (BGR order); anything else is a grey level
        for (int i = 54; i < output.length; i += 3, inputIndex++) {
            // Palette values map to red (0), green (1), blue (2) and yellow (3); value 0, for
            // example, is written as B 0, G 0, R 255.
            if (RGBData[inputIndex] == 0) {
                output[i + 0] = 0;
                output[i + 1] = 0;
                output[i + 2] = (byte)(0xff);
            }
            else if (RGBData[inputIndex] == 1) {
                output[i + 0] = 0;
                output[i + 1] = (byte)(0xff);
                output[i + 2] = 0;
            }
            else if (RGBData[inputIndex] == 2) {
                output[i + 0] = (byte)(0xff);
                output[i + 1] = 0;
                output[i + 2] = 0;
            }     
            else if (RGBData[inputIndex] == 3) {
                output[i + 0] = 0;
                output[i + 1] = (byte)(0xff);
                output[i + 2] = (byte)(0xff);
            }
            else {
                // Other values become grey, with all three channels equal to the value; 128 gives
                // mid grey.
                output[i + 0] = RGBData[inputIndex];
                output[i + 1] = RGBData[inputIndex];
                output[i + 2] = RGBData[inputIndex];
            }
        }
        // Any existing file is deleted first, and write failures are ignored.
        if (outputFile.exists()) outputFile.delete();
        OutputStream os = null;
        try {
            os = new FileOutputStream(outputFile);
        } catch (FileNotFoundException ex) {
            return;
        }
        try {
            os.write(output);
            os.close();
        } catch (IOException ex) {            
            try { os.close(); } catch (IOException e) {}
        }
    }
    
    //=================================================================================
    public static void CopyExampleScopeFile() {
        // Copies the asset 'scopeex.mp3' byte for byte into the app's external Downloads folder as
        // 'Scope Example 1.bmp', replacing any file of that name. Failures end the method without
        // notice.
        String outFullPath = G.MainActivityContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + "Scope Example 1.bmp";
        AssetManager am = G.ApplicationContext.getAssets();
        InputStream is = null;
        OutputStream os = null;
        byte[] buffer = new byte[1024];
        int byteCount;
        try {
            is = am.open("scopeex.mp3");
            os = new FileOutputStream(outFullPath);
            while ((byteCount = is.read(buffer)) != -1) {
                os.write(buffer, 0, byteCount);
            }
            is.close();
            os.flush();
            os.close();
        } catch (FileNotFoundException ex) {             
            return;
        } catch (IOException ex) {            
            try { if (is != null) is.close(); if (os != null) os.close(); } catch (IOException e) {}
            return;
        }
    }
    
    //=================================================================================
    public static void CopyExampleTraceFile() {
        // Copies the sample .sor trace asset the same way into the Downloads folder, as 'Trace
        // Example 1.sor'.
        String outFullPath = G.MainActivityContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + "Trace Example 1.sor";
        AssetManager am = G.ApplicationContext.getAssets();
        InputStream is = null;
        OutputStream os = null;
        byte[] buffer = new byte[1024];
        int byteCount;
        try {
            is = am.open("traceex.sor");
            os = new FileOutputStream(outFullPath);
            while ((byteCount = is.read(buffer)) != -1) {
                os.write(buffer, 0, byteCount);
            }
            is.close();
            os.flush();
            os.close();
            
        } catch (FileNotFoundException ex) {             
            return;
        } catch (IOException ex) {            
            try { if (is != null) is.close(); if (os != null) os.close(); } catch (IOException e) {}
            return;
        }
    }
    
    //===================================================================================
    public static void CopyFirmwareFileAndDoUpgrade() {
        // Copies the firmware image asset to upgrade.bin in the Downloads folder. If the copy has
        // exactly 262144 bytes, it stores the path in G.FirmwareUpgradeFullPath and shows a
        // progress dialog with a maximum of 32. This method sends nothing to the instrument
        // itself.
        String outputPath = G.MainActivityContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + "upgrade.bin";
        AssetManager am = G.ApplicationContext.getAssets();
        InputStream is = null;
        OutputStream os = null;
        byte[] buffer = new byte[1024];
        int byteCount = 0;
        try {
            is = am.open("FBD25.bin");
            os = new FileOutputStream(outputPath);
            while ((byteCount = is.read(buffer)) != -1) {
                os.write(buffer, 0, byteCount);
            } // while
            is.close();
            os.flush();
            os.close();
        }
        catch (FileNotFoundException ex) {                       
            return;
        }
        catch (IOException ex) {
            // After an I/O error the method carries on to the size check, which rejects any copy
            // that was cut short.
            try { if (is != null) is.close(); if (os != null) os.close(); } catch (IOException e) {}
        }
        File file = new File(outputPath);
        // A valid firmware image is exactly 256 KiB
        if (file.length() != (1024 * 256)) {
            G.myToast.setText("Error: Invalid file size.");
            G.myToast.show();
        }
        else {   
            G.FirmwareUpgradeFullPath = outputPath;            
            G.FirmwareTransferProgressDialog = ProgressDialog.show(G.MainActivityContext, "Uploading new firmware", "Preparing file...");
            G.FirmwareTransferProgressDialog.setMax(32);
            G.FirmwareTransferProgressDialog.setProgress(0);
        } // OK: doing upgrade
    }
    
    //=========================================================================
    public static double GetAspectRatio() {
        // Width over height of the default display in pixels, so 1280 × 800 gives 1.6. The ratio
        // is computed in float and then widened to double.
        Display display = G.MainActivity.getWindowManager().getDefaultDisplay();
        int width = display.getWidth();        
        int height = display.getHeight();        
        return (float)width / (float)height;
    }
    
}
