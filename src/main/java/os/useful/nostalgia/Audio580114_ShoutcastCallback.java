/*
 * Handles the stream-info outcome for a single item that was fixed when the callback was built.
 * Success goes to the owner's track-info display, while some failures leave the raw HTML in the
 * owner's lastBadHtml field.
 */
package os.useful.nostalgia;

/**
 * Stream info callback for one item. It passes the result to the owner with that item.
 */
final class Audio580114_ShoutcastCallback implements StreamInfoTask.Callback {

    Audio580114_ShoutcastCallback(Audio580114 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    final Audio580114 owner;
    final AudioItem item;

    @Override
    public final void onError(String html, int error) {
        // Only the bad-format and not-a-status-page errors keep the returned HTML on the owner.
        // Other errors are ignored.
        if (error == StreamInfoTask.ERROR_BAD_FORMAT ||
                error == StreamInfoTask.ERROR_NOT_STATUS_PAGE)
            owner.lastBadHtml = html;
    }

    @Override
    public final void onInfo(ShoutcastInfo shoutcastInfo) {
        // The item captured at construction is passed along, so the owner shows info for the item
        // this lookup started with.
        owner.showTrackInfo(item, shoutcastInfo);
    }
}
