package com.fenvevo.fiberdroid.types;

import android.location.Location;

import com.fenvevo.fiberdroid.global.D;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Whole OTDR state, saved with Java serialization. Saved copies keep every non-transient field,
 * including both data arrays and the event list.
 */
public class OTDR_State implements Serializable {
    /**
     * Deserialization rejects a stream whose UID differs from this one.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Non-static inner class: each instance keeps a reference to its enclosing OTDR_State, so it
     * can only be created from one, and serializing it also writes that state.
     */
    public class OTDR_State_Flags_Class implements Serializable {
        private static final long serialVersionUID = 1L;
        // User flags

        public boolean          scanning;           // scanning in progress
        public boolean          highres;            // high resolution mode - note- is this useful?
        public boolean          LTSEnabled;         // LTS available
        public boolean          VFLEnabled;         // VFL available
        public boolean          ScopeEnabled;       // oscilloscope mode available
        public boolean          batteryCharging;    // if true, battery is charging

        public OTDR_State_Flags_Class (){
            scanning = false;
            highres = false;
            LTSEnabled = false;
            VFLEnabled = false;
            ScopeEnabled = false;
            batteryCharging = false;
        }
    }

    /**
     * Also a non-static inner class, with the same enclosing-instance rule as the flags class.
     */
    public class OTDR_State_Measurements_Class implements Serializable {
        private static final long serialVersionUID = 1L;
        // Measurement results
        public float            CursorALoss;        // current dB gain between Cursor A and ref point
        public float            CursorBLoss;        // current dB gain between Cursor B and ref point
        public float            TwoPointLoss;       // current dB gain between Cursor A and Cursor B
        public float            TwoPointDistance;   // current distance between Cursor A and Cursor B
        public float            dBPerKm;            //loss per kilometer between two points

        //echo cursor offsets for LSA (low splice angle mode)
        public float LSAPoint1Offset = 128;
        public float LSAPoint2Offset = 64;
        public float LSAPoint3Offset = 192;

        /**
         * Field initializers for the LSA offsets run before this body, so they keep 128, 64 and
         * 192.
         */
        public OTDR_State_Measurements_Class () {
            CursorALoss = 0f;
            CursorBLoss = 0f;
            TwoPointLoss = 0f;
            TwoPointDistance = 0f;
            dBPerKm = 0f;
        }
    }

    //------------------------------------------------------
    // Instance data
    //------------------------------------------------------
    public OTDR_State_Flags_Class flags;
    public OTDR_State_Measurements_Class measurements;
    /**
     * Starts empty. Elements must stay Serializable, or serializing this state fails when the list
     * is written.
     */
    public ArrayList<OTDR_State_Event_Class> events;

    public int              cursorActive;       // active cursor (0=cursor A, 1=cursor B)
    public int              wavelength;         // wavelength in nm
    public int              pulseWidth;         // main pulse width in ns
    public int              averageMode;        // averaging - RT (0), short (1), long (2) or custom (3)
    public int              averagesComplete;   // number of averages completed
    public int              range;              // inital range in km
    public float            actualRange;        // actual active range of trace after scaling
    public int              cursorAIndex;       // Cursor A index
    public int              cursorBIndex;       // Cursor B index
    public float            cursorADistance;
    public float            cursorBDistance;
    public boolean          cursorAPickedUp;
    public boolean          cursorBPickedUp;
    public int              lossMode;           // loss mode - off (0), average (1) or LSA (2)
    public int              distanceUnit;       // distance scaling - km (0), kft (1) or miles (2)
    public int VFLState;            // Fiber fault locator state - 0=off, 1=CW, 2=modulated

    public int              zoom;               // view zoom multiplier
    public int              dataPoints;         // total number of data points
    public float[]          data;               // floating point array of measurement data
    public float[]          file;               // floating point array of file measurement data
    public int              zeroMeterOffset;    // offset into file/data array where zero meters data is
    public int              ConstructionModeWavelengths;
    public float            IOR;                // Index of refraction
    public String           commentsForSave;    // used if executing a save before saving a comment
    /**
     * Transient, so it is null after deserialization and must be set again.
     */
    public transient Location location;         //context for location services
    public int              version;

    //------------------------------------------------------
    // Laser min loss details
    //------------------------------------------------------
    public int              laser1;
    public int              laser2;
    public int              laser3;
    public int              laser4;

    //------------------------------------------------------
    // Event Settings
    //------------------------------------------------------
    public int              eventSensitivity;
    public int              eventLossThreshold;
    public int              eventORLThreshold;
    public int              eventEOFThreshold;
    public int              eventLinkThreshold;

    //------------------------------------------------------
    // General
    //------------------------------------------------------
    public int              batteryLevel;

    public int scanPercentComplete;

    public float distanceAtLeftEdge;
    public float distanceAtRightEdge;
    public float dBAtActiveCursor;

    public OTDR_State() {
        // instantiate member classes
        flags = new OTDR_State_Flags_Class();
        measurements = new OTDR_State_Measurements_Class();
        // initialize multi-instance variables
        events = new ArrayList<OTDR_State_Event_Class>();

        cursorActive = D.CURSOR_A;
        wavelength = 1310;
        pulseWidth = 100;
        averageMode = D.AVERAGE_SHORT;
        averagesComplete = 0;
        range = 4;
        // Starts equal to the 4 km range until scaling changes it.
        actualRange = 4.0f;
        // Default cursors at indices 1000 and 2000 lie inside the 4064-point arrays.
        cursorAIndex = 1000;
        cursorBIndex = 2000;
        cursorADistance = 1.0f;
        cursorBDistance = 2.0f;
        cursorAPickedUp = false;
        cursorBPickedUp = false;

        // By the field comments, 1 selects average loss and 0 selects km.
        lossMode = D.LOSS_AVG;
        distanceUnit = D.UNIT_KM;
        zoom = 1;
        dataPoints = 4064;
        // Both arrays are sized from dataPoints here, 4064 floats each; changing dataPoints later
        // does not resize them.
        data = new float[dataPoints];
        file = new float[dataPoints];
        zeroMeterOffset = 0;
        IOR = 1.468f;
        commentsForSave = "";
        location = null;

        version = 0;

        laser1 = 0;
        laser2 = 0;
        laser3 = 0;
        laser4 = 0;

        // Events
        eventSensitivity = 0;
        eventLossThreshold = 0;
        eventORLThreshold = 0;
        eventEOFThreshold = 0;
        eventLinkThreshold = 0;

        batteryLevel = 1000;

        //Construction Mode
        ConstructionModeBaseFileName = "Default";
        ConstructionModeFileNumber = 0;
        ConstructionModeWavelengths = D.CONSTRUCTION_MODE_8501300;

        scanPercentComplete = 0;
    }

    /**
     * Declared after the constructor but still assigned in it; having no initializer, their
     * position does not change what they hold.
     */
    public String ConstructionModeBaseFileName;
    public int ConstructionModeFileNumber;
}
