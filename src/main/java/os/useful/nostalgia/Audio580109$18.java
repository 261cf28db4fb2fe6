package os.useful.nostalgia;

final class Audio580109$18 implements Runnable {

    Audio580109$18(Audio580109 owner0, AudioItem item0) {
        owner = owner0;
        item = item0;
    }

    final Audio580109 owner;
    final AudioItem item;

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio580109.access$5000(owner);
        Audio580109.access$5200(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio580109.access$4700(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
