/*
 * Each test opens Audio111290 through Host in Robolectric and drives it with clicks, menu items,
 * context menu entries and simulated time. It then checks views, dialogs, toasts and Host's audio
 * service. Tests that need extra tracks first write a saved playlist file; it holds the screen's
 * three tones and then the extra tracks, which become rows 3 onward. Track info fetches wait in a
 * paused executor until they are run, so the progress dialog and its cancellation can be seen
 * between request and result. tearDown closes Host and stops the status server only when a test
 * started one.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import static com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.TrackInfoHarness.holdFetches;
import static com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.TrackInfoHarness.runHeldFetches;
import static com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.TrackInfoHarness.visibleInfoText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.ColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Audio111290's own ways, past what AudioScreensTest runs on every screen: the icons and tints of
 * its mode indicators, the time that blinks while paused, the next track at a track's end by the
 * modes, its track info path (cancel, empty, failed and found fetches) and its refusals to set a
 * sound.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio111290Test {

    private Host host;
    /**
     * Kept so that a test can pause, stop and destroy the screen before opening a fresh instance.
     */
    private ActivityController<Audio111290> controller;
    private Audio111290 activity;
    private String[] titles;
    private String[] descriptions;
    /** A SHOUTcast server on loopback, for a stream's status page. */
    private TrackInfoHarness.StatusServer server;

    @Before
    public void setUp() {
        host = new Host();
        // Read from the same arrays the screen lists, so the expected texts follow the resources.
        titles = host.app.getResources().getStringArray(R.array.Audio111290_track_titles);
        descriptions = host.app.getResources().getStringArray(R.array.Audio111290_track_descriptions);
    }

    @After
    public void tearDown() {
        host.close();
        if (server != null) {
            server.stop();
        }
    }

    /** The list saved by an earlier run, with the screen's tones and these tracks after them. */
    private void saveListWith(String[] uris, String[] names, String[] texts, String[] types) throws Exception {
        // The builder lists the screen's own tracks from its arrays first, and addTracks appends
        // the given ones after them.
        Playlist list = new Playlist.PlaylistBuilder("Audio111290/playlist_562981_495624_111290", null)
                .fromResources(host.app, R.array.Audio111290_track_files, R.array.Audio111290_track_titles,
                        R.array.Audio111290_track_descriptions, R.array.Audio111290_track_types)
                .addTracks(uris, names, texts, types).build();
        // Written under the same file name that the playlist manager loads and saves in its own
        // test.
        new Playlist.PlaylistStore(list).save(host.app, "Audio111290_playlist.json");
    }

    private void open() throws Exception {
        // Each call builds a new activity and replaces the field, so the helpers always act on the
        // newest screen.
        controller = host.open(Audio111290.class);
        activity = controller.get();
    }

    private void tapRow(int row) throws Exception {
        host.tapRow(activity, row);
    }

    private void click(int id) throws Exception {
        host.click(activity, id);
    }

    private void menu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        host.settle();
    }

    private void contextMenu(int group, int row) throws Exception {
        host.contextMenu(activity, group, row);
    }

    /**
     * Advances the main looper's clock by millis and runs the posts that fall due in that span,
     * which drives the blinking and the end of a tone.
     */
    private void pass(int millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private String shown(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Compares the resource the drawable was created from, as Robolectric records it, and the
     * indicator's colour filter, using equals.
     */
    private static void assertIcon(int drawable, ColorFilter tint, ImageView indicator) {
        assertEquals(drawable, shadowOf(indicator.getDrawable()).getCreatedFromResId());
        assertEquals(tint, indicator.getColorFilter());
    }

    @Test
    public void modeIndicatorsShowTheModeAndTheTimeBlinksWhilePaused() throws Exception {
        open();
        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        // The active tint is taken from the play button and the inactive one from shuffle while
        // both modes start off. The not-equal check makes sure the tint asserts below can tell the
        // two apart.
        ColorFilter active = ((ImageView) activity.findViewById(R.id.play)).getColorFilter();
        ColorFilter inactive = shuffle.getColorFilter();
        assertNotEquals(active, inactive);
        assertIcon(R.drawable.ic_shuffle_black_24dp, inactive, shuffle);
        assertIcon(R.drawable.ic_repeat_black_24dp, inactive, repeat);
        // A click on shuffle keeps its icon and turns it active. Clicks on repeat go from off to
        // repeat-one (its own icon), then to repeat-all (the plain icon, still active).
        click(R.id.indicator_shuffle);
        assertIcon(R.drawable.ic_shuffle_black_24dp, active, shuffle);
        click(R.id.indicator_repeat);
        assertIcon(R.drawable.ic_repeat_one_black_24dp, active, repeat);
        click(R.id.indicator_repeat);
        assertIcon(R.drawable.ic_repeat_black_24dp, active, repeat);
        // The menu items set a mode directly; choosing single from all shows the repeat-one icon
        // again.
        menu(R.id.repeat_mode_single);
        assertIcon(R.drawable.ic_repeat_one_black_24dp, active, repeat);
        menu(R.id.repeat_mode_off);
        menu(R.id.shuffle_mode_off);
        assertIcon(R.drawable.ic_repeat_black_24dp, inactive, repeat);
        assertIcon(R.drawable.ic_shuffle_black_24dp, inactive, shuffle);

        // Paused, the time shows and hides every half second
        tapRow(0);
        // With the first track paused, the time is visible at once, hidden after 500 ms and
        // visible again after 1000 ms.
        click(R.id.pause);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        pass(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        pass(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        // So it does when the screen is opened again on the paused track, until it plays
        controller.pause().stop().destroy();
        open();
        pass(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        // Once play resumes, the time stays visible across a full half second, so the blinking has
        // stopped.
        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        pass(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void atATracksEndTheNextOneFollowsTheRepeatAndShuffleModes() throws Exception {
        open();
        String noTrack = host.app.getString(R.string.no_track);
        // Repeat off: the last track ends the playback
        tapRow(2);
        pass(Host.TONE_MILLIS);
        assertTrue(host.audioService.isStopped());
        assertEquals(noTrack, shown(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Repeat all: the list starts over
        menu(R.id.repeat_mode_all);
        // With repeat all, the end of the last track starts row 0.
        tapRow(2);
        pass(Host.TONE_MILLIS);
        assertTrue(host.audioService.isPlaying());
        assertEquals(titles[0], shown(R.id.track_title));
        // Shuffle turned on at the middle track, repeat off: each other track once, then the end
        menu(R.id.repeat_mode_off);
        tapRow(1);
        // Shuffle is turned on while the middle track plays and repeat is off. The two tracks that
        // follow must be rows 0 and 2 in either order, so they are compared as sets; the third end
        // stops playback.
        click(R.id.indicator_shuffle);
        pass(Host.TONE_MILLIS);
        String second = shown(R.id.track_title);
        // The shown title must match the service's current item, so the screen follows the
        // service.
        assertEquals(host.audioService.getCurrentItem().title, second);
        pass(Host.TONE_MILLIS);
        String third = shown(R.id.track_title);
        assertEquals(new HashSet<>(Arrays.asList(titles[0], titles[2])), new HashSet<>(Arrays.asList(second, third)));
        pass(Host.TONE_MILLIS);
        assertTrue(host.audioService.isStopped());
        assertEquals(noTrack, shown(R.id.track_title));
    }

    /** Runs the waiting info fetches; the info dialog that then shows. */
    private AlertDialog info(PausedExecutorService fetches) {
        // The cast fails if the newest dialog is not an AlertDialog, for example when it is still
        // the progress dialog.
        runHeldFetches(fetches);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the button click posts before the dialog is dropped.
        shadowOf(Looper.getMainLooper()).idle();
        // Android prepares a managed dialog on every showDialog; Robolectric only when it creates one
        activity.removeDialog(2);
    }

    @Test
    public void trackInfoCanBeCancelledAndShowsWhatItsFetchFound() throws Exception {
        // Held before the screen opens, so every fetch it starts waits until runHeldFetches.
        PausedExecutorService fetches = holdFetches();
        // The server's song title holds an escaped ampersand, which must show unescaped below. Its
        // counters show up at the status assert as 3 current, 2 unique, 10 peak, 100 max and 128
        // kbps.
        server = new TrackInfoHarness.StatusServer("Horn &amp; Bus");
        // These tracks land on rows 3, 4 and 5: a stream on the loopback server, a stream whose
        // uri is no URL, and an asset that is not bundled.
        saveListWith(
                new String[] {server.uri(";stream.mp3"), "radio-without-url", "missing.wav"},
                new String[] {"Bus Radio", "Quiet Radio", "Lost horn"},
                new String[] {"Live horns", "No status page", "Not bundled"},
                new String[] {"STREAM", "STREAM", "ASSET"});
        open();

        // Cancelled while it fetches: no info follows
        contextMenu(6, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // The cancel is handled before the held fetch finishes. No info dialog follows, the latest
        // dialog is still the progress one, and currentTask is cleared.
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        runHeldFetches(fetches);
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertNull(activity.currentTask);

        // A bundled tone: nothing but its title and description
        contextMenu(6, 0);
        AlertDialog dialog = info(fetches);
        assertEquals(titles[0], visibleInfoText(R.id.title_text));
        assertEquals(descriptions[0], visibleInfoText(R.id.description_text));
        // A bundled tone shows no artist, year or stream status.
        assertNull(visibleInfoText(R.id.artist_text));
        assertNull(visibleInfoText(R.id.year_text));
        assertNull(visibleInfoText(R.id.shoutcast_text));
        ok(dialog);
        // A bundled tone that is not there: the same, with no fetch
        contextMenu(6, 5);
        dialog = info(fetches);
        assertEquals("Lost horn", visibleInfoText(R.id.title_text));
        assertEquals("Not bundled", visibleInfoText(R.id.description_text));
        ok(dialog);

        // A stream: its song under the title, its status
        contextMenu(6, 3);
        dialog = info(fetches);
        // The stream's song follows its title after a blank line, with the entity unescaped by the
        // task's HTML parse.
        assertEquals("Bus Radio\n\nHorn & Bus", visibleInfoText(R.id.title_text));
        // One status line each, in order: online, current with unique listeners, peak, max and
        // bitrate.
        assertEquals(activity.getString(R.string.metadata_status_online) + "\n"
                + activity.getString(R.string.metadata_current_listeners, 3, 2) + "\n"
                + activity.getString(R.string.metadata_peak_listeners, 10) + "\n"
                + activity.getString(R.string.metadata_max_listeners, 100) + "\n"
                + activity.getString(R.string.metadata_bitrate, 128), visibleInfoText(R.id.shoutcast_text));
        ok(dialog);
        // A stream without status page: title and description, and it is not asked again
        contextMenu(6, 4);
        dialog = info(fetches);
        assertEquals("Quiet Radio", visibleInfoText(R.id.title_text));
        assertEquals("No status page", visibleInfoText(R.id.description_text));
        assertNull(visibleInfoText(R.id.shoutcast_text));
        ok(dialog);
        contextMenu(6, 4);
        assertFalse(fetches.hasQueuedTasks());
        info(fetches);
        assertEquals("Quiet Radio", visibleInfoText(R.id.title_text));
    }

    @Test
    public void refusesALiveStreamNoStorageAndARingtoneWithoutPhoneService() throws Exception {
        // A single stream, which is row 3 after the three tones.
        saveListWith(new String[] {"http://127.0.0.1:9/;stream.mp3"}, new String[] {"Bus Radio"},
                new String[] {"Live horns"}, new String[] {"STREAM"});
        open();
        // Write-settings and storage access are granted first, so that only the condition under
        // test can block setting a sound.
        host.allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Groups 1, 2 and 3 set the ringtone, the notification sound and the alarm sound, as the
        // toast texts show.
        contextMenu(1, 3);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        // With external storage unmounted, a bundled tone is refused as a notification sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextMenu(2, 0);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With no phone radio, a ringtone is refused with the Wi-Fi message; the checks below
        // confirm that no earlier refusal set a default.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        contextMenu(1, 0);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
        // Without phone service an alarm sound is still set
        contextMenu(3, 0);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }
}
