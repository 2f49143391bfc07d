package com.fenvevo.fiberdroid.types;

/**
 * A straight line on the trace: two end points (p1, p2) and, once fitted, its slope m and
 * intercept b (y = m * x + b).
 */
public class Line {
	public float p1x;
	public float p1y;
	public float p2x;
	public float p2y;
	public float m;
	public float b;
}
