/*
 * The app's start: shows DuelingBook in a full-screen WebView and keeps the member connected while
 * the app is in the background, by starting KeepConnection when the screen leaves the foreground
 * and stopping it when the screen comes back or ends.
 */
package com.pelralin.app;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// Shows DuelingBook and keeps the member connected while Pelralin is in the
// background.
public class MainActivity extends Activity
{

  /**
   * The page the app opens on start.
   */
  static final String HOME = "https://www.duelingbook.com/";

  private WebView web;

  @Override
  protected void onCreate (Bundle savedInstanceState)
  {
    super.onCreate (savedInstanceState);
    web = new WebView (this);
    WebSettings s = web.getSettings();
    // As on the Neuron screen: script and DOM storage on, file and content access off.
    s.setJavaScriptEnabled (true);
    s.setDomStorageEnabled (true);
    s.setAllowFileAccess (false);
    s.setAllowContentAccess (false);
    web.setWebViewClient (new WebViewClient());
    web.setWebChromeClient (new WebChromeClient());
    setContentView (web);
    web.loadUrl (HOME);

    // From API level 33 the ongoing notice needs the member's permission; asked once.
    if (Build.VERSION.SDK_INT >= 33 && savedInstanceState == null
        && checkSelfPermission (Manifest.permission.POST_NOTIFICATIONS)
          != PackageManager.PERMISSION_GRANTED)
    {
      requestPermissions (new String[] { Manifest.permission.POST_NOTIFICATIONS }, 1);
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    KeepConnection.stop (this);
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // Leaving the foreground: keep the connection with the ongoing notice.
    KeepConnection.start (this);
  }

  @Override
  protected void onDestroy()
  {
    KeepConnection.stop (this);
    web.destroy();
    super.onDestroy();
  }
}
