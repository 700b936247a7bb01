/*
 * Two-thumb range selector over a numeric span, kept as doubles. Values map linearly to x
 * positions on a track inset by the thumb radius at both ends. A touch down picks the nearer
 * thumb, and down and move events set that thumb's value, clamped between the span's ends and the
 * other thumb. The bar then redraws and reports both values to the listener, converted back to T.
 */
package com.syrozo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar over absoluteMin..absoluteMax with two thumbs that choose a range; the thumbs never cross.
 * It takes the full size it is given.
 */
public class RangeSeekBar<T extends Number> extends View {

	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	/**
	 * Kept only so toValue can tell whether T is Integer.
	 */
	private final T absoluteMin;
	private final double min, max;
	/**
	 * Both start at the full span; onTouchEvent's clamping keeps selectedMin <= selectedMax.
	 */
	private double selectedMin, selectedMax;
	/**
	 * Set on each down and kept for the following moves, so a drag keeps moving the same thumb.
	 */
	private boolean minPressed;
	private final float radius;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnRangeSeekBarChangeListener<T> listener;

	public RangeSeekBar(T absoluteMin, T absoluteMax, Context context) {
		super(context);
		this.absoluteMin = absoluteMin;
		min = selectedMin = absoluteMin.doubleValue();
		max = selectedMax = absoluteMax.doubleValue();
		// 12 dp, used as the thumb size and as the track inset, so the thumbs stay inside the
		// view.
		radius = 12 * context.getResources().getDisplayMetrics().density;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	private float toX(double value) {
		// For example, with min 0, max 4000, width 424 px and radius 12, the value 1000 gives 12 +
		// 0.25 * 400 = 112.
		return (float) (radius + (value - min) / (max - min) * (getWidth() - 2 * radius));
	}

	@SuppressWarnings("unchecked")
	private T toValue(double value) {
		// Integer values are rounded, so 999.6 gives 1000; other types are boxed as Double.
		return (T) (absoluteMin instanceof Integer ? (Number) (int) Math.round(value) : (Number) value);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float y = getHeight() / 2f;
		paint.setStrokeWidth(radius / 3);
		paint.setColor(Color.LTGRAY);
		canvas.drawLine(radius, y, getWidth() - radius, y, paint);
		paint.setColor(Color.rgb(0, 120, 215));
		// The selected stretch is drawn over the grey track in the thumbs' colour.
		canvas.drawLine(toX(selectedMin), y, toX(selectedMax), y, paint);
		canvas.drawCircle(toX(selectedMin), y, radius, paint);
		canvas.drawCircle(toX(selectedMax), y, radius, paint);
	}

	// Down takes the nearer thumb; down and move put it under the finger, no further than the other thumb.
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			float toMin = Math.abs(x - toX(selectedMin)), toMax = Math.abs(x - toX(selectedMax));
			// On a tie, such as thumbs on the same spot, a finger left of the min thumb takes min
			// and anything else takes max, so a drag can part them either way.
			minPressed = toMin < toMax || toMin == toMax && x < toX(selectedMin);
		} else if (event.getAction() != MotionEvent.ACTION_MOVE) {
			// Up and cancel are consumed with no change.
			return true;
		}
		// Inverse of toX; a finger outside the track gives values past the span, which the clamps
		// below cut off.
		double value = min + (x - radius) / (getWidth() - 2 * radius) * (max - min);
		if (minPressed) {
			selectedMin = Math.max(min, Math.min(value, selectedMax));
		} else {
			selectedMax = Math.min(max, Math.max(value, selectedMin));
		}
		invalidate();
		if (listener != null) {
			// Fires on every down and move, not only when a value changes.
			listener.onRangeSeekBarValuesChanged(this, toValue(selectedMin), toValue(selectedMax));
		}
		return true;
	}
}
