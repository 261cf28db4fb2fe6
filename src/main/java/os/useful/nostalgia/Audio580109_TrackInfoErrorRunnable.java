/*
 * Closes an Audio580109 screen's progress dialog and shows a long unable_to_get_track_info toast,
 * leaving the screen's request fields as they are.
 */
package os.useful.nostalgia;

import android.widget.Toast;

final class Audio580109_TrackInfoErrorRunnable implements Runnable {

    Audio580109_TrackInfoErrorRunnable(Audio580109 owner) {
        this.owner = owner;
    }

    final Audio580109 owner;

    @Override
    public final void run() {
        owner.removeDialog(Audio580109.DIALOG_GETTING_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
