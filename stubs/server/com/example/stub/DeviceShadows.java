/*
 * Host settings for Robolectric (listed in robolectric.properties), so that where Robolectric's
 * own shadows differ from a device running this pre-Q app, the device's behaviour is what runs.
 */
package com.example.stub;

import android.app.DownloadManager;
import android.os.Environment;
import android.widget.TabHost;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowViewGroup;

public class DeviceShadows {

	/** Robolectric's TabHost keeps tabs in a list of its own; this lets the framework's run. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/**
	 * Robolectric refuses any public folder but the standard ones from SDK 29 on, and keeps public
	 * folders apart from the external storage directory. On a device an app that targets an SDK
	 * before 29, with legacy storage, downloads into a folder of its own in external storage.
	 */
	@Implements(DownloadManager.Request.class)
	public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
		@RealObject
		private DownloadManager.Request request;

		@Implementation
		@Override
		protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
			File base = new File(Environment.getExternalStorageDirectory(), dirType);
			base.mkdirs();
			setDestinationFromBase(base, subPath);
			return request;
		}
	}
}
