/*
 * Runs AnalyticsManager's network jobs against the local server process, which prints one line for
 * each post it gets. Before each test, setUp frees a port, points the HTTP proxy properties at it
 * and clears the manager's statics. A reader thread collects the server's lines in posts, while
 * the listener records every channel callback in heard. Volley delivers its answers on the main
 * looper, so the tests drive it with idleUntil and move scheduled retries on with idleFor.
 */
package com.common.sdk.analytics;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Jobs 3, 4 and 5 against the stand-in in stubs/, run as a child process and reached as the proxy.
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * Found by binding port 0 and closing the socket, so that the server can bind it next.
     */
    private int port;
    private Process server;
    /**
     * Synchronized because the reader thread adds to it while the test thread reads it.
     */
    private final List<String> posts = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Filled on the test thread, either straight from postChannelData or while the looper is
     * idled.
     */
    private final List<String> heard = new ArrayList<>();
    private final AnalyticsManager.ChannelDataListener listener = new AnalyticsManager.ChannelDataListener() {
        @Override
        public void onChannelChanged(ChannelData data) {
            heard.add(data.getChannel() + "/" + data.getSubCh());
        }
    };

    @Before
    public void setUp () throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Volley's connections go through these proxy settings, so requests to the server URL
        // reach the local process while the URL stays unchanged.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        AnalyticsManager.init(RuntimeEnvironment.getApplication());
        // Empties the channel and counters that an earlier test left in the static fields.
        AnalyticsManager.setData("", "", 0, 0, 0);
    }

    @After
    public void stopServer () throws InterruptedException {
        if (server != null) {
            server.destroy();
            // Waiting for the exit frees the port; for a server that a test already stopped,
            // destroying it again does nothing.
            server.waitFor();
        }
    }

    private void startServer () throws IOException {
        // Runs the stub as a single-file source program on this JVM's java, finding stubs/ from
        // the working directory.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AnalyticsServer.java",
                String.valueOf(port)).redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Blocks until the server prints its first line, so no post is sent before it listens.
        assertTrue(out.readLine().contains("listening"));
        // Every later line stands for one post; the daemon thread never keeps the JVM alive.
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    posts.add(line);
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    // Runs what Volley delivers to the main looper until done, or for at most the given time.
    private void idleUntil (BooleanSupplier done, long millis) throws InterruptedException {
        // A done that is always false just lets the whole time pass; the tests use that before
        // asserting that nothing more was posted.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private void postReferrer (String referrer) throws IOException {
        // The referrer goes into the intent URL-encoded; the post text expected later shows that
        // the SDK sends it decoded.
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", URLEncoder.encode(referrer, "UTF-8"));
        AnalyticsManager.postChannelData(intent, listener);
    }

    @Test
    public void onUserActivePostsTheBaseDataOnceADay () throws Exception {
        startServer();
        AnalyticsManager.onAppLaunch();
        AnalyticsManager.onUserActive();
        idleUntil(() -> posts.size() == 1, 10000);
        String post = posts.get(0);
        assertTrue(post, post.contains("client_id=75") && post.contains("pkgname=" + BuildConfig.PKGNAME) && post.contains("launch_number=1"));

        idleUntil(() -> false, 1000);
        // A second call on the same day must post nothing, which the final count checks.
        AnalyticsManager.onUserActive();
        idleUntil(() -> false, 1000);
        assertEquals(1, posts.size());
    }

    @Test
    public void onServiceRestartPostsAgainOnlyAfterAFailedPost () throws Exception {
        startServer();
        AnalyticsManager.onServiceRestart();
        idleUntil(() -> false, 1000);
        assertEquals(0, posts.size());

        stopServer();
        // With the server stopped, this post fails, and the restart below must send it again.
        AnalyticsManager.onUserActive();
        idleUntil(() -> false, 1000);
        startServer();
        AnalyticsManager.onServiceRestart();
        idleUntil(() -> posts.size() == 1, 10000);
        assertEquals(1, posts.size());
    }

    @Test
    public void postChannelDataGuessesTheChannelLocallyAtOnce () throws Exception {
        // Each referrer paired with the one callback it must give at once; no server runs and the
        // looper isn't idled, so nothing else can arrive. For example, campaignid gives
        // lion_adw/123, pcampaignid is used when campaignid is missing, and the malformed pieces
        // in the last case end in other_ads/.
        String[][] cases = {
                {"channel=ch1&sub_ch=s1&utm_source=x&utm_medium=y", "ch1/s1"},
                {"channel=ch1", "ch1/"},
                {"network=g&campaignid=123&pcampaignid=p9", "lion_adw/123"},
                {"pcampaignid=p9", "lion_adw/p9"},
                {"conv=1", "lion_adw/unknown"},
                {"utm_source=Google-Play&utm_medium=organic", "gp_new/"},
                {"utm_source=google-play&utm_medium=cpc", "facebook/cpc"},
                {"utm_source=fb", "other_ads/"},
                {"channel&channel=a=b&sub_ch=s", "other_ads/"},
        };
        for (String[] c : cases) {
            heard.clear();
            postReferrer(c[0]);
            assertEquals(c[0], Collections.singletonList(c[1]), heard);
        }
        assertEquals("other_ads", AnalyticsManager.getCh());

        heard.clear();
        // Neither a wrong action nor a missing referrer extra may reach the listener.
        AnalyticsManager.postChannelData(new Intent("android.intent.action.VIEW").putExtra("referrer", "channel=a"), listener);
        AnalyticsManager.postChannelData(new Intent("com.android.vending.INSTALL_REFERRER"), listener);
        assertEquals(0, heard.size());
    }

    @Test
    public void theServersAnswerReplacesTheGuessWhenItDiffers () throws Exception {
        startServer();
        postReferrer("utm_source=google-play&utm_medium=organic&utm_campaign=spring");
        // The local guess is heard first; the server then answers with utm_source and
        // utm_campaign, and because that answer differs it is heard and stored.
        idleUntil(() -> heard.size() == 2, 10000);
        assertEquals(List.of("gp_new/", "google-play/spring"), heard);
        assertEquals("google-play", AnalyticsManager.getCh());
        assertEquals("spring", AnalyticsManager.getSubCh());
        assertTrue(posts.get(0).contains("referrer=utm_source=google-play"));

        heard.clear();
        postReferrer("channel=fb&sub_ch=x&utm_source=fb&utm_campaign=x");
        // Here the guess fb/x equals the server's answer, so after the post and one more second
        // only the guess has been heard.
        idleUntil(() -> posts.size() == 2, 10000);
        idleUntil(() -> false, 1000);
        assertEquals(List.of("fb/x"), heard);
    }

    // With the stand-in down, each failure schedules the next attempt 5 s later on the main looper.
    private void failAttempts (int attempts) throws Exception {
        postReferrer("utm_source=fb&utm_campaign=c");
        idleUntil(() -> false, 1000);
        // The first attempt runs at once; each 5 s step of the looper's clock then runs the retry
        // that the last failure scheduled, so attempts counts every try made.
        for (int i = 1; i < attempts; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
            idleUntil(() -> false, 1000);
        }
    }

    @Test
    public void aFailedChannelPostIsTriedAFourthTime () throws Exception {
        // Three failures leave one try, which the next 5 s step sends to the running server:
        // other_ads/ is the local guess and fb/c is the answer.
        failAttempts(3);
        startServer();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        idleUntil(() -> heard.size() == 2, 10000);
        assertEquals(List.of("other_ads/", "fb/c"), heard);
    }

    @Test
    public void afterFourFailuresTheChannelPostStopsAndAFreshOneGoesOut () throws Exception {
        // After a fourth failure no try is left, so the 5 s step posts nothing, yet a new referrer
        // still posts at once.
        failAttempts(4);
        startServer();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        idleUntil(() -> false, 1000);
        assertEquals(0, posts.size());

        postReferrer("utm_source=fb&utm_campaign=c");
        idleUntil(() -> posts.size() == 1, 10000);
        assertEquals(1, posts.size());
    }
}
