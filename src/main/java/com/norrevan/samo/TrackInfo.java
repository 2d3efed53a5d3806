/*
 * Plain mutable holder with no behaviour; TrackTagsCallback copies its three fields onto the
 * screen.
 */
package com.norrevan.samo;

/**
 * A track's artist, album and year tags, as shown in the track info dialog.
 */
final class TrackInfo {
	String artist, album, year;
}
