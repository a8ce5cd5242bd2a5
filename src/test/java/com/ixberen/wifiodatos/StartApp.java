package com.ixberen.wifiodatos;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app as Android would, with Robolectric as its host, pinging this machine, and prints
 * each new pair of states that the "NOW" broadcast carries: mvn test -Dtest=StartApp -Dseconds=30
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        Context context = Host.host(Host.LOCAL_PING);
        String[] last = {null};
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String now = "conexion_ahora=" + intent.getStringExtra("conexion_ahora")
                        + " conectividad_ahora=" + intent.getStringExtra("conectividad_ahora");
                if (!now.equals(last[0])) {
                    System.out.println(now);
                    last[0] = now;
                }
            }
        }, new IntentFilter("NOW"));
        ServiceController<? extends Service> service = Host.launch();
        Host.pass(Long.getLong("seconds", 20) * 1000);
        service.destroy();
        Host.running(false);
    }
}
