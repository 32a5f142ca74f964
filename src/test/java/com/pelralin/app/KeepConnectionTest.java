/*
 * Follows one MainActivity into the background and back to check KeepConnection's whole life.
 * Stopping the activity starts the service, and the test then builds it from that same intent. Its
 * start command makes it a foreground service whose ongoing notice sits on its own channel. The
 * manifest declares the special-use type, and the notice's tap brings the same activity back to
 * the front. Resuming the activity stops the service, and removing the task makes the service stop
 * itself.
 */
package com.pelralin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;

/** Job 2: staying connected in the background. */
@RunWith(RobolectricTestRunner.class)
public class KeepConnectionTest {

    @Test
    public void staysConnectedInTheBackground() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // onCreate and onResume start nothing; onResume only asks for a stop.
        assertNull(shadowApp.peekNextStartedService());

        // Leaving the foreground starts the service.
        main.pause().stop();
        // onStop called KeepConnection.start, which shows up as the next started service.
        Intent started = shadowApp.getNextStartedService();
        assertEquals(KeepConnection.class.getName(), started.getComponent().getClassName());

        // Its start command posts the ongoing notice on its channel, as a foreground service.
        ServiceController<KeepConnection> service =
                Robolectric.buildService(KeepConnection.class, started).create().startCommand(0, 1);
        // The service is built from the started intent, then created and given one start command.
        ShadowService shadowService = shadowOf(service.get());
        Notification notice = shadowService.getLastForegroundNotification();
        assertEquals(KeepConnection.ID, shadowService.getLastForegroundNotificationId());
        assertEquals(KeepConnection.CHANNEL, notice.getChannelId());
        // The notice must be ongoing, so it cannot be swiped away.
        assertTrue((notice.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(KeepConnection.CHANNEL));
        // The manifest declares the type that its start passes from API 34 on.
        int declared = app.getPackageManager()
                .getServiceInfo(new ComponentName(app, KeepConnection.class), 0)
                .getForegroundServiceType();
        // The declared type is a bit set, so only the special-use bit is checked.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
                declared & ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);

        // Its tap brings this same MainActivity back to the front.
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The tap intent must carry exactly these two flags, so the existing activity comes to the
        // front instead of a new one being made.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                tap.getFlags());

        // Coming back stops it.
        main.restart().resume();
        // restart and resume run onResume, which calls KeepConnection.stop.
        Intent stopped = shadowApp.getNextStoppedService();
        assertEquals(KeepConnection.class.getName(), stopped.getComponent().getClassName());

        // Removing the task stops it too.
        service.get().onTaskRemoved(new Intent());
        // onTaskRemoved makes the service stop itself.
        assertTrue(shadowService.isStoppedBySelf());
        // Ends the activity so its executor and WebView are released.
        main.pause().stop().destroy();
    }
}
