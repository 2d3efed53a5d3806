/*
 * The tag-loading callback for a track: it copies the loaded tags onto the screen's track-info
 * fields and shows the info dialog. The item's own title and description are always used, and the
 * tags only supply artist, album and year. Since it touches views and dialogs, it must be called
 * on the main thread.
 */
package com.norrevan.samo;

final class TrackTagsCallback implements InfoCallback
{

    final Audio422659 activity;
    final AudioItem item;

    TrackTagsCallback(Audio422659 activity, AudioItem item)
    {
        super();
        this.activity = activity;
        this.item = item;
    }

    /**
     * The fields are all set before refreshAdapter so the adapter reads the new track's values.
     */
    @Override
    public final void onInfo(TrackInfo info)
    {
        activity.removeDialog(3);
        activity.resetTimeBlink();
        // The title always comes from the item, never from the tags.
        activity.trackInfoTitle = item.title;
        // A null info clears artist, album and year so values from the previously shown track do
        // not remain.
        if(info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always cleared on this path, whatever the tags hold.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshAdapter();
        activity.showingTrackInfo = true;
        activity.showRefreshAction();
        // Shown last, once every field is set and the action is visible.
        activity.showDialog(2);
    }
}
