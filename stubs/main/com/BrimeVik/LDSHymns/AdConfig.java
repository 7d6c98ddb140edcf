package com.BrimeVik.LDSHymns;

/** Stand-in for the ad service's settings: the places a screen can show an ad. */
public final class AdConfig {

	private AdConfig() {
	}

	public enum AdPlacement {
		CONTENT
	}
}
