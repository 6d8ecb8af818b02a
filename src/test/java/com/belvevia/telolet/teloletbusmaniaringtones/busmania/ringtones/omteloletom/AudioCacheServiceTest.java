/*
 * Exercises AudioCacheService end to end under Robolectric. Tests send it intents built by
 * start(), or call the service object reached through its binder. They then run by hand, with the
 * intents Robolectric recorded, the IntentServices it asked to start: FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. Downloads hit a JDK HttpServer on
 * loopback that returns the current body, labelling .html paths as HTML and every other path as
 * audio. Every local broadcast from the service and the downloader is logged in events as a short
 * name plus any status, so tests can check the order. AsyncTasks run inline, and tearDown destroys
 * each service and clears the registered cache maps.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioCacheService driven with its own intents and bound calls; the services it starts are run
 * with the intents it recorded, downloading from an HTTP server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by the actions, extras and broadcast names; the recorder strips it to keep
     * event names short.
     */
    private static final String P = "com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.";
    /**
     * Every cache map name a test may register; tearDown passes each to registerCacheMap with null
     * after every test.
     */
    private static final String[] FILES = {"audio_cache.dat", "Audio111290_cache.dat", "a.dat", "b.dat"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private HttpServer server;
    /**
     * Volatile because the server thread reads it while the test thread may change it between
     * downloads.
     */
    private volatile String body = "first body";
    /**
     * The Accept header of the latest request, written on the server thread and read by the test.
     */
    private volatile String accept;
    private ServiceController<AudioCacheService> controller;
    /**
     * Every controller bind() made, so tearDown can destroy them all even after controller points
     * at a newer one.
     */
    private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(P + "extra.STATUS");
            // For example, the action P + "AudioCache.broadcast.STATUS_CHANGE" with status QUEUED
            // is logged as "AudioCache.STATUS_CHANGE QUEUED".
            events.add(intent.getAction().substring(P.length()).replace(".broadcast", "")
                    + (status != null ? " " + status : ""));
        }
    };

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run on the calling thread, so their work is done when the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 picks a free port, read back in url(); a backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Kept so a test can check what the downloader says it accepts.
            accept = exchange.getRequestHeaders().getFirst("Accept");
            byte[] bytes = body.getBytes(UTF_8);
            // Paths ending in .html get an HTML type, which unacceptableTypeIsAnError relies on;
            // every other path is served as audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type",
                    exchange.getRequestURI().getPath().endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A positive length is given up front, so the body is sent with a fixed Content-Length
            // rather than chunked.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // A broadcast carrying CATEGORY_DEFAULT matches only if the filter lists it, since every
        // intent category must be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : asList("STATUS_CHANGE", "ERROR", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "LOADED", "CANCELLED", "SAVED"))
            filter.addAction(P + "AudioCache.broadcast." + name);
        for (String name : asList("DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"))
            filter.addAction(P + "FileDownloader.broadcast." + name);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    /** LocalBroadcastManager outlives the test: its receivers go with it. */
    @After
    public void tearDown() {
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Services are destroyed after the receiver is gone, so broadcasts sent while they stop
        // are not logged.
        for (ServiceController<AudioCacheService> c : controllers) c.destroy();
        for (String name : FILES) AudioCacheService.registerCacheMap(name, null);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A new AudioCacheService, as an activity gets it through the ServiceBinder. */
    private AudioCacheService bind() {
        // Each call makes a new service and replaces controller; start() always sends its intent
        // to the latest one.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        // The service object is taken from the ServiceBinder's serviceReference, as returned from
        // onBind.
        return (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent())).serviceReference.get();
    }

    private void start(String action, Object... extras) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        // extras alternate name and value; a value that is neither Boolean nor PendingIntent is
        // cast to String, so an odd count or another type throws.
        for (int i = 0; i < extras.length; i += 2) {
            String name = P + "extra." + extras[i];
            if (extras[i + 1] instanceof Boolean) intent.putExtra(name, (Boolean) extras[i + 1]);
            else if (extras[i + 1] instanceof PendingIntent) intent.putExtra(name, (PendingIntent) extras[i + 1]);
            else intent.putExtra(name, (String) extras[i + 1]);
        }
        // Delivered with startId 1 each time; idle() then runs any main-looper work the command
        // queued.
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the next service of that class the app started (skipping others) with its intent. */
    private void run(Class<? extends IntentService> type) throws Exception {
        Intent intent;
        // Started services are taken in order and those of another class are dropped; if none
        // matches, the null intent makes the loop throw.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!type.getName().equals(intent.getComponent().getClassName()));
        IntentService service = Robolectric.buildService(type, intent).create().get();
        // onHandleIntent is called through reflection on the test thread, which reaches it
        // whatever its access, rather than through the service's own worker.
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        idle();
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), UTF_8);
    }

    private boolean autoplaySent() {
        // True once any broadcast with the test's autoplay action has gone through the app.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if ("test.AUTOPLAY".equals(intent.getAction())) return true;
        return false;
    }

    private PendingIntent autoplay() {
        // The PendingIntent handed to the service for autoplay; firing it shows up here as a
        // test.AUTOPLAY broadcast.
        return PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
    }

    @Test
    public void downloadsWithAutoplayThenDeletes() throws Exception {
        AudioCacheService service = bind();
        String horn = url("/horn.mp3");
        // START and SET_ITEM are sent with no extras before the download.
        start("START");
        start("SET_ITEM");
        start("DOWNLOAD", "FROM_URI", horn, "AUTOPLAY", true, "AUTOPLAY_INTENT", autoplay());
        // Runs the FileDownloader that the DOWNLOAD command started.
        run(FileDownloader.class);

        assertEquals("audio/*", accept);
        // Expected order: the service queues, the downloader reports start, progress and end, then
        // the service moves to DOWNLOADING and DOWNLOADED.
        assertEquals(asList("AudioCache.STATUS_CHANGE QUEUED", "FileDownloader.DOWNLOADING",
                "FileDownloader.PROGRESS", "FileDownloader.DOWNLOADED", "AudioCache.STATUS_CHANGE DOWNLOADING",
                "AudioCache.DOWNLOADING", "AudioCache.STATUS_CHANGE DOWNLOADED", "AudioCache.DOWNLOADED"), events);
        String path = service.getPath(horn);
        assertTrue(service.isCached(horn));
        assertEquals("first body", read(path));
        // getPath gives the same path for the item's fileName as for its URL.
        assertEquals(path, service.getPath(service.getItem(horn).fileName));
        assertTrue(autoplaySent());

        // Deleting removes both the file and the cache entry, and DELETED is the last event.
        start("DELETE", "FROM_URI", horn);
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(horn));
        assertEquals("AudioCache.DELETED", events.get(events.size() - 1));
    }

    @Test
    public void savesTheMapAndLoadsItBack() throws Exception {
        AudioCacheService service = bind();
        // Choosing a file name is followed by running the AudioCacheLoader it started.
        service.switchFilename("audio_cache.dat");
        run(AudioCacheLoader.class);
        String horn = url("/horn.mp3");
        service.download(horn);
        run(FileDownloader.class);
        // The last download done saves the current map.
        run(AudioCacheSaver.class);
        assertTrue(events.contains("AudioCache.SAVED"));
        // Nothing changed since the save, so ONLY_IF_CHANGED starts no saver.
        start("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertNull(shadowOf(app).getNextStartedService());
        // Removed from the list before destroying it, so tearDown does not destroy it a second
        // time.
        controllers.remove(controller);
        controller.destroy();

        // With the registered map cleared, the new service can get the entry only from the saved
        // file.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        service = bind();
        start("LOAD_CACHE", "FILENAME", "audio_cache.dat");
        run(AudioCacheLoader.class);
        service.switchFilename("audio_cache.dat");
        // The entry and its DOWNLOADED state come back, and the file still holds the first body.
        assertTrue(service.isCached(horn));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(horn).state);
        assertEquals("first body", read(service.getPath(horn)));
    }

    @Test
    public void entriesFromBeforeTheFirstFileStayInIt() throws Exception {
        AudioCacheService service = bind();
        String horn = url("/horn.mp3");
        // Downloaded before any cache file is chosen; after switching to audio_cache.dat and
        // loading, the entry is still cached.
        service.download(horn);
        run(FileDownloader.class);
        service.switchFilename("audio_cache.dat");
        run(AudioCacheLoader.class);
        assertTrue(service.isCached(horn));
    }

    @Test
    public void mergeFoldsInTheOldFileAndDeletesIt() throws Exception {
        String queued = url("/queued.mp3");
        String both = url("/both.mp3");
        // A hand-built map for the old file: queued is only queued, while both has a downloaded
        // copy at old_both.mp3.
        AudioCacheMap old = new AudioCacheMap(null);
        old.updateStatus(queued, CacheItem.CacheState.QUEUED);
        new File(old.getDirectory()).mkdirs();
        File oldCopy = new File(old.getDirectory(), "old_both.mp3");
        Files.write(oldCopy.toPath(), "old".getBytes(UTF_8));
        old.setPath(both, oldCopy.getPath());
        old.setDownloaded(both, true);
        // Written under the app's files directory with the same name mergeAndDelete is given
        // below.
        File oldFile = app.getFileStreamPath("Audio111290_cache.dat");
        old.write(oldFile);

        AudioCacheService service = bind();
        service.switchFilename("audio_cache.dat");
        run(AudioCacheLoader.class);
        // The current map also has both, as READY, so the two maps clash on that entry.
        service.updateStatus(both, CacheItem.CacheState.READY);
        service.mergeAndDelete("Audio111290_cache.dat");
        run(AudioCacheLoader.class);

        // The entry found only in the old map is merged in with its QUEUED state.
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(queued).state);
        // The current map's entry wins; the old entry's file goes.
        assertFalse(service.isCached(both));
        assertFalse(oldCopy.exists());
        assertTrue(events.contains("AudioCache.DELETED"));
        assertFalse(oldFile.exists());
        // With the old file gone, a second merge starts no service.
        service.mergeAndDelete("Audio111290_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileGoesToTheUpdater() throws Exception {
        AudioCacheService service = bind();
        service.switchFilename("a.dat");
        String horn = url("/horn.mp3");
        // Enqueued with autoplay while a.dat is current; the file is switched to b.dat before the
        // download runs.
        service.enqueueDownload(horn, false, true, autoplay());
        service.switchFilename("b.dat");
        run(FileDownloader.class);
        // After the download alone, autoplay has not fired; it fires only once AudioCacheUpdater
        // has written the entry into a.dat.
        assertFalse(autoplaySent());
        run(AudioCacheUpdater.class);

        assertTrue(AudioCacheMap.read(app.getFileStreamPath("a.dat")).isCached(horn));
        // The entry never appears in b.dat's map.
        assertFalse(service.hasEntry(horn));
        assertTrue(autoplaySent());
        assertEquals("AudioCache.DOWNLOADED", events.get(events.size() - 1));
    }

    @Test
    public void unacceptableTypeIsAnError() throws Exception {
        AudioCacheService service = bind();
        String page = url("/page.html");
        // page.html is served as HTML, so the download ends in an ERROR state and leaves no file.
        service.download(page);
        run(FileDownloader.class);
        assertTrue(events.contains("FileDownloader.ERROR"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(page).state);
        assertFalse(new File(service.getPath(page)).exists());

        // A failed download for the cache file switched away from no longer counts as running
        service.switchFilename("a.dat");
        service.download(page);
        service.switchFilename("b.dat");
        run(FileDownloader.class);
        assertFalse(service.isPending(page));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedFileIsKeptUnlessOverwritten() throws Exception {
        AudioCacheService service = bind();
        String horn = url("/horn.mp3");
        start("DOWNLOAD", "FROM_URI", horn);
        run(FileDownloader.class);
        // Changed after the first download so that a second fetch would show in the file.
        body = "second body";

        start("DOWNLOAD", "FROM_URI", horn);
        // Without OVERWRITE, the cached copy is reported ALREADY_IN_CACHE and no downloader
        // starts.
        assertEquals("AudioCache.ALREADY_IN_CACHE", events.get(events.size() - 1));
        assertNull(shadowOf(app).getNextStartedService());

        // With OVERWRITE, the file is fetched again and holds the new body.
        start("DOWNLOAD", "FROM_URI", horn, "OVERWRITE", true);
        run(FileDownloader.class);
        assertEquals("second body", read(service.getPath(horn)));
        // The download notification goes once no download is left.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsAQueuedDownload() throws Exception {
        AudioCacheService service = bind();
        String horn = url("/horn.mp3");
        service.download(horn);
        service.cancelDownload(horn);
        // download() and then cancelDownload() each started a FileDownloader; their intents come
        // out in that order.
        Intent download = shadowOf(app).getNextStartedService();
        Intent cancel = shadowOf(app).getNextStartedService();
        // A fresh downloader handles both on the test thread. The cancel goes through
        // onStartCommand before the download is handled, and the download is then expected to end
        // CANCELLED with no file.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(cancel, 0, 1);
        downloader.onHandleIntent(download);
        idle();

        assertTrue(events.contains("FileDownloader.CANCELLED"));
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(horn).state);
        assertFalse(new File(service.getPath(horn)).exists());
    }
}
