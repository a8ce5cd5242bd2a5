/*
 * Sets up a screen that starts the Servicio service and plays one of five short audio clips when
 * the matching image is tapped. Each clip has its own MediaPlayer, created in onCreate and used by
 * one click listener. onDestroy releases all five players.
 */
package com.ixberen.wifiodatos;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

public class Main2Activity extends AppCompatActivity {

    /**
     * Each player holds one clip and is reused for every tap on its image until onDestroy releases
     * it.
     */
    private MediaPlayer mp_offline, mp_online, mp_online_datos, mp_online_wifi, mp_inestable;
    private ImageView how_wifi, how_datos, how_offline, how_online, how_inestable;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        // This runs each time the screen is created, but Android sends repeated start requests to
        // the one running service rather than making a second one.
        startService(new Intent(this, Servicio.class));

        mp_offline = MediaPlayer.create(this, R.raw.mp_offline);
        mp_online = MediaPlayer.create(this, R.raw.mp_online);
        mp_online_datos = MediaPlayer.create(this, R.raw.mp_online_datos);
        mp_online_wifi = MediaPlayer.create(this, R.raw.mp_online_wifi);
        mp_inestable = MediaPlayer.create(this, R.raw.mp_inestable);

        // With looping off, a clip plays once per tap, and a later start() after it finishes
        // replays it from the beginning.
        mp_offline.setLooping(false);
        mp_online.setLooping(false);
        mp_online_wifi.setLooping(false);
        mp_online_datos.setLooping(false);
        mp_inestable.setLooping(false);

        how_wifi = findViewById(R.id.how_wifi);
        how_datos = findViewById(R.id.how_datos);
        how_offline = findViewById(R.id.how_offline);
        how_online = findViewById(R.id.how_online);
        how_inestable = findViewById(R.id.how_inestable);

        // A tap while this clip is still playing does not restart it, since start() on a playing
        // MediaPlayer just keeps playing.
        how_wifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mp_online_wifi.start();
            }
        });

        how_datos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mp_online_datos.start();
            }
        });

        how_offline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mp_offline.start();
            }
        });

        how_online.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mp_online.start();
            }
        });

        how_inestable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mp_inestable.start();
            }
        });


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The players are made in onCreate, so each new instance of this screen has its own five.
        mp_offline.release();
        // After release, these players cannot be started again.
        mp_online.release();
        mp_online_datos.release();
        mp_online_wifi.release();
        mp_inestable.release();
    }
}
