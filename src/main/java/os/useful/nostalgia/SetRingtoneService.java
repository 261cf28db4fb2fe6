/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * folder and type extras. addSound picks the shared folder and MediaStore flag for the type, names
 * the copy after the item's uri and streams the source from open into a new entry. The resulting
 * uri then becomes the default for that type. Any I/O or runtime failure along the way ends in the
 * ERROR broadcast instead.
 */
package os.useful.nostalgia;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Copies a track (from the assets under the playlist's folder, a local path or its URL) into the
 * shared Ringtones, Notifications or Alarms folder, adds it to the MediaStore as that kind of
 * sound and makes it the default one. Reports RINGTONE_SET or ERROR by local broadcast.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * The AudioItem arrives as a Parcelable; when it or its uri is missing, nothing is copied and
	 * ERROR is sent.
	 */
	public static final String EXTRA_AUDIO_ITEM = "os.useful.nostalgia.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "os.useful.nostalgia.SetRingtoneService.AUDIO_FOLDER";
	/**
	 * Holds a RingtoneManager TYPE_ constant. A missing extra reads as -1, which, like any other
	 * value, makes addSound return null.
	 */
	public static final String EXTRA_RINGTONE_TYPE = "os.useful.nostalgia.SetRingtoneService.RINGTONE_TYPE";
	/**
	 * Both broadcasts carry CATEGORY_DEFAULT and no extras, so receivers tell success from failure
	 * by the action alone.
	 */
	public static final String BROADCAST_RINGTONE_SET = "os.useful.nostalgia.SetRingtoneService.RINGTONE_SET";
	public static final String BROADCAST_ERROR = "os.useful.nostalgia.SetRingtoneService.ERROR";

	/**
	 * Connect and read timeout for remote sources, 30 seconds each.
	 */
	private static final int TIMEOUT_MILLIS = 30000;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ( intent==null )
			return;
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// -1 matches no type, so addSound returns null and ERROR follows.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
		Uri sound = null;
		try {
			if ( item!=null && item.uri!=null )
				sound = addSound(item, folder, type);
			// The default changes only once the copy is in the MediaStore; a null sound skips this
			// and reports ERROR.
			if ( sound!=null )
				RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
		} catch ( IOException e ) {
			// An I/O failure while opening, copying or inserting also ends as ERROR. On Q and
			// later, addSound has already deleted the half-written entry.
			sound = null;
		} catch ( RuntimeException e ) {
			// SecurityException without the settings or storage grant, IllegalArgumentException
			// or IllegalStateException from the MediaStore.
			sound = null;
		}
		// sound is non-null only when both the copy and the default change succeeded.
		Intent result = new Intent(sound!=null ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * @return the MediaStore uri of the copy, or null for an unknown type or a refused insert
	 */
	private Uri addSound(AudioItem item, String folder, int type) throws IOException {
		String directory;
		String kind;
		// Maps the type to the public folder and to the MediaStore flag column that marks the
		// entry as that kind of sound.
		switch ( type ) {
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				kind = MediaStore.Audio.AudioColumns.IS_RINGTONE;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				kind = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				kind = MediaStore.Audio.AudioColumns.IS_ALARM;
				break;
			default:
				return null;
		}
		// Remote items take the last path segment of their URL, so a URL whose path ends in
		// /tones/b.ogg gives b.ogg. Assets and local items take the file name of their path.
		String name = item.isRemote() ? Uri.parse(item.uri).getLastPathSegment() :
				new File(localPath(item.uri)).getName();
		// Without a name there is nothing to call the copy, so this aborts as an I/O error.
		if ( name==null || name.length()==0 )
			throw new IOException("No file name in " + item.uri);

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		if ( item.title!=null && item.title.length()>0 )
			values.put(MediaStore.MediaColumns.TITLE, item.title);
		// The text after the last dot picks the MIME type: b.OGG looks up ogg. With no dot,
		// lastIndexOf gives -1 and the whole name is looked up; an unknown extension leaves
		// MIME_TYPE unset.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
		if ( mimeType!=null )
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		// Sets the chosen flag column to true so the entry counts as that kind of sound.
		values.put(kind, true);

		ContentResolver resolver = getContentResolver();
		// The source is opened before either branch, so a source that cannot be opened fails
		// before any row or file exists. The finally closes it on every path.
		InputStream in = open(item, folder);
		try {
			// From Android 10 (Q) the copy goes through the MediaStore. Earlier versions write the
			// file directly and then register its path.
			if ( Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q ) {
				// The MediaStore makes the file under the shared folder; it stays hidden until
				// written.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				values.put(MediaStore.MediaColumns.IS_PENDING, 1);
				Uri sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// A refused insert yields null, which gives ERROR without an exception.
				if ( sound==null )
					return null;
				try {
					OutputStream out = resolver.openOutputStream(sound);
					if ( out==null )
						throw new IOException("Cannot write " + sound);
					copy(in, out);
				} catch ( IOException e ) {
					// Deletes the hidden entry so a failed copy leaves no empty sound behind, then
					// rethrows so ERROR is reported.
					resolver.delete(sound, null, null);
					throw e;
				}
				ContentValues written = new ContentValues();
				// Clearing IS_PENDING makes the written file visible.
				written.put(MediaStore.MediaColumns.IS_PENDING, 0);
				resolver.update(sound, written, null, null);
				return sound;
			} else {
				File directoryFile = Environment.getExternalStoragePublicDirectory(directory);
				// The result of mkdirs is ignored. If the folder cannot be made, the
				// FileOutputStream below throws and ERROR follows.
				directoryFile.mkdirs();
				File file = new File(directoryFile, name);
				// copy closes the output stream even when it fails. An existing file of the same
				// name is overwritten.
				copy(in, new FileOutputStream(file));
				String path = file.getAbsolutePath();
				values.put(MediaStore.MediaColumns.DATA, path);
				// getContentUriForPath picks the internal or external audio collection by where
				// the path lies.
				Uri collection = MediaStore.Audio.Media.getContentUriForPath(path);
				// A row left by an earlier copy to the same path is replaced.
				resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[]{ path });
				// The insert may return null when refused; addSound passes that on unchanged.
				return resolver.insert(collection, values);
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Chooses the source by the item's kind, checked in order: asset, then remote URL, then local
	 * path.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if ( item.isAsset() ) {
			// Assets sit under the playlist's folder when one is set, as the screen opens them.
			String path = item.uri;
			// A folder of tones and a uri of a4.ogg open tones/a4.ogg; a null or empty folder
			// leaves the uri as the asset path.
			if ( folder!=null && !"".equals(folder) )
				path = folder + "/" + path;
			return getAssets().open(path);
		}
		if ( item.isRemote() ) {
			URLConnection connection = new URL(item.uri).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			return connection.getInputStream();
		}
		// Anything neither asset nor remote is read from the file system; a file: uri is reduced
		// to its path first.
		return new FileInputStream(localPath(item.uri));
	}

	/**
	 * An asset name or a path as it is; a file: uri as its path.
	 */
	private static String localPath(String uri) {
		return uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri;
	}

	/**
	 * Streams in 8 KB chunks until end of input. It closes only out; in is left to the caller.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ( (n = in.read(buffer))!=-1 )
				out.write(buffer, 0, n);
		} finally {
			// Closing here flushes the file or MediaStore stream before the caller clears
			// IS_PENDING or inserts the row.
			out.close();
		}
	}
}
