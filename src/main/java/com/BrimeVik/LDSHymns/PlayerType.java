/*
 * Chooses between streaming an episode from its address and playing a downloaded copy.
 */
package com.BrimeVik.LDSHymns;

/** How an episode is played: streamed from its address, or downloaded first and played from storage. */
public enum PlayerType {
	STREAM,
	DOWNLOAD
}
