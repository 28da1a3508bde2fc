/*
 * Sorts each click by the uptime gap since the last single click; after a double the timer resets,
 * so a third quick click is single again.
 */
package com.vn.dravanex;

import android.os.SystemClock;
import android.view.View;

/**
 * Tells a single click from a second click that follows within DOUBLE_CLICK_TIME.
 */
public abstract class DoubleClickListener implements View.OnClickListener {

	private static final long DOUBLE_CLICK_TIME = 300;
	/**
	 * Starts far enough back that the first click is always single.
	 */
	private long lastClickTime = -DOUBLE_CLICK_TIME - 1;

	@Override
	public void onClick(View v) {
		long clickTime = SystemClock.uptimeMillis();
		if (clickTime - lastClickTime <= DOUBLE_CLICK_TIME) {
			lastClickTime = -DOUBLE_CLICK_TIME - 1;
			onDoubleClick(v);
		} else {
			lastClickTime = clickTime;
			onSingleClick(v);
		}
	}

	public abstract void onSingleClick(View v);

	public abstract void onDoubleClick(View v);
}
