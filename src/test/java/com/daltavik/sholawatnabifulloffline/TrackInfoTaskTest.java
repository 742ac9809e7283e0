/*
 * Tests the asset, local and remote TrackInfoTask subclasses through their Callback, which
 * collects each reported StreamInfo in results. run executes a task, optionally cancels it at
 * once, and polls with the main looper idled until the task is FINISHED, so the callback has run
 * before results is read. Readable tracks without stream data give the shared StreamInfo.empty().
 * Unreadable ones give null. The remote task parses a status page served by a local HTTP server.
 */
package com.daltavik.sholawatnabifulloffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Cleared at the start of every run, so each call returns only its own callbacks; get(0) on an
     * empty list throws.
     */
    private final List<StreamInfo> results = new ArrayList<>();
    private final TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
        public void onTrackInfoReady(StreamInfo info) {
            results.add(info);
        }
    };

    /** Runs the task to its end as the screen's main looper would; returns what it called back. */
    @SafeVarargs
    private final <P> List<StreamInfo> run(TrackInfoTask<P> task, boolean cancel, P... params) throws Exception {
        results.clear();
        task.execute(params);
        if (cancel) {
            // Cancelling right after execute, before the looper is idled, keeps onPostExecute from
            // running, so no callback is expected.
            task.cancel(true);
        }
        // Up to 1000 passes of 10 ms, ten seconds in all, for the background work; the assertion
        // after the loop fails if the task never finishes.
        for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        return results;
    }

    @Test
    public void assetAndLocalTracksGiveNoStreamSectionAndNullWhenUnreadable() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("audio/tone_a.wav");
        // assertSame, because the empty result is expected to be one shared instance rather than
        // merely an equal one.
        assertSame(StreamInfo.empty(), run(new AssetTrackInfoTask(callback), false, afd).get(0));
        afd = RuntimeEnvironment.getApplication().getAssets().openFd("audio/tone_b.wav");
        // The retriever shadow throws only for this exact descriptor, offset and length, so this
        // read of tone_b fails and the task reports null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(afd.getFileDescriptor(),
                afd.getStartOffset(), afd.getLength()), new IllegalArgumentException());
        assertNull(run(new AssetTrackInfoTask(callback), false, afd).get(0));

        String path = File.createTempFile("track", ".wav").getPath();
        assertSame(StreamInfo.empty(), run(new LocalTrackInfoTask(callback), false, path).get(0));
        // The same failure is registered by path for the local task.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        assertNull(run(new LocalTrackInfoTask(callback), false, path).get(0));
    }

    @Test
    public void remoteTaskReadsTheShoutcastStatusPage() throws Exception {
        // Port 0 lets the system choose a free port, which getAddress reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The task asks for 7.html under the given base, so every context ends in /7.html. The
        // page holds six numbers and then a title, and the title keeps its comma, so everything
        // after the sixth comma is the name.
        serve(server, "/ok/7.html", "<html><body>12,1,40,100,9,128,Song, with commas</body></html>");
        // /bad has no comma-separated fields, /word has a word where a number belongs, and
        // /missing has no context, so the server answers 404; all three give null.
        serve(server, "/bad/7.html", "<html><body>Not a status page</body></html>");
        serve(server, "/word/7.html", "12,1,forty,100,9,128,Song");
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            StreamInfo info = run(new RemoteTrackInfoTask(callback), false, base + "/ok").get(0);
            assertEquals("Song, with commas", info.getName());
            assertArrayEquals(new int[]{12, 1, 40, 100, 9, 128}, new int[]{info.currentListeners,
                    info.status, info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate});
            assertNull(run(new RemoteTrackInfoTask(callback), false, base + "/bad").get(0));
            assertNull(run(new RemoteTrackInfoTask(callback), false, base + "/word").get(0));
            assertNull(run(new RemoteTrackInfoTask(callback), false, base + "/missing").get(0));
        } finally {
            server.stop(0);
        }
        // After stop, connections to the port fail, and the task reports null for that too.
        assertNull(run(new RemoteTrackInfoTask(callback), false, base + "/ok").get(0));
    }

    @Test
    public void cancelledTaskCallsNothingBack() throws Exception {
        String path = File.createTempFile("track", ".wav").getPath();
        assertTrue(run(new LocalTrackInfoTask(callback), true, path).isEmpty());
    }

    private static void serve(HttpServer server, String path, String body) {
        // Each handler sends its fixed body with status 200 and the exact byte length, then closes
        // the exchange.
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }
}
