/*
 * Drives AudioCacheService by calling onStartCommand directly, against a local HTTP server. The
 * helper IntentServices it starts (downloader, loader, saver) are run by hand through run().
 * Broadcasts sent through LocalBroadcastManager are collected in received. The tests cover
 * download with pinning and autoplay, error answers, deletion, saving and reloading the index, and
 * merging an older index file.
 */
package com.fendanor.ghostsoundsoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Body served for /boo.wav, compared byte for byte with the cached file.
     */
    private static final byte[] SOUND = {'R', 'I', 'F', 'F', 1, 2, 3, 4};
    private static final String INDEX = "audio_cache.dat";
    /**
     * Extra key naming the index file in the load and save starts.
     */
    private static final String FILENAME = "com.fendanor.ghostsoundsoffline.extra.FILENAME";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Each created service is kept so tearDown can destroy every one.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean sound = path.equals("/boo.wav");
            exchange.getResponseHeaders().add("Content-Type", sound ? "audio/wav" : "text/html");
            // boo.wav gets 200 with its eight bytes; page.html gets 200 with no body (length -1)
            // and a text/html type; every other path gets 404 with no body.
            exchange.sendResponseHeaders(sound || path.equals("/page.html") ? 200 : 404, sound ? SOUND.length : -1);
            if (sound) exchange.getResponseBody().write(SOUND);
            exchange.close();
        });
        server.start();
        // AsyncTasks then run inline on the calling thread, so their work is done when the
        // starting call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter(AudioCacheService.DOWNLOADED_ACTION);
        filter.addAction(AudioCacheService.DELETED_ACTION);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // LocalBroadcastManager and the index maps' registry are static, as in one process; each
        // test is a new one.
        services.forEach(ServiceController::destroy);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        AudioCacheService.setCacheMap(INDEX, null);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private AudioCacheService create() {
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        return services.get(services.size() - 1).get();
    }

    /** A bound service with the shared index current and loaded, as a screen leaves it. */
    private AudioCacheService bind() {
        // Goes through the binder a screen would receive and takes the service out of its
        // reference.
        AudioCacheService service = (AudioCacheService) ((ServiceBinder<?>) create().onBind(null)).serviceReference.get();
        service.setCurrentFile(INDEX);
        // Runs the index load that setting the current file starts, so the map is loaded before
        // any test step.
        run(AudioCacheLoader.class);
        return service;
    }

    private void start(AudioCacheService service, String action, String extra, String value) {
        service.onStartCommand(new Intent(action).putExtra(extra, value), 0, 1);
    }

    /** Runs the next start of the helper service, as the system would, and delivers its replies. */
    private void run(Class<? extends IntentService> type) {
        Intent intent;
        // Takes started services in order and drops those of other types, so each call uses up
        // every start up to and including the first of the wanted type.
        do intent = shadowOf(app).getNextStartedService();
        while (!intent.getComponent().getClassName().equals(type.getName()));
        // handleIntent does the helper's work on this thread; idling the main looper then delivers
        // whatever the helper posted back.
        Robolectric.buildIntentService(type, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String download(AudioCacheService service, String uri, PendingIntent autoplay) {
        // The boolean autoplay flag follows whether an intent was given, so passing null makes a
        // plain download.
        service.onStartCommand(new Intent(AudioCacheService.DOWNLOAD_ACTION)
                .putExtra(AudioCacheService.FROM_URI_EXTRA, uri)
                .putExtra(AudioCacheService.AUTOPLAY_EXTRA, autoplay != null)
                .putExtra(AudioCacheService.AUTOPLAY_INTENT_EXTRA, autoplay), 0, 1);
        // Runs the download the start queued; the file is written when this returns.
        run(FileDownloader.class);
        return uri;
    }

    @Test
    public void downloadPinsTheFileAndPlaysIt() throws Exception {
        AudioCacheService service = bind();
        Intent play = new Intent("com.fendanor.ghostsoundsoffline.audio.action.PLAY")
                .setClassName(app, "com.fendanor.ghostsoundsoffline.AudioService");
        String uri = download(service, url("/boo.wav"), PendingIntent.getService(app, 7, play, 0));

        File file = new File(service.getCachedPath(uri));
        // The file lands in the cache map's own directory and holds exactly the served bytes.
        assertEquals(service.cacheMap.getDirectory(), file.getParent());
        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
        assertTrue(service.getItem(uri).pinned);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        // The first collected broadcast is the download's, and it carries the source URI.
        assertEquals(uri, received.get(0).getStringExtra(AudioCacheService.FROM_URI_EXTRA));
        // The autoplay intent was sent, so a start of AudioService with the PLAY action is among
        // all started services.
        assertEquals(play.getAction(), shadowOf(app).getAllStartedServices().stream()
                .filter(i -> i.getComponent().getClassName().endsWith("AudioService"))
                .findFirst().get().getAction());
    }

    @Test
    public void aRequestForAFileAlreadyCachedLeavesNoDownloadShowing() {
        AudioCacheService service = bind();
        String uri = download(service, url("/boo.wav"), null);
        // A second request for a URI already cached must leave the foreground notification
        // stopped, not showing for a download that never runs.
        start(service, AudioCacheService.DOWNLOAD_ACTION, AudioCacheService.FROM_URI_EXTRA, uri);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anErrorAnswerOrAPageEndsInError() {
        AudioCacheService service = bind();
        // A 404, and a 200 whose type is text/html, each end in ERROR with no file left behind.
        for (String uri : new String[] {url("/gone.wav"), url("/page.html")}) {
            download(service, uri, null);
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
            assertFalse(new File(service.getCachedPath(uri)).exists());
        }
        // Failed downloads send no broadcast at all.
        assertTrue(received.isEmpty());
    }

    @Test
    public void deleteRemovesTheFile() {
        AudioCacheService service = bind();
        String uri = download(service, url("/boo.wav"), null);
        String path = service.getCachedPath(uri);
        // Drops the download's broadcast so that index 0 is the deletion's.
        received.clear();

        start(service, AudioCacheService.DELETE_ACTION, AudioCacheService.FROM_URI_EXTRA, uri);
        // LocalBroadcastManager delivers on the main looper, so the deletion broadcast arrives
        // only after this idle.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(path).exists());
        assertFalse(service.getItem(uri).pinned);
        assertEquals(AudioCacheService.DELETED_ACTION, received.get(0).getAction());
        assertEquals(path, received.get(0).getStringExtra(AudioCacheService.TO_PATH_EXTRA));
    }

    @Test
    public void savedItemsComeBackInAFreshService() {
        AudioCacheService service = bind();
        String uri = download(service, url("/boo.wav"), null);
        // Runs the save the download queued, using up that start before the progress changes.
        run(AudioCacheSaver.class);
        service.setItemProgress(uri, 1234);
        String path = service.getCachedPath(uri);
        // Saves again with progress 1234 now set, which the fresh service must read back.
        start(service, AudioCacheService.SAVE_CACHE_ACTION, FILENAME, INDEX);
        run(AudioCacheSaver.class);
        services.remove(0).destroy();
        // Clears the static registry entry so the fresh service must read the file instead of
        // reusing the map held in memory.
        AudioCacheService.setCacheMap(INDEX, null);

        AudioCacheService fresh = create();
        start(fresh, AudioCacheService.LOAD_CACHE_ACTION, FILENAME, INDEX);
        run(AudioCacheLoader.class);
        // Made current only after the load, so the service works on the loaded map.
        fresh.setCurrentFile(INDEX);

        assertEquals(path, fresh.getCachedPath(uri));
        assertTrue(fresh.getItem(uri).pinned);
        assertEquals(CacheItem.CacheState.DOWNLOADED, fresh.getItem(uri).state);
        assertEquals(1234, fresh.getItem(uri).progress);
    }

    @Test
    public void anOldScreenIndexIsFoldedInAndDeleted() throws Exception {
        // An index of the older per-screen kind, written under its own file name, with one pinned
        // item.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFileName("http://old/a.wav", "a.wav");
        old.setItemPinned("http://old/a.wav", true);
        try (OutputStream out = app.openFileOutput("Audio533196_cache.dat", Context.MODE_PRIVATE)) {
            old.writeTo(out);
        }
        AudioCacheService service = bind();
        service.setItemPinned("http://new/b.wav", true);

        // The merge keeps the item pinned in the current index, adds the old one with its file
        // name, and then deletes the old file.
        service.loadAndMerge("Audio533196_cache.dat");
        run(AudioCacheLoader.class);

        assertTrue(service.getItem("http://old/a.wav").pinned);
        assertEquals("a.wav", service.getItem("http://old/a.wav").fileName);
        assertTrue(service.getItem("http://new/b.wav").pinned);
        assertFalse(app.getFileStreamPath("Audio533196_cache.dat").exists());
    }
}
