package os.useful.nostalgia;

final class Audio580109$17 implements MediaInfoListener {

    Audio580109$17(Audio580109 owner0, AudioItem item0) {
        owner = owner0;
        item = item0;
    }

    final Audio580109 owner;
    final AudioItem item;

    /**
     * Swaps dialog 3 for dialog 2 after filling the owner's track info fields.
     */
    @Override
    public final void onMediaInfo(MediaInfo mediaInfo) {
        owner.removeDialog(3);
        Audio580109.access$5000(owner);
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
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio580109.access$4700(owner);
        // The flag is set before dialog 2 is shown.
        owner.showingTrackInfo = true;
        Audio580109.access$5200(owner);
        owner.showDialog(2);
    }
}
