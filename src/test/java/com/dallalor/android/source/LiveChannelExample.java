package com.dallalor.android.source;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start. Robolectric is the Android host: this does Android's part, launching ViewVideoPlayer
 * with the channel ID of -Dchannel, and prints what the screen got. The README gives the command;
 * the normal test run skips it by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveChannelExample {

    @Test
    public void watch() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                "advertising_id", "38400000-8cf0-11bd-b23e-10b96e40000d");
        ViewVideoPlayer screen = ViewVideoPlayerTest.launch(System.getProperty("channel", "101")).get();

        VideoView player = screen.findViewById(R.id.videoView);
        System.out.println("player URL: " + shadowOf(player).getVideoURIString());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) {
            System.out.println("dialog: " + ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText()
                    + "\n" + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        }
    }
}
