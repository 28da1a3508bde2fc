package com.vn.dravanex.download;

import android.app.DownloadManager;
import android.database.Cursor;
import android.net.Uri;

/**
 * Reads one download's fields from the system DownloadManager.
 */
public class DownloadManagerPro {

	/** The downloads content URI; observers registered on it hear of progress. */
	public static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");

	private final DownloadManager downloadManager;

	public DownloadManagerPro(DownloadManager downloadManager) {
		this.downloadManager = downloadManager;
	}

	/** The source URI of the download, or "" when there is none with this id. */
	public String getUri(long downloadId) {
		Cursor c = query(downloadId);
		try {
			return c != null && c.moveToFirst() ? c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)) : "";
		} finally {
			close(c);
		}
	}

	/** One of DownloadManager's STATUS_ values, or -1 when there is no download with this id. */
	public int getStatusById(long downloadId) {
		return getBytesAndStatus(downloadId)[2];
	}

	/** { bytes downloaded so far, total bytes, status }; -1 where unknown. */
	public int[] getBytesAndStatus(long downloadId) {
		int[] bytesAndStatus = new int[] { -1, -1, -1 };
		Cursor c = query(downloadId);
		try {
			if (c != null && c.moveToFirst()) {
				bytesAndStatus[0] = (int) c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
				bytesAndStatus[1] = (int) c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
				bytesAndStatus[2] = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
			}
		} finally {
			close(c);
		}
		return bytesAndStatus;
	}

	private Cursor query(long downloadId) {
		return downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
	}

	private static void close(Cursor c) {
		if (c != null) {
			c.close();
		}
	}
}
