/*
 * Turns a finished media-info lookup for one item into the owner's track-info display. It writes
 * straight into the owner's shared trackInfo fields, taking the title and description from the
 * item and the artist, album and year from the result. It then clears the owner's task and
 * pending-item references before the dialog opens.
 */
package os.useful.nostalgia;

final class Audio580114_MediaInfoCallback implements MediaInfoListener {

    Audio580114_MediaInfoCallback(Audio580114 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    final Audio580114 owner;
    final AudioItem item;

    /**
     * Closes the getting-info dialog and opens the track-info dialog once the owner's track info
     * fields are filled.
     */
    @Override
    public final void onMediaInfo(MediaInfo mediaInfo) {
        owner.removeDialog(Audio580114.DIALOG_GETTING_INFO);
        // Dropping this reference tells the owner that no lookup is still running.
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // With no media info, artist, album and year become empty strings, so nothing from a
        // previous track remains.
        if (mediaInfo != null) {
            owner.trackInfoArtist = mediaInfo.artist;
            owner.trackInfoAlbum = mediaInfo.album;
            owner.trackInfoYear = mediaInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast text is always blank on this path, because a media-info result carries no
        // stream data.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll offset resets so every newly shown track starts at the top.
        owner.trackInfoScrollY = 0;
        // The flag is set before the track-info dialog opens.
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(Audio580114.DIALOG_TRACK_INFO);
    }
}
