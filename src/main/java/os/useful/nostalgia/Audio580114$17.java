package os.useful.nostalgia;

final class Audio580114$17 implements MediaInfoListener {

    Audio580114$17(Audio580114 owner0, AudioItem item0) {
        owner = owner0;
        item = item0;
    }

    final Audio580114 owner;
    final AudioItem item;

    /**
     * Closes dialog 3 and opens dialog 2 once the owner's track info fields are filled.
     */
    @Override
    public final void onMediaInfo(MediaInfo mediaInfo) {
        owner.removeDialog(3);
        Audio580114.access$5000(owner);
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
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio580114.access$4700(owner);
        // The flag is set before dialog 2 opens.
        owner.showingTrackInfo = true;
        Audio580114.access$5200(owner);
        owner.showDialog(2);
    }
}
