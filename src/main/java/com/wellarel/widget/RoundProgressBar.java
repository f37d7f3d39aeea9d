/*
 * Draws a grey full circle with a coloured arc over it, both sized from the view's shorter side.
 */
package com.wellarel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills from the top as progress goes from 0 to 100.
 * setProgress may be called from any thread.
 */
public class RoundProgressBar extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private volatile int progress;

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProgress(int progress) {
		this.progress = progress;
		// The volatile field and postInvalidate let a worker thread set the progress; the redraw
		// then happens on the UI thread.
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float stroke = Math.min(getWidth(), getHeight()) / 10f;
		// For a 200 by 100 view this gives stroke 10, radius 40 and centre (100, 50), so the ring
		// stays inside the view.
		float radius = Math.min(getWidth(), getHeight()) / 2f - stroke;
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(0xFFCCCCCC);
		canvas.drawCircle(cx, cy, radius, paint);
		paint.setColor(0xFF71003E);
		// The arc starts at -90 degrees, the top, and sweeps clockwise: progress 25 gives 90
		// degrees, a quarter ring to the right side.
		canvas.drawArc(oval, -90, 360 * progress / 100f, false, paint);
	}
}
