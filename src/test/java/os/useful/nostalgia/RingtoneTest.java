/*
 * Drives a row's context menu items for ringtone (group 1), notification (group 2) and alarm
 * (group 3) and checks what follows. A fake MediaStore provider records the inserted rows and
 * their files, local broadcasts report the outcome, and the test reads RingtoneManager's default
 * back. Other tests cover the WRITE_SETTINGS prompt, which comes before the storage permission is
 * asked for. They also cover the refusals for missing storage, for a device without a phone and
 * for live streams. TrackInfoTest's static helpers start the screen, build menus and run started
 * IntentServices, and its close must end the screen after each test.
 */
package os.useful.nostalgia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static os.useful.nostalgia.TrackInfoTest.loadPlaylist;
import static os.useful.nostalgia.TrackInfoTest.menuItem;
import static os.useful.nostalgia.TrackInfoTest.settle;
import static os.useful.nostalgia.TrackInfoTest.start;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Setting a track as ringtone, notification or alarm sound from the context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    final Application app = RuntimeEnvironment.getApplication();

    /** The device's MediaStore, as far as the service uses it: rows and their files. */
    public static class Media extends ContentProvider {
        /**
         * Each insert appends a copy of its values here. A row's id is its 1-based position, so
         * update and openFile map id n to index n-1 and to the cache file "media" followed by n.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The row is a copy, so later changes to the caller's ContentValues do not alter what
            // was recorded.
            rows.add(new ContentValues(values));
            // Ids start at 1: the first insert returns the collection uri with id 1 appended.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            // Only ids returned by insert are valid here; for example, id 2 merges the values into
            // rows.get(1).
            rows.get((int) ContentUris.parseId(uri) - 1).putAll(values);
            return 1;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // A row's content lives in the app's cache dir under a name taken from its id, such as
            // media2, which the first test reads back to compare bytes.
            File file = new File(getContext().getCacheDir(), "media" + ContentUris.parseId(uri));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return "audio/ogg";
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // Query returns no cursor and delete removes nothing, so rows only ever grows.
            return null;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }
    }

    @Before
    public void mountStorage() {
        // Robolectric's device has none mounted at first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stop() throws Exception {
        TrackInfoTest.close();
    }

    void canWriteSettings(boolean allowed) {
        // Switches the WRITE_SETTINGS app op for this uid and package between allowed and errored.
        // The second test shows that the screen prompts the user when the op is not allowed.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The sound types of the SetRingtoneService intents the screen started. */
    List<Integer> startedSounds() {
        // Drains the started-service queue, so each call sees only the services started since the
        // last drain. Services of other classes are taken off the queue and dropped, and -1 marks
        // an intent without the type extra.
        List<Integer> types = new ArrayList<>();
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService())
            if (i.getComponent().getClassName().equals(SetRingtoneService.class.getName()))
                types.add(i.getIntExtra("os.useful.nostalgia.SetRingtoneService.RINGTONE_TYPE", -1));
        return types;
    }

    @Test
    public void bundledTrackBecomesTheDefaultSound() throws Exception {
        // Both permissions are granted up front, so no prompt interrupts the menu action.
        canWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The fake provider is registered under the MediaStore authority, so content resolver
        // calls for media go to it.
        Media media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        List<String> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter("os.useful.nostalgia.SetRingtoneService.RINGTONE_SET");
        filter.addAction("os.useful.nostalgia.SetRingtoneService.ERROR");
        // A filter matches only intents whose categories it all lists, so this lets broadcasts
        // that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // The greedy match strips everything up to the last dot, leaving for example
                // RINGTONE_SET.
                got.add(i.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
        Audio580109 screen = start();
        // These are the expected bytes of the bundled asset, compared later with the file the
        // service wrote.
        byte[] tone = app.getAssets().open("tone_c5.ogg").readAllBytes();
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] kinds = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM };
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        // Group g uses index g-1 of the three arrays. Each run inserts exactly one row, so row g-1
        // and file media<g> belong to group g. For example, group 2 is the notification, row 1,
        // file media2.
        for (int group = 1; group <= 3; group++) {
            got.clear();
            screen.onContextItemSelected(menuItem(screen, 1, group));
            // Exactly one IntentService ran, and it broadcast success rather than ERROR.
            assertEquals(1, settle().size());
            assertEquals(List.of("RINGTONE_SET"), got);
            ContentValues row = media.rows.get(group - 1);
            assertEquals("tone_c5.ogg", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            assertEquals(folders[group - 1], row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertTrue(row.getAsBoolean(kinds[group - 1]));
            // IS_PENDING is back to 0 after the file was written, so the row is no longer pending.
            assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
            assertArrayEquals(tone, Files.readAllBytes(new File(app.getCacheDir(), "media" + group).toPath()));
            // The default sound of that type is the row's uri in the external audio collection,
            // whose id equals the group.
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, group),
                    RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]));
        }
    }

    @Test
    public void withoutWriteSettingsTheScreenAsksFirst() throws Exception {
        canWriteSettings(false);
        Audio580109 screen = start();
        ShadowActivity shadow = shadowOf(screen);
        for (boolean granted : new boolean[] { true, false }) {
            screen.onContextItemSelected(menuItem(screen, 0, 2));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
            assertEquals(Uri.parse("package:os.useful.nostalgia"), asked.intent.getData());
            assertEquals(List.of(), startedSounds());
            // The op is changed before the result arrives. The result code is always CANCELED, yet
            // the granted pass still goes on, so the screen decides by checking the op again.
            canWriteSettings(granted);
            shadow.receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
            if (granted) {
                // Resumed: next the storage permission is asked for, then the sound is set.
                assertEquals(2, shadow.getLastRequestedPermission().requestCode);
                screen.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        new int[] { PackageManager.PERMISSION_GRANTED });
                assertEquals(List.of(RingtoneManager.TYPE_NOTIFICATION), startedSounds());
                // This resets the op so the second pass, the refusal, prompts again.
                canWriteSettings(false);
            }
        }
        // Refused: the request is dropped, and a later grant does not bring it back.
        canWriteSettings(true);
        // A late OK result after the refusal starts nothing, because the pending request was
        // dropped.
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        assertEquals(List.of(), startedSounds());
    }

    @Test
    public void refusedWithoutStorageForLiveStreamsAndRingtonesWithoutPhone() throws Exception {
        canWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio580109 screen = start();
        // Storage is unmounted only after the screen has started, and the alarm item on row 0 is
        // then refused with a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        screen.onContextItemSelected(menuItem(screen, 0, 3));
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The ringtone item is built while the device has a GSM phone, and then the phone is
        // removed. The menu stops offering the item, and selecting the item held from before is
        // refused.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        MenuItem ringtone = menuItem(screen, 0, 1);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(menuItem(screen, 0, 1));
        screen.onContextItemSelected(ringtone);
        assertEquals("A ringtone can only be set on a device with a phone", ShadowToast.getTextOfLatestToast());

        // Row 0 becomes a live stream, which is refused as a notification sound before any service
        // starts.
        loadPlaylist(new String[] { "http://127.0.0.1:9/live", "/x.ogg" }, new String[] { "live_stream", "local" });
        screen.onContextItemSelected(menuItem(screen, 0, 2));
        assertEquals("Unable to set a live stream as the notification sound", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), startedSounds());
    }
}
