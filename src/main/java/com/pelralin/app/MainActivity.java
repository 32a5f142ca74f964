/*
 * The app's start: shows DuelingBook in a full-screen WebView and keeps the member connected while
 * the app is in the background, by starting KeepConnection when the screen leaves the foreground
 * and stopping it when the screen comes back or ends. It holds the one Extensions: the action
 * bar's menu adds (system file picker), switches and removes them; every finished DuelingBook page
 * gets the runtime asset with forPage's definitions; addresses under Extensions.BASE are answered
 * from Extensions.file; and the bridge object gives the runtime storage, installed and fetch.
 * The bridge also takes the deck a page sends to Konami's card database, for NeuronActivity.
 */
package com.pelralin.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Shows DuelingBook and keeps the member connected while Pelralin is in the
// background.
public class MainActivity extends Activity
{

  /**
   * The page the app opens on start.
   */
  static final String HOME = "https://www.duelingbook.com/";
  /**
   * The name under which pages reach the Bridge; the runtime asset reads it.
   */
  static final String BRIDGE = "PelralinBridge";
  // The extension runtime, run in every finished DuelingBook page.
  static final String RUNTIME = "extensions.js";
  private static final int PICK = 1;

  private WebView web;
  Extensions extensions;
  // The runtime's text, read once; empty if the asset could not be read.
  private String runtime = "";
  /**
   * Installs, reads of picked files and extension requests run here, off the main thread.
   */
  final ExecutorService work = Executors.newCachedThreadPool();

  @Override
  protected void onCreate (Bundle savedInstanceState)
  {
    super.onCreate (savedInstanceState);
    extensions = new Extensions (this);
    try (InputStream in = getAssets().open (RUNTIME))
    {
      runtime = Extensions.text (readAll (in, Integer.MAX_VALUE));
    }
    catch (IOException | RuntimeException noAsset) { runtime = ""; }
    web = new WebView (this);
    WebSettings s = web.getSettings();
    // As on the Neuron screen: script and DOM storage on, file and content access off.
    s.setJavaScriptEnabled (true);
    s.setDomStorageEnabled (true);
    s.setAllowFileAccess (false);
    s.setAllowContentAccess (false);
    web.setWebViewClient (new PageClient());
    web.setWebChromeClient (new WebChromeClient());
    web.addJavascriptInterface (new Bridge(), BRIDGE);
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
    work.shutdownNow();
    web.destroy();
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu (Menu menu)
  {
    super.onCreateOptionsMenu (menu);
    menu.add ("Extensions").setShowAsAction (MenuItem.SHOW_AS_ACTION_IF_ROOM);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected (MenuItem item)
  {
    showExtensions();
    return true;
  }

  /**
   * Lists the installed extensions, each with its on/off switch and Remove; Add opens the picker.
   */
  void showExtensions()
  {
    float dp = getResources().getDisplayMetrics().density;
    LinearLayout rows = new LinearLayout (this);
    rows.setOrientation (LinearLayout.VERTICAL);
    rows.setPadding ((int) (20 * dp), (int) (8 * dp), (int) (12 * dp), 0);
    final AlertDialog[] dialog = new AlertDialog[1];
    JSONArray list = extensions.list();
    for (int i = 0; i < list.length(); i++)
    {
      JSONObject e = list.optJSONObject (i);
      if (e == null) continue;
      final String id = e.optString ("id");
      LinearLayout row = new LinearLayout (this);
      Switch on = new Switch (this);
      on.setText (e.optString ("name") + " " + e.optString ("version"));
      on.setChecked (e.optBoolean ("enabled", true));
      on.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged (CompoundButton button, boolean checked)
        {
          extensions.setEnabled (id, checked);
        }
      });
      row.addView (on, new LinearLayout.LayoutParams (0,
        LinearLayout.LayoutParams.WRAP_CONTENT, 1));
      Button remove = new Button (this);
      remove.setText ("Remove");
      remove.setOnClickListener (new View.OnClickListener() {
        @Override
        public void onClick (View v)
        {
          extensions.remove (id);
          dialog[0].dismiss();
          showExtensions();
        }
      });
      row.addView (remove);
      rows.addView (row);
    }
    if (list.length() == 0)
    {
      TextView none = new TextView (this);
      none.setText ("No extensions yet.");
      rows.addView (none);
    }
    ScrollView scroll = new ScrollView (this);
    scroll.addView (rows);
    dialog[0] = new AlertDialog.Builder (this)
      .setTitle ("Extensions")
      .setMessage ("Changes take effect on the next page load.")
      .setView (scroll)
      .setPositiveButton ("Add", new DialogInterface.OnClickListener() {
        @Override
        public void onClick (DialogInterface d, int which) { pick(); }
      })
      .setNegativeButton ("Close", null)
      .show();
  }

  // The system file picker, for a .zip or a .crx.
  private void pick()
  {
    Intent pick = new Intent (Intent.ACTION_OPEN_DOCUMENT)
      .addCategory (Intent.CATEGORY_OPENABLE)
      .setType ("*/*")
      .putExtra (Intent.EXTRA_MIME_TYPES, new String[] { "application/zip",
        "application/x-chrome-extension", "application/octet-stream" });
    startActivityForResult (pick, PICK);
  }

  @Override
  protected void onActivityResult (int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult (requestCode, resultCode, data);
    if (requestCode != PICK || resultCode != RESULT_OK || data == null
        || data.getData() == null) return;
    final Uri picked = data.getData();
    work.execute (new Runnable() {
      public void run() { report (install (picked)); }
    });
  }

  /**
   * Reads the picked file whole and installs it; answers what the member is told.
   */
  String install (Uri picked)
  {
    byte[] bytes;
    try (InputStream in = getContentResolver().openInputStream (picked))
    {
      bytes = readAll (in, Extensions.MAX_ZIP);
    }
    catch (IOException | RuntimeException unreadable)
    {
      return "This file could not be read.";
    }
    if (bytes == null)
    {
      return "This file is larger than " + (Extensions.MAX_ZIP >> 20) + " MB.";
    }
    try
    {
      JSONObject added = extensions.install (bytes);
      StringBuilder told = new StringBuilder ("Installed ")
        .append (added.optString ("name")).append (' ')
        .append (added.optString ("version")).append ('.');
      JSONArray missing = added.optJSONArray ("missing");
      for (int i = 0; missing != null && i < missing.length(); i++)
      {
        told.append (i == 0 ? "\n\nIt can't use here: " : ", ").append (missing.optString (i));
        if (i == missing.length() - 1) told.append ('.');
      }
      return told.toString();
    }
    catch (IOException refused) { return refused.getMessage(); }
    catch (JSONException notJson) { return "Its manifest.json is not valid JSON."; }
  }

  private void report (final String message)
  {
    runOnUiThread (new Runnable() {
      public void run()
      {
        if (isDestroyed()) return;
        new AlertDialog.Builder (MainActivity.this)
          .setTitle ("Extensions")
          .setMessage (message)
          .setPositiveButton ("OK", null)
          .show();
      }
    });
  }

  /**
   * All of a stream, or null when it holds more than max bytes.
   */
  static byte[] readAll (InputStream in, int max) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] chunk = new byte[16384];
    int n;
    while ((n = in.read (chunk)) > 0)
    {
      if (out.size() + n > max) return null;
      out.write (chunk, 0, n);
    }
    return out.toByteArray();
  }

  /**
   * Answers an address under Extensions.BASE: the id is the first segment after BASE, the name
   * the rest, the page the content script's page parameter. Nothing to serve is a 404.
   */
  WebResourceResponse serve (Uri address)
  {
    String rest = address.toString().substring (Extensions.BASE.length())
      .replaceFirst ("[?#].*$", "");
    int slash = rest.indexOf ('/');
    String id = slash < 0 ? rest : rest.substring (0, slash);
    String name = slash < 0 ? "" : Uri.decode (rest.substring (slash + 1));
    InputStream file = null;
    try { file = extensions.file (id, name, address.getQueryParameter ("page")); }
    catch (IOException | RuntimeException unreadable) { file = null; }
    // The page may also fetch an extension's own files (chrome.runtime.getURL).
    Map<String, String> headers =
      Collections.singletonMap ("Access-Control-Allow-Origin", "*");
    if (file == null)
    {
      return new WebResourceResponse ("text/plain", "utf-8", 404, "Not Found", headers,
        new ByteArrayInputStream (new byte[0]));
    }
    return new WebResourceResponse (type (name), "utf-8", 200, "OK", headers, file);
  }

  // The type of an extension's file, by its name.
  static String type (String name)
  {
    String n = name.toLowerCase (Locale.ROOT);
    if (n.endsWith (".js")) return "application/javascript";
    if (n.endsWith (".css")) return "text/css";
    if (n.endsWith (".json")) return "application/json";
    String guess = URLConnection.guessContentTypeFromName (n);
    return guess != null ? guess : "application/octet-stream";
  }

  static boolean isDuelingBook (String url)
  {
    String host = url == null ? null : Uri.parse (url).getHost();
    if (host == null) return false;
    host = host.toLowerCase (Locale.ROOT);
    return host.equals ("duelingbook.com") || host.endsWith (".duelingbook.com");
  }

  class PageClient extends WebViewClient
  {
    @Override
    public WebResourceResponse shouldInterceptRequest (WebView view, WebResourceRequest req)
    {
      // Other addresses load as before.
      if (!req.getUrl().toString().startsWith (Extensions.BASE)) return null;
      return serve (req.getUrl());
    }

    @Override
    public void onPageFinished (WebView view, String url)
    {
      if (runtime.isEmpty() || !isDuelingBook (url)) return;
      view.evaluateJavascript (runtime + "\n;window.__pelralinExt.inject("
        + extensions.forPage (url) + ", " + JSONObject.quote (Extensions.BASE) + ");", null);
    }
  }

  /**
   * The runtime's way into the app. Its methods run on a background thread of the WebView's.
   */
  class Bridge
  {
    @JavascriptInterface
    public String storage (String id, String area) { return extensions.storage (id, area); }

    @JavascriptInterface
    public void setStorage (String id, String area, String json)
    {
      extensions.setStorage (id, area, json);
    }

    @JavascriptInterface
    public void installed (String id) { extensions.installed (id); }

    /**
     * Extensions.fetch blocks on the network, so it runs on the work threads; its answer goes to
     * the page as window.__pelralinExt.fetched(number, answer).
     */
    @JavascriptInterface
    public void fetch (final String id, final String request, final int number)
    {
      work.execute (new Runnable() {
        public void run()
        {
          final String answer = extensions.fetch (id, request).toString();
          runOnUiThread (new Runnable() {
            public void run()
            {
              if (isDestroyed()) return;
              web.evaluateJavascript ("window.__pelralinExt && window.__pelralinExt.fetched("
                + number + ", " + answer + ");", null);
            }
          });
        }
      });
    }

    /**
     * "Create deck in Neuron": the deck JSON goes to the Neuron screen untouched, with the 15
     * minutes counted from now. While that screen is open, a second deck is not sent.
     */
    @JavascriptInterface
    public void sendDeck (String json)
    {
      if (NeuronActivity.open) return;
      startActivity (new Intent (MainActivity.this, NeuronActivity.class)
        .putExtra (NeuronActivity.EXTRA_DECK, json)
        .putExtra (NeuronActivity.EXTRA_DEADLINE,
          SystemClock.elapsedRealtime() + NeuronActivity.RUN_MS));
    }
  }
}
