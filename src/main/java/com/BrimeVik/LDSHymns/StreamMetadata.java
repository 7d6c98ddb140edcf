/*
 * Instances come only from parse or empty. parse fills the counters from one comma-separated line,
 * and any counter it does not set stays 0.
 */
package com.BrimeVik.LDSHymns;

/**
 * What a live stream's server says about it: online or not, its listeners, bitrate and the name of
 * what it plays. empty() stands for "nothing known" and is one shared object.
 */
final class StreamMetadata {

	/**
	 * Its counters are never set, so status stays 0, meaning offline.
	 */
	private static final StreamMetadata EMPTY = new StreamMetadata("");

	/** 0 when the stream is offline. */
	int status;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	private final String name;

	private StreamMetadata(String name) {
		this.name = name;
	}

	static StreamMetadata empty() {
		return EMPTY;
	}

	String getName() {
		return name;
	}

	/**
	 * Reads a server's status line: current listeners, status, peak listeners, most listeners,
	 * unique listeners, bitrate and the song, comma separated. Null when it is no such line.
	 */
	static StreamMetadata parse(String line) {
		// The limit of 7 keeps commas in the song inside the last field. For example,
		// "3,1,9,50,4,128,Come, Come Ye Saints" gives the name "Come, Come Ye Saints".
		String[] fields = line.trim().split(",", 7);
		// Fewer than six commas means the line is not a status line.
		if (fields.length < 7) {
			return null;
		}
		try {
			StreamMetadata metadata = new StreamMetadata(fields[6]);
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.status = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
			return metadata;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
