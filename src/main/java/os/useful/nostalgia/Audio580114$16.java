package os.useful.nostalgia;

/**
 * Stream info callback for one item. It passes the result to the owner with that item.
 */
final class Audio580114$16 implements StreamInfoTask.Callback {

    Audio580114$16(Audio580114 owner0, AudioItem item0) {
        owner = owner0;
        item = item0;
    }

    final Audio580114 owner;
    final AudioItem item;

    @Override
    public final void onError(String html, int error) {
        // Only error codes -3 and -1 keep the returned HTML on the owner. Other errors are
        // ignored.
        if (error == -3 || error == -1)
            owner.lastBadHtml = html;
    }

    @Override
    public final void onInfo(ShoutcastInfo shoutcastInfo) {
        Audio580114.access$3100(owner, item, shoutcastInfo);
    }
}
