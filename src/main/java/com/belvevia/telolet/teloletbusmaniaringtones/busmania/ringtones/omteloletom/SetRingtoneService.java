/*
 * Makes one track the phone's ringtone, notification sound or alarm sound, on IntentService's
 * worker thread, one request at a time. onHandleIntent refuses live streams and then calls
 * setSound. setSound removes any earlier MediaStore entry for the same target and copies the asset
 * or downloaded file into the public sound folder. It then registers the copy with the right sound
 * flags and sets it as the system default. finish reports the result twice: as a toast posted to
 * the main thread, and as a local broadcast with no extras.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the phone's ringtone, notification sound or alarm sound. Started with the
 * extras AUDIO_ITEM (the AudioItem), AUDIO_FOLDER (the playlist's asset folder) and RINGTONE_TYPE
 * (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM), it copies the track (the
 * asset folder/uri, or the file at its URL) to the public folder for that kind of sound, registers
 * the copy in MediaStore as that kind and makes it the default. It tells the user, and sends the
 * local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefixes the extra and action names so they cannot clash with those of other components.
     */
    private static final String PREFIX =
            "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.";
    static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onHandleIntent(Intent intent) {
        // The item extra is required; without it the live-stream check below fails with a
        // NullPointerException.
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type defaults to a ringtone; any value that is neither notification nor alarm
        // is handled as a ringtone throughout.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // kind names the sound in every message, for example "unable to set" together with the
        // alarm wording.
        String kind = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
        // Checked before any I/O, so a stream never creates an entry or file.
        if (item.type.isLiveStream()) {
            // A stream has no end, so there is nothing to copy
            finish(ERROR, getString(R.string.unable_to_set_live_stream, kind));
            return;
        }
        try {
            // SecurityException is caught as well as IOException, because the app may lack
            // permission to change the default sound.
            setSound(item, folder, type);
            finish(RINGTONE_SET, getString(R.string.sound_set_as, item.title, kind));
        } catch (IOException | SecurityException e) {
            // SecurityException: the app may not change the system settings
            e.printStackTrace();
            finish(ERROR, getString(R.string.unable_to_set_sound, kind));
        }
    }

    /**
     * Copies the track to external storage, registers the copy and makes it the default sound.
     */
    @SuppressWarnings("deprecation")
    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // Picks the public folder from the type, with the same ringtone fallback as in
        // onHandleIntent.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The copy keeps the track's file name; for example, an asset uri like sounds/bus.mp3
        // gives bus.mp3.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Guessed from the name's extension; null when the extension is unknown.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // Exactly one of the three sound flags is true, and the copy is never listed as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        File file = null;
        String selection;
        String[] selectionArgs;
        // From Android 10, the entry is found by folder and display name, and the file is written
        // through the entry's stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 MediaStore places the file (in the sound folder) and the copy is
            // written through it
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            selection = MediaStore.MediaColumns.RELATIVE_PATH + " = ? AND " + MediaStore.MediaColumns.DISPLAY_NAME + " = ?";
            selectionArgs = new String[]{directory + "/", name};
        } else {
            // Before Android 10, the entry is found by its absolute path, and the file is written
            // directly.
            file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            selection = MediaStore.MediaColumns.DATA + " = ?";
            selectionArgs = new String[]{file.getAbsolutePath()};
        }
        // The entry of an earlier copy goes first, so the sound is listed once
        Cursor earlier = resolver.query(table, new String[]{BaseColumns._ID}, selection, selectionArgs, null);
        if (earlier != null) {
            while (earlier.moveToNext()) {
                // Deletes by row id, one entry at a time.
                resolver.delete(ContentUris.withAppendedId(table, earlier.getLong(0)), null, null);
            }
            earlier.close();
        }

        // An asset opens under the playlist folder unless the folder is null or empty. Any other
        // track is downloaded from its URL, which is possible here because this runs off the main
        // thread.
        InputStream in = item.isAsset()
                ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream();
        Uri sound;
        try {
            // The Android 10 path inserts first and then copies into the new entry; a null insert
            // skips the copy and leads to the exception below.
            if (file == null) {
                sound = resolver.insert(table, values);
                if (sound != null) {
                    copy(in, resolver.openOutputStream(sound));
                }
            } else {
                // The file must exist before the insert, so that MediaStore registers a real file;
                // mkdirs' result is not checked.
                file.getParentFile().mkdirs();
                copy(in, new FileOutputStream(file));
                sound = resolver.insert(table, values);
            }
        } finally {
            // The input is always closed here, and copy always closes the output.
            in.close();
        }
        if (sound == null) {
            throw new IOException("MediaStore did not take " + name);
        }
        // Only a successfully registered copy is made the default for this type.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
    }

    /**
     * Closes only the output stream; the caller owns the input.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Tells the user (a toast needs the main thread) and the screens (a local broadcast).
     */
    private void finish(String action, final String message) {
        // Posted to the main looper because onHandleIntent runs on a worker thread, where a toast
        // cannot be shown.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
        Intent broadcast = new Intent(action);
        // Every category of a broadcast must appear in the receiver's filter, so receivers need
        // CATEGORY_DEFAULT in their filters to get these broadcasts.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
