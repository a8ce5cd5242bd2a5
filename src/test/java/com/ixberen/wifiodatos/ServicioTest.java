/*
 * Launches Servicio with a local or failing ping and a faked active network. It checks the states
 * carried by its local "NOW" broadcasts, as well as its vibration, clips, foreground notification,
 * overlay view and worker threads. setUp records each broadcast. await polls while Host.pass
 * advances both real time and main-looper time, which is what lets broadcasts arrive. tearDown
 * clears the running list and joins the worker threads, so they do not carry over into the next
 * test.
 */
package com.ixberen.wifiodatos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ServicioTest {

    private Context context;
    /**
     * These hold the extras of the most recent "NOW" broadcast, and the await conditions read
     * them.
     */
    private String conexion, conectividad;
    /** Each new conexion_ahora that the "NOW" broadcast carried, in order, from the first "". */
    private final List<String> conexiones = new ArrayList<>(Arrays.asList(""));

    @Before
    public void setUp() {
        context = Host.host(Host.LOCAL_PING);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                conexion = intent.getStringExtra("conexion_ahora");
                conectividad = intent.getStringExtra("conectividad_ahora");
                // Only a change of state is appended, so repeats collapse. For example, broadcasts
                // of estable, estable, inestable give "", estable, inestable.
                if (!conexion.equals(conexiones.get(conexiones.size() - 1))) {
                    conexiones.add(conexion);
                }
            }
        }, new IntentFilter("NOW"));
        // Every test starts on a connected mobile network unless it switches.
        network(ConnectivityManager.TYPE_MOBILE);
    }

    @After
    public void tearDown() throws InterruptedException {
        // Host.running(false) empties the running-service list, which ends Servicio's threads.
        // Each thread then gets up to five seconds to finish.
        Host.running(false);
        for (Thread worker : workers()) {
            worker.join(5000);
        }
    }

    /**
     * A worker is a live thread with a stack frame in a nested class of Servicio, whose name
     * starts with "Servicio$".
     */
    private static List<Thread> workers() {
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> e.getKey().isAlive() && Arrays.stream(e.getValue())
                        .anyMatch(frame -> frame.getClassName().startsWith(Servicio.class.getName() + "$")))
                .map(e -> e.getKey()).collect(Collectors.toList());
    }

    /**
     * A negative type means no active network, modelled as null. Any other type is reported as
     * connected.
     */
    private void network(int type) {
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static void await(Callable<Boolean> condition, int seconds) throws Exception {
        // The condition is checked before any time passes. Each retry advances 20 ms, and the test
        // fails once the deadline has gone by.
        for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.call(); Host.pass(20)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
        }
    }

    @Test
    public void launcherStartsServiceInForeground() throws Exception {
        ServiceController<? extends Service> service = Host.launch();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(2, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("WiFi or Mobile Data", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("WiFi or Mobile Data running", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.icono, notification.getSmallIcon().getResId());
    }

    @Test
    public void answeredPingsGiveEstable() throws Exception {
        Host.launch();
        await(() -> "estable".equals(conexion), 10);
        await(() -> shadowOf(context.getSystemService(Vibrator.class)).getMilliseconds() == 500, 5);
        await(() -> Host.started(2131099650), 10);
    }

    @Test
    public void lossAfterEstableGivesInestableFiveLossesNoConexionAndAReplyInestable() throws Exception {
        Host.launch();
        await(() -> "estable".equals(conexion), 10);
        // Replaces the ping with the command false, so from now on every ping fails.
        Host.ping("false");
        await(() -> "inestable".equals(conexion), 20);
        await(() -> Host.started(2131099648), 10);
        await(() -> "no_conexion".equals(conexion), 20);
        await(() -> Host.started(2131099649), 10);
        Host.ping(Host.LOCAL_PING);
        await(() -> "inestable".equals(conexion), 20);
        // A reply after no_conexion gives inestable, not estable straight away.
        assertEquals(Arrays.asList("", "estable", "inestable", "no_conexion", "inestable"), conexiones);
    }

    @Test
    public void networkTypeChangesSwitchBetweenDatosAndWifi() throws Exception {
        Host.launch();
        // datos follows from the mobile network that setUp sets.
        await(() -> "datos".equals(conectividad), 20);
        await(() -> Host.started(2131099651), 10);
        network(ConnectivityManager.TYPE_WIFI);
        await(() -> "wifi".equals(conectividad), 20);
        await(() -> Host.started(2131099652), 10);
        network(ConnectivityManager.TYPE_MOBILE);
        await(() -> "datos".equals(conectividad), 20);
    }

    @Test
    public void lostNetworkIsToldOnceThenStatesStartOver() throws Exception {
        Host.launch();
        await(() -> "estable".equals(conexion), 10);
        network(-1);
        await(() -> "network_not_enable".equals(conexion), 20);
        await(() -> Host.started(2131099649), 10);
        // After the loss is reported, both states go back to "".
        await(() -> "".equals(conexion) && "".equals(conectividad), 10);
        Host.pass(3000);
        // Three more seconds add no entry, so network_not_enable was reported only once.
        assertEquals(Arrays.asList("", "estable", "network_not_enable", ""), conexiones);
    }

    @Test
    public void destroyRemovesOverlayAndThreadsEnd() throws Exception {
        ServiceController<? extends Service> service = Host.launch();
        ShadowWindowManagerImpl windows = Shadow.extract(service.get().getSystemService(Context.WINDOW_SERVICE));
        assertTrue(windows.getViews().stream().anyMatch(view -> view instanceof Servicio.DrawView));
        // Five worker threads are running while the service lives.
        assertEquals(5, workers().size());
        service.destroy();
        assertTrue(windows.getViews().stream().noneMatch(view -> view instanceof Servicio.DrawView));
        // The running list is cleared as well, which is what Host documents as ending the threads,
        // and then the test waits for them to go.
        Host.running(false);
        await(() -> workers().isEmpty(), 5);
    }
}
