package com.daltavik.sholawatnabifulloffline;

import static com.daltavik.sholawatnabifulloffline.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The audio cache's jobs, run through intents and the binder against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix for extra keys that have no constant in view; tests append names such as AUTOPLAY or
     * MERGE_AND_DELETE.
     */
    private static final String X = "com.daltavik.sholawatnabifulloffline.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
    /**
     * Worker services keyed by class name; await() reuses each one until it stops itself, and
     * tearDown destroys whatever is left.
     */
    private final Map<String, ServiceController<? extends Service>> workers = new HashMap<>();
    /**
     * Every AudioCacheService built, in order; start() always targets the last one, so calling
     * newService() redirects later commands to the fresh instance.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    /**
     * Every broadcast the receiver caught, in arrival order; count() scans it.
     */
    private final List<Intent> heard = new ArrayList<>();
    /**
     * Started-service intents whose component lies outside the test's package, such as the
     * autoplay player, which await() records instead of running.
     */
    private final List<Intent> others = new ArrayList<>();
    /**
     * Holds the /slow response after its first bytes; the cancel test and tearDown count it down
     * so no handler thread stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Maximum read from the download notification when a PROGRESS broadcast arrived; it stays 0 if
     * no notification was showing at that moment.
     */
    private int progressMax;
    /**
     * One counter for direct and await() starts alike, so every startCommand gets a distinct id.
     */
    private int startId;
    private HttpServer server;
    private AudioCacheService service;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
            // The notification is read when the broadcast arrives, so progressMax shows the bar
            // during the download, not after it ends.
            Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(R.id.audio_download_notification);
            // PROGRESS has no constant in view and is matched by suffix; every other action only
            // goes into heard.
            if (intent.getAction().endsWith("FileDownloader.broadcast.PROGRESS") && shown != null) {
                progressMax = shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("tone " + path).getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // For /slow the declared length is 1 << 20 (1048576) bytes while only the short body
            // goes out first, so the client sees a download under way and blocks reading until
            // release fires.
            exchange.sendResponseHeaders(200, path.startsWith("/slow") ? 1 << 20 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
                out.flush();
                if (path.startsWith("/slow")) {
                    release.await(10, TimeUnit.SECONDS);
                    // Once released, zeros make up the declared length: "tone /slow.mp3" is 14
                    // bytes, so 1048562 more follow.
                    out.write(new byte[(1 << 20) - body.length]);
                }
            } catch (Exception ignored) {
            }
        });
        // A cached pool means a /slow handler blocked on release does not hold up requests for
        // other paths.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        service = newService();
        // The loop adds the service's result actions to the literal PROGRESS action.
        IntentFilter filter = new IntentFilter("com.daltavik.sholawatnabifulloffline.FileDownloader.broadcast.PROGRESS");
        for (String action : new String[] {SAVED, DOWNLOADING, DOWNLOADED, ALREADY_IN_CACHE, DELETED, LOADED, CANCELLED, ERROR}) {
            filter.addAction(action);
        }
        // An intent that carries categories matches only a filter listing each of them, so this
        // keeps broadcasts tagged with the default category from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        lbm.registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Released first so a handler waiting on /slow can return before server.stop(0) runs.
        release.countDown();
        server.stop(0);
        lbm.unregisterReceiver(receiver);
        for (ServiceController<?> controller : workers.values()) {
            controller.destroy();
        }
        for (ServiceController<?> controller : services) {
            controller.destroy();
        }
    }

    @Test
    public void downloadsTwoUrlsIntoTheCacheThenAnswersAlreadyInCache() throws Exception {
        String a = url("/a.mp3");
        String b = url("/b.mp3");
        // The target is outside the package, so when autoplay fires, await() puts the intent in
        // others instead of building a service.
        PendingIntent play = PendingIntent.getService(app, 1, new Intent("test.PLAY").setClassName("test", "test.Player"), 0);
        start(download(a).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
        start(download(b));
        // Two DOWNLOADED broadcasts mean both downloads finished, in whatever order they
        // completed.
        await(() -> count(DOWNLOADED) == 2);

        assertEquals(new File(app.getExternalFilesDir(null), "audio_cache").getPath(), new File(service.getFilePath(a)).getParent());
        assertEquals("tone /b.mp3", new String(Files.readAllBytes(new File(service.getFilePath(b)).toPath())));
        assertTrue(service.isCached(a));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(b).state);
        assertEquals(2, count(DOWNLOADING));
        // A positive maximum shows that a determinate progress bar was showing while a PROGRESS
        // broadcast arrived.
        assertTrue(progressMax > 0);
        // Exactly one outside start, from a's autoplay intent; b was requested without one.
        assertEquals(1, others.size());
        assertEquals("test.PLAY", others.get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request for a cached url answers ALREADY_IN_CACHE and leaves the item READY,
        // stopping the foreground again.
        start(download(a));
        await(() -> count(ALREADY_IN_CACHE) == 1);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(CacheItem.Status.READY, service.getItem(a).state);
    }

    @Test
    public void htmlAnswerAndUnreachableUrlEndInErrorAndOfflineNothingStarts() throws Exception {
        String page = url("/page.html");
        // Binding a socket and then closing it leaves a port with nothing listening, so the
        // connection is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/c.mp3";
        closed.close();
        start(download(page));
        start(download(unreachable));
        await(() -> count(ERROR) == 2);
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).state);
        assertEquals(CacheItem.Status.ERROR, service.getItem(unreachable).state);
        // The ERROR for the page names the content type it got, text/html, in PARAM_OUT_FILE.
        assertTrue(heard.stream().anyMatch(i -> ERROR.equals(i.getAction()) && i.getStringExtra(PARAM_OUT_FILE).contains("text/html")));
        assertFalse(new File(service.getFilePath(page)).exists());

        // Auto-download waits for an unmetered network; offline nothing starts
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The default network does not allow auto download, while a connected Wi-Fi network does.
        assertFalse(NetworkStatus.isAutoDownloadAllowed());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkStatus.isAutoDownloadAllowed());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network, queueDownload returns false, starts no service and records no
        // item.
        assertFalse(service.queueDownload(url("/a.mp3")));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.hasItem(url("/a.mp3")));
    }

    @Test
    public void cancelStopsARunningDownloadAndAStaleQueuedOne() throws Exception {
        String slow = url("/slow.mp3");
        String stale = url("/stale.mp3");
        start(download(slow));
        // Waits until the slow download is actually running, so the cancel hits a live transfer.
        await(() -> service.getItem(slow).state == CacheItem.Status.DOWNLOADING);
        // stale is marked QUEUED by hand with no download behind it, to check cancelling an item
        // that never started.
        service.setStatus(stale, CacheItem.Status.QUEUED);
        // The cancels go to FileDownloader only through startService; the await() calls below run
        // them.
        app.startService(cancel(slow));
        app.startService(cancel(stale));
        await(() -> service.getItem(stale).state == CacheItem.Status.CANCELLED);
        // On the JVM a read that waits on the server ends only when data comes.
        release.countDown();
        await(() -> service.getItem(slow).state == CacheItem.Status.CANCELLED);
        String path = service.getFilePath(slow);
        // Neither the finished file nor its .part file is left after the cancel.
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String a = url("/a.mp3");
        // A cached entry is built by hand: a one-byte file at the temp path, registered as the
        // file path, with the flag set and status DOWNLOADED.
        File file = new File(service.cacheMap.getTempPath(a));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1});
        service.cacheMap.setFilePath(a, file.getPath());
        service.setFlag(a, true);
        service.setStatus(a, CacheItem.Status.DOWNLOADED);
        start(new Intent(ACTION_DELETE).putExtra(PARAM_FROM_URI, a));
        await(() -> count(DELETED) == 1);
        assertFalse(file.exists());
        assertFalse(service.isCached(a));
        // Delete resets the item to READY instead of removing it from the map.
        assertEquals(CacheItem.Status.READY, service.getItem(a).state);
    }

    @Test
    public void savedCacheLoadsInANewInstance() throws Exception {
        String a = url("/a.mp3");
        service.cacheMap.setFilePath(a, service.cacheMap.getTempPath(a));
        service.setFlag(a, true);
        service.setStatus(a, CacheItem.Status.DOWNLOADED);
        // A QUEUED item with no file checks that states other than cached ones survive the save
        // and load.
        service.setStatus(url("/b.mp3"), CacheItem.Status.QUEUED);
        start(new Intent(ACTION_SAVE_CACHE).putExtra(PARAM_IN_FILENAME, "saved.dat"));
        await(() -> count(SAVED) == 1);
        // The await below polls getCache until it is non-null, so the name is first registered
        // with null.
        registerCache("saved.dat", null);

        service = newService();
        start(new Intent(ACTION_LOAD_CACHE).putExtra(PARAM_IN_FILENAME, "saved.dat"));
        await(() -> getCache("saved.dat") != null);
        service.selectCache("saved.dat", false);
        assertTrue(service.isCached(a));
        // The loaded item's fileName resolves back to the original temp path.
        assertEquals(service.cacheMap.getTempPath(a), service.getFilePath(service.getItem(a).fileName));
        assertEquals(CacheItem.Status.QUEUED, service.getItem(url("/b.mp3")).state);
    }

    @Test
    public void mergeAndDeleteFoldsAnOldFileIntoTheCurrentOne() throws Exception {
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setStatus(url("/a.mp3"), CacheItem.Status.QUEUED);
        old.setStatus(url("/b.mp3"), CacheItem.Status.QUEUED);
        AudioCacheSaver.write(app, "old.dat", old);
        // current.dat marks b CANCELLED first; after the merge b stays CANCELLED while a arrives
        // QUEUED, so existing entries win over merged ones.
        service.selectCache("current.dat", false);
        service.setStatus(url("/b.mp3"), CacheItem.Status.CANCELLED);
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(PARAM_IN_FILENAME, "old.dat")
                .putExtra(X + "MERGE_AND_DELETE", true));
        // A missing file sent with MERGE_AND_DELETE must not add a second LOADED broadcast;
        // isNotFound reports it instead.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(PARAM_IN_FILENAME, "missing.dat")
                .putExtra(X + "MERGE_AND_DELETE", true));
        await(() -> count(LOADED) == 1 && !app.getFileStreamPath("old.dat").exists() && isNotFound(app, "missing.dat"));
        assertEquals(CacheItem.Status.QUEUED, service.getItem(url("/a.mp3")).state);
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(url("/b.mp3")).state);
        // The merge folds into the map already registered for current.dat rather than replacing
        // it.
        assertSame(service.cacheMap, getCache("current.dat"));
        assertNull(getCache("old.dat"));
        assertTrue(isNotFound(app, "old.dat"));
    }

    @Test
    public void downloadFinishedAfterTheFileChangedGoesToTheUpdater() throws Exception {
        String a = url("/a.mp3");
        PendingIntent play = PendingIntent.getService(app, 2, new Intent("test.PLAY").setClassName("test", "test.Player"), 0);
        service.selectCache("first.dat", false);
        // The download starts under first.dat; that cache is saved, closed and replaced by
        // second.dat before the download ends.
        service.download(a, false, true, play);
        service.setStatus(url("/b.mp3"), CacheItem.Status.QUEUED);
        service.saveCacheFile("first.dat");
        service.closeCache("first.dat");
        service.selectCache("second.dat", false);
        // The download finished for a cache that is no longer current, so the result shows up only
        // in first.dat on disk, not in the service's map.
        await(() -> count(DOWNLOADED) == 1);

        assertFalse(service.hasItem(a));
        AudioCacheMap first = AudioCacheLoader.read(app, "first.dat");
        assertTrue(first.isCached(a));
        assertEquals(CacheItem.Status.QUEUED, first.getState(url("/b.mp3")));
        assertTrue(new File(first.getFilePath(a)).exists());
        assertEquals("test.PLAY", others.get(0).getAction());
        // The updater worker that await() ran showed a foreground notification.
        assertNotNull(shadowOf(workers.get(AudioCacheUpdater.class.getName()).get()).getLastForegroundNotification());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void evictionPastCapacityDeletesTheFileAtTheEndOfTheOrder() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The callback records key plus success flag, so "btrue" means b's file was deleted
        // successfully.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + success));
        for (String key : new String[] {"a", "b"}) {
            File file = new File(map.getTempPath(key));
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[] {1});
            map.setFilePath(key, file.getPath());
            map.setFlag(key, true);
        }
        // Order 0 puts a first, leaving b at the end of the order.
        map.setOrder("a", 0);
        // c is a third item in a map built with 2 as its first argument; the entry at the end of
        // the order, b, goes and a stays cached.
        map.setStatus("c", CacheItem.Status.QUEUED);
        await(() -> deleted.size() == 1);
        assertEquals("btrue", deleted.get(0));
        assertFalse(new File(map.getTempPath("b")).exists());
        assertFalse(map.containsItem("b"));
        assertTrue(map.isCached("a"));
    }

    private AudioCacheService newService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        // onBind returns a LocalBinder whose serviceReference yields the instance the tests call
        // directly.
        return (AudioCacheService) ((LocalBinder<?>) controller.get().onBind(new Intent())).serviceReference.get();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent download(String url) {
        return new Intent(ACTION_DOWNLOAD).putExtra(PARAM_FROM_URI, url);
    }

    private Intent cancel(String url) {
        // Aimed explicitly at FileDownloader, carrying the url and the service's currentFile under
        // AUDIO_CACHE_FILENAME.
        return new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class).putExtra(PARAM_FROM_URI, url)
                .putExtra(X + "AUDIO_CACHE_FILENAME", service.currentFile);
    }

    private void start(Intent intent) {
        // Runs onStartCommand synchronously on the newest service with the next id.
        services.get(services.size() - 1).withIntent(intent).startCommand(0, ++startId);
    }

    private int count(String action) {
        int count = 0;
        for (Intent intent : heard) {
            count += action.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    // Runs the main looper and the services started meanwhile until done
    private void await(BooleanSupplier done) throws Exception {
        // Ten-second deadline; once it passes, the assertion fails the test with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling delivers pending local broadcasts and posted work before any started services
            // are drained.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                String name = next.getComponent().getClassName();
                // Components outside the test's package are only recorded, never built.
                if (!name.startsWith(getClass().getPackage().getName())) {
                    others.add(next);
                    continue;
                }
                ServiceController<? extends Service> worker = workers.get(name);
                // A worker that stopped itself is destroyed and rebuilt, so the next start reaches
                // a fresh instance as it would on a device.
                if (worker == null || shadowOf(worker.get()).isStoppedBySelf()) {
                    if (worker != null) {
                        worker.destroy();
                    }
                    worker = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create();
                    workers.put(name, worker);
                }
                worker.withIntent(next).startCommand(0, ++startId);
            }
            // A short pause lets the server and download threads move on between polls.
            Thread.sleep(5);
        }
    }
}
