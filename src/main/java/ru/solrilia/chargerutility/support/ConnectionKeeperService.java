/*
 * Runs a foreground service whose only job is to show an ongoing low-importance notification that
 * brings MainActivity forward when tapped. Static start and stop wrap the platform calls and keep
 * a volatile flag that running() reports, which onDestroy also clears.
 */
package ru.solrilia.chargerutility.support;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import ru.solrilia.chargerutility.MainActivity;
import ru.solrilia.chargerutility.R;

/** Foreground service with an ongoing notification that keeps the charger connection alive. */
public final class ConnectionKeeperService extends Service {
    /**
     * Set before the platform starts the service, so running() reflects a request, not a confirmed
     * start.
     */
    private static volatile boolean requested;
    public static boolean running(){return requested;}
    /**
     * A second start while requested is ignored, and if startForegroundService throws, the flag is
     * rolled back so a later call can retry.
     */
    public static void start(Context context){if(requested)return; requested=true; try{context.startForegroundService(new Intent(context,ConnectionKeeperService.class));}catch(RuntimeException error){requested=false;}}
    public static void stop(Context context){requested=false; context.stopService(new Intent(context,ConnectionKeeperService.class));}
    /**
     * The channel is registered on every start command and the same notification id is reused, so
     * repeated starts refresh one notification; API 29+ passes the connected-device service type,
     * and START_NOT_STICKY leaves the service stopped if the system kills it.
     */
    @Override public int onStartCommand(Intent i,int f,int s){NotificationManager mgr=getSystemService(NotificationManager.class); mgr.createNotificationChannel(new NotificationChannel("charger_connection","Подключённая зарядка",NotificationManager.IMPORTANCE_LOW)); PendingIntent open=PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE); Notification n=new Notification.Builder(this,"charger_connection").setSmallIcon(R.drawable.ic_status_charging).setContentTitle("Voltmark Charger and BMS Utility").setContentText("Зарядник подключён · получаем параметры сеанса").setOngoing(true).setContentIntent(open).build(); if(Build.VERSION.SDK_INT>=29)startForeground(43031,n,ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE); else startForeground(43031,n); return START_NOT_STICKY;}
    /**
     * onBind returns null, so the service cannot be bound and is controlled only through start and
     * stop.
     */
    @Override public void onDestroy(){requested=false; super.onDestroy();} @Override public IBinder onBind(Intent i){return null;}
}
