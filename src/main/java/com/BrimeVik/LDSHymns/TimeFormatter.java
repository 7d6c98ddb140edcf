/*
 * Static string builders for the player's position and a download's progress. Times always use
 * Locale.US digits, while sizes follow the context's own formatting.
 */
package com.BrimeVik.LDSHymns;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Playback times as the controls show them: m:ss, or h:mm:ss from an hour on; and the amounts of
 * a download, filled into a format such as "Downloading %1$s of %2$s".
 */
final class TimeFormatter {

	private TimeFormatter() {
	}

	static String format(int millis) {
		// A negative time shows as 0:00. The division truncates, e.g. 61999 ms is 61 s and prints
		// 1:01.
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		// From one hour on, the minutes wrap at 60, e.g. 3725000 ms is 3725 s and prints 1:02:05.
		return hours > 0
				? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
				: String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	/** A format with the bytes done and the total, each as a short file size such as "1.2 MB". */
	static String formatProgressOfTotal(Context context, long bytes, long totalBytes, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, bytes),
				Formatter.formatShortFileSize(context, totalBytes));
	}

	/** A format with the bytes done, as a short file size. */
	static String formatProgress(Context context, long bytes, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, bytes));
	}

	/** Bytes in whole kilobytes, the units of a download's progress bar. */
	static int toKiloBytes(long bytes) {
		// Truncates, e.g. 2047 bytes gives 1. Above Integer.MAX_VALUE kilobytes (2 TiB) the cast
		// wraps.
		return (int) (bytes / 1024);
	}
}
