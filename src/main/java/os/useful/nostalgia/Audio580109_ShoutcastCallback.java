/*
 * Passes the outcome of a StreamInfoTask for one item back to its Audio580109 screen. Stream data
 * opens the track-info dialog through showTrackInfo, and some errors leave the returned HTML on
 * the screen.
 */
package os.useful.nostalgia;

/**
 * Stream info callback for one item. It hands the result to the owner with that item.
 */
final class Audio580109_ShoutcastCallback implements StreamInfoTask.Callback {

    Audio580109_ShoutcastCallback(Audio580109 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    final Audio580109 owner;
    final AudioItem item;

    @Override
    public final void onError(String html, int error) {
        // Only the bad-format and not-a-status-page errors keep the returned HTML on the owner.
        // Other errors are dropped.
        if (error == StreamInfoTask.ERROR_BAD_FORMAT ||
                error == StreamInfoTask.ERROR_NOT_STATUS_PAGE)
            owner.lastBadHtml = html;
    }

    @Override
    public final void onInfo(ShoutcastInfo shoutcastInfo) {
        // showTrackInfo gets the item kept at construction, so the dialog describes the row that
        // asked.
        owner.showTrackInfo(item, shoutcastInfo);
    }
}
