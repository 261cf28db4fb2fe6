/*
 * Receives one track's MediaInfo for an Audio580109 screen and turns it into that screen's
 * track-info dialog. It closes the progress dialog, copies the item's title and description and
 * the tag values into the owner's trackInfo fields, and shows DIALOG_TRACK_INFO.
 */
package os.useful.nostalgia;

final class Audio580109_MediaInfoCallback implements MediaInfoListener {

    Audio580109_MediaInfoCallback(Audio580109 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    final Audio580109 owner;
    final AudioItem item;

    /**
     * Swaps the getting-info dialog for the track-info dialog after filling the owner's track info
     * fields.
     */
    @Override
    public final void onMediaInfo(MediaInfo mediaInfo) {
        // The progress dialog is removed first, so the showDialog call at the end opens only the
        // info dialog.
        owner.removeDialog(Audio580109.DIALOG_GETTING_INFO);
        // Clearing the task reference leaves the owner with no fetch outstanding, so a later
        // request can start a new one.
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // Null media info clears artist, album and year to empty strings, so values from an
        // earlier track never show.
        if (mediaInfo != null) {
            owner.trackInfoArtist = mediaInfo.artist;
            owner.trackInfoAlbum = mediaInfo.album;
            owner.trackInfoYear = mediaInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast text is cleared for a file track, and scrolling starts again at the top
        // for the new content.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // The flag is set before the track-info dialog is shown.
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(Audio580109.DIALOG_TRACK_INFO);
    }
}
