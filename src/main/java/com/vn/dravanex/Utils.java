/*
 * Helpers for an APK download-and-install flow: a percentage for progress, a check of
 * DownloadManager states, and the APK file name and path under external storage, all taken from a
 * download URL. checkFileState ties them together. It reads the stored download id, then asks in
 * order whether the package is installed, whether that download is still active for the same URL,
 * and whether the APK file already exists. Its answer is a status string.
 */
package com.vn.dravanex;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import com.vn.dravanex.download.DownloadManagerPro;
import com.vn.dravanex.download.PreferencesUtils;

import java.io.File;

public class Utils {

	public static final String DOWNLOAD_FOLDER_NAME = "Amazun";
	public static final String KEY_NAME_DOWNLOAD_ID = "downloadId";
	public static final String KEY_NAME_ARR_DOWNLOAD_ID = "arrDownloadId";
	public static final String KEY_NAME_ARR_URL = "arrDownloadUrl";

	/**
	 * Returns 0 when either value is zero or negative, and 100 when count passes max. Otherwise
	 * the int cast truncates the ratio: count 250, max 1000 gives 0.25 * 100 = 25.
	 */
	public static int getNotiPercent(long count, long max) {
		int nResult = 0;
		if (count > 0 && max > 0) {
			if (count > max) {
				nResult = 100;
			} else {
				nResult = (int) (((double) count / (double) max) * 100);
			}
		}

		return nResult;
	}

	/**
	 * Successful and failed downloads count as not downloading; only running, paused and pending
	 * do.
	 */
	public static boolean isDownloading(int download_manager_status) {
		return download_manager_status == DownloadManager.STATUS_RUNNING
				|| download_manager_status == DownloadManager.STATUS_PAUSED
				|| download_manager_status == DownloadManager.STATUS_PENDING;
	}

	/**
	 * Opens the package installer for the given APK file
	 * */
	public static boolean install(Context ct, String pathApkStr) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		File pathAPK = new File(pathApkStr);
		boolean bResult = false;
		// length() is 0 for a missing or empty file, so the installer starts only for a non-empty
		// regular file; otherwise it returns false.
		if (pathAPK != null && pathAPK.length() > 0 && pathAPK.exists()
				&& pathAPK.isFile()) {
			intent.setDataAndType(Uri.parse("file://" + pathApkStr),
					"application/vnd.android.package-archive");

			// Needed because ct may be a non-activity context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ct.startActivity(intent);
			bResult = true;
		}

		return bResult;
	}

	/**
	 * get name apk in url
	 * */
	public static String getFileNameUrl(String nameFileApk) {
		// Keeps the text after the last '/', cuts at the first ".apk" and appends it again.
		// "h/dl/game.apk?x=1" gives "game.apk?x=1", then "game.apk". A name without ".apk" gets it
		// appended: "b?id=x" gives "b?id=x.apk".
		String stName = nameFileApk.substring(
				nameFileApk.lastIndexOf('/') + 1, nameFileApk.length());
		stName = stName.split("\\.apk")[0] + ".apk";
		return stName;
	}

	public static boolean fileExists(String urlDownload)
	{
		// Builds the same path as getApkFilePath.
		String apkFilePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + File.separator + DOWNLOAD_FOLDER_NAME
				+ File.separator + Utils.getFileNameUrl(urlDownload);
		File file = new File(apkFilePath);
		return file.exists();
	}

	public static String getPackage(String urlDownload) {
		String _package = null;
		try {
			// Takes the text after the first "?id=", including any later parameters. Without
			// "?id=" the index 1 is out of bounds, which is caught, and null is returned.
			_package = urlDownload.split("\\?id\\=")[1];
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return _package;
	}

	public static String checkFileState(Context context, String urlDownload,
			DownloadManagerPro downloadManagerPro) {
		String status = "";
		try {
			String stPackage = getPackage(urlDownload);
			// -1 is used when no download id has been stored.
			long idDownload = PreferencesUtils.getLong(context,
					KEY_NAME_DOWNLOAD_ID, -1);
			// The order matters: installed wins over an active download, which wins over a file on
			// disk. If none match, or any step throws, the empty string is returned.
			if (Utils.isPackageInstalled(context, stPackage)) {
				status = "open";
			} else if (downloadManagerPro.getUri(idDownload).equals(urlDownload)
					&& Utils.isDownloading(downloadManagerPro
							.getStatusById(idDownload))) {
				status = "downloading";
			} else if (Utils.fileExists(urlDownload)) {
				status = "install_error";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return status;
	}

	public static boolean isPackageInstalled(Context context,
			String packagename) {
		// Assumed installed unless the lookup reports the name as not found.
		boolean installed = true;
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	public static void launchApp(Context context, String packagename) {
		// Does nothing when the package is missing or has no launcher entry.
		if (isPackageInstalled(context, packagename)) {
			PackageManager pm = context.getPackageManager();
			Intent launchIntent = pm.getLaunchIntentForPackage(packagename);
			if (launchIntent != null)
				context.startActivity(launchIntent);
		}
	}

	public static String getApkFilePath(String urlDownload)
	{
		return Environment.getExternalStorageDirectory()
				.getAbsolutePath() + File.separator + DOWNLOAD_FOLDER_NAME
				+ File.separator + Utils.getFileNameUrl(urlDownload);
	}

	/**
	 * The limits are strict: exactly 1024 prints "1024 B", and 1572864 prints "1.5 MB". The
	 * default locale chooses the decimal separator.
	 */
	public static String getStringByteSize(int size) {
		if (size > 1024 * 1024) {
			return String.format("%.1f MB", size / (float) (1024 * 1024));
		} else if (size > 1024) {
			return String.format("%.1f KB", size / (float) (1024));
		}

		return String.format("%d B", size);

	}

}
