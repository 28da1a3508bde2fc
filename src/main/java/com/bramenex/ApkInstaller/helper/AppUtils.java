package com.bramenex.ApkInstaller.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class AppUtils {

	/**
	 * Launches the package when it is installed; otherwise opens its store page.
	 */
	public static void openPackage(Context context, String packageName) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
