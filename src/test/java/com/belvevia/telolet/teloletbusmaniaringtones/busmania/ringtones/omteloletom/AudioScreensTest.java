/*
 * Runs every screen class in MainActivity.SCREENS through the same user-level scenarios, one
 * parameterized Robolectric run per screen. Each test gets a fresh Host whose single AudioService
 * is the one the screen binds, and whose helpers act on the screen and then run whatever services
 * the action started. The screen's simple name is used to find its resources and its manager's
 * preferences and files by naming convention. Assertions read the screen's views, the shared
 * AudioService, the manager's status, recorded service actions and started intents.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import static com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.TrackInfoHarness.holdFetches;
import static com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.TrackInfoHarness.infoText;
import static com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.TrackInfoHarness.runHeldFetches;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The jobs every audio screen offers, run on each screen of the main screen's list as a person
 * uses it: its own buttons, rows, menus and context menu.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {

    /**
     * Each row is {screen class, simple name}; "{1}" labels each run by the simple name, and both
     * values reach the constructor in that order.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (Class<?> screen : MainActivity.SCREENS) {
            screens.add(new Object[] {screen, screen.getSimpleName()});
        }
        return screens;
    }

    private final Class<? extends Activity> screen;
    private final String name;
    /**
     * Created in setUp and closed in tearDown, so the player service and the data-source tags
     * never carry over from one test to the next.
     */
    private Host host;
    /**
     * Replaced by every open; a test that rebuilds the screen by hand must reassign both this and
     * activity, as the rotation test does.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    /**
     * The screen's track titles, indexed like the list rows, so titles[1] is the title expected in
     * row 1.
     */
    private String[] titles;

    public AudioScreensTest(Class<? extends Activity> screen, String name) {
        this.screen = screen;
        this.name = name;
    }

    @Before
    public void setUp() {
        host = new Host();
        // The array is found by the name "<simpleName>_track_titles" at runtime; getIdentifier
        // returns 0 when it is missing and getStringArray then throws, so every screen in SCREENS
        // needs such an array.
        titles = host.app.getResources().getStringArray(
                host.app.getResources().getIdentifier(name + "_track_titles", "array", host.app.getPackageName()));
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void open(Intent intent) throws Exception {
        controller = host.open(screen, intent);
        activity = controller.get();
    }

    private void close() {
        // Takes the screen down the way leaving it would, while the Host and its AudioService stay
        // alive, so a later open in the same test finds the same player state.
        controller.pause().stop().destroy();
    }

    private RecyclerView list() {
        // Goes through Host.list, which measures and lays out the recycler so that getChildAt(row)
        // returns a real row.
        return Host.list(activity);
    }

    private String status() {
        // STATUS is read from the manager's private preferences file
        // "<package>.<simpleName>.PlaylistManager"; it is null if the manager never wrote it.
        return host.app.getSharedPreferences(host.app.getPackageName() + "." + name + ".PlaylistManager",
                Context.MODE_PRIVATE).getString("STATUS", null);
    }

    private void click(int id) throws Exception {
        host.click(activity, id);
    }

    private String shown(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void contextMenu(int group, int row) throws Exception {
        host.contextMenu(activity, group, row);
    }

    private String sharedText() {
        // getNextStartedActivity consumes the intent it returns. A share may arrive wrapped in a
        // chooser, so the inner intent is unwrapped before its action and text are checked.
        Intent send = shadowOf(activity).getNextStartedActivity();
        if (Intent.ACTION_CHOOSER.equals(send.getAction())) {
            send = send.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listsItsTracksThroughItsManagerAndLoadsThemBackOnTheNextOpen() throws Exception {
        // The first open has no saved list, so the list is built and saved (status SAVED, file
        // "<name>_playlist.json"). The second open must LOAD that file without EXPAND, and the
        // refresh item then forces an EXPAND.
        open(null);
        RecyclerView recycler = list();
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        assertEquals(titles[1], ((TextView) recycler.getChildAt(1).findViewById(R.id.audio_row_title)).getText().toString());
        assertEquals("SAVED", status());
        assertTrue(new File(host.app.getFilesDir(), name + "_playlist.json").exists());
        close();

        // Cleared so that only the actions started by the second open are checked.
        host.actions.clear();
        open(null);
        assertEquals(titles.length, list().getAdapter().getItemCount());
        // Each manager action is this prefix plus a verb; host.actions holds every started-service
        // action that settle ran.
        String manager = host.app.getPackageName() + "." + name + ".PlaylistManager.action.";
        assertTrue(host.actions.toString(), host.actions.contains(manager + "LOAD"));
        assertFalse(host.actions.toString(), host.actions.contains(manager + "EXPAND"));

        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.settle();
        assertTrue(host.actions.toString(), host.actions.contains(manager + "EXPAND"));
        assertEquals("SAVED", status());
        assertEquals(titles.length, list().getAdapter().getItemCount());
    }

    @Test
    public void playsTheTappedRowAndFollowsItsControls() throws Exception {
        // Next and prev step through rows in list order here, 1 → 2 → 1, because shuffle is still
        // off.
        open(null);
        host.tapRow(activity, 1);
        // This is the same object the screen's buttons drive, so its state reflects each click
        // once settle has run.
        AudioService player = host.audioService;
        assertTrue(player.isPlaying());
        assertEquals(titles[1], player.getCurrentItem().title);
        assertEquals(titles[1], shown(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(titles[1], player.getCurrentItem().title);

        click(R.id.next);
        assertEquals(titles[2], player.getCurrentItem().title);
        assertEquals(titles[2], shown(R.id.track_title));
        click(R.id.prev);
        assertEquals(titles[1], player.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        // Replays a drag in the order the framework calls the listener: start, a user change to
        // 1500 ms, then stop. settle delivers the seek, and 1500 ms is shown as "0:01".
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(1500);
        drag.onProgressChanged(seekBar, 1500, true);
        drag.onStopTrackingTouch(seekBar);
        host.settle();
        assertEquals(1500, player.getPosition());
        assertEquals("0:01", shown(R.id.time_current));

        // The first repeat tap means repeat the current song. Idling TONE_MILLIS, the fake length
        // of every tone, lets track 1 finish, and it must start again rather than move on.
        click(R.id.indicator_repeat);
        assertEquals(host.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TONE_MILLIS));
        host.settle();
        assertEquals(titles[1], player.getCurrentItem().title);
        assertTrue(player.isPlaying());

        click(R.id.indicator_repeat);
        assertEquals(host.app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals(host.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, player.getPlaylistMode());

        // Stop comes from the options menu, not a button, and afterwards the title falls back to
        // the no_track string.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(player.isStopped());
        assertEquals(host.app.getString(R.string.no_track), shown(R.id.track_title));
    }

    @Test
    public void modesAndPlayingTrackSurviveARestart() throws Exception {
        // Shuffle and repeat-all are set from the menu before row 2 plays. close() only destroys
        // the screen, so the reopened screen must show what the still-living AudioService holds.
        open(null);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        host.tapRow(activity, 2);
        close();

        open(null);
        assertEquals(titles[2], shown(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, host.audioService.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
    }

    @Test
    public void leavingTheScreenReleasesThePlayerAndStopsTheTimeBlink() throws Exception {
        // Left before the player service has connected
        controller = Robolectric.buildActivity(screen).create().start();
        controller.stop().destroy();
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());

        // Left while a track is paused (the time blinks twice a second)
        open(null);
        host.tapRow(activity, 1);
        click(R.id.pause);
        View time = activity.findViewById(R.id.time_current);
        close();
        // Visibility is captured after the screen is gone; idling 500 ms would flip it once if the
        // blink were still scheduled.
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(shown, time.getVisibility());
    }

    @Test
    public void autoPlaysTheTrackItIsStartedWith() throws Exception {
        // The "AutoPlayTrack" extra of 2 must start row 2 with no tap.
        open(new Intent(host.app, screen).putExtra("AutoPlayTrack", 2));
        assertTrue(host.audioService.isPlaying());
        assertEquals(titles[2], host.audioService.getCurrentItem().title);
    }

    @Test
    public void showsTrackInfoAndSharesTracks() throws Exception {
        open(null);
        // Group 6 asks for row 0's track info. The dialog may appear only after off-main-thread
        // work, so the loop polls up to 200 times, every 10 ms (about 2 s in all), idling the main
        // looper until a showing dialog with a title_text view appears.
        contextMenu(6, 0);
        Dialog info = null;
        for (int i = 0; i < 200 && info == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest.isShowing() && latest.findViewById(R.id.title_text) != null) {
                info = latest;
            }
        }
        assertNotNull(info);
        assertEquals(titles[0], infoText(R.id.title_text));

        // Group 4 shares row 1 from its long-press menu; the menu share item then shares the
        // playing row 0 with the listening_to text.
        contextMenu(4, 1);
        assertTrue(sharedText().contains(titles[1]));
        host.tapRow(activity, 0);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(host.app.getString(R.string.listening_to, titles[0]), sharedText());
    }

    @Test
    public void trackInfoAskedJustBeforeARotationStillShowsAfterIt() throws Exception {
        open(null);
        // holdFetches returns a paused executor, so the info fetch for row 2 is queued but does
        // not run until runHeldFetches.
        PausedExecutorService held = holdFetches();
        contextMenu(6, 2);
        Bundle saved = new Bundle();
        // The screen is saved and destroyed with the fetch still pending, then rebuilt from the
        // same bundle in the framework's order: create, start, restoreInstanceState, then
        // postCreate, resume and visible.
        controller.saveInstanceState(saved).pause().stop().destroy();
        controller = Robolectric.buildActivity(screen).create(saved).start().restoreInstanceState(saved);
        activity = controller.get();
        // The framework's restore of the showing progress dialog (3), before the list is back
        // (Robolectric keeps its own dialog list and restores none)
        activity.showDialog(3);
        controller.postCreate(saved).resume().visible();
        host.settle();
        // The held fetch is released only after the new screen has settled, so its result has to
        // reach the rebuilt screen's dialog.
        runHeldFetches(held);
        assertEquals(titles[2], infoText(R.id.title_text));
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSoundOnceAllowed() throws Exception {
        open(null);
        // Not yet allowed to write settings: confirm, then the system's settings screen
        host.allowWriteSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(1, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        host.allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // Then the storage permission: refused, nothing is set
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(storage[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        // The permission answer is delivered by calling the screen with the request code it used,
        // and the denial must leave the default ringtone unset.
        activity.onRequestPermissionsResult(code, storage, new int[] {PackageManager.PERMISSION_DENIED});
        host.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

        // With storage granted and write-settings still allowed, groups 1, 2 and 3 each set their
        // sound at once, for rows 0, 1 and 2, with no dialog.
        shadowOf(host.app).grantPermissions(storage);
        contextMenu(1, 0);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        contextMenu(2, 1);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
        contextMenu(3, 2);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }
}
