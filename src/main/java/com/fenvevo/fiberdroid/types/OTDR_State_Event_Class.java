/*
 * Serializable record of one trace event: pass flag, distance as text and km, index, loss,
 * two-point and per-km values, type and comment.
 */
package com.fenvevo.fiberdroid.types;

import java.io.Serializable;

public class OTDR_State_Event_Class implements Serializable {
    private static final long serialVersionUID = 1L;

    public boolean          Pass;
    public float            DistanceInKm;
    public String           Distance;
    public int              Index;
    public String           Loss;
    public String           TwoPoint;
    public String           DbKm;
    public String           Type;
    public String           Comment;

    /**
     * Every field gets an empty string, zero or false, so none is null.
     */
    public OTDR_State_Event_Class () {
        Pass = false;
        DistanceInKm = 0f;
        Distance = "";
        Index = 0;
        Loss = "";
        TwoPoint = "";
        DbKm = "";
        Type = "";
        Comment = "";
    }

    /**
     * Comment is not set here, so it stays null, unlike the empty string from the no-arg
     * constructor; type goes into Type.
     */
    public OTDR_State_Event_Class (boolean pass, String distance, int index, String loss, String twoPoint, String dBPerKm, String type) {
        Pass = pass;
        Distance = distance;
        Loss = loss;
        TwoPoint = twoPoint;
        DbKm = dBPerKm;
        Type = type;
        Index = index;
        // Float.valueOf parses the distance text, so "1.25" gives 1.25f, while null throws
        // NullPointerException and non-numeric text throws NumberFormatException, so the
        // constructor fails.
        DistanceInKm = Float.valueOf(distance);
    }

}
