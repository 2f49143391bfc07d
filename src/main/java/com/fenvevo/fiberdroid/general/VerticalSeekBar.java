/*
 * Turns a SeekBar upright, with 0 at the bottom. The base class measures, sizes and draws as if
 * the bar were horizontal, with width and height swapped, and the canvas is rotated to stand it
 * up. Touches are read here: the height sets the progress, and start and stop of tracking go to
 * the listener this class keeps.
 */
package com.fenvevo.fiberdroid.general;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar turned upright: the bottom is 0 and the top is the maximum. It is drawn rotated and
 * reads touches along its height.
 */
public class VerticalSeekBar extends SeekBar {

	public VerticalSeekBar(Context context) {
		super(context);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Swapped specs make the base class measure a horizontal bar as long as this view is tall.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onDraw(Canvas c) {
		// Rotating by -90 degrees and shifting by the height puts the base bar's left end at the
		// bottom.
		c.rotate(-90);
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) return false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
			onStartTrackingTouch(event);
			// fall through: the touch point sets the progress at once
		case MotionEvent.ACTION_MOVE:
			// With max 100 and height 400, y = 100 gives 100 - 25 = 75, and y = 0 gives the
			// maximum.
			setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
			onSizeChanged(getWidth(), getHeight(), 0, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
			onStopTrackingTouch(event);
			break;
		}
		return true;
	}

	private OnSeekBarChangeListener listener;

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		listener = l;
		super.setOnSeekBarChangeListener(l);
	}

	private void onStartTrackingTouch(MotionEvent event) {
		if (listener != null) listener.onStartTrackingTouch(this);
	}

	private void onStopTrackingTouch(MotionEvent event) {
		if (listener != null) listener.onStopTrackingTouch(this);
	}
}
