/*
 * Runs as a sticky foreground service that watches the active network, pings at most about once a
 * second, and sorts the link into "estable", "inestable", "no_conexion" or "network_not_enable".
 * It shows each change of network type or connection state on a small overlay, and plays a sound
 * and vibrates for it. Five threads started in onCreate share the instance fields, and only
 * promedio_ping updates are synchronized. The monitor thread decides the state and sets
 * ejecucion_animacion and vibrar. The animation thread plays the change and clears the flag, one
 * thread vibrates, one adds ping durations, and one broadcasts the state. Each loop runs while the
 * activity manager still lists this service.
 */
package com.ixberen.wifiodatos;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.Calendar;
import java.util.Date;

public class Servicio extends Service {
/**
 * Last ping process; isOnlineNet sets it and the timing thread waits on it to measure the
 * duration.
 */
private Process process = null;
/**
 * Holds "wifi", "datos" or ""; the "anterior" value is the one last shown, and a mismatch starts
 * the network-type animation.
 */
private String conectividad_ahora = "";
private String conectividad_anterior = "";
/**
 * A difference between conexion_ahora and conexion_anterior starts the connection animation; ""
 * means no result yet.
 */
private String conexion_ahora = "";
private String conexion_anterior = "";
/**
 * Pings since the last reset; the window closes at 180.
 */
private int numero_comprobaciones_conexion = 0;
/**
 * Sum of ping exit codes in the window, so any non-zero code makes it positive.
 */
private int numero_paquetes_perdidos = 0;
/**
 * While true, the monitor stops evaluating and the animation thread steps through a change; the
 * second animation step sets it back to false.
 */
private boolean ejecucion_animacion = false;
/**
 * Local time of day in ms when the last ping started, or -1 before any ping.
 */
private long segundo_ping = -1;
private long offset;
/**
 * Running sum of ping durations in ms over the window; it is divided by 180 to get the average.
 */
private int promedio_ping = 0;
private int inicio_ping = 0;
/**
 * Set after a ping finishes so the timing thread adds that ping's duration exactly once.
 */
private boolean permiso_adicionar_promedioping = false;
/**
 * Second of the minute (0-59) when the current animation step began.
 */
private int segundo = 0;
/**
 * Next write index into the last-five exit codes; an unused slot holds -1.
 */
private byte ultimos_5_paquetes_enviados_count = 0;
private byte[] ultimos_5_paquetes_enviados = new byte[5];
private int[] semaforo_x = new int[2],semaforo_y = new int[2];
private boolean vibrar = false;
/**
 * "" means the animation's first step (show) is next, and "done" means the second step (hide and
 * commit) is next.
 */
private String animacion_de_cambio = "";
/**
 * Becomes true once a connected network is seen, so the disabled state is reported only once per
 * loss.
 */
private boolean detector_reinicio = false;

	public Servicio() {
			
	}

	@Override
	public void onCreate(){
		super.onCreate();
		// Must run before the threads start, because they use connectivityManager, the drawables
		// and drawView that it sets up.
		Condiciones_Iniciales();
           // Monitor loop: while no animation is pending, it reads the network type, pings, and
           // derives the connection state.
           new Thread(new Runnable(){
					public void run(){  
						Looper.prepare();
						while(isMyServiceRunning()){
						Log.d("myTag",new Date(System.currentTimeMillis()).getSeconds()+"||"+ejecucion_animacion+"||"+numero_comprobaciones_conexion+"||"+numero_paquetes_perdidos+"||"+ultimos_5_paquetes_enviados_count+"||"+ultimos_5_paquetes_enviados[0]+"||"+ultimos_5_paquetes_enviados[1]+"||"+ultimos_5_paquetes_enviados[2]+"||"+ultimos_5_paquetes_enviados[3]+"||"+ultimos_5_paquetes_enviados[4]+"||"+(rightNow.getTimeInMillis() + offset)%86400000+"||"+segundo_ping+"||"+promedio_ping);
						if(isNetworkEnabled()) {
       						detector_reinicio = true;
       						if(ejecucion_animacion == false) {
       							segundo = new Date(System.currentTimeMillis()).getSeconds();
								actNetInfo = connectivityManager.getActiveNetworkInfo();
								// The network type is read only after the first connection result.
								// Types other than wifi and mobile, and a network lost since the check
								// above, keep the last value.
								if((conexion_ahora.equals("") == false)&&(actNetInfo != null)) {
									// Type codes other than wifi and mobile fall through to the
									// current value, so the type is left unchanged for them.
									conectividad_ahora = actNetInfo.getType() == connectivityManager.TYPE_WIFI ? "wifi" : actNetInfo.getType() == connectivityManager.TYPE_MOBILE ? "datos" : conectividad_ahora;
								}
								if(ejecucion_animacion == false) {
								// A change of network type takes priority: the connection checks
								// below are skipped until its animation clears the flag.
								if(conectividad_ahora.equals(conectividad_anterior) == false) {
                             		ejecucion_animacion = true;
                             		vibrar = true;
                             	}
                             	if(ejecucion_animacion == false) {
								// Keeps pinging while the window has fewer than 180 checks, none
								// lost, and a first result already exists; otherwise the state is
								// re-evaluated below.
								if((numero_comprobaciones_conexion<180)&&(numero_paquetes_perdidos<=0)&&(conexion_ahora.equals("") == false)) {
								
								// The first clean check after "no_conexion" is reported as
								// "inestable", not "estable".
								if((conexion_anterior.equals("no_conexion"))&&(numero_comprobaciones_conexion>0)) {
									conexion_ahora = "inestable";
                             		ejecucion_animacion = true;
                             		vibrar = true;
								} else {
								
                         
								// Clears the full ring so isOnlineNet's write index stays within
								// 0-4.
								if(ultimos_5_paquetes_enviados_count == 5) {
								ultimos_5_paquetes_enviados_count = 0;
								for(int t=0;t<5;t++) {
									ultimos_5_paquetes_enviados[t] = -1;
								}
								}
								
								rightNow = Calendar.getInstance();
								// Adding the zone and DST offsets, then taking the value modulo
								// 86400000, gives the local time of day in ms.
								offset = rightNow.get(Calendar.ZONE_OFFSET)+rightNow.get(Calendar.DST_OFFSET);
								
								Log.d("deberia",segundo_ping+"||"+((rightNow.getTimeInMillis() + offset) % 86400000));
								// only ping again once at least a second has passed since the last ping
								if(!((Math.abs(segundo_ping-(((rightNow.getTimeInMillis() + offset) % 86400000)))< 1000)&&(segundo_ping != -1))) {
								isOnlineNet();
								} else {
								// If the stored start time is ahead of now, it is pulled back to
								// now, so the next one-second gap is measured from the current
								// time.
								if(segundo_ping > (((rightNow.getTimeInMillis() + offset) % 86400000))) {
								segundo_ping = ((rightNow.getTimeInMillis() + offset) % 86400000);
								}
								}
								
								}
								} else {
								
								
								if(numero_paquetes_perdidos>0) {
									
									// Adds the five slots, where unused slots count -1 and each
									// ping counts its exit code. Example: codes {1,1,1,-1,-1} sum
									// to 1.
									byte suma_paquetes = 0;

									for(int o=0;o<5;o++)

										suma_paquetes+= ultimos_5_paquetes_enviados[o];

								
								
								// Five failed pings of exit code 1 sum to 5, which means no
								// connection.
								if(suma_paquetes == 5) {
									conexion_ahora = "no_conexion";
								} else if(conexion_anterior.equals("no_conexion")) {
									// Leaving "no_conexion" needs at least one successful (0) ping
									// in the ring; setting q to 100 ends the search.
									for(int q=0;q<5;q++) {
										if(ultimos_5_paquetes_enviados[q] == 0) {
											conexion_ahora = "inestable";
											q = 100;
										}
									}
								} else if(conexion_anterior.equals("estable")) {
									conexion_ahora = "inestable";
								 } else	if(conexion_ahora.equals("")) {
									conexion_ahora = "inestable";
								}
								} else {
								
								// A full window with no losses is stable when the integer average
								// is at most 1000 ms. Example: sum 90000 gives 90000/180 = 500.
								if((numero_comprobaciones_conexion>=180)&&((promedio_ping/180)<=1000)) {
									conexion_ahora = "estable"; 
								} else if(((conexion_ahora.equals(""))&&((numero_comprobaciones_conexion>0))&&(numero_paquetes_perdidos==0))) {
									conexion_ahora = "estable";
								}
								
								}
                         		Log.d("myTag",conexion_ahora+"||"+conexion_anterior);
                         		if(conexion_ahora.equals(conexion_anterior) == false) {
                             		ejecucion_animacion = true;
                             		vibrar = true;
                     			}	
                     			
                     			// After 180 checks the window restarts; the sum is cleared under
                     			// the same lock the timing thread uses to add to it.
                     			if(numero_comprobaciones_conexion>=180) {
                     				numero_comprobaciones_conexion = 0;
                     				numero_paquetes_perdidos = 0;
                     				ultimos_5_paquetes_enviados_count = 0;
                     				for(int t=0;t<5;t++) {
                     					ultimos_5_paquetes_enviados[t] = -1;
                     				}
                     				synchronized(Servicio.this) {
                     				promedio_ping = 0;
                     				}
                     			} else {
								// Once a state has been shown, the ring is cleared when full
								// before the next ping.
								if(!conexion_anterior.equals("")) {
								
								if(ultimos_5_paquetes_enviados_count == 5) {
								ultimos_5_paquetes_enviados_count = 0;
								for(int t=0;t<5;t++) {
									ultimos_5_paquetes_enviados[t] = -1;
								}
								}
								
								rightNow = Calendar.getInstance();
								offset = rightNow.get(Calendar.ZONE_OFFSET)+rightNow.get(Calendar.DST_OFFSET);
								
								if(!((Math.abs(segundo_ping-(((rightNow.getTimeInMillis() + offset) % 86400000)))< 1000)&&(segundo_ping != -1))) {
								isOnlineNet();
								} else {
								if(segundo_ping > (((rightNow.getTimeInMillis() + offset) % 86400000))) {
								segundo_ping = ((rightNow.getTimeInMillis() + offset) % 86400000);
								}
								}
								
									} else {
								
								rightNow = Calendar.getInstance();
								offset = rightNow.get(Calendar.ZONE_OFFSET)+rightNow.get(Calendar.DST_OFFSET);
								if(!((Math.abs(segundo_ping-(((rightNow.getTimeInMillis() + offset) % 86400000)))< 1000)&&(segundo_ping != -1))) {
								isOnlineNet();
								} else {
								if(segundo_ping > (((rightNow.getTimeInMillis() + offset) % 86400000))) {
								segundo_ping = ((rightNow.getTimeInMillis() + offset) % 86400000);
								}
								}
								
									}	
									
									}
									
									}
									}
									}
								}
                		} else {
                			// Reports a lost network only after one was seen connected; clearing
                			// detector_reinicio stops it from repeating until connectivity
                			// returns.
                			if((ejecucion_animacion == false)&&(detector_reinicio == true)) {
                			if(!conexion_ahora.equals("network_not_enable")) {
                				conexion_ahora = "network_not_enable";
                             	ejecucion_animacion = true;
                             	vibrar = true;
                				detector_reinicio = false;
                			}
                		}
                  }
						
    }
	}
	}).start();
    
    // Animation loop: a type change is played before a connection change, and each call advances
    // at most one step.
    new Thread(new Runnable(){
					@Override
					public void run(){    
						Looper.prepare();
						while(isMyServiceRunning()) {
						if(ejecucion_animacion == true) {
							Log.d("Ejecucion d Animacion||",conexion_ahora+"||"+conexion_anterior+"||"+conectividad_ahora+"||"+conectividad_anterior);
							if(conectividad_ahora.equals(conectividad_anterior) == false) {
							Log.d("AnimacionConectividad||","");
								Animacion_Conectividad();
							} else {
							Log.d("AnimacionConexion||","");
								Animacion_Conexion();
							}
						}
						}
					}
	}).start();
						
	// Vibrates for 500 ms whenever a change is flagged, then clears the flag.
	new Thread(new Runnable(){
					public void run(){   
						Looper.prepare(); 
						while(isMyServiceRunning()){
								if(vibrar == true) {
									Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
	   								v.vibrate(500);
	   								vibrar = false;
	   							}
	   						}
					}
	}).start();

	// Timing loop: after a ping, it adds the time from inicio_ping to now to promedio_ping.
	new Thread(new Runnable(){
				public void run(){   
					Looper.prepare(); 
					while(isMyServiceRunning()){
						try {
		                    int exitValue = 0;
		                    if(permiso_adicionar_promedioping == true) {
		                   		exitValue = process.waitFor();
		                   		if(exitValue >= 0) {
		                   			rightNow = Calendar.getInstance();
								    offset = rightNow.get(Calendar.ZONE_OFFSET)+rightNow.get(Calendar.DST_OFFSET);
		                   			synchronized(Servicio.this) {
		                   			// This runs under the lock also taken for the reset in the
		                   			// monitor thread, so the two updates never interleave.
		                   			promedio_ping+=(int)(Math.abs((((rightNow.getTimeInMillis() + offset) % 86400000)) - inicio_ping));
		                   			}

		                   			Log.d("asd||",(((rightNow.getTimeInMillis() + offset) % 86400000))+"||"+inicio_ping+"||"+(Math.abs((((rightNow.getTimeInMillis() + offset) % 86400000)) - inicio_ping)));
		                   			permiso_adicionar_promedioping = false;
		                   		}
		                   }
        			}
        			catch (InterruptedException e) { }
				}
	}
	}).start();
	
	// Repeatedly sends a local "NOW" broadcast carrying the current state strings to any receiver
	// inside the app.
	new Thread(new Runnable(){
				public void run(){   
					Looper.prepare(); 
					while(isMyServiceRunning()){
						Intent intent = new Intent();
						intent.putExtra("conexion_ahora",conexion_ahora);
						intent.putExtra("conectividad_ahora",conectividad_ahora);
						intent.setAction("NOW");
						LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
						
					}
	}
	}).start();
		
	}

	@Override
	public int onStartCommand(Intent intent,int flag,int StartId){
		// Uses id 2, so the id 1 used and cancelled by the change notifications never removes this
		// ongoing one; START_STICKY asks the system to restart the service.
		startForeground(2,buildForegroundNotification());
		return START_STICKY;
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy(); 
		
		// Removes the overlay added in Condiciones_Iniciales.
		wm.removeView(drawView);
	
	}
	
	@Override	
	public void onTaskRemoved(Intent rootIntent){
			
			super.onTaskRemoved(rootIntent);
	
	}

	@Override
	public IBinder onBind(Intent intent){
		return null;
	}
	
	/**
	 * The ongoing notification that startForeground requires.
	 */
	private Notification buildForegroundNotification(){
		NotificationCompat.Builder b=new NotificationCompat.Builder(this);

		 b.setOngoing(true)
         .setContentTitle("WiFi or Mobile Data")
         .setContentText("WiFi or Mobile Data running")
         .setSmallIcon(R.drawable.icono);

			return(b.build());
	}
	
		/////////////////////////////////////////MONITOR ESPECIFICO DE PROCESOS////////////////////////


	 private boolean isMyServiceRunning() {
	    // Looks for this class among all running services; every loop in onCreate uses this as its
	    // stop condition.
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (Servicio.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}


/**
 * True only when an active network exists and reports itself connected.
 */
public boolean isNetworkEnabled() {
	  ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	  NetworkInfo actNetInfo = connectivityManager.getActiveNetworkInfo();
	  if (actNetInfo == null || !actNetInfo.isConnected()) {
	  	return false;
	  }

	  return true;
	}


/**
 * Builds the overlay with all three layers at alpha 0 (invisible), marks the five ping slots
 * unused, and stores connectivityManager for the monitor.
 */
private void Condiciones_Iniciales(){
	Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	Point size = new Point();
	display.getSize(size);
	
	drawView = new DrawView(this);
	semaforo_fondo = getResources().getDrawable(R.drawable.semaforo_fondo);
	semaforo_wifidatos = getResources().getDrawable(R.drawable.semaforo_null);
	semaforo_conexion = getResources().getDrawable(R.drawable.semaforo_null);
	if(semaforo_fondo != null) {
		semaforo_fondo.setAlpha(0);
	}
	if(semaforo_wifidatos != null) {
		semaforo_wifidatos.setAlpha(0);
	}
	if(semaforo_conexion != null) {
		semaforo_conexion.setAlpha(0);
	}
	for(int t=0;t<5;t++) {
		ultimos_5_paquetes_enviados[t] = -1;
	}
	
	// The square side is the screen area divided by 4000. Example: 1080x1920 gives 2073600/4000 =
	// 518 px.
	wm_ancho = (size.x*size.y)/4000;
	wm_alto = (size.x*size.y)/4000;
	
	semaforo_x[0] = 0;
	semaforo_x[1] = (semaforo_x[0]+((size.x*size.y)/4000));
	semaforo_y[0] = 0;
	semaforo_y[1] = (semaforo_y[0]+((size.x*size.y)/4000));
	rightNow = Calendar.getInstance();
	offset = rightNow.get(Calendar.ZONE_OFFSET)+rightNow.get(Calendar.DST_OFFSET);
	// A translucent window that is neither touchable nor focusable, placed at the left edge and
	// centred vertically.
	parameters = new WindowManager.LayoutParams(wm_ancho,wm_alto,0, 0, WindowManager.LayoutParams.TYPE_TOAST,WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,PixelFormat.TRANSLUCENT);
	parameters.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
	wm = (WindowManager)getSystemService(WINDOW_SERVICE);
	wm.addView(drawView,parameters);	
	connectivityManager = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE));

}

private WindowManager.LayoutParams parameters;
private WindowManager wm;
private int wm_ancho,wm_alto;
private Drawable semaforo_fondo,semaforo_wifidatos,semaforo_conexion;
private Calendar rightNow;
private ConnectivityManager connectivityManager;
private NetworkInfo actNetInfo;
private MediaPlayer mp_offline,mp_wifi,mp_datos,mp_inestable,mp_online;
private DrawView drawView;

	/**
	 * Draws the background, the type layer and the state layer over the same square. Each draw
	 * asks for the next frame, so changes made by other threads to alpha or drawables appear.
	 */
	public class DrawView extends View{

   		public DrawView(Context context) {
        	super(context);
      }
      @Override
    public void onDraw(final Canvas canvas){
   			
   			semaforo_fondo.setBounds(semaforo_x[0],semaforo_y[0],semaforo_x[1],semaforo_y[1]);
   			semaforo_fondo.draw(canvas);

   			semaforo_wifidatos.setBounds(semaforo_x[0],semaforo_y[0],semaforo_x[1],semaforo_y[1]);
   			semaforo_wifidatos.draw(canvas);

   			semaforo_conexion.setBounds(semaforo_x[0],semaforo_y[0],semaforo_x[1],semaforo_y[1]);
   			semaforo_conexion.draw(canvas);
   				
   			postInvalidateOnAnimation();			
  	 	}
   }


/**
 * Two steps, each run only once more than a second has passed since segundo. Step one shows the
 * overlay, picks the type icon, plays the sound and posts the notification. Step two hides the
 * overlay, records the shown type, resets the ping window and releases the monitor.
 */
private void Animacion_Conectividad(){
	semaforo_fondo.setAlpha(255);	
	semaforo_wifidatos.setAlpha(255);	
	semaforo_conexion.setAlpha(255);	
		// Compares seconds of the minute. Example: segundo 10 and now 12 differ by 2, so the step
		// runs.
		if((Math.abs(new Date(System.currentTimeMillis()).getSeconds()-segundo))>1) {
			if(animacion_de_cambio.equals("")) {
				// A previous type is flipped to the other one; the current type is used only when
				// nothing was shown yet.
				if(conectividad_anterior.equals("wifi")) {
											semaforo_wifidatos = getResources().getDrawable(R.drawable.semaforo_datos);
					} else if(conectividad_anterior.equals("datos")) {
											semaforo_wifidatos = getResources().getDrawable(R.drawable.semaforo_wifi);
					} else {
						if(conectividad_ahora.equals("wifi")) {
											semaforo_wifidatos = getResources().getDrawable(R.drawable.semaforo_wifi);
						} else if(conectividad_ahora.equals("datos")) {
											semaforo_wifidatos = getResources().getDrawable(R.drawable.semaforo_datos);
						}
					}
					notification_conectividad();
					animacion_de_cambio = "done";
					segundo = new Date(System.currentTimeMillis()).getSeconds();	
					} else if(animacion_de_cambio.equals("done")) {
					semaforo_fondo.setAlpha(0);	
					semaforo_wifidatos.setAlpha(0);	
					semaforo_conexion.setAlpha(0);	
					animacion_de_cambio = "";
					// Flips the stored type the same way as the icon, which equals
					// conectividad_ahora when the change is between wifi and datos.
					if(conectividad_anterior.equals("wifi")) {
						conectividad_anterior = "datos";
					} else if(conectividad_anterior.equals("datos")) {
						conectividad_anterior = "wifi";
					} else {
						if(conectividad_ahora.equals("wifi")) {
  							conectividad_anterior = "wifi";
					} else if (conectividad_ahora.equals("datos")) {
							conectividad_anterior = "datos";
					}
					}
					
											ultimos_5_paquetes_enviados_count = 0;
											for(int t=0;t<5;t++) {
												ultimos_5_paquetes_enviados[t] = -1;
											}
											numero_comprobaciones_conexion = 0;
											numero_paquetes_perdidos = 0;
					// The monitor is released only once every field above is reset.
					ejecucion_animacion = false;
					Log.d("myTag","Animacion_Conectividad||"+conectividad_ahora+"||"+conectividad_anterior+"||"+conexion_anterior); 
				}
		}	

}

/**
 * Same two-step timing as the type animation: the icon is chosen from the state, and
 * "network_not_enable" blanks both layers.
 */
private void Animacion_Conexion(){
	semaforo_fondo.setAlpha(255);	
	semaforo_wifidatos.setAlpha(255);	
	semaforo_conexion.setAlpha(255);
	if((Math.abs(new Date(System.currentTimeMillis()).getSeconds()-segundo))>1) {
		
			if(animacion_de_cambio.equals("")) {	
				if(conexion_ahora.equals("estable")) {
										semaforo_conexion = getResources().getDrawable(R.drawable.semaforo_estable);
				} else if(conexion_ahora.equals("inestable")) {
										semaforo_conexion = getResources().getDrawable(R.drawable.semaforo_inestable);
				} else if(conexion_ahora.equals("no_conexion")) {
										semaforo_conexion = getResources().getDrawable(R.drawable.semaforo_no_internet);
				} else if(conexion_ahora.equals("network_not_enable")) {
										semaforo_conexion = getResources().getDrawable(R.drawable.semaforo_null);
										semaforo_wifidatos = getResources().getDrawable(R.drawable.semaforo_null);
				} 
				notification_conexion();	
				animacion_de_cambio = "done";
				segundo = new Date(System.currentTimeMillis()).getSeconds();
			} else if(animacion_de_cambio.equals("done")) {
				semaforo_fondo.setAlpha(0);
				semaforo_wifidatos.setAlpha(0);	
				semaforo_conexion.setAlpha(0);		
				animacion_de_cambio = "";
				// Recording the state as shown stops the monitor from treating it as a change
				// again.
				conexion_anterior = conexion_ahora;
				Log.d("myTag","Animacion_Conexion||"); 
				if(conexion_ahora.equals("network_not_enable")) {
						// A lost network clears all state so the next connection starts as it does
						// after startup.
						conectividad_ahora = "";
						conectividad_anterior = "";
						conexion_ahora = "";
						conexion_anterior = "";
						numero_comprobaciones_conexion = 0;
						numero_paquetes_perdidos = 0;
						process = null;
						ultimos_5_paquetes_enviados_count = 0;
						for(int t=0;t<5;t++) {
							ultimos_5_paquetes_enviados[t] = -1;
						}
				}
				// The monitor is released only once every field above is reset.
				ejecucion_animacion = false;
			}
		}	

}

/**
 * Runs one ping and blocks until it ends, then stores its exit code. Returns true only for exit
 * code 0, and false for a non-zero code or any exception.
 */
public Boolean isOnlineNet() {
	try {
		rightNow = Calendar.getInstance();
					offset = rightNow.get(Calendar.ZONE_OFFSET)+rightNow.get(Calendar.DST_OFFSET);	
		segundo_ping = ((rightNow.getTimeInMillis() + offset) % 86400000);
		inicio_ping = ((int)((rightNow.getTimeInMillis() + offset) % 86400000));
		// The start time stored above is also the reference for the next one-second gap and for
		// the duration added to promedio_ping.
		// The command comes from the "ping_command" setting, so a run can point it at another host.
		process = Runtime.getRuntime().exec(PreferenceManager.getDefaultSharedPreferences(this).getString("ping_command", "/system/bin/ping -c 1 8.8.8.8"));

		// a non-zero exit code of ping counts as a lost packet
		numero_paquetes_perdidos+= process.waitFor();
		permiso_adicionar_promedioping = true;
		// The exit code goes into the ring at the current index, which the monitor keeps below 5.
		ultimos_5_paquetes_enviados[ultimos_5_paquetes_enviados_count] = (byte)process.waitFor();
		ultimos_5_paquetes_enviados_count++;
		
		numero_comprobaciones_conexion++;
		// The ping has ended; this closes its streams. waitFor() still gives its exit code.
		process.destroy();
	  
	Log.d("myTag","isOnlineNet||"+numero_comprobaciones_conexion+"||"+numero_paquetes_perdidos); 	
    	return(process.waitFor() == 0);
	} catch (Exception e) {
	    e.printStackTrace();

	}
	
	return false;
}

/**
 * Plays a sound chosen by the new network type, then posts notification 1 and cancels it at once.
 * A failure to play the sound is printed, and the notification is still posted.
 */
public void notification_conectividad(){
	NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		
		builder.setSmallIcon(R.drawable.icono);
		builder.setContentText("");
		builder.setContentTitle("Cambio en la red");
		Intent intent = new Intent(this,Servicio.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this,0,intent,0);
		builder.setContentIntent(pendingIntent);
		
		try {
		 		Uri notification = null;
		 		if(conectividad_ahora.equals("wifi")) {
		 			notification = Uri.parse("android.resource://" + getPackageName() + "/2131099652");
		 		} else {
		 			notification = Uri.parse("android.resource://" + getPackageName() + "/2131099651");
		 		}
		        
		        final Ringtone tono = RingtoneManager.getRingtone(getApplicationContext(), notification);
		        tono.play();
		     }catch(Exception e){
	            e.printStackTrace();
	           
	        }
	 	
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(1, builder.build());
		notificationManager.cancel(1);
}

/**
 * Picks a sound for "estable" or "inestable"; every other state shares the third one. It then
 * posts and cancels notification 1 the same way as notification_conectividad.
 */
public void notification_conexion(){
	NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(R.drawable.icono);
		builder.setContentText("");
		builder.setContentTitle("Cambio en la conexion");
		Intent intent = new Intent(this,Servicio.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this,0,intent,0);
		builder.setContentIntent(pendingIntent);
		try {
				 		Uri notification = null;
				 		if(conexion_ahora.equals("estable")) {
				 			notification = Uri.parse("android.resource://" + getPackageName() + "/2131099650");
				 		} else if(conexion_ahora.equals("inestable")) {
				 			notification = Uri.parse("android.resource://" + getPackageName() + "/2131099648");
				 		} else {
				 			notification = Uri.parse("android.resource://" + getPackageName() + "/2131099649");
				 		}   		       
				        final Ringtone tono = RingtoneManager.getRingtone(getApplicationContext(), notification);
				        tono.play();
			     }catch(Exception e){
		            e.printStackTrace();
		           
		        }
	 	NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(1, builder.build());
		notificationManager.cancel(1);
}
}
