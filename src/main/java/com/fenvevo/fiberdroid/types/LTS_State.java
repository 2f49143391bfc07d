/*
 * Groups source settings, three numbered measurement and reference slots each with a validity
 * flag, a file index, name and loaded flag, and two auto flags in public mutable fields. The
 * constructor zeroes the numbers and clears the flags.
 */
package com.fenvevo.fiberdroid.types;

public class LTS_State {

    public int currentFileIndex;
    public int sourceWavelength;
    public int sourceModulation;
    public boolean sourceEnabled;

    public int pmModulation;
    public int pmWavelength;
    public int pmWavelength1;
    public int pmWavelength2;
    public int pmWavelength3;

    public float pmMeasurement1;
    public float pmMeasurement2;
    public float pmMeasurement3;
    /**
     * Each Valid flag pairs with the same-numbered measurement; all start false while the values
     * sit at 0.0f, so a zero reading alone does not tell a real one from an unset one.
     */
    public boolean pmMeasurement1Valid;
    public boolean pmMeasurement2Valid;
    public boolean pmMeasurement3Valid;

    public float pmReference1;
    public float pmReference2;
    public float pmReference3;
    public boolean dBMode;

    public String fileName;
    public boolean fileLoaded;

    public boolean autoDownFlag;
    public boolean autoUpFlag;

    /**
     * fileName, autoDownFlag and autoUpFlag are not set here, so they keep Java defaults: null and
     * false.
     */
    public LTS_State() {
        pmMeasurement1 = 0.0f;
        pmMeasurement2 = 0.0f;
        pmMeasurement3 = 0.0f;
        pmWavelength = 0;
        pmModulation = 0;
        pmWavelength1 = 0;
        pmWavelength2 = 0;
        pmWavelength3 = 0;
        pmMeasurement1Valid = false;
        pmMeasurement2Valid = false;
        pmMeasurement3Valid = false;

        pmReference1 = 0.0f;
        pmReference2 = 0.0f;
        pmReference3 = 0.0f;

        currentFileIndex = 0;

        sourceWavelength = 0;
        sourceModulation = 0;
        sourceEnabled = false;

        dBMode = false;
        fileLoaded = false;
    }
}
