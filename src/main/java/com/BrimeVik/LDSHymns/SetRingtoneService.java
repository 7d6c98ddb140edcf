/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the extras
 * and opens the track from the app's assets or from its URL. It has copy write the track into a
 * new media-store entry and makes that entry the default sound of the requested type. The
 * broadcast result starts as ERROR and becomes RINGTONE_SET only when an entry was inserted; any
 * IOException or RuntimeException on the way leaves ERROR.
 */
package com.BrimeVik.LDSHymns;

import android.app.IntentService;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound (AUDIO_ITEM, its playlist's
 * AUDIO_FOLDER, RINGTONE_TYPE): copies it to the shared folder of that kind of sound, registers it
 * in the media store and sets it; answers with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.BrimeVik.LDSHymns.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing RINGTONE_TYPE means the phone ringtone. Any value other than alarm or
		// notification also goes to the ringtones folder.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: Environment.DIRECTORY_RINGTONES;
		// The file name is the url's last path segment, e.g. "hymns/hymn_3.wav" gives
		// "hymn_3.wav". A url with no slash gives -1 + 1 = 0 and is used whole.
		String name = item.url.substring(item.url.lastIndexOf('/') + 1);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// The MIME type is looked up from the name's extension; an unknown extension gives null.
		values.put(MediaStore.MediaColumns.MIME_TYPE,
				MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
		String result = PREFIX + "ERROR";
		// Asset tracks are opened under the playlist folder when one is given, e.g. folder
		// "Audio382713" and url "a.wav" open "Audio382713/a.wav". Other tracks are read over the
		// network. try-with-resources closes the input on every path.
		try (InputStream in = item.isAsset() ? getAssets().open(folder != null ? folder + "/" + item.url : item.url)
				: new URL(item.url).openStream()) {
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// The media store makes the file; its folder tells which kind of sound it is.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri != null) {
					copy(in, getContentResolver().openOutputStream(uri));
				}
			} else {
				// Before Q the file is written straight into the public folder, and mkdirs creates
				// that folder on first use.
				File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				file.getParentFile().mkdirs();
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				// For the three known types exactly one of these flags is true; any other type
				// sets none.
				values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
				values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
				values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
			// A null uri means the media store gave no entry. The default sound is then left
			// unchanged and ERROR is sent.
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				result = PREFIX + "RINGTONE_SET";
			}
		} catch (IOException | RuntimeException e) {
			// answered with ERROR
		}
		// Sent on every path, so each intent gets exactly one answer. Because the intent carries
		// CATEGORY_DEFAULT, a receiver's filter must list that category to match.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
	}

	private static void copy(InputStream in, OutputStream to) throws IOException {
		// copy owns and closes the output stream but not the input, which the caller's try closes.
		try (OutputStream out = to) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
		}
	}
}
