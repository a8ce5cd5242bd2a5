/*
 * Checks that tapping each how-to image on Main2Activity starts its own clip and none of the later
 * ones, that every clip has stopped a second later, and that destroying the screen leaves exactly
 * five players in the END state. A second test pins five consecutive raw resource numbers to the
 * clip names.
 */
package com.ixberen.wifiodatos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class Main2ActivityTest {

    @Test
    public void eachImagePlaysItsOwnClipOnce() {
        Host.host(Host.LOCAL_PING);
        ActivityController<Main2Activity> screen = Robolectric.buildActivity(Main2Activity.class).setup();
        Activity activity = screen.get();
        // The images and clips are paired by index, so clicking images[i] should start clips[i].
        int[] images = {R.id.how_wifi, R.id.how_datos, R.id.how_offline, R.id.how_online, R.id.how_inestable};
        int[] clips = {R.raw.mp_online_wifi, R.raw.mp_online_datos, R.raw.mp_offline, R.raw.mp_online, R.raw.mp_inestable};
        for (int i = 0; i < images.length; i++) {
            activity.findViewById(images[i]).performClick();
            for (int j = 0; j < clips.length; j++) {
                // After click i, clips 0 to i count as started and the rest do not. For example,
                // at i = 1 the wifi and datos clips are true and offline is false. Host.started
                // also counts clips that have already completed.
                assertEquals(j <= i, Host.started(clips[j]));
            }
        }
        // Host gives every clip a 500 ms duration, so idling one second lets all five clips
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Host.players.stream().noneMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED));
        screen.destroy();
        assertTrue(Host.players.size() == 5 && Host.players.stream().allMatch(p -> p.getState() == ShadowMediaPlayer.State.END));
    }

    @Test
    public void servicioNumbersAreTheRawClips() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        String[] clips = {"mp_inestable", "mp_offline", "mp_online", "mp_online_datos", "mp_online_wifi"};
        for (int i = 0; i < clips.length; i++) {
            // The numbers rise by one in the alphabetical order of the clip names: 2131099648 is
            // mp_inestable and 2131099652 is mp_online_wifi.
            assertEquals("com.ixberen.wifiodatos:raw/" + clips[i], resources.getResourceName(2131099648 + i));
        }
    }
}
