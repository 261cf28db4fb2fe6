/*
 * Opens an Audio580109 screen's track-info dialog with only the item's own title and description.
 * It first closes the progress dialog and clears the request, and it empties artist, album, year
 * and the Shoutcast text.
 */
package os.useful.nostalgia;

final class Audio580109_ShowItemInfoRunnable implements Runnable {

    Audio580109_ShowItemInfoRunnable(Audio580109 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    final Audio580109 owner;
    final AudioItem item;

    @Override
    public final void run() {
        owner.removeDialog(Audio580109.DIALOG_GETTING_INFO);
        owner.trackInfoTask = null;
        owner.pendingItem = null;
        // Unlike Audio580114.ShowTrackInfoRunnable, a null title or description is copied as it
        // is.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio580109.DIALOG_TRACK_INFO);
    }
}
