/*
 * Launches ViewVideoPlayer under Robolectric against a local GraphQLApiStub server, whose address
 * each test puts in the syncbak.url system property before launching. The helper's requests run on
 * other threads and post their results to the main looper, so launch and idleUntil keep idling
 * that looper until adContextScheduled sees the next ad context booked 600 s ahead, which is the
 * helper's last step. The static launch, idleUntil and adContextScheduled are also used by
 * LiveChannelExample. The stub field holds the server a test last started, and stopStub shuts it
 * down after each test.
 */
package com.dallalor.android.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.GraphQLApiStub;

@RunWith(RobolectricTestRunner.class)
public class ViewVideoPlayerTest {

    /**
     * Null until startStub runs; failedRequestShowsDialogWithRetryAndGoBack replaces it partway
     * through, so it always holds the latest server.
     */
    private GraphQLApiStub stub;

    @After
    public void stopStub() {
        // Covers a test that fails before it starts a server.
        if (stub != null) {
            stub.stop();
        }
    }

    @Test
    public void watchPlaysTheStreamUrlOfEachChannel() throws IOException {
        startStub(GraphQLApiStub.SECRET);
        // Each pair is a channel ID and the lowercased callsign that the server puts in that
        // channel's stream path.
        for (String[] channel : new String[][] {{"101", "kstb"}, {"202", "wstb"}}) {
            ActivityController<ViewVideoPlayer> screen = launch(channel[0]);
            VideoView player = screen.get().findViewById(R.id.videoView);
            // The server builds the URL from the request's Host header, so it carries the port the
            // server actually got.
            assertEquals("http://127.0.0.1:" + stub.port() + "/live/" + channel[0] + "/" + channel[1] + ".m3u8?expiresIn=300",
                    shadowOf(player).getVideoURIString());
            // Destroying removes this screen's pending ad-context task; left queued, it could
            // satisfy adContextScheduled before the next screen's lookup ends.
            screen.destroy();
        }
    }

    @Test
    public void adContextIsSentWithAppAndAdvertisingIdThenEvery600Seconds() throws IOException {
        startStub(GraphQLApiStub.SECRET);
        Application app = RuntimeEnvironment.getApplication();
        // The app reads this setting as the advertiserId it sends.
        Settings.Secure.putString(app.getContentResolver(), "advertising_id", "ad-id-42");
        launch("303");
        // By the time launch returns, the first ad context has been sent and the next one
        // scheduled, so exactly one is recorded.
        assertEquals(1, stub.adContexts.size());
        Map<String, String> context = stub.adContexts.get(0);
        assertEquals("303", context.get("liveChannelId"));
        assertEquals("ad-id-42", context.get("advertiserId"));
        assertEquals("false", context.get("isPrivate"));
        assertEquals(app.getString(R.string.appStoreName), context.get("appName"));
        assertEquals("6.1.19", context.get("appVersion"));
        assertEquals("2", context.get("deviceType"));

        // Moving the clock 600 s runs the posted sendAdContext, which starts another request on a
        // worker thread. idleUntil then waits until that request reschedules itself, and by then
        // the server has a second context.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(600));
        idleUntil(ViewVideoPlayerTest::adContextScheduled);
        assertEquals(2, stub.adContexts.size());

        // The viewer leaves before the queued ad context runs: its answer finds no screen.
        List<Runnable> queued = new ArrayList<>();
        // From here on the helper's AsyncTasks go into queued instead of running, so the test
        // decides when each one runs.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        WeakReference<ViewVideoPlayer> left = leaveAfterStreamLookup(queued);
        // Collection of the destroyed screen is forced, with up to 50 GC calls, so the queued
        // task's answer really finds no screen.
        for (int i = 0; left.get() != null; i++) {
            assertTrue("the left screen stays in memory", i < 50);
            System.gc();
        }
        // This runs the ad-context request queued by the left screen; the test passes if running
        // it and delivering its result throw nothing.
        queued.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** In its own method, so no local of the test keeps the left screen in memory. */
    private static WeakReference<ViewVideoPlayer> leaveAfterStreamLookup(List<Runnable> queued) {
        // setup is called directly instead of launch, because launch would wait for an ad context
        // that the held tasks never send.
        ActivityController<ViewVideoPlayer> screen = Robolectric.buildActivity(ViewVideoPlayer.class,
                new Intent().putExtra(ViewVideoPlayer.EXTRA_LIVE_CHANNEL_ID, "101")).setup();
        // This runs the stream lookup. Idling delivers its result, which queues exactly one task:
        // the ad-context request.
        queued.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, queued.size());
        return new WeakReference<>(screen.destroy().get());
    }

    @Test
    public void failedRequestShowsDialogWithRetryAndGoBack() throws IOException {
        // An unknown channel, after a known one: its own dialog, and not the last channel's stream.
        startStub(GraphQLApiStub.SECRET);
        // A known channel is played first, so any stream URL left over from it would show up in
        // the assertNull below.
        launch("101").destroy();
        ActivityController<ViewVideoPlayer> unknown = launch("999");
        assertTrue(((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString().contains("liveChannel"));
        assertNull(shadowOf((VideoView) unknown.get().findViewById(R.id.videoView)).getVideoURIString());
        unknown.destroy();
        stub.stop();

        // Closing the socket at the end of the try block frees the port, so connections to it are
        // refused and the request fails at the network level.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("syncbak.url", "http://127.0.0.1:" + closed.getLocalPort() + "/graphql");
        }
        ActivityController<ViewVideoPlayer> offline = launch("101");
        AlertDialog dialog = latestDialog();
        // The negative button finishes the screen without retrying.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(offline.get().isFinishing());
        offline.destroy();

        // The app still signs with its own secret, so the server rejects both tokens and answers
        // 401.
        startStub("another-secret-that-is-32-bytes-long!");
        ViewVideoPlayer rejected = launch("202").get();
        dialog = latestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("Response Code: 401"));
        // The positive button starts a fresh ViewVideoPlayer for the same channel and finishes
        // this one.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent restarted = shadowOf(rejected).getNextStartedActivity();
        assertEquals(ViewVideoPlayer.class.getName(), restarted.getComponent().getClassName());
        assertEquals("202", restarted.getStringExtra(ViewVideoPlayer.EXTRA_LIVE_CHANNEL_ID));
        assertTrue(rejected.isFinishing());
    }

    @Test
    public void signingRules() throws IOException {
        // md5HexDigest must give lowercase hex, 32 characters long; this pins its output for one
        // fixed input.
        assertEquals("0b310d0b271885446c534cbc03a0723d", SyncbakAPIHelper.md5HexDigest("channel-26"));

        startStub(GraphQLApiStub.SECRET);
        // Two separate screens send two ad contexts. Equal deviceIds, read from the "uuid" entry
        // of the "GDM" preferences, show that the ID is created once and reused.
        launch("101").destroy();
        launch("202");
        String deviceId = RuntimeEnvironment.getApplication()
                .getSharedPreferences("GDM", 0).getString("uuid", null);
        assertNotNull(deviceId);
        // The stand-in accepts a request only when both of its tokens carry the same deviceId.
        assertEquals(2, stub.adContexts.size());
        assertEquals(deviceId, stub.adContexts.get(0).get("deviceId"));
        assertEquals(deviceId, stub.adContexts.get(1).get("deviceId"));
    }

    private void startStub(String secret) throws IOException {
        // Port 0 makes the server take a free port; port() then reports which one.
        stub = new GraphQLApiStub(0, secret);
        System.setProperty("syncbak.url", "http://127.0.0.1:" + stub.port() + "/graphql");
    }

    /** Launches the screen as Android would and idles until the helper's tasks end. */
    static ActivityController<ViewVideoPlayer> launch(String channelId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewVideoPlayer.class)
                .putExtra(ViewVideoPlayer.EXTRA_LIVE_CHANNEL_ID, channelId);
        // setup runs the activity through create, start and resume, so onCreate has already
        // started the stream lookup.
        ActivityController<ViewVideoPlayer> screen = Robolectric.buildActivity(ViewVideoPlayer.class, intent).setup();
        idleUntil(ViewVideoPlayerTest::adContextScheduled);
        return screen;
    }

    /** Their last step schedules the next ad context 600 s on (a dialog moves the clock a little). */
    static boolean adContextScheduled() {
        // With an uptime of 10,000 ms, the next ad context posted with a 600,000 ms delay sits at
        // 610,000, above the 609,000 threshold; the 1 s of slack covers clock moves such as the
        // one a dialog causes.
        return shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() > SystemClock.uptimeMillis() + 599_000;
    }

    /** Runs the main looper while the helper's tasks work on their threads; fails after 10 s. */
    static void idleUntil(BooleanSupplier done) {
        // 200 tries with a 50 ms sleep each give about 10 s.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out waiting for the helper's tasks", i < 200);
            // Idling runs what the worker threads have posted so far; the sleep gives those
            // threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static AlertDialog latestDialog() {
        // The title check makes sure the latest dialog is the helper's live-video error dialog; if
        // no dialog was shown, this line throws.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Issue with Live Video", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        return dialog;
    }
}
