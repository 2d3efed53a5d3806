/*
 * A Runnable that fills the screen's track-info fields from the AudioItem itself instead of from
 * loaded tags, then shows the info dialog. Since it touches views and dialogs, it has to run on
 * the main thread.
 */
package com.norrevan.samo;

final class TrackInfoFromItem implements Runnable {
    final Audio422659 activity;
    final AudioItem item;

    TrackInfoFromItem(Audio422659 activity, AudioItem item)
    {
        super();
        this.activity = activity;
        this.item = item;
    }

    /**
     * Shows track info from the item alone: only title and description are kept, and every other
     * field is emptied.
     */
    @Override
    public final void run()
    {
        // Dialog 3 is removed first, as on the other track-info paths.
        activity.removeDialog(3);
        activity.resetTimeBlink();
        activity.showRefreshAction();
        activity.trackInfoTitle = item.title;
        // Cleared to empty strings, not null, so stale values from another track don't show.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Called once all the fields are set, so the adapter reads this track's values.
        activity.refreshAdapter();
        activity.showingTrackInfo = true;
        // This is the same final step as the info callback, so both paths end with the same
        // dialog.
        activity.showDialog(2);
    }
}
