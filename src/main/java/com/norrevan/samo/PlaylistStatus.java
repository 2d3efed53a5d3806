/*
 * Each constant's name is stored and broadcast as text, so renaming a constant leaves earlier
 * stored names without a match.
 */
package com.norrevan.samo;

/**
 * What Audio422659_PlaylistManager is doing or last did. The name is stored in its preferences and
 * sent with its ERROR and PLAYLIST_NOT_LOADED broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
