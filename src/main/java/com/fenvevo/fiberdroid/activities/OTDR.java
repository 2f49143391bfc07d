/*
 * Runs the main OTDR screen. onCreate builds the chart dataset, the control icon list, the event
 * table, the zoom bar and the map view, and stores each view and dataset in static G fields. The
 * shared listener objects and the static UpdateDisplay_ methods reach them through those fields,
 * with no reference to the activity. G.OTDR holds the current trace and settings: the first
 * onCreate creates it, and loading a file replaces it whole, while G.Mode picks live or file
 * behaviour. Dialogs are built once in onCreateDialog and refreshed from G.OTDR in onPrepareDialog
 * on every showing. A document opened by content or file URI goes through showLoadedFile, the same
 * path as a file returned for REQUEST_FILE_LOAD.
 */
package com.fenvevo.fiberdroid.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import android.widget.ViewFlipper;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.fenvevo.fiberdroid.R;
import com.fenvevo.fiberdroid.arrayAdapters.EventArrayAdapter;
import com.fenvevo.fiberdroid.arrayAdapters.IconArrayAdapter;
import com.fenvevo.fiberdroid.bluetooth.BTCommThread;
import com.fenvevo.fiberdroid.bluetooth.BTConnectThread;
import com.fenvevo.fiberdroid.general.MapOverlays;
import com.fenvevo.fiberdroid.general.Util;
import com.fenvevo.fiberdroid.general.VerticalSeekBar;
import com.fenvevo.fiberdroid.global.D;
import com.fenvevo.fiberdroid.global.G;
import com.fenvevo.fiberdroid.listeners.OnClickListener;
import com.fenvevo.fiberdroid.listeners.OnItemClickListener;
import com.fenvevo.fiberdroid.listeners.OnItemLongClickListener;
import com.fenvevo.fiberdroid.listeners.OnLongClickListener;
import com.fenvevo.fiberdroid.listeners.OnTouchListener;
import com.fenvevo.fiberdroid.listeners.ZoomBarChangeListener;
import com.fenvevo.fiberdroid.types.EventTable_Event;
import com.fenvevo.fiberdroid.types.Icon;
import com.fenvevo.fiberdroid.types.OTDR_State;
import com.fenvevo.fiberdroid.types.OTDR_State_Event_Class;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/** Activity showing the OTDR trace, its measurements, event table and map. */
public class OTDR extends MapActivity
		implements DialogInterface.OnDismissListener {

	/**
	 * Builds the whole screen on every creation of the activity but creates shared state in G only
	 * on the first call. The order matters: views are found and stored in G before the
	 * UpdateDisplay_ calls near the end read them, and the chart dataset is filled before the
	 * chart view is made from it. The intent's data URI, when present, is handled last, so a
	 * loaded file overwrites the default display.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.otdr);

		// Both fields are reassigned on each onCreate, so toasts, dialogs and map views made
		// afterwards use the current activity instance.
		G.OTDRActivityContext = this;
		G.OTDRActivity = this;

		// Set up shared resources if this is the first call to onCreate() for this "run"
		if (G.OTDR == null) {

			// Created only when G.OTDR is still null, so a later onCreate keeps the existing
			// trace, cursors and flags.
			G.OTDR = new OTDR_State();

			G.ApplicationContext = getApplicationContext();
			// One toast object is kept and reused through setText, so each new message replaces
			// the text of this toast rather than creating another.
			G.myToast = Toast.makeText(G.OTDRActivityContext, "", Toast.LENGTH_SHORT);
			G.myToast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 10);

			// A single instance of each listener serves every view registered below and every
			// dialog button wired in onCreateDialog.
			G.MyOnTouchListener = new OnTouchListener();
			G.MyOnItemClickListener = new OnItemClickListener();
			G.MyOnItemLongClickListener = new OnItemLongClickListener();
			G.MyZoomBarChangeListener = new ZoomBarChangeListener();
			G.MyOnLongClickListener = new OnLongClickListener();
			G.MyOnClickListener = new OnClickListener();

			// Set up audio / vibrator / sound effects
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			G.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			G.vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// The pool plays up to two streams at once; load returns the sound ID kept in
			// G.soundID_Beep for later playback.
			G.soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
			G.soundID_Beep = G.soundPool.load(this, R.raw.start, 1);
		}

		// All eight series are new and empty on each onCreate, so points from an earlier instance
		// are not reused here.
		G.TraceSeries = new XYSeries("Trace");
		G.Trace2Series = new XYSeries("Trace2");
		G.CursorASeries = new XYSeries("CursorA");
		G.CursorBSeries = new XYSeries("CursorB");
		G.LSASeries1 = new XYSeries("LSA1");
		G.LSASeries2 = new XYSeries("LSA2");
		G.LSASeries3 = new XYSeries("LSA3");
		G.LSASeries4 = new XYSeries("LSA4");

		G.ChartDataSet = new XYMultipleSeriesDataset();
		// The index given to each series must match the renderer index added below, because the
		// chart draws series n with renderer n.
		G.ChartDataSet.addSeries(0, G.TraceSeries);
		G.ChartDataSet.addSeries(1, G.CursorASeries);
		G.ChartDataSet.addSeries(2, G.CursorBSeries);
		G.ChartDataSet.addSeries(3, G.LSASeries1);
		G.ChartDataSet.addSeries(4, G.LSASeries2);
		G.ChartDataSet.addSeries(5, G.LSASeries3);
		G.ChartDataSet.addSeries(6, G.LSASeries4);
		G.ChartDataSet.addSeries(7, G.Trace2Series);

		G.TraceRenderer = new XYSeriesRenderer();
		G.Trace2Renderer = new XYSeriesRenderer();
		G.CursorARenderer = new XYSeriesRenderer();
		G.CursorBRenderer = new XYSeriesRenderer();
		G.LSARenderer1 = new XYSeriesRenderer();
		G.LSARenderer2 = new XYSeriesRenderer();

		G.ChartRenderer = new XYMultipleSeriesRenderer();
		// Eight renderer slots for eight series: slots 3 and 4 share LSARenderer1 and slots 5 and
		// 6 share LSARenderer2, so LSA1/LSA2 and LSA3/LSA4 are drawn alike; the second trace sits
		// at slot 7 to match its series.
		G.ChartRenderer.addSeriesRenderer(0, G.TraceRenderer);
		G.ChartRenderer.addSeriesRenderer(1, G.CursorARenderer);
		G.ChartRenderer.addSeriesRenderer(2, G.CursorBRenderer);
		G.ChartRenderer.addSeriesRenderer(3, G.LSARenderer1);
		G.ChartRenderer.addSeriesRenderer(4, G.LSARenderer1);
		G.ChartRenderer.addSeriesRenderer(5, G.LSARenderer2);
		G.ChartRenderer.addSeriesRenderer(6, G.LSARenderer2);
		G.ChartRenderer.addSeriesRenderer(7, G.Trace2Renderer);

		// Runs after all renderers are attached, so the shared renderer is configured with its
		// full set of series renderers.
		Util.initializeChartRenderer();

		// Construct the list of control buttons
		G.OTDRIconList = new ArrayList<Icon>();
		G.OTDRIconList.clear();
		// The scanning flag survives in G.OTDR across recreation, so a scan in progress reopens
		// with the stop icon and the A/B icon follows the active cursor.
		G.OTDRIconList.add(D.ICONORDER_STARTSTOP, (!G.OTDR.flags.scanning) ? new Icon(R.drawable.startexpert) : new Icon(R.drawable.stop2));
		G.OTDRIconList.add(D.ICONORDER_CURSOR, (G.OTDR.cursorActive == D.CURSOR_A) ? new Icon(R.drawable.cursor_a2) : new Icon(R.drawable.cursor_b2));
		G.OTDRIconList.add(D.ICONORDER_LASER, new Icon(R.drawable.laser2));
		G.OTDRIconList.add(D.ICONORDER_RANGE, new Icon(R.drawable.range2));
		G.OTDRIconList.add(D.ICONORDER_PW, new Icon(R.drawable.pulse_width2));
		G.OTDRIconList.add(D.ICONORDER_AVG, new Icon(R.drawable.average2));
		G.OTDRIconList.add(D.ICONORDER_IOR, new Icon(R.drawable.ior2));
		G.OTDRIconList.add(D.ICONORDER_SAVE, new Icon(R.drawable.save2));
		G.OTDRIconList.add(D.ICONORDER_LOAD, new Icon(R.drawable.load2));
		G.OTDRIconList.add(D.ICONORDER_COMPARE, new Icon(R.drawable.compare3));
		G.OTDRIconList.add(D.ICONORDER_LOSS, new Icon(R.drawable.loss3));

		G.IconListView = (ListView) findViewById(R.id.ButtonList);
		G.IconListView.setDivider(null);
		G.IconListView.setDividerHeight(0);
		G.IconListView.setOnItemClickListener(G.MyOnItemClickListener);
		G.IconListView.setOnItemLongClickListener(G.MyOnItemLongClickListener);
		// The icon adapter is bound to G.OTDRIconList itself; after the list is edited, the
		// UpdateDisplay_ icon methods call refresh on this adapter.
		G.IconListArrayAdapter = new IconArrayAdapter(this.getApplicationContext(), R.layout.icon_list_item, G.OTDRIconList);
		G.IconListView.setAdapter(G.IconListArrayAdapter);
		// A long press on the button list opens the context menu built in onCreateContextMenu,
		// which picks its items from the view id and the pressed position.
		registerForContextMenu(G.IconListView);

		// The event list is created only once, with a header row at position 0;
		// onCreateContextMenu treats position 0 as that header, and UpdateDisplay_Events rebuilds
		// the header for the current unit.
		if (G.EventList == null) {
			G.EventList = new ArrayList<EventTable_Event>();
			G.EventList.clear();
			G.EventList.add(0, new EventTable_Event(0, 0.0F, "#", true, "Km", "Loss", "2-Point", "dB/Km", "Type"));
		}

		// A new adapter is bound to the surviving event list on each onCreate, so rows kept from
		// before appear at once.
		G.EventListArrayAdapter = new EventArrayAdapter(G.ApplicationContext, R.layout.event_list_item, G.EventList);
		G.EventListView = (ListView)findViewById(R.id.EventTable);
		G.EventListView.setOnItemClickListener(G.MyOnItemClickListener);
		G.EventListView.setAdapter(G.EventListArrayAdapter);
		registerForContextMenu(G.EventListView);

		// The vertical zoom bar is built in code and added to the ZoomBar layout below; its thumb
		// uses the blank drawable.
		G.VSB = new VerticalSeekBar(this);
		G.VSB.setOnSeekBarChangeListener(G.MyZoomBarChangeListener);
		G.VSB.setThumb(getResources().getDrawable(R.drawable.blank));

		// Disable in live mode
		if (G.Mode == D.MODE_LIVE) G.VSB.setEnabled(false);

		LinearLayout LL = (LinearLayout) findViewById(R.id.ZoomBar);
		// Fills the ZoomBar layout in both directions, with padding of 8 on the sides and 2 above
		// and below.
		LL.addView(G.VSB,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		LL.setPadding(8, 2, 8, 2);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		getWindow().setWindowAnimations(android.R.style.Animation_Toast);		
		// Keeps the screen on, dithers and hides the status bar while this activity is in front.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		G.ViewID_ChartLayout = (RelativeLayout) findViewById(R.id.chart);
		G.ViewID_MapLayout = (FrameLayout) findViewById(R.id.MapLayout);

		G.ViewID_LeftArrow = (ImageView)findViewById(R.id.leftarrow);
		G.ViewID_RightArrow = (ImageView)findViewById(R.id.rightarrow);
		G.ViewID_Nub = (ImageView)findViewById(R.id.Nub);

		G.ViewID_RangeVal = (TextView)findViewById(R.id.range_val);
		G.ViewID_WavelengthVal = (TextView)findViewById(R.id.wavelength_val);
		G.ViewID_PulsewidthVal = (TextView)findViewById(R.id.pulsewidth_val);
		G.ViewID_IORVal = (TextView)findViewById(R.id.ior_val);
		G.ViewID_AvgVal = (TextView)findViewById(R.id.avg_val);
		G.ViewID_CursorALossDistanceVal = (TextView)findViewById(R.id.cursora_val);
		G.ViewID_CursorBLossDistanceVal = (TextView)findViewById(R.id.cursorb_val);
		G.ViewID_TwoPointLossVal = (TextView)findViewById(R.id.twopoint_val);
		G.ViewID_dBPerKmVal = (TextView)findViewById(R.id.dbperkm_val);
		G.ViewID_dBPerKmLabel = (TextView)findViewById(R.id.OTDR_TextView_DBKM);

		G.ViewID_InfoEventPageFlipper = (ViewFlipper) findViewById(R.id.InfoEventPageFlipper);

		// The same ButtonList view stored as G.IconListView above; the EventTable view is likewise
		// stored three times, as G.EventListView and the two fields below.
		G.ViewID_OTDRScrollingButtonList = (ListView)findViewById(R.id.ButtonList);
		G.ViewID_OTDRScrollingEventList = (ListView)findViewById(R.id.EventTable);

		G.ViewID_OTDRInfoView = (LinearLayout)findViewById(R.id.OTDRInfoView);

		G.ViewID_OTDREventTableView = (ListView)findViewById(R.id.EventTable);

		G.ViewID_ZoomBarArea = (LinearLayout)findViewById(R.id.ZoomBarArea);
		G.ViewID_ButtonListArea = (LinearLayout)findViewById(R.id.ButtonListArea);

		G.ViewID_ZoomVal = (TextView)findViewById(R.id.zoom_value);
		G.ViewID_ZoomLabel = (TextView)findViewById(R.id.zoom_label);

		G.ViewID_BatteryIcon = (ImageView) findViewById(R.id.ImageView_BatteryIcon);
		G.ViewID_ZoomIn = (ImageView)findViewById(R.id.Button_ZoomIn);
		G.ViewID_ZoomOut = (ImageView)findViewById(R.id.Button_ZoomOut);

		G.ViewID_ScanProgressBarLayout = (LinearLayout)this.findViewById(R.id.ScanProgressBarLayout);
		G.ViewID_ScanProgressBar = (ProgressBar)this.findViewById(R.id.ScanProgressBar);

		G.ViewID_ZoomIn.setOnClickListener(G.MyOnClickListener);
		G.ViewID_ZoomOut.setOnClickListener(G.MyOnClickListener);

		// In file view there is no instrument, so the battery icon shows batterync from the start;
		// UpdateDisplay_Battery does the same later.
		if (G.Mode == D.MODE_FILEVIEW) {
			G.ViewID_BatteryIcon.setImageDrawable(G.ApplicationContext.getResources().getDrawable(R.drawable.batterync));
		}

		// Live mode shows IOR and averaging and hides the zoom readout; every other mode does the
		// reverse and shows the zoom factor, e.g. zoom 2 gives "2x".
		if (G.Mode == D.MODE_LIVE) {
			G.ViewID_ZoomVal.setVisibility(View.GONE);
			G.ViewID_ZoomLabel.setVisibility(View.GONE);
			G.ViewID_IORVal.setVisibility(View.VISIBLE);
			G.ViewID_AvgVal.setVisibility(View.VISIBLE);
		} else {
			G.ViewID_ZoomVal.setVisibility(View.VISIBLE);
			G.ViewID_ZoomLabel.setVisibility(View.VISIBLE);
			G.ViewID_IORVal.setVisibility(View.GONE);
			G.ViewID_AvgVal.setVisibility(View.GONE);
			G.ViewID_ZoomVal.setText(Integer.toString(G.OTDR.zoom) + "x");
		}

		G.ViewID_OTDRInfoView.setOnClickListener(G.MyOnClickListener);
		G.ViewID_LeftArrow.setOnClickListener(G.MyOnClickListener);
		G.ViewID_LeftArrow.setOnTouchListener(G.MyOnTouchListener);
		G.ViewID_RightArrow.setOnClickListener(G.MyOnClickListener);
		G.ViewID_RightArrow.setOnTouchListener(G.MyOnTouchListener);
		G.ViewID_Nub.setOnClickListener(G.MyOnClickListener);

		// Go to event table view
		G.ViewID_InfoEventPageFlipper.showNext();		

		// The map view is made here but added to MapLayout only when onOptionsItemSelected
		// switches to the map.
		G.MyMapView = new MapView(G.OTDRActivityContext,"YOUR_MAPS_API_KEY");
		G.MyMapView.setOnClickListener(G.MyOnClickListener);
		G.MyMapView.setOnTouchListener(G.MyOnTouchListener);
		G.MyMapView.setBuiltInZoomControls(true);
		G.MyMapView.setSatellite(true);		

		// The dataset must hold the current data before ChartFactory builds the line chart view
		// from it.
		Util.updateChartDatasetAndRenderer();
		G.ChartView = ChartFactory.getLineChartView(G.OTDRActivityContext,G.ChartDataSet,G.ChartRenderer);
		G.ChartView.setOnClickListener(G.MyOnClickListener);
		G.ChartView.setOnLongClickListener(G.MyOnLongClickListener);
		G.ChartView.setOnTouchListener(G.MyOnTouchListener);
		G.ViewID_ChartLayout.addView(G.ChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));

		// The arrows and nub were laid out before the chart was added, so they are raised again to
		// stay drawn over the chart.
		G.ViewID_LeftArrow.bringToFront();
		G.ViewID_RightArrow.bringToFront();
		G.ViewID_Nub.bringToFront();

		// Update the UI
		UpdateDisplay_Wavelength();
		// IOR and averaging text are not set here; UpdateDisplay_IOR and UpdateDisplay_Avg fill
		// those fields when called elsewhere.
		UpdateDisplay_Range();
		UpdateDisplay_PulseWidth();		
		UpdateDisplay_CursorALossDistance();
		UpdateDisplay_CursorBLossDistance();
		UpdateDisplay_TwoPointLossDistance();
		UpdateDisplay_dBPerKm();
		UpdateDisplay_Battery();

		// The flag is cleared at once, so the dialog appears on only one onCreate for each time
		// the flag is set.
		if (G.ShowCalibrationPleaseWaitDialog) {
			G.ShowCalibrationPleaseWaitDialog = false;
			G.CalibrationProgressDialog = new ProgressDialog(this);
			G.CalibrationProgressDialog.setMessage("Please wait, calibration in progress... \n\n(this may take up to ten minutes)"); 
			G.CalibrationProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Not cancellable, so the user cannot close it; it stays until code holding
			// G.CalibrationProgressDialog dismisses it.
			G.CalibrationProgressDialog.setCancelable(false);
			G.CalibrationProgressDialog.show();
		}

		// Find out if we are launching this Activity to view a saved OTDR file	
		Intent i = getIntent();

		// With no intent or no data URI, onCreate ends here and shows the state already in G.OTDR.
		if (i != null) {

			Uri u = i.getData();

			if (u != null) {

				String scheme = u.getScheme();

				// A content URI re-creates the Bluetooth threads, the graph data buffer, the audio
				// objects and the Bluetooth adapter in G before the document is read.
				if ("content".equals(scheme)) {

					G.ApplicationContext = this.getApplicationContext();
					G.commThread = new BTCommThread();
					G.connectThread = new BTConnectThread();
					G.GraphData = new float[D.GRAPH_NUMBER_OF_DATA_POINTS];				

					getWindow().setWindowAnimations(android.R.style.Animation_Toast);
					setVolumeControlStream(AudioManager.STREAM_MUSIC);
					G.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					G.vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					G.soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
					G.soundID_Beep = G.soundPool.load(this, R.raw.start, 1);
					G.BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

					try {
						ContentResolver cr = this.getContentResolver();
						// The descriptor is opened only to learn the byte length, which is then
						// passed to Util.loadFile together with a separate input stream.
						AssetFileDescriptor AFD = cr.openAssetFileDescriptor(u,"r");
						long length = AFD.getLength();
						AFD.close(); // only its length is needed; loadFile closes the stream
						byte[] imgBytes = new byte[(int)length];
						InputStream is = cr.openInputStream(u);
						// If the resolver returns no stream, onCreate ends without a message and
						// the default screen stays.
						if (is == null) return;
						// Util.loadFile returns an object that is cast to OTDR_State;
						// showLoadedFile checks it for the reader's error marker before using it.
						showLoadedFile((OTDR_State) Util.loadFile(is, (int)length), u.getLastPathSegment());
					} catch (IOException e) {
						// A document that cannot be opened ends onCreate with the Load button's
						// message and leaves the default screen.
						showLoadError(D.ERROR_FILENOTFOUND);
						return;
					}

				} else if ( "file".equals(scheme) ) {

					// A file URI carries a path that the path version of Util.loadFile opens
					// directly; a URI with no path ends onCreate quietly.
					String filePath = u.getPath();
					if (filePath == null) return;
					showLoadedFile((OTDR_State) Util.loadFile(filePath), u.getLastPathSegment());

				} else return;

			}

		}

	}

	/**
	 * Lifecycle callbacks from here to onDestroy only call the superclass; all state lives in G
	 * and is set up in onCreate.
	 */
	@Override
	public void onStart() {
		super.onStart();


	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public synchronized void onPause() {
		super.onPause();

	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * The menu is kept in G so onOptionsItemSelected can retitle the map/graph item after each
	 * switch.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		G.OTDROptionsMenu = menu;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.otdr_menu, menu);

		return true;
	}

	/**
	 * Handles the four menu items. The map/graph item toggles between chart and map, the options
	 * item opens the options dialog, home finishes the activity and help opens the help document.
	 * Only the switch to the map and home return true; every other path falls through to false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		MenuItem MapOrGraphMenuItem;

		switch (item.getItemId()) {

		case R.id.otdr_menu_maporgraph:
			// The current mode is read from the chart's visibility: a visible chart means the
			// switch goes to the map.
			if (G.ChartView.getVisibility() == View.VISIBLE) {

				Location location;

				// A location stored with the trace wins over the device's current position; the
				// toast text is set now and shown only after the map is ready.
				if (G.OTDR.location != null) {
					location = G.OTDR.location;
					G.myToast.setText("Location: From File");
				} else {
					location = Util.GetLocation();
					G.myToast.setText("Location: Current");
				}

				// With no location the message replaces the toast text, the chart stays on screen
				// and the menu title is unchanged.
				if (location == null) {
					G.myToast.setText("Could not determine location.");
					G.myToast.show();
					return false;
				}

				// GeoPoint takes microdegrees, so latitude 51.5 becomes 51500000; the int cast
				// truncates toward zero, dropping fractions below one microdegree.
				GeoPoint GP = new GeoPoint((int)(location.getLatitude()*1E6),(int)(location.getLongitude()*1E6));

				MapController MC = G.MyMapView.getController();
				MC.setCenter(GP);
				MC.setZoom(17);

				// A view can have only one parent, so MapLayout is emptied before the map view is
				// added again on a later switch.
				G.ViewID_MapLayout.removeAllViews();
				G.ViewID_MapLayout.addView(G.MyMapView);

				G.ViewID_MapLayout.setVisibility(View.VISIBLE);
				G.ChartView.setVisibility(View.GONE);

				// The zoom bar, arrows and nub only act on the chart, so they are hidden while the
				// map shows and restored by the graph branch.
				G.ViewID_ZoomBarArea.setVisibility(View.GONE);
				G.ViewID_LeftArrow.setVisibility(View.GONE);
				G.ViewID_RightArrow.setVisibility(View.GONE);
				G.ViewID_Nub.setVisibility(View.GONE);

				List<Overlay> MapViewOverlayList = G.MyMapView.getOverlays();
				Drawable drawable = getResources().getDrawable(R.drawable.mappin);
				MapOverlays NewOverlays = new MapOverlays(drawable,this);
				// FORMAT_SECONDS writes degrees, minutes and seconds separated by colons; both
				// strings form the pin's snippet text.
				String latString = Location.convert(location.getLatitude(), Location.FORMAT_SECONDS);
				String lonString = Location.convert(location.getLongitude(), Location.FORMAT_SECONDS);
				OverlayItem NewOverlay1 = new OverlayItem(GP, "Location", latString + ", " + lonString);
				NewOverlays.addOverlay(NewOverlay1);
				MapViewOverlayList.clear(); // the pin of an earlier switch goes
				MapViewOverlayList.add(NewOverlays);

				// The same item now offers the way back, so its title becomes "Graph" and the
				// other branch sets it back to "Map".
				MapOrGraphMenuItem = G.OTDROptionsMenu.findItem(R.id.otdr_menu_maporgraph);
				MapOrGraphMenuItem.setTitle("Graph");

				G.myToast.show();

				return true;

			} else {

				// Back to the chart: the map layout is hidden but keeps the map view and its pin
				// for the next switch.
				G.ViewID_MapLayout.setVisibility(View.GONE);
				G.ChartView.setVisibility(View.VISIBLE);

				G.ViewID_ZoomBarArea.setVisibility(View.VISIBLE);
				G.ViewID_LeftArrow.setVisibility(View.VISIBLE);
				G.ViewID_RightArrow.setVisibility(View.VISIBLE);
				G.ViewID_Nub.setVisibility(View.VISIBLE);

				MapOrGraphMenuItem = G.OTDROptionsMenu.findItem(R.id.otdr_menu_maporgraph);
				MapOrGraphMenuItem.setTitle("Map");

			}

			// The graph branch and the options and help items break out and return false even
			// though they acted.
			break;

			case R.id.otdr_menu_options:

				// Show OTDR options dialog
				G.OTDRActivity.showDialog(D.DIALOG_OTDR_OPTIONS);

				break;

			case R.id.otdr_menu_home:
				// Ends this activity; the state in G remains for any later onCreate.
				finish();
				return true;

			case R.id.otdr_menu_help:
				Util.OpenHelpDocument(this);
				break;

		}

		return false;

	}

	/**
	 * Builds the long-press menu for the two lists registered in onCreate. On the button list only
	 * the start/stop and range positions get items, taken from string arrays; other positions add
	 * no items. On the event table the header row at position 0 offers analysis options and any
	 * event row offers edit actions.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		int ID = v.getId();		
		if (ID == R.id.ButtonList) {

			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

			if (info.position == D.ICONORDER_STARTSTOP) {

				menu.setHeaderTitle("Select Test Mode");
				String[] menuItems = getResources().getStringArray(R.array.OTDRButtonBarContextMenuArray);
				for (int i = 0; i<menuItems.length; i++) {
					// Item ids are just the array positions; onContextItemSelected ignores them
					// and matches the item titles instead.
					menu.add(Menu.NONE, i, i, menuItems[i]);
				}

			} else if (info.position == D.ICONORDER_RANGE) {

				menu.setHeaderTitle("Select Unit of Measure");
				String[] menuItems = getResources().getStringArray(R.array.RangeButtonContextMenu);
				for (int i = 0; i<menuItems.length; i++) {
					menu.add(Menu.NONE, i, i, menuItems[i]);
				}

			}

		} else if (ID == R.id.EventTable) {

			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

			// Position 0 is the header row that the event list always keeps first.
			if (info.position == 0) {

				menu.setHeaderTitle("Event Analysis Options");
				String[] menuItems = getResources().getStringArray(R.array.EventOptionsContextMenuArray);
				for (int i = 0; i<menuItems.length; i++) {
					menu.add(Menu.NONE, i, i, menuItems[i]);
				}

			} else {

				menu.setHeaderTitle("Edit This Event");
				String[] menuItems = getResources().getStringArray(R.array.EventEditContextMenuArray);
				for (int i = 0; i<menuItems.length; i++) {
					menu.add(Menu.NONE, i, i, menuItems[i]);
				}

			}

		}

	}

	/**
	 * Dispatches a chosen context item by comparing its title with string resources, so each entry
	 * in the menu string arrays must match its string resource exactly for the item to act. The
	 * five event-analysis settings open their dialogs only when an instrument may be connected;
	 * the scan modes and units act at once. A title matching nothing returns false.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		String text = (String) item.getTitle();

		if (text.equals( getResources().getText(R.string.SetEventSensitivityContextMenuText) ) ) {

			// In file view no instrument is attached, so each threshold dialog is refused with the
			// same toast, and true is returned because the item was handled.
			if (G.Mode == D.MODE_FILEVIEW) {
				G.myToast.setText("Not connected to an instrument...");
				G.myToast.show();
				return true;
			}

			showDialog(D.DIALOG_SET_EVENT_SENSITIVITY);

		} else if (text.equals( getResources().getText(R.string.SetEventLossThresholdContextMenuText) ) ) {

			if (G.Mode == D.MODE_FILEVIEW) {
				G.myToast.setText("Not connected to an instrument...");
				G.myToast.show();
				return true;
			}

			showDialog(D.DIALOG_SET_EVENT_LOSS_THRESHOLD);

		} else if (text.equals( getResources().getText(R.string.SetEventORLThresholdContextMenuText) ) ) {

			if (G.Mode == D.MODE_FILEVIEW) {
				G.myToast.setText("Not connected to an instrument...");
				G.myToast.show();
				return true;
			}

			showDialog(D.DIALOG_SET_EVENT_ORL_THRESHOLD);

		} else if (text.equals( getResources().getText(R.string.SetEventEOFThresholdContextMenuText) ) ) {

			if (G.Mode == D.MODE_FILEVIEW) {
				G.myToast.setText("Not connected to an instrument...");
				G.myToast.show();
				return true;
			}

			showDialog(D.DIALOG_SET_EVENT_EOF_THRESHOLD);

		} else if (text.equals( getResources().getText(R.string.SetEventLinkThresholdContextMenuText) ) ) {

			if (G.Mode == D.MODE_FILEVIEW) {
				G.myToast.setText("Not connected to an instrument...");
				G.myToast.show();
				return true;
			}

			showDialog(D.DIALOG_SET_EVENT_LINK_THRESHOLD);

		} else if ( text.equals( getResources().getText(R.string.NormalScanContextMenuText) ) ) {

			// Changing the scan mode only redraws the start icon; the mode is used when a scan is
			// next started.
			G.OTDRScanMode = D.SCANMODE_EXPERT;
			UpdateDisplay_StartStopIcon();
			return true;

		} else if ( text.equals( getResources().getText(R.string.AutoRangeScanContextMenuText) ) ) {

			G.OTDRScanMode = D.SCANMODE_AUTO;
			UpdateDisplay_StartStopIcon();
			return true;

		} else if ( text.equals( getResources().getText(R.string.MacroScanContextMenuText) ) ) {

			// Construction mode also opens the options dialog; its base name, number offset and
			// wavelength pair are saved into G.OTDR when that dialog is dismissed, in onDismiss.
			G.OTDRScanMode = D.SCANMODE_CONSTRUCTION;
			UpdateDisplay_StartStopIcon();

			// Show OTDR options dialog
			G.OTDRActivity.showDialog(D.DIALOG_OTDR_OPTIONS);

			return true;

		} else if ( text.equals( getResources().getText(R.string.SetUnitOfMeasure_Kilometers) ) ) {

			// Switch to kilometers
			Util.SwitchUnitOfMeasure(D.UNIT_KM);
			return true;

		} else if ( text.equals( getResources().getText(R.string.SetUnitOfMeasure_Kilofeet) ) ) {

			// Switch to kilofeet
			Util.SwitchUnitOfMeasure(D.UNIT_KF);
			return true;

		} else if ( text.equals( getResources().getText(R.string.SetUnitOfMeasure_Miles) ) ) {

			// Switch to miles
			Util.SwitchUnitOfMeasure(D.UNIT_MI);
			return true;

		}

		return false;

	}

	/** The message for a reader's error code: 1000 not found, 1001 unreadable, 1004 unknown format. */
	private void showLoadError(int ErrorCode) {
		// Codes other than these three show nothing.
		if (ErrorCode == D.ERROR_FILENOTFOUND) {
			Toast.makeText(this, "Error: File not found", Toast.LENGTH_LONG).show();
		} else if (ErrorCode == D.ERROR_IOEXCEPTION_FILEREAD) {
			Toast.makeText(this, "Error: File could not be read", Toast.LENGTH_LONG).show();
		} else if (ErrorCode == D.ERROR_FILEFORMATUNKNOWN) {
			Toast.makeText(this, "Error: File format not recognized", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shows a trace that Util.loadFile read, or the reader's error: the Load button's file and a
	 * file another app opens alike.
	 */
	private void showLoadedFile(OTDR_State loadedFile, String Name) {

		// The reader signals failure with actualRange set to -1 and puts the error code in
		// averageMode, so the object is shown only when actualRange is anything else.
		if (loadedFile.actualRange == -1) {
			showLoadError(loadedFile.averageMode);
			return;
		}

		// Loading while live or already in file-live mode gives file-live; from any other mode it
		// gives file view.
		if (G.Mode == D.MODE_LIVE || G.Mode == D.MODE_FILELIVE) {
			G.Mode = D.MODE_FILELIVE;
		} else {
			G.Mode = D.MODE_FILEVIEW;
		}

		// These three flags are kept from the current state, since every other field, construction
		// settings included, comes from the loaded object that replaces G.OTDR below.
		loadedFile.flags.VFLEnabled = G.OTDR.flags.VFLEnabled;
		loadedFile.flags.LTSEnabled = G.OTDR.flags.LTSEnabled;
		loadedFile.flags.ScopeEnabled = G.OTDR.flags.ScopeEnabled;

		G.OTDR = loadedFile;
		// Each cursor index is turned into a distance in km and back into an index of the primary
		// trace, so both cursors land on a valid point of the loaded trace together with their
		// distances.
		G.OTDR.cursorADistance = Util.getDistanceInKmFromIndex(G.OTDR.cursorAIndex);
		G.OTDR.cursorAIndex = Util.getIndexFromDistanceInKm(G.OTDR.cursorADistance, D.PRIMARY_TRACE);
		G.OTDR.cursorBDistance = Util.getDistanceInKmFromIndex(G.OTDR.cursorBIndex);
		G.OTDR.cursorBIndex = Util.getIndexFromDistanceInKm(G.OTDR.cursorBDistance, D.PRIMARY_TRACE);
		// Cursor distances are held in the display unit: km values stay as they are, while
		// kilofeet and miles multiply by their conversion factor.
		if (G.OTDR.distanceUnit == D.UNIT_KF) {
			G.OTDR.cursorADistance *= D.CONVERT_KMKF;
			G.OTDR.cursorBDistance *= D.CONVERT_KMKF;
		} else if (G.OTDR.distanceUnit == D.UNIT_MI) {
			G.OTDR.cursorADistance *= D.CONVERT_KMMI;
			G.OTDR.cursorBDistance *= D.CONVERT_KMMI;
		}

		// The view always starts unzoomed for a new file.
		G.OTDR.zoom = 1;

		// Settings, graph and event table first; the cursor losses are computed next, because the
		// cursor texts that follow read them.
		UpdateDisplay_Wavelength();
		UpdateDisplay_Range();
		UpdateDisplay_PulseWidth();
		UpdateDisplay_IOR();
		UpdateDisplay_Graph();
		UpdateDisplay_Events();

		// Both losses must be set before the cursor texts are drawn, or those texts would show the
		// values stored in the file.
		G.OTDR.measurements.CursorALoss = Util.getCursorLoss(D.CURSOR_A);
		G.OTDR.measurements.CursorBLoss = Util.getCursorLoss(D.CURSOR_B);

		UpdateDisplay_CursorALossDistance();
		UpdateDisplay_CursorBLossDistance();
		// In file modes the two-point text recomputes TwoPointLoss and TwoPointDistance, which the
		// dB-per-distance text then divides, so this order is required.
		UpdateDisplay_TwoPointLossDistance();
		UpdateDisplay_dBPerKm();

		G.myToast.setText("Loaded File: " + Name);
		G.myToast.show();

	}

	/**
	 * Receives the file chooser's answer. REQUEST_FILE_LOAD replaces the primary trace through
	 * showLoadedFile. REQUEST_FILE_LOAD_DUAL loads a second trace into G.OTDR2 and turns dual
	 * display on, leaving the primary trace and G.Mode unchanged. A result other than RESULT_OK
	 * does nothing in either case.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == D.REQUEST_FILE_LOAD) {

			if (resultCode == RESULT_OK) {

				// The chooser returns the path to read under "FullPath" and the name for the toast
				// under "Name".
				String FullPath = data.getExtras().getString("FullPath");
				String Name = data.getExtras().getString("Name");

				// Turn off bidirectional mode if it is on
				if (G.DualTraceEnabled && G.DualTraceIsBidi) {
					// Only the bidirectional dual case is switched off; a plain dual trace stays
					// enabled with the new primary file.
					G.DualTraceIsBidi = false;
					G.DualTraceEnabled = false;
				}

				showLoadedFile((OTDR_State) Util.loadFile(FullPath), Name);

			}

		} else if (requestCode == D.REQUEST_FILE_LOAD_DUAL) {

			// With a cancelled choice nothing changes.
			if (resultCode != RESULT_OK) return;

			int ErrorCode = D.ERROR_NONE;

			String FullPath = data.getExtras().getString("FullPath");
			String Name = data.getExtras().getString("Name");
			OTDR_State loadedFile = (OTDR_State) Util.loadFile(FullPath);

			// Same error marker as in showLoadedFile: actualRange of -1 means averageMode holds
			// the reader's code.
			if (loadedFile.actualRange == -1) ErrorCode = loadedFile.averageMode;

			if (ErrorCode != D.ERROR_NONE) {
				showLoadError(ErrorCode);
			} else {

				// The secondary trace is stored as loaded, with no cursor or unit adjustment, and
				// only the graph is redrawn.
				G.OTDR2 = loadedFile;
				G.DualTraceEnabled = true;

				UpdateDisplay_Graph();

				G.myToast.setText("Loaded File: " + Name + " as secondary."); 
				G.myToast.show();

			}

		}

	}

	/**
	 * Builds each managed dialog the first time its id is shown. Every dialog and its controls are
	 * stored in G so the shared click and seek-bar listeners can read and close them, and all
	 * buttons use the one G.MyOnClickListener. Values that must match G.OTDR on each showing are
	 * set again in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;		
		if (id == D.DIALOG_SAVE_OTDR_FILE) {

			// The save dialog gets no title bar; onPrepareDialog fills its file name field.
			G.SaveDialog = new Dialog(this);
			G.SaveDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			G.SaveDialog.setContentView(R.layout.save_dialog);

			G.ViewID_SaveDialog_Cancel = (Button) G.SaveDialog.findViewById(R.id.FileSaveDialog_Cancel);
			G.ViewID_SaveDialog_Save = (Button) G.SaveDialog.findViewById(R.id.FileSaveDialog_Save);

			G.ViewID_SaveDialog_Cancel.setOnClickListener(G.MyOnClickListener);
			G.ViewID_SaveDialog_Save.setOnClickListener(G.MyOnClickListener);

			dialog = G.SaveDialog;

		} else if (id == D.DIALOG_OTDR_OPTIONS) {

			G.OTDROptionsDialog = new Dialog(this);
			G.OTDROptionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			G.OTDROptionsDialog.setContentView(R.layout.otdr_options_dialog);
			// This activity is the dismiss listener, so onDismiss reads the construction options
			// from this dialog when it closes.
			G.OTDROptionsDialog.setOnDismissListener(this);

			G.ViewID_OTDROptionsScrollView = (ScrollView) G.OTDROptionsDialog.findViewById(R.id.OTDROptionsDialog_ScrollView);
			G.ViewID_OTDROptionsSaveButton = (Button) G.OTDROptionsDialog.findViewById(R.id.OTDROptionsDialog_SaveButton);
			G.ViewID_OTDROptionsSaveButton.setOnClickListener(G.MyOnClickListener);

			dialog = G.OTDROptionsDialog;

		} else if (id == D.DIALOG_CHANGE_IOR) {

			G.IORDialog = new Dialog(G.OTDRActivityContext);
			G.IORDialog.setContentView(R.layout.ior_dialog);
			// Fixed size in pixels, 480 wide and 320 high; the threshold dialogs below use 480 by
			// 300.
			G.IORDialog.getWindow().setLayout(480, 320);
			G.IORDialog.setTitle("Enter New IOR Value:");
			G.ViewID_IORDialog_CancelButton = (Button) G.IORDialog.findViewById(R.id.button_IOR_cancel);
			G.ViewID_IORDialog_SaveButton = (Button) G.IORDialog.findViewById(R.id.button_IOR_save);
			G.ViewID_IORDialog_DefaultButton = (Button) G.IORDialog.findViewById(R.id.button_IOR_default);
			G.ViewID_IORDialog_IORText = (EditText) G.IORDialog.findViewById(R.id.editText_IORValue);
			G.ViewID_IORDialog_CancelButton.setOnClickListener(G.MyOnClickListener);
			G.ViewID_IORDialog_SaveButton.setOnClickListener(G.MyOnClickListener);
			G.ViewID_IORDialog_DefaultButton.setOnClickListener(G.MyOnClickListener);
			dialog = G.IORDialog;

		} else if (id == D.DIALOG_SET_EVENT_SENSITIVITY) {

			G.EventSensitivityDialog = new Dialog(G.OTDRActivityContext);
			G.EventSensitivityDialog.setContentView(R.layout.event_sense_dialog);
			G.EventSensitivityDialog.getWindow().setLayout(480, 300);
			G.EventSensitivityDialog.setTitle("Select event detection sensitivity:");
			G.ViewID_EventSenseDialog_OkayButton = (Button) G.EventSensitivityDialog.findViewById(R.id.EventSenseDialog_OkayButton);
			G.ViewID_EventSenseDialog_CancelButton = (Button) G.EventSensitivityDialog.findViewById(R.id.EventSenseDialog_CancelButton);
			G.ViewID_EventSenseDialog_Spinner = (Spinner) G.EventSensitivityDialog.findViewById(R.id.EventSenseDialog_Spinner);
			G.ViewID_EventSenseDialog_OkayButton.setOnClickListener(G.MyOnClickListener);
			G.ViewID_EventSenseDialog_CancelButton.setOnClickListener(G.MyOnClickListener);
			// The spinner position is the stored sensitivity itself, so the value must be a valid
			// index into the spinner's items.
			G.ViewID_EventSenseDialog_Spinner.setSelection(G.OTDR.eventSensitivity);
			dialog = G.EventSensitivityDialog;

		} else if (id == D.DIALOG_SET_EVENT_LOSS_THRESHOLD) {

			G.EventLossThresholdDialog = new Dialog(G.OTDRActivityContext);
			G.EventLossThresholdDialog.setContentView(R.layout.event_loss_threshold_dialog);
			G.EventLossThresholdDialog.getWindow().setLayout(480, 300);
			G.EventLossThresholdDialog.setTitle("Set splice loss threshold:");
			G.ViewID_EventLossThresholdDialog_OkayButton = (Button) G.EventLossThresholdDialog.findViewById(R.id.EventLossThreshold_Okay);
			G.ViewID_EventLossThresholdDialog_CancelButton = (Button) G.EventLossThresholdDialog.findViewById(R.id.EventLossThreshold_Cancel);
			G.ViewID_EventLossThresholdDialog_SeekBar = (SeekBar) G.EventLossThresholdDialog.findViewById(R.id.EventLossThreshold_Seekbar);
			G.ViewID_EventLossThresholdDialog_Text = (TextView) G.EventLossThresholdDialog.findViewById(R.id.EventLossThreshold_Value);
			G.ViewID_EventLossThresholdDialog_OkayButton.setOnClickListener(G.MyOnClickListener);
			G.ViewID_EventLossThresholdDialog_CancelButton.setOnClickListener(G.MyOnClickListener);
			G.ViewID_EventLossThresholdDialog_SeekBar.setOnSeekBarChangeListener(G.MyOnSeekBarChangeListener);
			// Seek-bar progress is the threshold minus 10, with a maximum of 140, so thresholds
			// run from 10 to 150; e.g. a threshold of 35 shows as progress 25.
			G.ViewID_EventLossThresholdDialog_SeekBar.setMax(140);
			G.ViewID_EventLossThresholdDialog_SeekBar.setProgress(G.OTDR.eventLossThreshold-10);			
			dialog = G.EventLossThresholdDialog;			

		} else if (id == D.DIALOG_SET_EVENT_ORL_THRESHOLD) {

			G.EventORLThresholdDialog = new Dialog(G.OTDRActivityContext);
			G.EventORLThresholdDialog.setContentView(R.layout.event_orl_threshold_dialog);
			G.EventORLThresholdDialog.getWindow().setLayout(480, 300);
			G.EventORLThresholdDialog.setTitle("Set ORL threshold:");
			G.ViewID_EventORLThresholdDialog_OkayButton = (Button) G.EventORLThresholdDialog.findViewById(R.id.EventORLThreshold_OkayButton);
			G.ViewID_EventORLThresholdDialog_CancelButton = (Button) G.EventORLThresholdDialog.findViewById(R.id.EventORLThreshold_CancelButton);
			G.ViewID_EventORLThresholdDialog_SeekBar = (SeekBar) G.EventORLThresholdDialog.findViewById(R.id.EventORLThreshold_SeekBar);
			G.ViewID_EventORLThresholdDialog_Text = (TextView) G.EventORLThresholdDialog.findViewById(R.id.EventORLThreshold_Text);
			G.ViewID_EventORLThresholdDialog_OkayButton.setOnClickListener(G.MyOnClickListener);
			G.ViewID_EventORLThresholdDialog_CancelButton.setOnClickListener(G.MyOnClickListener);
			G.ViewID_EventORLThresholdDialog_SeekBar.setOnSeekBarChangeListener(G.MyOnSeekBarChangeListener);
			// Progress is the ORL threshold minus 25 with a maximum of 40, covering thresholds 25
			// to 65.
			G.ViewID_EventORLThresholdDialog_SeekBar.setMax(40);
			G.ViewID_EventORLThresholdDialog_SeekBar.setProgress(G.OTDR.eventORLThreshold - 25);
			dialog = G.EventORLThresholdDialog;

		} else if (id == D.DIALOG_SET_EVENT_EOF_THRESHOLD) {

			G.EventEOFThresholdDialog = new Dialog(G.OTDRActivityContext);
			G.EventEOFThresholdDialog.setContentView(R.layout.event_eof_threshold_dialog);
			G.EventEOFThresholdDialog.getWindow().setLayout(480, 300);
			G.EventEOFThresholdDialog.setTitle("Set end of fiber loss threshold:");
			G.ViewID_EventEOFThresholdDialog_OkayButton = (Button) G.EventEOFThresholdDialog.findViewById(R.id.EventEOFThreshold_Okay);
			G.ViewID_EventEOFThresholdDialog_CancelButton = (Button) G.EventEOFThresholdDialog.findViewById(R.id.EventEOFThreshold_Cancel);
			G.ViewID_EventEOFThresholdDialog_SeekBar = (SeekBar) G.EventEOFThresholdDialog.findViewById(R.id.EventEOFThreshold_SeekBar);
			G.ViewID_EventEOFThresholdDialog_Text = (TextView) G.EventEOFThresholdDialog.findViewById(R.id.EventEOFThreshold_Text);
			G.ViewID_EventEOFThresholdDialog_OkayButton.setOnClickListener(G.MyOnClickListener);
			G.ViewID_EventEOFThresholdDialog_CancelButton.setOnClickListener(G.MyOnClickListener);
			G.ViewID_EventEOFThresholdDialog_SeekBar.setOnSeekBarChangeListener(G.MyOnSeekBarChangeListener);
			// Progress is the end-of-fiber threshold minus 3 with a maximum of 6, covering
			// thresholds 3 to 9.
			G.ViewID_EventEOFThresholdDialog_SeekBar.setMax(6);
			G.ViewID_EventEOFThresholdDialog_SeekBar.setProgress(G.OTDR.eventEOFThreshold - 3);
			dialog = G.EventEOFThresholdDialog;

		} else if (id == D.DIALOG_SET_EVENT_LINK_THRESHOLD) {

			G.EventLinkThresholdDialog = new Dialog(G.OTDRActivityContext);
			G.EventLinkThresholdDialog.setContentView(R.layout.event_link_threshold_dialog);
			G.EventLinkThresholdDialog.getWindow().setLayout(480, 300);
			G.EventLinkThresholdDialog.setTitle("Set link loss threshold:");
			G.ViewID_EventLinkThresholdDialog_OkayButton = (Button) G.EventLinkThresholdDialog.findViewById(R.id.EventLinkThreshold_Okay);
			G.ViewID_EventLinkThresholdDialog_CancelButton = (Button) G.EventLinkThresholdDialog.findViewById(R.id.EventLinkThreshold_Cancel);
			G.ViewID_EventLinkThresholdDialog_SeekBar = (SeekBar) G.EventLinkThresholdDialog.findViewById(R.id.EventLinkThreshold_SeekBar);
			G.ViewID_EventLinkThresholdDialog_Text = (TextView) G.EventLinkThresholdDialog.findViewById(R.id.EventLinkThreshold_Text);
			G.ViewID_EventLinkThresholdDialog_OkayButton.setOnClickListener(G.MyOnClickListener);
			G.ViewID_EventLinkThresholdDialog_CancelButton.setOnClickListener(G.MyOnClickListener);
			G.ViewID_EventLinkThresholdDialog_SeekBar.setOnSeekBarChangeListener(G.MyOnSeekBarChangeListener);
			// Progress is the link threshold minus 3 with a maximum of 27, covering thresholds 3
			// to 30.
			G.ViewID_EventLinkThresholdDialog_SeekBar.setMax(27);
			G.ViewID_EventLinkThresholdDialog_SeekBar.setProgress(G.OTDR.eventLinkThreshold - 3);
			dialog = G.EventLinkThresholdDialog;

		}

		// An id not listed here returns null, so no dialog is shown for it.
		return dialog;

	}

	/**
	 * Runs before every showing of a managed dialog. For the save dialog it proposes the next file
	 * name by raising a three-digit suffix of G.LastFilename; the other dialogs reset their scroll
	 * position or controls from G.OTDR, because onCreateDialog sets them only once.
	 */
	@Override
	protected void onPrepareDialog (int id, Dialog dialog) {

		super.onPrepareDialog(id,dialog);

		if (id == D.DIALOG_SAVE_OTDR_FILE) {

			// With no previous name, or one shorter than three characters, the field keeps
			// whatever text it already has.
			if (G.LastFilename == null) return;

			int length = G.LastFilename.length();

			if (length < 3) return;

			char[] name = G.LastFilename.toCharArray();

			// Only names ending in three digits get their number incremented
			if (! Character.isDigit(name[length-1])) return;
			if (! Character.isDigit(name[length-2])) return; 
			if (! Character.isDigit(name[length-3])) return;

			// The last three characters, already checked to be digits, are copied in order and
			// parsed, so "scan041" yields 41.
			char[] num = new char[3];

			num[2] = name[length-1];
			num[1] = name[length-2];
			num[0] = name[length-3];

			String numberString = new String(num);
			int value = Integer.parseInt(numberString);

			value++;
			// The number wraps after 999: "scan999" becomes "scan000".
			if (value > 999) value = 0;

			String newNumberString = Integer.toString(value);
			char[] newnum = newNumberString.toCharArray();

			// The new value is written back zero-padded to three places: 7 gives "007", 42 gives
			// "042", 130 gives "130".
			if (value < 10) {
				name[length-3] = '0';
				name[length-2] = '0';
				name[length-1] = newnum[0];
			} else if (value < 100) {
				name[length-3] = '0';
				name[length-2] = newnum[0];
				name[length-1] = newnum[1];
			} else {
				name[length-3] = newnum[0];
				name[length-2] = newnum[1];
				name[length-1] = newnum[2];
			}

			// G.LastFilename itself is advanced, so every showing of the dialog moves the number
			// on, even if the save is then cancelled.
			G.LastFilename = new String(name);

			EditText FileNameField = (EditText) G.SaveDialog.findViewById(R.id.FileSaveDialog_FileName);

			FileNameField.setText(G.LastFilename);

		} else if (id == D.DIALOG_OTDR_OPTIONS) {

			// The options dialog always reopens scrolled to the top.
			G.ViewID_OTDROptionsScrollView.scrollTo(0, 0);

		} else if (id == D.DIALOG_SET_EVENT_SENSITIVITY) {

			// Each control below is reset to the current G.OTDR value with the same offset used in
			// onCreateDialog.
			G.ViewID_EventSenseDialog_Spinner.setSelection(G.OTDR.eventSensitivity);

		} else if (id == D.DIALOG_SET_EVENT_LOSS_THRESHOLD) {

			G.ViewID_EventLossThresholdDialog_SeekBar.setProgress(G.OTDR.eventLossThreshold-10);

		} else if (id == D.DIALOG_SET_EVENT_ORL_THRESHOLD) {

			G.ViewID_EventORLThresholdDialog_SeekBar.setProgress(G.OTDR.eventORLThreshold-25);

		} else if (id == D.DIALOG_SET_EVENT_EOF_THRESHOLD) {

			G.ViewID_EventEOFThresholdDialog_SeekBar.setProgress(G.OTDR.eventEOFThreshold-3);

		} else if (id == D.DIALOG_SET_EVENT_LINK_THRESHOLD) {

			G.ViewID_EventLinkThresholdDialog_SeekBar.setProgress(G.OTDR.eventLinkThreshold-3);

		}

	}

	/**
	 * Redraws the chart from the current trace data. It can be called before onCreate has made the
	 * chart and then does nothing. File modes and live mode use different Util fill routines, and
	 * any other mode leaves the chart alone.
	 */
	public static void UpdateDisplay_Graph() {

		if (G.ChartView == null) return;

		// Update the graph display
		if (G.Mode == D.MODE_FILEVIEW || G.Mode == D.MODE_FILELIVE) {

			// The view's own drawing is turned off while the dataset and renderer are rewritten,
			// then turned back on.
			G.ChartView.setWillNotDraw(true);
			Util.updateChartDatasetAndRenderer();
			G.ChartView.setWillNotDraw(false);

		} else if (G.Mode == D.MODE_LIVE) {

			// Live mode also needs the chart layout before it redraws.
			if (G.ViewID_ChartLayout == null) return;

			G.ChartView.setWillNotDraw(true);
			Util.updateChartDatasetAndRenderer_Live();
			G.ChartView.setWillNotDraw(false);

		}

	}

	/**
	 * Chooses the battery icon from G.OTDR.batteryLevel and the charging flag. Levels 0 to 7 each
	 * have their own icon in a charging and a non-charging set; any other level shows batterync.
	 * In file view the level is not used and batterync always shows.
	 */
	public static void UpdateDisplay_Battery() {

		if ( (G.ChartView == null) || (G.ViewID_BatteryIcon == null) || (G.OTDR == null) ) return;

		if (G.Mode == D.MODE_FILEVIEW) {

			G.ViewID_BatteryIcon.setImageDrawable(G.ApplicationContext.getResources().getDrawable(R.drawable.batterync));

		} else {

			if (G.OTDR.flags.batteryCharging) {

				if (G.OTDR.batteryLevel == 0) {
					G.ViewID_BatteryIcon.setImageDrawable(G.ApplicationContext.getResources().getDrawable(R.drawable.battery0pct_ch));
				} else if (G.OTDR.batteryLevel == 1) {
					G.ViewID_BatteryIcon.setImageDrawable(G.ApplicationContext.getResources().getDrawable(R.drawable.battery10pct_ch));
				} else if (G.OTDR.batteryLevel == 2) {
					G.ViewID_BatteryIcon.setImageDrawable(G.ApplicationContext.getResources().getDrawable(R.drawable.battery25pct_ch));
				} else if (G.OTDR.batteryLevel == 3) {
					G.ViewID_BatteryIcon.setImageDrawable(G.ApplicationContext.getResources().getDrawable(R.drawable.battery40pct_ch));
				} else if (G.OTDR.batteryLevel == 4) {
					G.ViewID_BatteryIcon.setImageDrawable(G.ApplicationContext.getResources().getDrawable(R.drawable.battery55pct_ch));
				} else if (G.OTDR.batteryLevel == 5) {
					G.ViewID_BatteryIcon.setImageDrawable(G.ApplicationContext.getResources().getDrawable(R.drawable.battery70pct_ch));
				} else if (G.OTDR.batteryLevel == 6) {
					G.ViewID_BatteryIcon.setImageDrawable(G.ApplicationContext.getResources().getDrawable(R.drawable.battery85pct_ch));
				} else if (G.OTDR.batteryLevel == 7) {
					G.ViewID_BatteryIcon.setImageDrawable(G.ApplicationContext.getResources().getDrawable(R.drawable.battery100pct_ch));
				} else {
					G.ViewID_BatteryIcon.setImageDrawable(G.ApplicationContext.getResources().getDrawable(R.drawable.batterync));
				}

			} else {

				if (G.OTDR.batteryLevel == 0) {
					G.ViewID_BatteryIcon.setImageDrawable(G.ApplicationContext.getResources().getDrawable(R.drawable.battery0pct));
				} else if (G.OTDR.batteryLevel == 1) {
					G.ViewID_BatteryIcon.setImageDrawable(G.ApplicationContext.getResources().getDrawable(R.drawable.battery10pct));
				} else if (G.OTDR.batteryLevel == 2) {
					G.ViewID_BatteryIcon.setImageDrawable(G.ApplicationContext.getResources().getDrawable(R.drawable.battery25pct));
				} else if (G.OTDR.batteryLevel == 3) {
					G.ViewID_BatteryIcon.setImageDrawable(G.ApplicationContext.getResources().getDrawable(R.drawable.battery40pct));
				} else if (G.OTDR.batteryLevel == 4) {
					G.ViewID_BatteryIcon.setImageDrawable(G.ApplicationContext.getResources().getDrawable(R.drawable.battery55pct));
				} else if (G.OTDR.batteryLevel == 5) {
					G.ViewID_BatteryIcon.setImageDrawable(G.ApplicationContext.getResources().getDrawable(R.drawable.battery70pct));
				} else if (G.OTDR.batteryLevel == 6) {
					G.ViewID_BatteryIcon.setImageDrawable(G.ApplicationContext.getResources().getDrawable(R.drawable.battery85pct));
				} else if (G.OTDR.batteryLevel == 7) {
					G.ViewID_BatteryIcon.setImageDrawable(G.ApplicationContext.getResources().getDrawable(R.drawable.battery100pct));
				} else {
					G.ViewID_BatteryIcon.setImageDrawable(G.ApplicationContext.getResources().getDrawable(R.drawable.batterync));
				}

			}

		}

	}

	/**
	 * Shows the wavelength as a whole number with "nm", e.g. 1310 gives "1310nm".
	 */
	public static void UpdateDisplay_Wavelength() {

		if (G.ViewID_WavelengthVal != null) 
			G.ViewID_WavelengthVal.setText(Integer.toString(G.OTDR.wavelength) + "nm");

	}

	/**
	 * Writes the range text. Ranges 1, 4, 16, 64 and 256 km have fixed texts, with kilofeet or
	 * miles followed by the km value in brackets, and a range of -1 is shown as 256 km. Any other
	 * range is printed as plain km whatever the unit, e.g. 8 gives "8Km". For the five known
	 * ranges, a unit other than the three listed leaves the text unchanged.
	 */
	public static void UpdateDisplay_Range() {

		if (G.ViewID_RangeVal == null) return;

		if (G.OTDR.range == 256 || G.OTDR.range == -1) {
			if (G.OTDR.distanceUnit == D.UNIT_KM)
				G.ViewID_RangeVal.setText("256Km");
			else if (G.OTDR.distanceUnit == D.UNIT_KF)
				G.ViewID_RangeVal.setText("840Kf (256Km)");
			else if (G.OTDR.distanceUnit == D.UNIT_MI)
				G.ViewID_RangeVal.setText("159Mi (256Km)");
			return;
		} else if (G.OTDR.range == 1) {
			if (G.OTDR.distanceUnit == D.UNIT_KM)
				G.ViewID_RangeVal.setText("1Km");
			else if (G.OTDR.distanceUnit == D.UNIT_KF)
				G.ViewID_RangeVal.setText("3.28Kf (1Km)");
			else if (G.OTDR.distanceUnit == D.UNIT_MI)
				G.ViewID_RangeVal.setText("0.62Mi (1Km)");
			return;
		} else if (G.OTDR.range == 4) {
			if (G.OTDR.distanceUnit == D.UNIT_KM)
				G.ViewID_RangeVal.setText("4Km");
			else if (G.OTDR.distanceUnit == D.UNIT_KF)
				G.ViewID_RangeVal.setText("13.1Kf (4Km)");
			else if (G.OTDR.distanceUnit == D.UNIT_MI)
				G.ViewID_RangeVal.setText("2.49Mi (4Km)");
			return;
		} else if (G.OTDR.range == 16) {
			if (G.OTDR.distanceUnit == D.UNIT_KM)
				G.ViewID_RangeVal.setText("16Km");
			else if (G.OTDR.distanceUnit == D.UNIT_KF)
				G.ViewID_RangeVal.setText("52.5Kf (16Km)");
			else if (G.OTDR.distanceUnit == D.UNIT_MI)
				G.ViewID_RangeVal.setText("9.94Mi (16Km)");
			return;
		} else if (G.OTDR.range == 64) {
			if (G.OTDR.distanceUnit == D.UNIT_KM)
				G.ViewID_RangeVal.setText("64Km");
			else if (G.OTDR.distanceUnit == D.UNIT_KF)
				G.ViewID_RangeVal.setText("210Kf (64Km)");
			else if (G.OTDR.distanceUnit == D.UNIT_MI)
				G.ViewID_RangeVal.setText("39.7Mi (64Km)");
			return;
		}

		G.ViewID_RangeVal.setText(Integer.toString(G.OTDR.range) + "Km");

	}

	/**
	 * Shows the pulse width as a whole number with "ns", e.g. 100 gives "100ns".
	 */
	public static void UpdateDisplay_PulseWidth() {

		if (G.ViewID_PulsewidthVal != null) 
			G.ViewID_PulsewidthVal.setText(Integer.toString(G.OTDR.pulseWidth) + "ns");

	}

	/**
	 * Float.toString prints the stored IOR in full, e.g. 1.4682 gives "IOR = 1.4682".
	 */
	public static void UpdateDisplay_IOR() {

		if (G.ViewID_IORVal != null) 
			G.ViewID_IORVal.setText("IOR = " + Float.toString(G.OTDR.IOR));

	}

	/**
	 * Maps the averaging mode to its label. Mode 3 is written as a literal and gives "Cust.", and
	 * a mode matching none of the four leaves the previous text.
	 */
	public static void UpdateDisplay_Avg() {
		if (G.ViewID_AvgVal != null) {
			if (G.OTDR.averageMode == D.AVERAGE_SHORT) {
				G.ViewID_AvgVal.setText("Avg = Short");
			} else if (G.OTDR.averageMode == D.AVERAGE_LONG) {
				G.ViewID_AvgVal.setText("Avg = Long");
			} else if (G.OTDR.averageMode == D.AVERAGE_RT) {
				G.ViewID_AvgVal.setText("Avg = RT");
			} else if (G.OTDR.averageMode == 3) {
				G.ViewID_AvgVal.setText("Avg = Cust.");
			}
		}
	}

	/**
	 * Writes cursor A's distance, and its loss unless the loss mode is off. Distance decimals
	 * shrink as the magnitude grows: 5.2 gives "5.2000", 42.5 gives "42.500", and 150 gives
	 * "150.00". A loss beyond ±10 dB gets two decimals, otherwise three. For example, a loss of
	 * 0.25 at 1.5 km reads "0.250dB @ 1.5000Km". cursorADistance must already be in the display
	 * unit.
	 */
	public static void UpdateDisplay_CursorALossDistance() {

		if (G.ViewID_CursorALossDistanceVal == null) return;

		DecimalFormat PowerFormat = null;
		DecimalFormat DistanceFormat = null;

		// Bounds are strict, so exactly 10.0 falls in the three-decimal case and exactly 100.0 in
		// the two-decimal case.
		if (G.OTDR.cursorADistance < 10.0 && G.OTDR.cursorADistance > -10.0) {
			DistanceFormat = new DecimalFormat("0.0000");
		} else if (G.OTDR.cursorADistance < 100.0 && G.OTDR.cursorADistance > -100.0) {
			DistanceFormat = new DecimalFormat("0.000");
		} else {
			DistanceFormat = new DecimalFormat("0.00");
		}

		// Also strict: a loss of exactly 10.0 keeps three decimals.
		if (G.OTDR.measurements.CursorALoss > 10.0 || G.OTDR.measurements.CursorALoss < -10.0) {
			PowerFormat = new DecimalFormat("0.00");
		} else {
			PowerFormat = new DecimalFormat("0.000");
		}

		if (G.OTDR.distanceUnit == D.UNIT_KM) {
			// Kilometers
			String distanceFormatted = DistanceFormat.format(G.OTDR.cursorADistance);
			String dBFormatted = PowerFormat.format(G.OTDR.measurements.CursorALoss);
			if (G.OTDR.lossMode == D.LOSS_OFF)
				G.ViewID_CursorALossDistanceVal.setText(distanceFormatted + "Km");
			else
				G.ViewID_CursorALossDistanceVal.setText(dBFormatted + "dB @ " + distanceFormatted + "Km");
		} else if (G.OTDR.distanceUnit == D.UNIT_KF) {
			// Kilofeet
			String distanceFormatted = DistanceFormat.format(G.OTDR.cursorADistance);
			String dBFormatted = PowerFormat.format(G.OTDR.measurements.CursorALoss);
			if (G.OTDR.lossMode == D.LOSS_OFF)
				G.ViewID_CursorALossDistanceVal.setText(distanceFormatted + "Kf");
			else
				G.ViewID_CursorALossDistanceVal.setText(dBFormatted + "dB @ " + distanceFormatted + "Kf");
		} else if (G.OTDR.distanceUnit == D.UNIT_MI) {
			// Miles
			String distanceFormatted = DistanceFormat.format(G.OTDR.cursorADistance);
			String dBFormatted = PowerFormat.format(G.OTDR.measurements.CursorALoss);
			if (G.OTDR.lossMode == D.LOSS_OFF)
				G.ViewID_CursorALossDistanceVal.setText(distanceFormatted + "Mi");
			else
				G.ViewID_CursorALossDistanceVal.setText(dBFormatted + "dB @ " + distanceFormatted + "Mi");
		}

	}

	/**
	 * Same formatting rules as cursor A, applied to cursor B's distance and loss; e.g. a loss of
	 * 12.345 at 0.8 km reads "12.35dB @ 0.8000Km".
	 */
	public static void UpdateDisplay_CursorBLossDistance() {

		if (G.ViewID_CursorBLossDistanceVal == null) return;

		DecimalFormat PowerFormat = null;
		DecimalFormat DistanceFormat = null;

		if (G.OTDR.cursorBDistance < 10.0 && G.OTDR.cursorBDistance > -10.0) {
			DistanceFormat = new DecimalFormat("0.0000");
		} else if (G.OTDR.cursorBDistance < 100.0 && G.OTDR.cursorBDistance > -100.0) {
			DistanceFormat = new DecimalFormat("0.000");
		} else {
			DistanceFormat = new DecimalFormat("0.00");
		}

		if (G.OTDR.measurements.CursorBLoss > 10.0 || G.OTDR.measurements.CursorBLoss < -10.0) {
			PowerFormat = new DecimalFormat("0.00");
		} else {
			PowerFormat = new DecimalFormat("0.000");
		}

		if (G.OTDR.distanceUnit == D.UNIT_KM) {
			// Kilometers
			String distanceFormatted = DistanceFormat.format(G.OTDR.cursorBDistance);
			String dBFormatted = PowerFormat.format(G.OTDR.measurements.CursorBLoss);
			if (G.OTDR.lossMode == D.LOSS_OFF)
				G.ViewID_CursorBLossDistanceVal.setText(distanceFormatted + "Km");
			else
				G.ViewID_CursorBLossDistanceVal.setText(dBFormatted + "dB @ " + distanceFormatted + "Km");
		} else if (G.OTDR.distanceUnit == D.UNIT_KF) {
			// Kilofeet
			String distanceFormatted = DistanceFormat.format(G.OTDR.cursorBDistance);
			String dBFormatted = PowerFormat.format(G.OTDR.measurements.CursorBLoss);
			if (G.OTDR.lossMode == D.LOSS_OFF)
				G.ViewID_CursorBLossDistanceVal.setText(distanceFormatted + "Kf");
			else
				G.ViewID_CursorBLossDistanceVal.setText(dBFormatted + "dB @ " + distanceFormatted + "Kf");
		} else if (G.OTDR.distanceUnit == D.UNIT_MI) {
			// Miles
			String distanceFormatted = DistanceFormat.format(G.OTDR.cursorBDistance);
			String dBFormatted = PowerFormat.format(G.OTDR.measurements.CursorBLoss);
			if (G.OTDR.lossMode == D.LOSS_OFF)
				G.ViewID_CursorBLossDistanceVal.setText(distanceFormatted + "Mi");
			else
				G.ViewID_CursorBLossDistanceVal.setText(dBFormatted + "dB @ " + distanceFormatted + "Mi");
		}

	}

	/**
	 * Writes the loss and the distance between the cursors. The loss always gets three decimals,
	 * and the distance follows the cursor rules. This method also stores TwoPointDistance, and in
	 * file modes TwoPointLoss, which UpdateDisplay_dBPerKm then reads.
	 */
	public static void UpdateDisplay_TwoPointLossDistance() {

		if (G.ViewID_TwoPointLossVal == null) return;

		DecimalFormat PowerFormat = new DecimalFormat("0.000");
		DecimalFormat DistanceFormat;

		// If not running in live mode, get loss from data array
		if (G.Mode == D.MODE_FILEVIEW || G.Mode == D.MODE_FILELIVE) {
			// In file modes the loss is the difference of the trace values at A and B, e.g. 3.20
			// minus 2.70 gives 0.500; in live mode the stored value is shown as it is.
			G.OTDR.measurements.TwoPointLoss = G.OTDR.data[G.OTDR.cursorAIndex] - G.OTDR.data[G.OTDR.cursorBIndex];
		}

		// B minus A, in the display unit, so the distance is negative when B lies before A: A at
		// 1.0 and B at 3.5 give 2.5.
		G.OTDR.measurements.TwoPointDistance = G.OTDR.cursorBDistance - G.OTDR.cursorADistance;
		// The decimals follow the distance, as for the cursors.
		if (G.OTDR.measurements.TwoPointDistance < 10.0 && G.OTDR.measurements.TwoPointDistance > -10.0) {
			DistanceFormat = new DecimalFormat("0.0000");
		} else if (G.OTDR.measurements.TwoPointDistance < 100.0 && G.OTDR.measurements.TwoPointDistance > -100.0) {
			DistanceFormat = new DecimalFormat("0.000");
		} else {
			DistanceFormat = new DecimalFormat("0.00");
		}

		String TPLFormatted = PowerFormat.format(G.OTDR.measurements.TwoPointLoss);

		if (G.OTDR.distanceUnit == D.UNIT_KM) {
			// Kilometers
			String TPDFormatted = DistanceFormat.format(G.OTDR.measurements.TwoPointDistance);
			G.ViewID_TwoPointLossVal.setText(TPLFormatted + "dB / " + TPDFormatted + "Km");
		} else if (G.OTDR.distanceUnit == D.UNIT_KF) {
			// Kilofeet
			String TPDFormatted = DistanceFormat.format(G.OTDR.measurements.TwoPointDistance);
			G.ViewID_TwoPointLossVal.setText(TPLFormatted + "dB / " + TPDFormatted + "Kf");
		} else if (G.OTDR.distanceUnit == D.UNIT_MI) {
			// Miles
			String TPDFormatted = DistanceFormat.format(G.OTDR.measurements.TwoPointDistance);
			G.ViewID_TwoPointLossVal.setText(TPLFormatted + "dB / " + TPDFormatted + "Mi");
		}

	}

	/**
	 * Writes the loss per unit of distance and relabels the column for the unit. It reads the
	 * two-point values stored by UpdateDisplay_TwoPointLossDistance, so it must run after that
	 * method.
	 */
	public static void UpdateDisplay_dBPerKm() {

		if ( (G.ViewID_dBPerKmVal == null) || (G.ViewID_dBPerKmLabel == null) ) return;

		DecimalFormat Format = new DecimalFormat("0.000");
		// E.g. 0.5 dB over 2.5 gives "0.200"; float division by a zero distance gives infinity or
		// NaN instead of throwing.
		Float dBPerKm = G.OTDR.measurements.TwoPointLoss / G.OTDR.measurements.TwoPointDistance;

		String dBPerKmFormatted = Format.format(dBPerKm);

		if (G.OTDR.distanceUnit == D.UNIT_KM) {
			// Kilometers
			G.ViewID_dBPerKmLabel.setText("dB/Km");
			G.ViewID_dBPerKmVal.setText(dBPerKmFormatted + " dB/Km");
		} else if (G.OTDR.distanceUnit == D.UNIT_KF) {
			// Kilofeet
			G.ViewID_dBPerKmLabel.setText("dB/Kf");
			G.ViewID_dBPerKmVal.setText(dBPerKmFormatted + " dB/Kf");
		} else if (G.OTDR.distanceUnit == D.UNIT_MI) {
			// Miles
			G.ViewID_dBPerKmLabel.setText("dB/Mi");
			G.ViewID_dBPerKmVal.setText(dBPerKmFormatted + " dB/Mi");
		}

	}

	/**
	 * Swaps the cursor icon at ICONORDER_CURSOR to match the active cursor and, when the arrow
	 * buttons move cursors, sets the nub's A or B picture; the adapter is then refreshed with the
	 * edited list.
	 */
	public static void UpdateDisplay_ABIcon() {

		if ( (G.OTDRIconList == null) || (G.OTDRIconList.isEmpty()) ) return;

		if (G.OTDR.cursorActive == D.CURSOR_B) {
			// Removing and then adding at the same index keeps the icon in its place in the list.
			G.OTDRIconList.remove(D.ICONORDER_CURSOR);
			G.OTDRIconList.add(D.ICONORDER_CURSOR, new Icon(R.drawable.cursor_b2));
		} else if (G.OTDR.cursorActive == D.CURSOR_A) {
			G.OTDRIconList.remove(D.ICONORDER_CURSOR);
			G.OTDRIconList.add(D.ICONORDER_CURSOR, new Icon(R.drawable.cursor_a2));
		}

		// The nub picture changes only while the arrows control the cursor, with chart drawing
		// paused around the change.
		if (G.ArrowButtonControls == D.ARROWCONTROLS_CURSOR) {
			G.ChartView.setWillNotDraw(true);
			if (G.OTDR.cursorActive == D.CURSOR_A) {
				G.ViewID_Nub.setImageDrawable(G.ApplicationContext.getResources().getDrawable(R.drawable.ac_a));
			} else if (G.OTDR.cursorActive == D.CURSOR_B) {
				G.ViewID_Nub.setImageDrawable(G.ApplicationContext.getResources().getDrawable(R.drawable.ac_b));
			}
			G.ChartView.setWillNotDraw(false);
		}

		((IconArrayAdapter) G.IconListView.getAdapter()).refresh(G.OTDRIconList);

	}

	/**
	 * Puts the stop icon in the start/stop slot while scanning, otherwise the start icon for the
	 * current scan mode, then refreshes the adapter. The scan mode must be one of the three
	 * checked below; any other value removes the entry without a replacement.
	 */
	public static void UpdateDisplay_StartStopIcon() {

		if ( (G.OTDRIconList == null) || (G.OTDRIconList.isEmpty()) ) return;

		if (G.OTDR.flags.scanning) {
			G.OTDRIconList.remove(D.ICONORDER_STARTSTOP);
			G.OTDRIconList.add(D.ICONORDER_STARTSTOP, new Icon(R.drawable.stop2));
		} else {
			G.OTDRIconList.remove(D.ICONORDER_STARTSTOP);
			if (G.OTDRScanMode == D.SCANMODE_EXPERT) {
				G.OTDRIconList.add(D.ICONORDER_STARTSTOP, new Icon(R.drawable.startexpert));
			} else if (G.OTDRScanMode == D.SCANMODE_AUTO) {
				G.OTDRIconList.add(D.ICONORDER_STARTSTOP, new Icon(R.drawable.startauto));
			} else if (G.OTDRScanMode == D.SCANMODE_CONSTRUCTION) {
				G.OTDRIconList.add(D.ICONORDER_STARTSTOP, new Icon(R.drawable.startconstruction));
			}
		}

		((IconArrayAdapter) G.IconListView.getAdapter()).refresh(G.OTDRIconList);

	}

	/**
	 * Rebuilds the event table from G.OTDR.events: a header row for the unit, then one numbered
	 * row per event, starting at 1. Each event's distance is snapped to the nearest trace index
	 * and converted to the display unit, and the last column is the two-point loss divided by that
	 * distance. distanceUnit must be one of the three units, because each event row is inserted at
	 * its own index and needs the header at 0.
	 */
	public static void UpdateDisplay_Events() {

		if (G.EventList == null) return;

		G.EventList.clear();

		if (G.OTDR.distanceUnit == D.UNIT_KM) {
			G.EventList.add(0, new EventTable_Event(0, 0.0F, "#", true, "Km", "Loss", "2-Point", "dB/Km", "Type"));
		} else if (G.OTDR.distanceUnit == D.UNIT_KF) {
			G.EventList.add(0, new EventTable_Event(0, 0.0F, "#", true, "Kf", "Loss", "2-Point", "dB/Kf", "Type"));
		} else if (G.OTDR.distanceUnit == D.UNIT_MI) {
			G.EventList.add(0, new EventTable_Event(0, 0.0F, "#", true, "Mi", "Loss", "2-Point", "dB/Mi", "Type"));
		}

		// Row i shows event i-1, so the table's numbering runs from 1 while G.OTDR.events counts
		// from 0.
		for (int i=1; i<=G.OTDR.events.size(); i++) {

			OTDR_State_Event_Class event = G.OTDR.events.get(i-1);

			// Km to index and back snaps the event onto a trace point, so its distance matches
			// what a cursor at that point would show.
			int NativeDistance = Util.getIndexFromDistanceInKm(event.DistanceInKm, D.PRIMARY_TRACE);
			float NativeDistanceInKm = Util.getDistanceInKmFromIndex(NativeDistance);

			if (G.OTDR.distanceUnit == D.UNIT_KF)
				NativeDistanceInKm *= D.CONVERT_KMKF;
			else if (G.OTDR.distanceUnit == D.UNIT_MI)
				NativeDistanceInKm *= D.CONVERT_KMMI;

			DecimalFormat distanceFormat = new DecimalFormat("0.000");

			float tpl;
			
			try {
				// Two-point text that does not parse as a number, for example a placeholder, takes
				// the catch branch and leaves the dB-per-distance column empty.
				tpl = Float.valueOf(event.TwoPoint);
			} catch ( NumberFormatException e ) {  // two-point loss is not a number: leave the dB per distance column empty
				G.EventList.add(i, new EventTable_Event(NativeDistance, NativeDistanceInKm, Integer.toString(i), event.Pass, distanceFormat.format(NativeDistanceInKm), event.Loss, event.TwoPoint, "", event.Type));
				continue;
			}
			
			// E.g. a two-point loss of 0.35 at 2.0 gives "0.175"; both numbers are in the display
			// unit.
			float dbPerNativeDistance = tpl / NativeDistanceInKm;
			G.EventList.add(i, new EventTable_Event(NativeDistance, NativeDistanceInKm, Integer.toString(i), event.Pass, distanceFormat.format(NativeDistanceInKm), event.Loss, event.TwoPoint, distanceFormat.format(dbPerNativeDistance), event.Type));

		}		

		((EventArrayAdapter) G.EventListView.getAdapter()).refresh(G.EventList);

	}

	/**
	 * MapActivity requires this answer; the map here shows only a location pin and no route.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Only the options dialog is handled: when it closes, its construction base name, file number
	 * offset and wavelength pair are copied into G.OTDR, whether or not its save button was used.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {

		if (dialog.equals(G.OTDROptionsDialog)) {

			EditText basename = (EditText) G.OTDROptionsDialog.findViewById(R.id.otdr_options_construction_basename);
			EditText offset = (EditText) G.OTDROptionsDialog.findViewById(R.id.otdr_options_construction_offset);
			Spinner waveSpinner = (Spinner) G.OTDROptionsDialog.findViewById(R.id.otdr_options_construction_wavelength);

			long waveSpinnerID = waveSpinner.getSelectedItemId();

			int number;

			try {
				// The offset falls back to 1 when it is not a number or is below 1: "" and "-3"
				// both give 1, and "12" stays 12.
				number = Integer.parseInt(offset.getText().toString());
			} catch (NumberFormatException e) {
				number = 1;
			}

			if (number < 1) number = 1;

			// Spinner item 0 selects the 850/1300 pair and item 1 the 1310/1550 pair; any other id
			// leaves the stored pair unchanged.
			if (waveSpinnerID == 0) {
				G.OTDR.ConstructionModeWavelengths = D.CONSTRUCTION_MODE_8501300;
			} else if (waveSpinnerID == 1) {
				G.OTDR.ConstructionModeWavelengths = D.CONSTRUCTION_MODE_13101550;
			}

			G.OTDR.ConstructionModeBaseFileName = basename.getText().toString();
			G.OTDR.ConstructionModeFileNumber = number;

		}

	}

}
