/*
 * Registered for broadcasts, but onReceive is empty, so receiving one does nothing.
 */
package com.vn.dravanex.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PackageAddedReceiver extends BroadcastReceiver{
	  @Override
	  public void onReceive(Context context, Intent intent) {
	  }
}
