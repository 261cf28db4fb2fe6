package os.useful.nostalgia;

/**
 * Stream info callback for one item. It hands the result to the owner with that item.
 */
final class Audio580109$16 implements StreamInfoTask.Callback {

    Audio580109$16(Audio580109 owner0, AudioItem item0) {
        owner = owner0;
        item = item0;
    }

    final Audio580109 owner;
    final AudioItem item;

    @Override
    public final void onError(String html, int error) {
        // Only error codes -3 and -1 keep the returned HTML on the owner. Other errors are
        // dropped.
        if (error == -3 || error == -1)
            owner.lastBadHtml = html;
    }

    @Override
    public final void onInfo(ShoutcastInfo shoutcastInfo) {
        Audio580109.access$3100(owner, item, shoutcastInfo);
    }
}
