/*
 * Since the ordinal travels in intents, reordering constants changes what commands mean.
 */
package com.norrevan.samo;

/**
 * How the player gets its audio. The start commands carry it as its ordinal in the PLAYER_TYPE
 * extra; streaming through MediaPlayer is the only player the app has.
 */
enum PlayerType {
	STREAM
}
