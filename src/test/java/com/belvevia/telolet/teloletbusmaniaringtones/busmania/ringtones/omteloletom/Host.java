/*
 * Test harness shared by the screen tests. Its constructor gives every media source a length of
 * TONE_MILLIS, mounts external storage, creates one AudioService, and registers that service's
 * binder so any bind to AudioService reaches it. settle() alternately drains the main looper and
 * the queue of started services, records each action, and sends each intent to the shared
 * AudioService, to an IntentService's onHandleIntent run in place, or to a new service's
 * startCommand. The UI helpers act first and then settle; close must run after every test.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part that Robolectric leaves to a test: one running AudioService that the screens
 * bind, the services they start run to their end (their actions kept in order), the media player
 * told the length of the bundled tones, and external storage mounted; and the ways a person uses
 * a screen that every screen test takes: open it, tap its rows and buttons, pick from a row's
 * long-press menu.
 */
class Host {

    /**
     * Fake length of every tone, in ms; tests idle this long to let one tone end.
     */
    static final int TONE_MILLIS = 2000;

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audio;
    final AudioService audioService;
    /**
     * Started-service actions in start order; Host never clears this list, so tests clear it
     * themselves.
     */
    final List<String> actions = new ArrayList<>();

    Host() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TONE_MILLIS, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        audio = Robolectric.buildService(AudioService.class).create();
        audioService = audio.get();
        // Any bindService to AudioService's component connects to this one binder, so the screens
        // and the tests share audioService.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    /** Runs the started services and the main looper until nothing is left to do. */
    void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Loops until no started service is left, so services started while handling another are
        // run in the same call.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            actions.add(started.getAction());
            Class<?> type = Class.forName(started.getComponent().getClassName());
            if (type == AudioService.class) {
                // AudioService commands go to the existing instance rather than a new one, so the
                // playback state stays in audioService.
                audioService.onStartCommand(started, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                Service service = Robolectric.buildService(type.asSubclass(Service.class), started).create().get();
                // onHandleIntent is protected, so it is called through reflection on the current
                // thread; the work is finished before settle goes on.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, started);
            } else {
                Robolectric.buildService(type.asSubclass(Service.class), started).create().startCommand(0, 1);
            }
            // Idled after each service so its main-thread results are delivered before the next
            // intent is handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts a screen (with its intent, or null) as Android does; its list loaded by its manager. */
    <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) throws Exception {
        // setup() runs create, start, postCreate, resume and visible; settle then runs the
        // services those steps started, such as the list's manager.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        settle();
        return controller;
    }

    <T extends Activity> ActivityController<T> open(Class<T> screen) throws Exception {
        return open(screen, null);
    }

    /** Ends the player service; forgets the tags a test gave data sources (ShadowMediaMetadataRetriever). */
    void close() {
        audio.destroy();
        DataSource.reset();
    }

    /** The screen's track list, laid out on a phone-sized screen so that its rows exist. */
    static RecyclerView list(Activity screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measured at exactly 480×800 and laid out; without this the recycler has no child views
        // and getChildAt returns null.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    /** Taps a row of the screen's list, and runs what the tap started. */
    void tapRow(Activity screen, int row) throws Exception {
        list(screen).getChildAt(row).performClick();
        settle();
    }

    /** Clicks a view of the screen, and runs what the click started. */
    void click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        settle();
    }

    /**
     * Picks the item of a row's long-press menu as the user does: the group names the job
     * (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info), the item id the row.
     */
    static boolean selectContextItem(Activity screen, int group, int row) {
        // The menu item's id carries the row and its group id carries the job, handed straight to
        // onContextItemSelected without a real context menu; the screen's answer is returned.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return screen.onContextItemSelected(item);
    }

    /** Picks a row's long-press menu item (as selectContextItem), and runs what it started. */
    void contextMenu(Activity screen, int group, int row) throws Exception {
        selectContextItem(screen, group, row);
        settle();
    }

    /** The app may write system settings (a ringtone) or not, by the AppOps mode. */
    void allowWriteSettings(int mode) {
        // Sets the write-settings AppOps mode for this app's uid and package: MODE_ALLOWED permits
        // the writes, MODE_ERRORED refuses them.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }
}
