/*
 * Extends the platform horizontal progress bar, starting with a max of 100, and draws the progress
 * value with a percent sign centred over the bar.
 */
package com.vn.dravanex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar that also prints its percent.
 */
public class NumberProgressBar extends ProgressBar {
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public NumberProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		setMax(100);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// Ten scaled pixels, so the number follows the user's font size setting.
		textPaint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 10);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Drawn after super so it lies on top; the baseline is raised by the descent to keep the
		// text inside the view.
		canvas.drawText(getProgress() + "%", getWidth() / 2f, getHeight() - textPaint.descent(), textPaint);
	}
}
