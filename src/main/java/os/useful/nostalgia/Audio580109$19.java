package os.useful.nostalgia;

import android.widget.Toast;

final class Audio580109$19 implements Runnable {

    Audio580109$19(Audio580109 owner0) {
        owner = owner0;
    }

    final Audio580109 owner;

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
