/*
 * Background service that listens for the system DownloadManager's completion broadcast and runs a
 * one-at-a-time download queue kept in preferences. "arrDownloadUrl" holds queued URLs, each
 * followed by ';', and "downloadId" holds the id of the current download. When the matching
 * download finishes, its URL is removed from the queue. On success the APK install is started and
 * a DOWNLOAD_COMPLETE broadcast carries the URL, then the first remaining URL is enqueued and its
 * id stored. onStartCommand must run first, since it creates the DownloadManager wrappers and
 * registers the receiver.
 */
package com.vn.dravanex.receiver;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.vn.dravanex.Utils;
import com.vn.dravanex.download.DownloadManagerPro;
import com.vn.dravanex.download.PreferencesUtils;

import java.io.File;

public class DownloadCompleteService extends Service {
	private String fileName;
	private DownloadManagerPro downloadManagerPro;
	/**
	 * Mirrors the "downloadId" preference and is reread from it before every comparison.
	 */
	private long downloadId = 0;
	private CompleteReceiver completeReceiver;
	private DownloadManager downloadManager;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Both wrappers are rebuilt on each start, but the null check registers the receiver only
		// once, so repeated starts add no duplicate receivers.
		downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		downloadManagerPro = new DownloadManagerPro(downloadManager);
		
		if (completeReceiver == null) {
			completeReceiver = new CompleteReceiver();
			registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		}
		downloadId = PreferencesUtils.getLong(DownloadCompleteService.this, "downloadId");
		Log.d("AppDebug", "downloadId: " + downloadId);
		// START_STICKY asks the system to recreate the service after it is killed, keeping the
		// receiver alive.
		return START_STICKY;
	}
	
	class CompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("AppDebug", "CompleteReceiver onReceive");
			// A broadcast without the extra yields -1.
			long completeDownloadId = intent.getLongExtra(
					DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			String stDownloadUrl = PreferencesUtils.getString(DownloadCompleteService.this, "arrDownloadUrl", "");
			downloadId = PreferencesUtils.getLong(DownloadCompleteService.this, "downloadId");
			Log.d("AppDebug", "downloadId2: " + downloadId);
			// Completions of any other download are ignored.
			if (completeDownloadId == downloadId) {
				// A failed download is dropped from the queue without starting the next; other
				// non-success statuses leave the queue unchanged, while status -1 falls through to
				// the else branch.
				if (downloadManagerPro.getStatusById(downloadId) != DownloadManager.STATUS_SUCCESSFUL && downloadManagerPro.getStatusById(downloadId) != -1) {
					if (downloadManagerPro.getStatusById(downloadId) == DownloadManager.STATUS_FAILED) {
						stDownloadUrl = PreferencesUtils.getString(DownloadCompleteService.this,
								"arrDownloadUrl", "");
						stDownloadUrl = stDownloadUrl.replace(downloadManagerPro.getUri(downloadId) + ";", "");
						PreferencesUtils.putString(DownloadCompleteService.this, "arrDownloadUrl", stDownloadUrl);
					}
				} else {
					Log.d("AppDebug", "completeDownloadId == downloadId");
					stDownloadUrl = PreferencesUtils.getString(DownloadCompleteService.this,
							"arrDownloadUrl", "");
					stDownloadUrl = stDownloadUrl.replace(downloadManagerPro.getUri(downloadId) + ";", "");
					Log.d("AppDebug", "downloadId0===1: " + stDownloadUrl);
					PreferencesUtils.putString(DownloadCompleteService.this, "arrDownloadUrl", stDownloadUrl);
					// Install and broadcast happen only on success, but the URL is removed and the
					// queue advances even when the status is -1.
					if (downloadManagerPro.getStatusById(downloadId) == DownloadManager.STATUS_SUCCESSFUL) {
						Utils.install(DownloadCompleteService.this, Utils.getApkFilePath(Utils.getFileNameUrl(downloadManagerPro.getUri(downloadId))));
						Intent completeIntent = new Intent("com.vn.dravanex.DOWNLOAD_COMPLETE");
						completeIntent.putExtra("URL_DOWNLOAD", downloadManagerPro.getUri(downloadId));
						sendBroadcast(completeIntent);
					}
					Log.d("AppDebug", "install");
					// Start the next queued download, if any
					if (!stDownloadUrl.isEmpty() && stDownloadUrl.split(";").length > 0) {
						// The name taken from the URL serves as both the saved file name and the
						// notification title.
						fileName = Utils.getFileNameUrl(stDownloadUrl.split(";")[0]);
						File folder = Environment.getExternalStoragePublicDirectory("Amazun");
						
						// The public folder is created if missing; the mkdirs result is not
						// checked.
						if (!(folder.exists() && folder.isDirectory())) {
							folder.mkdirs();
						}
						
				        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(stDownloadUrl.split(";")[0]));
						request.setDestinationInExternalPublicDir("Amazun", fileName);		        
						request.setTitle(fileName);
						request.setDescription("");
						request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
						request.setVisibleInDownloadsUi(false);
						request.setMimeType("application/vnd.android.package-archive");
						// Storing the new id lets the next completion broadcast match it, so the
						// queue drains one URL per completion.
						downloadId = downloadManager.enqueue(request);
						PreferencesUtils.putLong(DownloadCompleteService.this, "downloadId", downloadId);
					}
				}
			}
		}
	}
}
