/*
 * Holds one event-table row in public mutable fields, set one by one after the empty constructor
 * or all at once by the other.
 */
package com.fenvevo.fiberdroid.types;

public class EventTable_Event {
    public int      Index;
    public float    DistanceInKm;
    public String   Number;
    public boolean  Pass;
    public String   Distance;
    public String   Splice;
    public String   TwoPoint;
    public String   DbPerKm;
    public String   Type;

    //---------------------------------
    // constructor
    //---------------------------------
    public EventTable_Event (){}

    /**
     * Copies each argument unparsed, so DistanceInKm need not match the Distance string; dbKm
     * fills DbPerKm.
     */
    public EventTable_Event (int indexSaved, float distanceInKm, String number, boolean pass, String distance, String splice, String twoPoint, String dbKm, String type){
        Index = indexSaved;
        DistanceInKm = distanceInKm;
        Number = number;
        Pass = pass;
        Distance = distance;
        Splice = splice;
        TwoPoint = twoPoint;
        DbPerKm = dbKm;
        Type = type;
    }
}
