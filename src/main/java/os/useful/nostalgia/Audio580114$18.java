package os.useful.nostalgia;

final class Audio580114$18 implements Runnable {

    Audio580114$18(Audio580114 owner0, AudioItem item0) {
        owner = owner0;
        item = item0;
    }

    final Audio580114 owner;
    final AudioItem item;

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio580114.access$5000(owner);
        Audio580114.access$5200(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio580114.access$4700(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
