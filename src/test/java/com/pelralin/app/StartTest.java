/*
 * Resolves the app's launcher activity from the manifest the way a launcher would, runs it until
 * visible under Robolectric, and prints what it shows: the activity class, the URL its WebView
 * loaded, and any options-menu titles. It then checks that the launcher is MainActivity and that
 * the loaded URL is the expected home page.
 */
package com.pelralin.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 1, and the README's start command: starts the app the way Android does, from the manifest's
 * MAIN/LAUNCHER activity through its lifecycle, and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensDuelingBook() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Setting the package limits resolution to this app's own activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ResolveInfo launcher = context.getPackageManager().resolveActivity(main, 0);
        // asSubclass throws ClassCastException if the resolved class is not an Activity.
        Class<? extends Activity> type =
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(type, main).setup().visible();
        // Runs tasks the activity posted during startup, such as its first page load, before the
        // URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        Activity activity = controller.get();
        WebView web = TestSupport.find(activity.getWindow().getDecorView(), WebView.class);
        String loaded = shadowOf(web).getLastLoadedUrl();
        System.out.println("Started " + launcher.activityInfo.name + " (" + context.getPackageName() + ")");
        System.out.println("WebView loaded: " + loaded);
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The menu can be null when the activity creates none, so the loop checks it on each pass.
        for (int i = 0; menu != null && i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle());
        }
        assertEquals(MainActivity.class, type);
        assertEquals("https://www.duelingbook.com/", loaded);
        // There is no @After here, so the test ends its own activity.
        controller.pause().stop().destroy();
    }
}
