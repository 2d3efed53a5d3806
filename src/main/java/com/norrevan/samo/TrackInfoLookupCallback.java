/*
 * Adapts the lookup callback to the screen. A success hands both the item and the result to
 * showTrackInfo, so the screen knows which track the result belongs to. A failure shows nothing
 * here and only records the raw reply for some codes.
 */
package com.norrevan.samo;

/**
 * Forwards a finished track-info lookup to the activity and keeps the raw response for error codes
 * -3 and -1.
 */
final class TrackInfoLookupCallback implements TrackInfoLoader.TrackCallback {

    final Audio422659 activity;
    final AudioItem item;

    TrackInfoLookupCallback(Audio422659 activity, AudioItem item)
    { super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result)
    {
        // The item captured at construction is passed along, not whatever the screen shows now.
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String response, int code)
    {
        // Only codes -3 and -1 keep the response in lastBadHtml; any other code is ignored and the
        // previous value stays.
        switch(code)
        {
            case -3: 
                activity.lastBadHtml = response;
                break;

            case -1: 
                activity.lastBadHtml = response;
                break;
        }
    }
}
