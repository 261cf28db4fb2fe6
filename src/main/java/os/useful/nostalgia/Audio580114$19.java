package os.useful.nostalgia;

import android.widget.Toast;

final class Audio580114$19 implements Runnable {

    Audio580114$19(Audio580114 owner0) {
        owner = owner0;
    }

    final Audio580114 owner;

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
