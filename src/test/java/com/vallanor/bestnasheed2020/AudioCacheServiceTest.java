/*
 * Robolectric tests that drive AudioCacheService against a loopback HTTP server, checking its
 * broadcasts, its download notification, its cache map and the files on disk. The server answers
 * .html paths with a small HTML page, /missing paths with 404 and anything else with a 20000-byte
 * audio body. The body is sent in two halves so a test can hold downloads half way with the
 * halfway latch. Tests that register a map under a file name clear it again with registerMap(name,
 * null), so a later service start has to read the file.
 */
package com.vallanor.bestnasheed2020;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.vallanor.bestnasheed2020.";
    private static final String DOWNLOADED = P + "AudioCache.broadcast.DOWNLOADED";
    private static final String ERROR = P + "AudioCache.broadcast.ERROR";
    /**
     * setUp fills the buffer with i cast to byte, so the bytes run 0 to 255 repeatedly and a
     * truncated or shifted copy fails assertArrayEquals.
     */
    private static final byte[] AUDIO = new byte[20000];

    private HttpServer server;
    private String base;
    private Platform platform;
    private volatile CountDownLatch halfway;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
        // Port 0 makes the system pick a free port; base reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // 404 responses send a length of -1, meaning no body. Audio responses declare 20000
            // bytes, which the notification later shows as its progress maximum.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, path.startsWith("/missing") ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/missing")) return;
                // The first 10000 bytes are flushed first, so the client can report progress
                // before the rest arrives.
                out.write(body, 0, body.length / 2);
                out.flush();
                // The test may hold a download half way.
                if (halfway != null) halfway.await(10, TimeUnit.SECONDS);
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();
        base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        platform = new Platform(DOWNLOADED, ERROR, P + "AudioCache.broadcast.ALREADY_IN_CACHE",
                P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.SAVED",
                P + "AudioCache.broadcast.LOADED", P + "AudioCache.broadcast.STATUS_CHANGE");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static Intent action(String action) {
        // Targets AudioCacheService in the app package, which is P without its trailing dot.
        return new Intent(P + "AudioCache.action." + action).setClassName(P.substring(0, P.length() - 1), P + "AudioCacheService");
    }

    private static Intent download(String url) {
        return action("DOWNLOAD").putExtra(P + "extra.FROM_URI", url);
    }

    private AudioCacheService bind(AudioCacheService service) {
        @SuppressWarnings("unchecked")
        LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) service.onBind(new Intent());
        return binder.getService();
    }

    /**
     * Counts how often an action appears in what the platform has collected, for tests that expect
     * repeats.
     */
    private int count(String action) {
        int n = 0;
        for (String a : platform.actions()) if (a.equals(action)) n++;
        return n;
    }

    @Test
    public void downloadFetchesAudioIntoTheCacheDirectory() throws Exception {
        String a = base + "/a.mp3", b = base + "/b.mp3";
        // A single latch holds every download at its half-way point until it is counted down once.
        halfway = new CountDownLatch(1);
        AudioCacheService service = bind(platform.start(AudioCacheService.class, download(a)));
        service.onStartCommand(download(b), 0, 2);
        // Half way, the notification shows the progress.
        NotificationManager nm = (NotificationManager) platform.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Progress is above 0 only after the first half has arrived, while the latch still holds
        // the rest.
        platform.waitFor(() -> {
            Notification n = shadowOf(nm).getNotification(R.id.audio_download_notification);
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        // The maximum comes from the Content-Length of 20000.
        assertEquals(AUDIO.length, shadowOf(nm).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        halfway.countDown();
        platform.waitFor(() -> count(DOWNLOADED) == 2);

        for (String url : new String[] {a, b}) {
            assertTrue(service.containsItem(url));
            assertTrue(service.getItem(url).flag);
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
            File file = new File(service.getFilePath(url));
            assertEquals(service.getDirectory(), file.getParent());
            assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        }
        // At least one broadcast carries the status name "DOWNLOADED" in its STATUS extra.
        assertTrue(platform.received.stream().anyMatch(i -> "DOWNLOADED".equals(i.getStringExtra(P + "extra.STATUS"))));

        // Without OVERWRITE a cached file is not fetched again.
        service.onStartCommand(download(a), 0, 3);
        Intent cached = platform.waitForBroadcast(P + "AudioCache.broadcast.ALREADY_IN_CACHE");
        assertEquals(service.getFilePath(a), cached.getStringExtra(P + "extra.TO_PATH"));
        // A URL that is already cached starts no service and takes the service out of the
        // foreground.
        assertNull(shadowOf(platform.app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlResponsesAndHttpErrorsEndInError() throws Exception {
        String page = base + "/page.html", missing = base + "/missing.mp3";
        AudioCacheService service = platform.start(AudioCacheService.class, download(page));
        service.onStartCommand(download(missing), 0, 2);
        platform.waitFor(() -> count(ERROR) == 2);

        List<String> messages = new ArrayList<>();
        for (Intent i : platform.received) if (i.getAction().equals(ERROR)) messages.add(i.getStringExtra(P + "extra.FILE"));
        // The two errors can arrive in either order, so each message is looked for in both
        // positions.
        assertTrue(messages.toString(), messages.get(0).contains("text/html") || messages.get(1).contains("text/html"));
        assertTrue(messages.toString(), messages.get(0).contains("404") || messages.get(1).contains("404"));
        for (String url : new String[] {page, missing}) {
            assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
            // A failed download leaves no file at the item's path.
            assertFalse(new File(service.getFilePath(url)).exists());
        }
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String a = base + "/a.mp3";
        AudioCacheService service = platform.start(AudioCacheService.class, download(a));
        platform.waitForBroadcast(DOWNLOADED);
        String path = service.getFilePath(a);

        service.onStartCommand(action("DELETE").putExtra(P + "extra.FROM_URI", a), 0, 2);
        Intent deleted = platform.waitForBroadcast(P + "AudioCache.broadcast.DELETED");
        assertEquals(path, deleted.getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        // After a delete, the item stays in the map, but its flag is cleared and its status is
        // back to READY.
        assertFalse(service.getItem(a).flag);
        assertEquals(CacheItem.Status.READY, service.getItem(a).status);

        // The service may be destroyed before a delete ends.
        service.download(a);
        platform.waitFor(() -> count(DOWNLOADED) == 2);
        String again = service.getFilePath(a);
        service.onStartCommand(action("DELETE").putExtra(P + "extra.FROM_URI", a), 0, 3);
        // onDestroy comes right after DELETE, and the second DELETED broadcast must still arrive.
        service.onDestroy();
        platform.waitFor(() -> count(P + "AudioCache.broadcast.DELETED") == 2);
        assertFalse(new File(again).exists());
    }

    @Test
    public void savedCacheIsLoadedBackBySwitchingToItsFile() throws Exception {
        String a = base + "/a.mp3";
        AudioCacheService service = bind(platform.start(AudioCacheService.class, action("START")));
        // A file that does not exist yet loads as an error.
        service.switchToFile("cache.json", false);
        // The file does not exist yet, so switching to it answers with ERROR.
        platform.waitForBroadcast(ERROR);
        assertTrue(service.download(a));
        platform.waitForBroadcast(DOWNLOADED);

        service.onStartCommand(action("SAVE_CACHE").putExtra(P + "extra.FILENAME", "cache.json"), 0, 2);
        assertEquals("cache.json", platform.waitForBroadcast(P + "AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(platform.app.getFileStreamPath("cache.json").exists());
        String path = service.getFilePath(a);
        service.onDestroy();
        // Clears the registered map, so the fresh service has to read cache.json from disk.
        AudioCacheService.registerMap("cache.json", null);

        AudioCacheService fresh = bind(platform.start(AudioCacheService.class, action("START")));
        assertFalse(fresh.containsItem(a));
        fresh.switchToFile("cache.json", true);
        platform.waitForBroadcast(P + "AudioCache.broadcast.LOADED");
        assertTrue(fresh.containsItem(a));
        assertTrue(fresh.getItem(a).flag);
        assertEquals(path, fresh.getFilePath(a));
        fresh.onDestroy();
        AudioCacheService.registerMap("cache.json", null);

        // A LOAD_CACHE of another file than the current one switches to it too.
        platform.received.clear();
        AudioCacheService loaded = platform.start(AudioCacheService.class, action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "cache.json"));
        platform.waitForBroadcast(P + "AudioCache.broadcast.LOADED");
        assertEquals("cache.json", loaded.currentFileName);
        assertEquals(path, loaded.getFilePath(a));
    }

    @Test
    public void unreadableCacheFileLoadsAsError() throws Exception {
        try (OutputStream out = new FileOutputStream(platform.app.getFileStreamPath("broken.json"))) {
            // Text that is not a JSON array, so AudioCacheMap.read fails.
            out.write("not a cache".getBytes());
        }
        platform.start(AudioCacheService.class, action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "broken.json"));
        platform.waitForBroadcast(ERROR);
        // A failed load registers nothing under the file name.
        assertNull(AudioCacheService.getMap("broken.json"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String a = base + "/a.mp3";
        AudioCacheService service = bind(platform.start(AudioCacheService.class, action("START")));
        service.switchToFile("first.json", false);
        platform.waitForBroadcast(ERROR);
        // The broadcast that this intent sends is how the test detects that the autoplay intent
        // was fired.
        PendingIntent autoplay = PendingIntent.getBroadcast(platform.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(download(a).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay), 0, 2);
        // The cache switches to another file before the download ends.
        service.switchToFile("second.json", false);

        Intent downloaded = platform.waitForBroadcast(DOWNLOADED);
        assertEquals(a, downloaded.getStringExtra(P + "extra.FROM_URI"));
        assertFalse(service.containsItem(a));
        AudioCacheMap first = AudioCacheMap.read(platform.app, "first.json");
        assertTrue(first.getItem(a).flag);
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(a).status);
        // The path stored in first.json is the TO_PATH that the DOWNLOADED broadcast reported.
        assertEquals(downloaded.getStringExtra(P + "extra.TO_PATH"), first.getFilePath(a));
        assertTrue(shadowOf(platform.app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));
    }

    @Test
    public void offlineDownloadStartsNothing() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) platform.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, ConnectivityUtils.isOnline gives false.
        shadowOf(cm).setActiveNetworkInfo(null);
        AudioCacheService service = platform.start(AudioCacheService.class, download(base + "/a.mp3"));
        assertNull(shadowOf(platform.app).getNextStartedService());
        // download reports false, and no downloader service is started.
        assertFalse(service.download(base + "/b.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void fullMapDropsTheLeastRecentlyUsedItemAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // A map of size 2 whose listener records the keys of files that were deleted successfully.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> { if (success) deleted.add(key); });
        File dir = new File(map.getDirectory());
        // getDirectory does not create the directory, so the test creates it.
        dir.mkdirs();
        for (String key : new String[] {"one", "two", "three"}) {
            String path = map.createTempPath("http://host/" + key + ".mp3");
            assertTrue(path.endsWith(".mp3"));
            // The file is created before the next createTempPath call, so each key gets its own
            // name.
            assertTrue(new File(path).createNewFile());
            map.setPath(key, path);
            // Traced: "one" and "two" are inserted, then getItem("one") makes the order two, one.
            // Inserting "three" raises the size to 3, which is greater than 2, so "two" is evicted
            // and its file deleted.
            if (key.equals("two")) map.getItem("one"); // "one" is used again, so "two" is the least recent
        }
        // The file is deleted on a background task, so the test waits for the listener to run.
        platform.waitFor(() -> !deleted.isEmpty());
        assertEquals(List.of("two"), deleted);
        assertTrue(map.hasItem("one") && map.hasItem("three") && !map.hasItem("two"));
        // Only the files of "one" and "three" remain.
        assertEquals(2, dir.list().length);
    }
}
