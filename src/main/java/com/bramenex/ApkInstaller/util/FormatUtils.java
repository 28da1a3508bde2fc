/*
 * Formats a millisecond timestamp as date and minute in the default time zone, and a byte count in
 * B, KB or MB.
 */
package com.bramenex.ApkInstaller.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FormatUtils {

	public static String formatDate(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(time));
	}

	/**
	 * 1536 gives "1.50 KB"; 1023 stays "1023 B".
	 */
	public static String formatSize(long size) {
		if (size >= 1024 * 1024) {
			return String.format(Locale.US, "%.2f MB", size / (1024f * 1024f));
		} else if (size >= 1024) {
			return String.format(Locale.US, "%.2f KB", size / 1024f);
		}
		return size + " B";
	}
}
