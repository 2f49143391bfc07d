/*
 * Holds constants shared by the rest of the program: unit, averaging, loss and VFL modes, file
 * formats, error codes, screen modes, request and dialog ids, Handler message codes and sidebar
 * icon positions. Nothing here has state or behaviour, and callers compare against these values
 * directly. Values repeat across groups (IMAGE_NEXT, IMAGE_START and CURSOR_B are all 1), so a
 * number means something only together with the group it was taken from.
 */
package com.fenvevo.fiberdroid.global;

public class D {
	
	//----------------------------
	//
	//	GENERAL FLAGS
	//
	//----------------------------
	
	public static final String VERSIONSTRING = "1.1.1.1";
	
	/**
	 * Unit choices run 0 to 2 with no gap.
	 */
	public static final int UNIT_KM = 0;
	public static final int UNIT_KF = 1;
	public static final int UNIT_MI = 2;
	
	public static final int AVERAGE_RT = 0;
	public static final int AVERAGE_SHORT = 1;
	public static final int AVERAGE_LONG = 2;
	
	/**
	 * In both the LOSS_ and VFL_ groups 0 is the OFF value, so an int field left at Java's default
	 * of 0 starts in the off state.
	 */
	public static final int LOSS_OFF = 0;
	public static final int LOSS_AVG = 1;
	public static final int LOSS_LSA = 2;
	
	public static final int VFL_OFF = 0;
	public static final int VFL_CW = 1;
	public static final int VFL_MOD = 2;
	
	/**
	 * Sidebar banks are numbered from 1, and no bank uses 0.
	 */
	public static final int SIDEBAR_BANK1 = 1;
	public static final int SIDEBAR_BANK2 = 2;
	
	/**
	 * These are multiplying factors: 2 km times CONVERT_KMKF gives 6.56168 in UNIT_KF terms, and 2
	 * km times CONVERT_KMMI gives 1.24274 in UNIT_MI terms. Dividing by the same factor converts
	 * back.
	 */
	public static final float CONVERT_KMKF = 3.28084f;
	public static final float CONVERT_KMMI = 0.62137F;
	
	public static final int CONSTRUCTION_MODE_8501300 = 0;
	public static final int CONSTRUCTION_MODE_13101550 = 1;
    
	//----------------------------
	//
	//	FILE I/O FLAGS
	//
	//----------------------------
	
    public static final int FORMAT_UNKNOWN	= 1;
    /**
     * File formats run 1 to 6, with FORMAT_UNKNOWN at 1, so no format uses 0.
     */
    public static final int FORMAT_NATIVE	= 2;
    public static final int FORMAT_CERTSOFT_OVXA = 3;
    public static final int FORMAT_CERTSOFT_OVX = 4;
    public static final int FORMAT_RAW_OVXA = 5;
    public static final int FORMAT_TELCORDIA = 6;
    

    
    //----------------------------
    //
    //	ERROR
    //
	//----------------------------
	
    public static final int ERROR_NONE	= 0;
    
    /**
     * Storage errors take 1 to 9 and file errors start at 1000. The two ranges never overlap with
     * each other or with ERROR_NONE, so a code's size shows which kind it is.
     */
    public static final int ERROR_SD_UNMOUNTED = 1;
    public static final int ERROR_SD_READONLY = 2;
    public static final int ERROR_SD_BADREMOVAL = 3;
    public static final int ERROR_SD_CHECKING = 4;
    public static final int ERROR_SD_NOFS = 5;
    public static final int ERROR_SD_REMOVED = 6;
    public static final int ERROR_SD_SHARED = 7;
    public static final int ERROR_SD_UNMOUNTABLE = 8;
    public static final int ERROR_SD_GENERIC = 9;
    
    public static final int ERROR_FILENOTFOUND = 1000;
    public static final int ERROR_IOEXCEPTION_FILEREAD = 1001;
    public static final int ERROR_IOEXCEPTION_FILEWRITE = 1002;
    public static final int ERROR_IOEXCEPTION_FILECLOSE = 1003;
    public static final int ERROR_FILEFORMATUNKNOWN = 1004;
    public static final int ERROR_FILEEXISTS = 1005;
    
    
    //-----------------------------
    //
    //	GRAPH FLAGS
    //
    //-----------------------------
    
    public static final int GRAPH_NUMBER_OF_DATA_POINTS = 512;
	
    //----------------------------
    //
    //	SCOPE FLAGS
    //
    //----------------------------
    
    public static final int MODE_LIVE = 0;
	public static final int MODE_FILEVIEW = 1;
	public static final int MODE_FILELIVE = 2;
	
    //----------------------------
    //
    //	INTENT REQUEST/FLAGS
    //
    //----------------------------
    
	public static final int CURSOR_A = 0;
	public static final int CURSOR_B = 1;
	
	/**
	 * Trace numbering starts at 1, unlike the cursor numbering just above, which starts at 0.
	 */
	public static final int PRIMARY_TRACE = 1;
	public static final int SECONDARY_TRACE = 2;
	
	public static final int REQUEST_FILE_LOAD = 0;
	public static final int REQUEST_FILE_LOAD_DUAL = 1;
	public static final int REQUEST_FILE_RENAME = 2;
	public static final int REQUEST_FILE_EDITNOTES = 4;
	public static final int REQUEST_DISCONNECT = 5;
	public static final int REQUEST_DELETE_CONFIRMATION = 3;
	public static final int REQUEST_FILE_FIRMWARE = 7;
	public static final int REQUEST_CONNECT_DEVICE = 1;
	public static final int REQUEST_ENABLE_BT = 2;
	public static final int REQUEST_REFERENCE_CONFIRMATION = 10;
	public static final int REQUEST_BIDI_FILENAME = 11;
	
	//----------------------------
    //
    //	Handler MESSAGE FLAGS
    //
    //----------------------------
	
	public static final int COMTHREAD_CODE_FULLFILEREAD_DONE = 32;
	/**
	 * Every COMTHREAD_CODE_ value in this block and the next is a different single bit (1, 2, 4 up
	 * to 32768, sixteen in all). Several can therefore be ORed into one int and each tested with a
	 * mask; for example, UPDATEGRAPH | UPDATEEVENTS is 2 | 128 = 130.
	 */
	public static final int COMTHREAD_CODE_FULLFILEREAD_PROGRESS = 64;
	public static final int COMTHREAD_CODE_FULLFILEREAD_STARTED = 512;
	public static final int COMTHREAD_CODE_FULLFILEREAD_DONE_2 = 256;
	public static final int COMTHREAD_CODE_UPDATEALL = 1;
	public static final int COMTHREAD_CODE_UPDATEGRAPH = 2;
	public static final int COMTHREAD_CODE_SHOWSCOPEPROGRESS = 4096;
	public static final int COMTHREAD_CODE_DISPLAYLIVEFIBERWARNING = 32768;
	
	public static final int COMTHREAD_CODE_CHECKCOMPATIBILITY = 8192;
	public static final int COMTHREAD_CODE_UPDATESCOPEIMAGE = 2048;
	public static final int COMTHREAD_CODE_UPDATEEVENTS = 128;
	public static final int COMTHREAD_CODE_UPDATEMEASUREMENTS = 4;
	public static final int COMTHREAD_CODE_UPDATESETTINGS = 8;
	public static final int COMTHREAD_CODE_UPDATEWAVELENGTH = 0x10; 
    public static final int COMTHREAD_CODE_UPDATE_LTS = 0x4000;
    public static final int COMTHREAD_CODE_CALIBRATIONCOMPLETE = 0x400;
	
	//----------------------------
    //
    //	SIDEBAR ICON ORDER
    //
    //----------------------------
	
	public static final int ICONORDER_STARTSTOP = 0;
	/**
	 * Icon positions run 0 to 10 without gaps, eleven in all, so they fit as indices into an
	 * 11-slot array.
	 */
	public static final int ICONORDER_CURSOR = 1;
	public static final int ICONORDER_LASER = 2;
	public static final int ICONORDER_RANGE = 3;
	public static final int ICONORDER_PW = 4;
	public static final int ICONORDER_AVG = 5;
	public static final int ICONORDER_IOR = 6;
	public static final int ICONORDER_SAVE = 7;
	public static final int ICONORDER_LOAD = 8;
	public static final int ICONORDER_COMPARE = 9;
	public static final int ICONORDER_LOSS = 10;
	
	/**
	 * Scan modes start at 1, and no mode uses 0.
	 */
	public static final int SCANMODE_EXPERT = 1;
	public static final int SCANMODE_AUTO = 2;
    public static final int SCANMODE_CONSTRUCTION = 3;
	
	public static final int IMAGE_LOAD = 2;
	/**
	 * Across the DIALOG_ and DIALOGS_ names, every id from 1 to 12 is used exactly once, though
	 * they are declared out of order, so the next free dialog id is 13.
	 */
	public static final int DIALOG_SAVE_OTDR_FILE = 1;
	public static final int DIALOG_CHANGE_IOR = 2;
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";
	public static final int IMAGE_NEXT = 1;
	public static final int IMAGE_PREVIOUS = 2;
	public static final int IMAGE_START = 1;
	public static final int IMAGE_STOP = 2;
	public static final int IMAGE_SAVE = 1;
	public static final int DIALOG_SET_ARROW_ADJUSTMENT_MODE = 3;
	public static final int IMAGE_CURSORA = 1;
	public static final int IMAGE_CURSORB = 2;
	public static final int ARROWCONTROLS_CURSOR = 1;
	public static final int ARROWCONTROLS_P1 = 2;
	public static final int ARROWCONTROLS_P2 = 3;
	public static final int ARROWCONTROLS_P3 = 4;
	public static final int DIALOG_SET_EVENT_SENSITIVITY = 4;
	public static final int DIALOG_SET_EVENT_LINK_THRESHOLD = 8;
	public static final int DIALOG_SET_EVENT_LOSS_THRESHOLD = 5;
	public static final int DIALOG_SET_EVENT_EOF_THRESHOLD = 7;
	public static final int DIALOG_SET_EVENT_ORL_THRESHOLD = 6;
	public static final int DIALOG_SAVE_SCOPE_FILE = 10;
	public static final int DIALOG_OTDR_OPTIONS = 9;
	public static final int DIALOGS_SAVE_LTS_FILE = 11;
	public static final int DIALOGS_VIEW_LTS_FILE = 12;


	
	//-----------------------------
    //
    //	MESSAGE FLAGS
    //
    //-----------------------------
    
    public static final int MESSAGE_BLUETOOTH_CONNECTION_LOST = 6;
    /**
     * MESSAGE_FIRMWARE_UPGRADE_REQUIRED shares the value 8 with COMTHREAD_CODE_UPDATESETTINGS, so
     * a receiver has to know which set a message came from.
     */
    public static final int MESSAGE_FIRMWARE_UPGRADE_REQUIRED = 8;
    public static final int MESSAGE_APP_UPGRADE_REQUIRED = 9;

}
