/*
 * Drives SetRingtoneService as a screen would: an intent carrying the AudioItem, its asset folder
 * and a RingtoneManager type, handled synchronously, after which the main looper is idled so
 * toasts and local broadcasts arrive. The success test sets a bundled wav as each kind of sound.
 * It checks the copy in the matching external folder, the MediaStore flags, the default URI, the
 * toast and one RINGTONE_SET broadcast per call. The failure test checks that a missing asset or a
 * stream sets nothing and ends with an ERROR broadcast and a toast.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix of the service's action and extra names; broadcasts are recorded with it stripped,
     * e.g. "RINGTONE_SET".
     */
    private static final String P = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.SetRingtoneService.";
    private static final String FOLDER = "Audio111290/playlist_562981_495624_111290";

    private Context context;
    /**
     * Short action names of every broadcast received, in order.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        context = RuntimeEnvironment.getApplication();
        // The filter the screens register
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    /** Sends what the screens send, and runs the service's work. */
    private void set(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // onHandleIntent is called directly on the created service, so the work is done before set
        // returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bundledTrackBecomesTheDefaultRingtoneNotificationAndAlarmSound() throws Exception {
        AudioItem item = new AudioItem("tone_low.wav", "Tone low", "", AudioItem.TrackType.ASSET);
        byte[] tone;
        // Reference bytes that every copy must match exactly.
        try (InputStream in = context.getAssets().open(FOLDER + "/tone_low.wav")) {
            tone = in.readAllBytes();
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] names = {"ringtone", "notification sound", "alarm sound"};
        // One pass per kind (ringtone, notification, alarm), each checked in its own external
        // folder with only its own flag set.
        for (int i = 0; i < 3; i++) {
            set(item, types[i]);
            // The default for this type must point to a MediaStore entry whose DATA column is the
            // copied file's path.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            try (Cursor entry = context.getContentResolver().query(sound, null, null, null, null)) {
                entry.moveToFirst();
                File copy = new File(entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
                // Where MediaStore put it: the sound folder of external storage
                assertEquals(new File(Environment.getExternalStorageDirectory(), folders[i]), copy.getParentFile());
                assertArrayEquals(tone, Files.readAllBytes(copy.toPath()));
                for (int j = 0; j < 3; j++) {
                    // Exactly the current type's flag is 1; for the notification pass
                    // IS_NOTIFICATION is 1 while IS_RINGTONE and IS_ALARM are 0.
                    assertEquals(i == j ? 1 : 0, entry.getInt(entry.getColumnIndexOrThrow(flags[j])));
                }
            }
            assertEquals("Tone low is now your " + names[i] + ".", ShadowToast.getTextOfLatestToast());
        }
        // Set again, the sound is listed once
        set(item, RingtoneManager.TYPE_RINGTONE);
        // Four sets across three kinds leave three entries named tone_low.wav, so setting the
        // ringtone again reuses its entry instead of adding one.
        try (Cursor entries = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.MediaColumns.DISPLAY_NAME + " = ?", new String[]{"tone_low.wav"}, null)) {
            assertEquals(3, entries.getCount());
        }
        // Each of the four calls, the repeat included, broadcasts RINGTONE_SET.
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", broadcasts.toString());
    }

    @Test
    public void missingTrackOrLiveStreamIsNotSet() {
        set(new AudioItem("no_such_tone.wav", "Gone", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);
        // An asset absent from the folder fails with the general message.
        assertEquals("Unable to set the ringtone.", ShadowToast.getTextOfLatestToast());
        set(new AudioItem("http://127.0.0.1:9/;", "Radio", "", AudioItem.TrackType.STREAM), RingtoneManager.TYPE_ALARM);
        // A STREAM item is refused with a message naming the kind of sound asked for.
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
        assertEquals("[ERROR, ERROR]", broadcasts.toString());
        // Neither failure changes the defaults, which stay null in a fresh environment.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
