/*
 * Keeps the app's shared state in public static fields, with no methods: view and dialog
 * references, chart series and renderers, Bluetooth objects, mode flags and measurement state. Any
 * class reads or assigns them directly through G, so every reader sees the last value written.
 * Reference fields stay null until other code assigns them. Apart from commandQueue, nothing here
 * coordinates access between threads, so the order of reads and writes is left to the callers. The
 * values live as long as the class stays loaded, not as long as any one activity.
 */
package com.fenvevo.fiberdroid.global;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.google.android.maps.MapView;
import com.fenvevo.fiberdroid.arrayAdapters.EventArrayAdapter;
import com.fenvevo.fiberdroid.arrayAdapters.IconArrayAdapter;
import com.fenvevo.fiberdroid.bluetooth.BTCommThread;
import com.fenvevo.fiberdroid.bluetooth.BTCommand;
import com.fenvevo.fiberdroid.bluetooth.BTConnectThread;
import com.fenvevo.fiberdroid.bluetooth.BTDisconnectTimer;
import com.fenvevo.fiberdroid.bluetooth.BTSignalStrengthTimer;
import com.fenvevo.fiberdroid.general.VerticalSeekBar;
import com.fenvevo.fiberdroid.listeners.OnClickListener;
import com.fenvevo.fiberdroid.listeners.OnItemClickListener;
import com.fenvevo.fiberdroid.listeners.OnItemLongClickListener;
import com.fenvevo.fiberdroid.listeners.OnLongClickListener;
import com.fenvevo.fiberdroid.listeners.OnSeekBarChangeListener;
import com.fenvevo.fiberdroid.listeners.OnTouchListener;
import com.fenvevo.fiberdroid.listeners.ZoomBarChangeListener;
import com.fenvevo.fiberdroid.types.EventTable_Event;
import com.fenvevo.fiberdroid.types.Icon;
import com.fenvevo.fiberdroid.types.LTS_State;
import com.fenvevo.fiberdroid.types.Line;
import com.fenvevo.fiberdroid.types.OTDR_State;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/** 
 * This class provides global access to shared data in memory, 
 * View objects, etc.
 */
public class G {

	/**
	 * The only constant here, and it is a boxed Double. Arithmetic or a comparison with a
	 * primitive unboxes it to 0.25, and being final it cannot be reassigned at run time.
	 */
	public static final Double MacroLossDifferenceThreshold = 0.25;
	/**
	 * Has no initializer, so it reads 0 until some code assigns a wavelength.
	 */
	public static int Wavelength;
	/**
	 * Mode, ArrowButtonControls, VFL_State, Sidebar_Bank and OTDRScanMode start from constants in
	 * D, so their first values come from there rather than from Java's zero default.
	 */
	public static int Mode = D.MODE_FILEVIEW;
	public static int ArrowButtonControls = D.ARROWCONTROLS_CURSOR; // D.ARROWCONTROLS_CURSOR, _P1, _P2 or _P3
	public static int VFL_State = D.VFL_OFF; // 0= OFF, 1 = ON
	/**
	 * Despite the prefix, the ViewID_ fields hold view objects rather than resource IDs. Each is
	 * null until assigned, and after its activity is recreated it still points at the old view
	 * until code reassigns it.
	 */
	public static LinearLayout ViewID_ZoomBarArea;
	public static LinearLayout ViewID_LTS_PM_Wavelength1Layout;
	public static LinearLayout ViewID_LTS_PM_Wavelength2Layout;
	public static LinearLayout ViewID_LTS_PM_Wavelength3Layout;
	public static RelativeLayout ViewID_ChartLayout;
	public static ListView ViewID_OTDRScrollingEventList;
	public static ListView ViewID_OTDRScrollingButtonList;
	public static ListView ViewID_OTDREventTableView;
	/**
	 * Commands are added on the UI thread and taken by the comm task, so the queue is a concurrent
	 * one: the UI thread's waits on size() see the comm task's removals. poll() on an empty queue
	 * returns null rather than throwing.
	 */
	public static Queue<BTCommand> commandQueue = new java.util.concurrent.ConcurrentLinkedQueue<BTCommand>();
	/**
	 * Inside G, an unqualified BluetoothAdapter used in an expression resolves to this field, not
	 * to the android.bluetooth type. Code in this class that needs the type's static members must
	 * write the fully qualified name.
	 */
	public static BluetoothAdapter BluetoothAdapter = null;
	public static BluetoothDevice btDevice;
	public static BluetoothSocket btSocket;
	/**
	 * Thread references are only stored here. Starting, stopping and replacing the threads is up
	 * to other code, and assigning a new thread object does not stop the one it replaces.
	 */
	public static BTConnectThread connectThread;
	public static BTCommThread commThread;
	/**
	 * The streams are stored separately from btSocket, so assigning a new socket leaves these
	 * pointing at whatever streams were set before.
	 */
	public static InputStream btIS;
	public static OutputStream btOS;
    /**
     * Each timer field has a matching task field. Inside G, an unqualified BTDisconnectTimer or
     * BTSignalStrengthTimer in an expression means the Timer field, while in a type position it
     * names the imported task class, as on the next line.
     */
    public static Timer BTDisconnectTimer;
    public static BTDisconnectTimer BTDisconnectTimerTask;
    public static Timer BTSignalStrengthTimer;
    public static BTSignalStrengthTimer BTSignalStrengthTimerTask;
	/**
	 * Starts at 1, so before any assignment the button is in its stop state. CursorButtonState
	 * below likewise starts with both cursors.
	 */
	public static int StartStopButtonState = 1; // 0= Scan, 1= stop
	public static int CursorButtonState = 1; // 0= Active Cursor, 1=Both Cursors
	public static int Sidebar_Bank = D.SIDEBAR_BANK1; // Used to determine what side bars appear in the button list
	public static boolean DualTraceIsBidi = false;
	public static MapView MyMapView;
	public static ZoomBarChangeListener MyZoomBarChangeListener;
	public static OnClickListener MyOnClickListener;
	public static OnItemClickListener MyOnItemClickListener;
	public static OnLongClickListener MyOnLongClickListener;
	public static OnItemLongClickListener MyOnItemLongClickListener;
	public static OnTouchListener MyOnTouchListener;
	public static OnSeekBarChangeListener MyOnSeekBarChangeListener;
	public static boolean ScrollThreadEnabled = false;
	public static Menu OTDROptionsMenu;
	/**
	 * LTS and LTS2 are separate slots, as are OTDR and OTDR2 further down. If one object were
	 * assigned to both slots of a pair, every change made through either would show in both.
	 */
	public static LTS_State LTS;
	public static LTS_State LTS2;
	/**
	 * Both counters start at 0. Nothing in G resets them, so any code that counts arrow repeats
	 * has to clear them itself.
	 */
	public static int LeftArrowRepeatCount = 0;
	public static int RightArrowRepeatCount = 0;
	public static int OTDRScanMode = D.SCANMODE_EXPERT;						// D.SCANMODE_EXPERT, _AUTO or _CONSTRUCTION
	public static GraphicalView ChartView;
	public static boolean ConnectionTimerReset = false;
	public static String LastFilename = null;
	public static ImageView ViewID_BTMainButton;
	public static Button ViewID_DeviceList_CancelButton;
	public static Button ViewID_DeviceList_ScanButton;
	public static ListView IconListView;
	public static IconArrayAdapter IconListArrayAdapter; 			// OTDR buttons
	public static ListView EventListView;
	public static EventArrayAdapter EventListArrayAdapter;
	/**
	 * Declared as List with no instance, so they stay null until some code assigns a list.
	 */
	public static List<Icon> OTDRIconList;
	public static List<EventTable_Event> EventList;
	/**
	 * The path starts null and the progress counter starts at 0. The counter is a plain int, and
	 * no range is enforced here.
	 */
	public static String FirmwareUpgradeFullPath = null;
	public static ProgressDialog FirmwareTransferProgressDialog = null;
	public static int FirmwareTransferProgress = 0;
	public static TextView ViewID_CursorALossDistanceVal;
	public static TextView ViewID_CursorBLossDistanceVal;
	public static ImageView ViewID_BatteryIcon;
	
	public static OTDR_State OTDR;
	public static OTDR_State OTDR2;
	/**
	 * The LSA offsets default to 0.0f. The four start and end index pairs default to 0, so before
	 * assignment every range reads as starting and ending at index 0.
	 */
	public static float LSAPoint1Offset;
	public static float LSAPoint2Offset;
	public static float LSAPoint3Offset;
	public static int LSA1StartIndex;
	public static int LSA2StartIndex;
	public static int LSA3StartIndex;
	public static int LSA4StartIndex;
	public static int LSA1EndIndex;
	public static int LSA2EndIndex;
	public static int LSA3EndIndex;
	public static int LSA4EndIndex;
	
	/**
	 * Starts false, like DualTraceIsBidi. The two are independent booleans, so nothing here stops
	 * DualTraceIsBidi from being true while this flag is false.
	 */
	public static boolean DualTraceEnabled = false;
	
    public static LinearLayout ViewID_ButtonListArea;
	
	/**
	 * Each threshold or sense dialog has a Cancel and an Okay button field. A field points at a
	 * button only after that dialog's views are bound.
	 */
	public static Button ViewID_EventEOFThresholdDialog_CancelButton;
	public static Button ViewID_EventEOFThresholdDialog_OkayButton;
	public static Button ViewID_EventLossThresholdDialog_CancelButton;
	public static Button ViewID_EventLossThresholdDialog_OkayButton;
	public static Button ViewID_EventLinkThresholdDialog_CancelButton;
	public static Button ViewID_EventLinkThresholdDialog_OkayButton;
	public static Button ViewID_EventORLThresholdDialog_CancelButton;
	public static Button ViewID_EventORLThresholdDialog_OkayButton;
	public static Button ViewID_EventSenseDialog_CancelButton;
	public static Button ViewID_EventSenseDialog_OkayButton;
	
	public static TextView ViewID_LTS_PM_Wavelength1Label;
	public static TextView ViewID_LTS_PM_Wavelength2Label;
	public static TextView ViewID_LTS_PM_Wavelength3Label;
	public static TextView ViewID_LTS_PM_Modulation;
	
	public static TextView ViewID_LTS_PM_Wavelength1Measurement;
	public static TextView ViewID_LTS_PM_Wavelength2Measurement;
	public static TextView ViewID_LTS_PM_Wavelength3Measurement;
	public static TextView ViewID_LTS_PM_Wavelength1Reference;
	public static TextView ViewID_LTS_PM_Wavelength2Reference;
	public static TextView ViewID_LTS_PM_Wavelength3Reference;
	
	public static Button ViewID_LTS_PM_ReferenceButton;
	public static Button ViewID_LTS_PM_DbButton;
	public static Button ViewID_LTS_PM_SaveButton;
	public static Button ViewID_LTS_PM_LoadButton;
	
	public static Spinner ViewID_LTS_PM_Wavelength1Spinner;
	
	public static TextView ViewID_LTS_FileView_Measurement1_Wavelength;
	public static TextView ViewID_LTS_FileView_Measurement2_Wavelength;
	public static TextView ViewID_LTS_FileView_Measurement3_Wavelength;
	public static TextView ViewID_LTS_FileView_Measurement1_dB;
	public static TextView ViewID_LTS_FileView_Measurement2_dB;
	public static TextView ViewID_LTS_FileView_Measurement3_dB;
	public static TextView ViewID_LTS_FileView_Measurement1_dBm;
	public static TextView ViewID_LTS_FileView_Measurement2_dBm;
	public static TextView ViewID_LTS_FileView_Measurement3_dBm;

	public static TextView ViewID_LTS_FileView_Measurement1_Reference;
	public static TextView ViewID_LTS_FileView_Measurement2_Reference;
	public static TextView ViewID_LTS_FileView_Measurement3_Reference;
	
	public static Button ViewID_LTS_PM_Resume;
	public static ToggleButton ViewID_LTS_Source_LaserToggle;
	public static Button ViewID_LTS_ResetButton;
	public static Button ViewID_LTSSaveDialog_Save;
	public static Button ViewID_LTSSaveDialog_Cancel;
	
	public static Button ViewID_LTS_FileView_Return;
	public static TextView ViewID_LTS_FileView_FileName;
	
	public static Spinner ViewID_LTS_Source_WavelengthSpinner;	
	public static Spinner ViewID_LTS_Source_ModulationSpinner;
	
	public static Button ViewID_SaveDialog_Save;
	public static Button ViewID_SaveDialog_Cancel;
	
	public static Button ViewID_ScopeSaveDialog_Save;
	public static Button ViewID_ScopeSaveDialog_Cancel;
	
	public static EditText ViewID_LTSSaveDialog_FileNameEditText;
	
	public static Button ViewID_OTDROptionsSaveButton;
	
	public static Button ViewID_ArrowControlDialog_Point1Button;
	public static Button ViewID_ArrowControlDialog_Point2Button;
	public static Button ViewID_ArrowControlDialog_Point3Button;
	public static Button ViewID_ArrowControlDialog_ActiveCursorButton;
	
	public static Button ViewID_IORDialog_SaveButton;
	public static Button ViewID_IORDialog_DefaultButton;
	public static Button ViewID_IORDialog_CancelButton;
	public static EditText ViewID_IORDialog_IORText;
	
	/**
	 * The seek bars and text views below pair up by threshold name (EOF, Loss, Link, ORL), but
	 * that pairing lives only in the names; G does not connect them.
	 */
	public static SeekBar ViewID_EventEOFThresholdDialog_SeekBar;
	public static SeekBar ViewID_EventLossThresholdDialog_SeekBar;
	public static SeekBar ViewID_EventLinkThresholdDialog_SeekBar;
	public static SeekBar ViewID_EventORLThresholdDialog_SeekBar;
	
	public static TextView ViewID_EventEOFThresholdDialog_Text;
	public static TextView ViewID_EventLossThresholdDialog_Text;
	public static TextView ViewID_EventLinkThresholdDialog_Text;
	public static TextView ViewID_EventORLThresholdDialog_Text;
	
	public static Spinner ViewID_EventSenseDialog_Spinner;
	
	/**
	 * A single Toast slot, so code can keep the most recent toast object and reach it later. It is
	 * null until assigned.
	 */
	public static Toast myToast;
	public static AudioManager audioManager;
	public static SoundPool soundPool;
	/**
	 * An int of the kind SoundPool uses to identify loaded sounds. It is 0 until assigned, and it
	 * refers to a sound only within the pool it was loaded into.
	 */
	public static int soundID_Beep;
	public static Vibrator vibrator;
	public static Dialog SaveDialog;
	public static Dialog LTSSaveDialog;
	public static Dialog ScopeSaveDialog;
	public static Dialog EventLinkThresholdDialog;
	public static Dialog EventLossThresholdDialog;
	public static Dialog EventEOFThresholdDialog;
	public static Dialog EventSensitivityDialog;
	public static Dialog EventORLThresholdDialog;
	public static Dialog IORDialog;
	public static Dialog ArrowAdjustModeDialog;
	public static ProgressDialog FileSaveProgressDialog;
	public static ProgressDialog EventAnalysisProgressDialog;
	public static ProgressDialog BTConnectProgressDialog;
	public static ProgressDialog CalibrationProgressDialog;
	public static ProgressDialog ScopePleaseWaitDialog;
	public static ProgressDialog BTPairingProgressDialog;

	/**
	 * No array is created here. It stays null until code assigns one, and its length is set by
	 * whoever assigns it.
	 */
	public static float[] GraphData;
	
	
	/**
	 * Starts false. As a plain flag it only records readiness, and clearing it after a save is
	 * left to the callers.
	 */
	public static boolean FileDataUpdatedAndReadyForSave = false;
	public static Dialog LTSFileViewDialog;

	/**
	 * AChartEngine matches a dataset's series with the multiple-series renderer's series renderers
	 * by position. The order in which these series are added to ChartDataSet must therefore match
	 * the order in which their XYSeriesRenderer objects are added to ChartRenderer.
	 */
	public static XYSeries CursorASeries;
	public static XYSeries CursorBSeries;
	public static XYMultipleSeriesDataset ChartDataSet;

	public static XYSeries TraceSeries;	
	public static XYSeries Trace2Series;	
	public static XYSeries LSASeries1;
	public static XYSeries LSASeries2;
	public static XYSeries LSASeries3;
	public static XYSeries LSASeries4;

	public static XYMultipleSeriesRenderer ChartRenderer;
	public static Rect ChartRect;

	public static XYSeriesRenderer TraceRenderer;
	public static XYSeriesRenderer CursorARenderer;
	public static XYSeriesRenderer CursorBRenderer;
	public static XYSeriesRenderer Trace2Renderer;
	
	public static XYSeriesRenderer LSARenderer1;
	public static XYSeriesRenderer LSARenderer2;
	public static Line LSALine1;
	public static Line LSALine2;
	public static Line LSALine3;
	public static Line LSALine4;
	
	public static VerticalSeekBar VSB;
	public static TextView ViewID_WavelengthVal;
	public static TextView ViewID_IORVal;
	public static TextView ViewID_RangeVal;
	public static TextView ViewID_PulsewidthVal;
	public static TextView ViewID_AvgVal;
	public static TextView ViewID_TwoPointLossVal;
	public static Dialog OTDROptionsDialog;
	
	public static ImageView ViewID_Nub;
	public static ImageView ViewID_ScopeImage;
	public static ImageView ViewID_ScopeRefresh;
	public static ProgressBar ViewID_ScopeProgress;
	public static TextView ViewID_ScopePleaseWaitMessage;
	public static LinearLayout ViewID_ScanProgressBarLayout;
	public static ProgressBar ViewID_ScanProgressBar;
	
	public static ImageView ViewID_LeftArrow;
	public static ImageView ViewID_RightArrow;
	public static ImageView ViewID_Main_Logo;
	public static ImageButton ViewID_OTDRMainButton;
	public static ImageButton ViewID_VFLMainButton;
	public static ImageButton ViewID_LTSMainButton;
	public static ImageButton ViewID_ScopeMainButton;
	
	public static FrameLayout ViewID_MapLayout;
	public static ViewFlipper ViewID_InfoEventPageFlipper;
	public static LinearLayout ViewID_OTDRInfoView;
	
	public static TextView ViewID_ZoomVal;
	public static ImageView ViewID_ZoomIn;
	public static ImageView ViewID_ZoomOut;
	public static TextView ViewID_ZoomLabel;
	
	public static TextView ViewID_dBPerKmVal;
	public static TextView ViewID_dBPerKmLabel;
	
	/**
	 * Bytes of the scope image received so far, shown by the scope progress bar.
	 */
	public static int ScopeBytesReceived;
	
	public static ScrollView ViewID_OTDROptionsScrollView;
	/**
	 * Each activity has both an Activity field and a Context field. Since an Activity is a Context
	 * these may hold the same object, but they are assigned separately, and a recreated activity
	 * leaves the old references here until they are reassigned.
	 */
	public static Activity MainActivity;
	public static Context MainActivityContext;
	public static Activity OTDRActivity;
	public static Context OTDRActivityContext;
    public static Activity ScopeActivity;
    public static Context ScopeActivityContext;
	public static Activity DeviceListActivity;
	public static Context DeviceListActivityContext;	
    /**
     * Kept apart from the activity contexts because an application context is not tied to any
     * single activity's lifetime.
     */
    public static Context ApplicationContext;
	
	/**
	 * Defaults to false. Setting it does not itself show a dialog, because G has no methods.
	 */
	public static boolean ShowCalibrationPleaseWaitDialog = false;

}
