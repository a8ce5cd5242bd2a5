package com.ixberen.wifiodatos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/** What Android itself does for the app, done here by the run and the tests under Robolectric. */
final class Host {

    /** The ping that runs and tests set: this machine, never the app's default address. */
    static final String LOCAL_PING = "ping -c 1 127.0.0.1";

    /** Every player that the app made, in the order it made them. */
    static final List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<>());

    /** Gives the players media info, the ringer a volume above 0, and sets the ping command. */
    static Context host(String ping) {
        Context context = RuntimeEnvironment.getApplication();
        players.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        AudioManager audio = context.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        ping(ping);
        return context;
    }

    /** Whether one of the app's players has started the clip with this resource number. */
    static boolean started(int clip) {
        DataSource source = DataSource.toDataSource("android.resource://com.ixberen.wifiodatos/" + clip);
        synchronized (players) {
            return players.stream().anyMatch(p -> source.equals(p.getDataSource())
                    && (p.getState() == State.STARTED || p.getState() == State.PLAYBACK_COMPLETED));
        }
    }

    static void ping(String command) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ping_command", command).commit();
    }

    /** Lists Servicio among the running services, or clears the list, which ends its threads. */
    static void running(boolean listed) {
        Context context = RuntimeEnvironment.getApplication();
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(context, Servicio.class);
        shadowOf(context.getSystemService(ActivityManager.class))
                .setServices(listed ? Collections.singletonList(info) : Collections.emptyList());
    }

    /** Opens the launcher activity, then creates and starts the service that it started. */
    static ServiceController<? extends Service> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        running(true);
        return Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started)
                .create().startCommand(0, 1);
    }

    /** Lets the app and the main looper run for the given time, delivering its broadcasts. */
    static void pass(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private Host() {}
}
