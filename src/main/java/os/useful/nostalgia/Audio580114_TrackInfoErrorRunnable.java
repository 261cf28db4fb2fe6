/*
 * Closes the owner's getting-info dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package os.useful.nostalgia;

import android.widget.Toast;

final class Audio580114_TrackInfoErrorRunnable implements Runnable {

    Audio580114_TrackInfoErrorRunnable(Audio580114 owner) {
        this.owner = owner;
    }

    final Audio580114 owner;

    @Override
    public final void run() {
        owner.removeDialog(Audio580114.DIALOG_GETTING_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
