/*
 * Stand-in for the GCM client library's broadcast receiver (com.google.android.gcm), which no
 * package registry serves. The app's manifest declares it for the push service's c2dm
 * REGISTRATION and RECEIVE broadcasts; it starts the app's <package>.GCMIntentService with them.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		context.startService(intent);
	}
}
