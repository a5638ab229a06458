package com.dallalor.android.source;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The live video screen. Android starts it with the live channel's ID in the extra
 * {@link #EXTRA_LIVE_CHANNEL_ID}; SyncbakAPIHelper looks up the stream, calls back into
 * buildLivePlayer and schedules the ad context through the timer methods below.
 */
public class ViewVideoPlayer extends AppCompatActivity {

    public static final String EXTRA_LIVE_CHANNEL_ID = "liveChannelId";
    private static final long AD_CONTEXT_PERIOD_MS = 600 * 1000;

    private final Handler adContextHandler = new Handler(Looper.getMainLooper());
    private final Runnable sendAdContext = new Runnable() {
        @Override
        public void run() {
            syncbakAPIHelper.startSendAdContext();
        }
    };
    private SyncbakAPIHelper syncbakAPIHelper;
    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_video_player);
        videoView = findViewById(R.id.videoView);
        syncbakAPIHelper = new SyncbakAPIHelper(this, getIntent().getStringExtra(EXTRA_LIVE_CHANNEL_ID));
        syncbakAPIHelper.startGetStreamURLForID();
    }

    /** A failed lookup passes null; the screen stays up for the error dialog. */
    void buildLivePlayer(String url) {
        if (url != null) {
            videoView.setVideoURI(Uri.parse(url));
            videoView.start();
        }
    }

    void startAdContextTimer() {
        schedule(AD_CONTEXT_PERIOD_MS);
    }

    void manualAdContextCall(float seconds) {
        schedule((long) (seconds * 1000));
    }

    void stopAdContextTimers() {
        adContextHandler.removeCallbacks(sendAdContext);
    }

    private void schedule(long delayMs) {
        if (!isDestroyed()) {
            adContextHandler.postDelayed(sendAdContext, delayMs);
        }
    }

    @Override
    protected void onDestroy() {
        stopAdContextTimers();
        super.onDestroy();
    }
}
