/*
 * Keeps the app in the foreground while a battery management system link is active, by showing an
 * ongoing low-importance notification. Callers invoke start when a connection begins and stop when
 * it ends. Each start runs onStartCommand, which ensures the channel exists, builds the
 * notification whose tap reopens BmsActivity, and promotes the service to the foreground. Binding
 * is not offered.
 */
package ru.solrilia.chargerutility.bms.android;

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
import android.util.Log;

import ru.solrilia.chargerutility.AppIdentity;
import ru.solrilia.chargerutility.BmsActivity;
import ru.solrilia.chargerutility.R;

/** Foreground service with an ongoing notification while a BMS is connected. */
public final class BmsConnectionService extends Service {
  private static final String CHANNEL = "bms_connection";
  /**
   * Repeated starts reuse this non-zero id, so one notification is updated rather than stacked.
   */
  private static final int ID = 43032;

  public static void start(Context ctx) {
    try {
      ctx.startForegroundService(new Intent(ctx, BmsConnectionService.class));
    } catch (RuntimeException error) {
      Log.w("4FutureBMS", "Foreground session unavailable", error);
    }
  }

  public static void stop(Context ctx) {
    ctx.stopService(new Intent(ctx, BmsConnectionService.class));
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int start) {
    NotificationManager manager = getSystemService(NotificationManager.class);
    // Creating a channel that already exists has no further effect, so doing it on every start is
    // harmless.
    manager.createNotificationChannel(
        new NotificationChannel(CHANNEL, "Подключённая BMS", NotificationManager.IMPORTANCE_LOW));
    // The activity flags bring an existing BmsActivity forward instead of stacking another copy.
    PendingIntent open =
        PendingIntent.getActivity(
            this,
            11,
            new Intent(this, BmsActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification notification =
        new Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_status_charging)
            .setContentTitle(AppIdentity.NAME)
            .setContentText("BMS подключена · получаем данные батареи")
            .setOngoing(true)
            .setContentIntent(open)
            .build();
    // The overload taking a service type exists only from API 29.
    if (Build.VERSION.SDK_INT >= 29) {
      startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
    } else {
      startForeground(ID, notification);
    }
    // If the process is killed, the system does not recreate the service; another start call is
    // required.
    return START_NOT_STICKY;
  }
}
