/*
 * Keeps a foreground service with an ongoing, low-importance notification running while the app
 * stays connected in the background. Callers use start and stop, which swallow runtime exceptions.
 * onStartCommand creates the notification channel once, builds a notification whose tap brings
 * MainActivity back to the front, and promotes the service to the foreground, stopping itself if
 * that is refused. The service is not sticky and stops when its task is swiped away.
 */
package com.pelralin.app;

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

// Runs in the foreground with an ongoing notice while Pelralin keeps the
// member connected to DuelingBook in the background.
public class KeepConnection extends Service
{

  /**
   * Channel id; the channel is looked up before creation, so it is created on the first start and
   * reused afterwards.
   */
  static final String CHANNEL = "connection";
  /**
   * Notification id passed to startForeground, which rejects an id of zero.
   */
  static final int ID = 1;


  static void start (Context context)
  {
    // The system may refuse to start the service; that is not fatal.
    try { context.startForegroundService (new Intent (context, KeepConnection.class)); }
    catch (RuntimeException ignored) {}
  }

  /**
   * Stopping a service that is not running does nothing, and runtime exceptions are swallowed as
   * in start.
   */
  static void stop (Context context)
  {
    try { context.stopService (new Intent (context, KeepConnection.class)); }
    catch (RuntimeException ignored) {}
  }

  /**
   * Returning null means clients can only start the service, never bind to it.
   */
  @Override public IBinder onBind (Intent intent) { return null; }

  @Override
  public int onStartCommand (Intent intent, int flags, int startId)
  {
    NotificationManager manager = (NotificationManager)
      getSystemService (Context.NOTIFICATION_SERVICE);
    if (manager.getNotificationChannel (CHANNEL) == null)
    {
      NotificationChannel channel = new NotificationChannel (CHANNEL,
        "DuelingBook connection", NotificationManager.IMPORTANCE_LOW);
      channel.setDescription ("Shown while Pelralin keeps you connected to "
        + "DuelingBook in the background.");
      channel.setShowBadge (false);
      manager.createNotificationChannel (channel);
    }

    // A tap reorders an existing MainActivity to the front rather than stacking a new one; the
    // intent is immutable because nothing fills it in later.
    PendingIntent back = PendingIntent.getActivity (this, 0,
      new Intent (this, MainActivity.class)
        .setFlags (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                   | Intent.FLAG_ACTIVITY_SINGLE_TOP),
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    Notification notification = new Notification.Builder (this, CHANNEL)
      .setSmallIcon (android.R.drawable.stat_notify_sync_noanim)
      .setContentTitle ("Still connected to DuelingBook")
      .setContentText ("Tap to go back to Pelralin.")
      .setContentIntent (back)
      .setOngoing (true)
      .setShowWhen (false)
      .build ();

    // If the system refuses the foreground promotion, the service stops itself instead of crashing
    // the app.
    try
    {
      // From API level 34 a foreground service must name its type, so special use is passed; older
      // levels take the two-argument form.
      if (Build.VERSION.SDK_INT >= 34)
      {
        startForeground (ID, notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
      }
      else { startForeground (ID, notification); }
    }
    catch (RuntimeException couldNotPost) { stopSelf(); }
    // Not sticky: if the process is killed, the service is not recreated until start is called
    // again.
    return START_NOT_STICKY;
  }

  /**
   * Swiping the app away ends the service, so the notification does not outlive the task.
   */
  @Override public void onTaskRemoved (Intent rootIntent) { stopSelf(); }
}
