/*
 * Runs a time-limited deck import in a WebView that only loads allowed pages, with NeuronFlow
 * deciding what to load or fill. onCreate validates the deck extra through normalize, reads the
 * bundled script, arms a deadline timer and runs the flow's first action. Each finished page goes
 * to onPage, which advances the flow and may run the script in probe mode, feeding its parsed
 * report back. act then schedules a delayed load or runs the script again with the deck. navSeq,
 * probeSeq and address checks drop callbacks that a newer page has overtaken, and render clears
 * the deck once the flow finishes.
 */
package com.pelralin.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

// Shows Konami's pages in a WebView and fills a Pelralin deck into My Deck
// with the bundled script. The member signs in on this screen herself; only
// Konami's pages are allowed to load.
public class NeuronActivity extends Activity
{

  /**
   * Intent extra holding the deck JSON; it is always passed through normalize before use.
   */
  static final String EXTRA_DECK = "deck";
  // The member's 15 minutes, counted from when she sent the deck. An elapsed
  // time rather than the wall clock, so changing the date cannot extend it.
  static final String EXTRA_DEADLINE = "deadline";
  /**
   * Fifteen minutes in milliseconds: 15 × 60 × 1000 = 900000.
   */
  static final long RUN_MS = 15L * 60L * 1000L;

  // Whether this screen is open.
  static volatile boolean open = false;

  /**
   * Log tag for the one line written per blocked host.
   */
  private static final String TAG = "PelralinNeuron";
  // The only asset this screen ever loads or injects. A literal and nothing
  // else: the bytes that run inside Konami's page are named, not built from
  // anything that came in on the intent.
  static final String ASSET = "dbetter/neuron-fill.js";

  // Each group: the deck field, the most different cards My Deck takes in
  // it, and the name shown in errors.
  static final String[][] GROUPS =
  {
    { "monster", "65", "Monster" },
    { "spell",   "65", "Spell" },
    { "trap",    "65", "Trap" },
    { "extra",   "20", "Extra Deck" },
    { "side",    "20", "Side Deck" },
  };

  // A Konami card id: one to nine digits.
  private static final Pattern CID = Pattern.compile ("[0-9]{1,9}");

  // Pause before following a load step.
  private static final long PAUSE_MS = 1000L;

  /**
   * Main-thread handler for the deadline timer and delayed loads; onDestroy removes all of its
   * callbacks.
   */
  private final Handler handler = new Handler (Looper.getMainLooper());
  /**
   * Synchronized because shouldInterceptRequest is called off the main thread; it holds every host
   * logged during this screen's lifetime.
   */
  private final Set<String> loggedHosts = Collections.synchronizedSet (new HashSet<>());

  private WebView web;
  private TextView status;
  private TextView notice;
  private NeuronFlow flow;
  /**
   * Script text, empty until onCreate reads it; it also stays empty if the asset could not be
   * read, which onCreate refuses.
   */
  private String asset = "";
  /**
   * Normalized deck JSON; it is set to null when the run finishes or expires, which blocks any
   * later fill.
   */
  private String deck;
  /**
   * Elapsed-realtime millisecond at which the run ends.
   */
  private long deadline;
  /**
   * The single scheduled load, if any; cancelLoad removes it.
   */
  private Runnable pendingLoad;
  /**
   * Raised for each probe, so only the newest probe's answer is acted on.
   */
  private int probeSeq;
  // Counts page starts, so callbacks from an earlier page can be ignored.
  private int navSeq;

  /**
   * Builds the UI in code, then either reports why no run can start or validates the deck, arms
   * the deadline and asks the flow for its first action.
   */
  @Override
  protected void onCreate (Bundle savedInstanceState)
  {
    super.onCreate (savedInstanceState);
    // Set before anything can fail, so the flag reflects the open screen even when the run is
    // refused; onPause and onDestroy clear it.
    open = true;

    // Converts the dp sizes below to pixels; at density 2.0, the 6 dp padding becomes 12 px.
    float dp = getResources().getDisplayMetrics().density;
    LinearLayout root = new LinearLayout (this);
    root.setOrientation (LinearLayout.VERTICAL);
    root.setBackgroundColor (Color.parseColor ("#0d1716"));

    // Top bar: status lines on the left, a Close button on the right.
    LinearLayout bar = new LinearLayout (this);
    bar.setOrientation (LinearLayout.HORIZONTAL);
    bar.setGravity (Gravity.CENTER_VERTICAL);
    bar.setBackgroundColor (Color.parseColor ("#111b18"));
    int pad = (int) (6 * dp);
    int margin = (int) (8 * dp);
    bar.setPadding ((int) (12 * dp), pad, margin, pad);

    LinearLayout lines = new LinearLayout (this);
    lines.setOrientation (LinearLayout.VERTICAL);
    status = new TextView (this);
    status.setTextColor (Color.parseColor ("#e6efec"));
    status.setTextSize (TypedValue.COMPLEX_UNIT_SP, 14);
    notice = new TextView (this);
    notice.setTextColor (Color.parseColor ("#a9bab5"));
    notice.setTextSize (TypedValue.COMPLEX_UNIT_SP, 13);
    notice.setMaxLines (1);
    notice.setVisibility (View.GONE);
    lines.addView (status);
    lines.addView (notice);
    // Zero width with weight 1 gives the status lines all the width left after the Close button.
    bar.addView (lines, new LinearLayout.LayoutParams (0,
      ViewGroup.LayoutParams.WRAP_CONTENT, 1));

    TextView close = new TextView (this);
    close.setText ("Close");
    close.setTextColor (Color.parseColor ("#e6efec"));
    close.setTextSize (TypedValue.COMPLEX_UNIT_SP, 15);
    close.setGravity (Gravity.CENTER);
    close.setMinHeight ((int) (40 * dp));
    close.setPadding ((int) (14 * dp), 0, (int) (14 * dp), 0);
    GradientDrawable outline = new GradientDrawable();
    outline.setCornerRadius (8 * dp);
    // At least one pixel so the outline stays visible: at density 0.5, 1.5 dp truncates to 0 and
    // is raised to 1.
    outline.setStroke (Math.max (1, (int) (1.5f * dp)), Color.parseColor ("#e6efec"));
    close.setBackground (outline);
    // Reachable by keyboard and screen readers.
    close.setClickable (true);
    close.setFocusable (true);
    close.setContentDescription ("Close");
    close.setOnClickListener (new View.OnClickListener() {
      @Override
      public void onClick (View v)
      {
        // Drops any scheduled load first so it cannot fire while the screen closes.
        cancelLoad();
        finish();
      }
    });
    LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams (
      ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    closeParams.leftMargin = margin;
    bar.addView (close, closeParams);
    root.addView (bar, new LinearLayout.LayoutParams (
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    web = new WebView (this);
    WebSettings s = web.getSettings();
    // Script must be on because the bundled script runs through evaluateJavascript; file and
    // content access, extra windows and mixed content are all turned off.
    s.setJavaScriptEnabled (true);
    s.setDomStorageEnabled (true);
    s.setAllowFileAccess (false);
    s.setAllowContentAccess (false);
    s.setSupportMultipleWindows (false);
    s.setJavaScriptCanOpenWindowsAutomatically (false);
    s.setMixedContentMode (WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    web.setBackgroundColor (Color.WHITE);
    // The client restricts navigation and subresources to allowed addresses and feeds page events
    // into the flow.
    web.setWebViewClient (new KonamiClient());
    web.setWebChromeClient (new WebChromeClient());
    // Zero height with weight 1 gives the WebView all the space below the bar.
    root.addView (web, new LinearLayout.LayoutParams (
      ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    setContentView (root);
    // Draw edge to edge and pad the root by the system bars, the cutout and
    // the keyboard.
    if (Build.VERSION.SDK_INT >= 30)
    {
      getWindow().setDecorFitsSystemWindows (false);
      root.setOnApplyWindowInsetsListener (new View.OnApplyWindowInsetsListener()
      {
        @Override
        public WindowInsets onApplyWindowInsets (View v, WindowInsets insets)
        {
          Insets b = insets.getInsets (WindowInsets.Type.systemBars()
            | WindowInsets.Type.ime() | WindowInsets.Type.displayCutout());
          v.setPadding (b.left, b.top, b.right, b.bottom);
          // Consumed so the children inside the padded root do not apply the same insets again.
          return WindowInsets.CONSUMED;
        }
      });
    }

    CookieManager.getInstance().setAcceptCookie (true);
    // First-party cookies are accepted; third-party cookies in this WebView are refused.
    CookieManager.getInstance().setAcceptThirdPartyCookies (web, false);

    if (savedInstanceState != null)
    {
      // The system recreated the screen while it was open. The deck and flow
      // were not restored, so the run ends here.
      show ("Pelralin: this screen was restarted. Close it and send the "
        + "deck again.");
      return;
    }

    // The script and a valid deck are both required; a rejected deck becomes null rather than
    // letting the exception end onCreate.
    asset = readAsset (ASSET);
    try
    {
      deck = normalize (getIntent().getStringExtra (EXTRA_DECK));
    }
    catch (IllegalArgumentException bad)
    {
      deck = null;
    }
    if (asset.isEmpty() || deck == null)
    {
      show ("Pelralin: the deck could not be read. Nothing was sent.");
      return;
    }

    // A missing deadline, or one further away than RUN_MS, starts a fresh
    // RUN_MS.
    long nowRealtime = SystemClock.elapsedRealtime();
    // Zero means the extra was absent.
    long carried = getIntent().getLongExtra (EXTRA_DEADLINE, 0L);
    // With now at 1000000, a carried 1500000 is within 1900000 and is kept; a carried 2000000 is
    // replaced by 1900000.
    deadline = (carried > 0L && carried <= nowRealtime + RUN_MS)
      ? carried : nowRealtime + RUN_MS;
    flow = new NeuronFlow();
    // Math.max makes a deadline that has already passed fire at once instead of with a negative
    // delay.
    handler.postDelayed (new Runnable() {
      public void run() { expired(); }
    }, Math.max (0L, deadline - nowRealtime));
    act (flow.start());
  }

  // Ends the run once the deadline has passed.
  private boolean expired()
  {
    // Before the deadline, or with no flow because the run never started, nothing happens and the
    // caller may go on.
    if (SystemClock.elapsedRealtime() < deadline
        || flow == null) return false;
    flow.fail (NeuronFlow.EXPIRED);
    // Clearing the deck blocks any fill action that arrives afterwards.
    deck = null;
    render();
    return true;
  }

  // Read from the APK, never fetched from anywhere.
  String readAsset (String name)
  {
    // Reads 8 KB chunks until read stops returning bytes; any I/O failure, including a missing
    // asset, yields an empty string.
    try (InputStream in = getAssets().open (name))
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      int n;
      while ((n = in.read (buf)) > 0) out.write (buf, 0, n);
      // Decoded as UTF-8.
      return out.toString (StandardCharsets.UTF_8.name());
    }
    catch (IOException noAsset) { return ""; }
  }

  private void show (String line) { status.setText (line); }

  /**
   * Nothing in this class hides the notice again, so it stays visible until the screen closes.
   */
  private void blocked()
  {
    notice.setText (NeuronFlow.BLOCKED);
    notice.setVisibility (View.VISIBLE);
  }

  /**
   * An empty body with status 403, returned for every intercepted request that is not allowed.
   */
  private static WebResourceResponse forbidden()
  {
    return new WebResourceResponse ("text/plain", "utf-8", 403, "Forbidden",
      new HashMap<String, String>(), new ByteArrayInputStream (new byte[0]));
  }

  /**
   * Runs after each page finishes: advances the flow, then, if the flow wants a report and the
   * view still shows this address, runs the script without deck or dno and passes the parsed
   * report to onProbe.
   */
  private void onPage (final String url)
  {
    if (flow == null || url == null) return;
    // A finished flow is not advanced, but it is still asked whether this page wants a probe.
    if (!flow.finished()) { flow.onPageFinished (url); render(); }
    if (!flow.wantsProbe (url)) return;
    // A redirect or newer navigation can leave the view elsewhere, and a probe would then describe
    // the wrong page.
    if (!url.equals (web.getUrl())) return;
    final NeuronFlow active = flow;
    // Snapshots of both counters; the callback compares them to drop answers overtaken by a newer
    // probe or page start.
    final int seq = ++probeSeq;
    final int navigation = navSeq;
    web.evaluateJavascript (NeuronFlow.script (asset, url, null, null),
      new ValueCallback<String>() {
        @Override
        public void onReceiveValue (String out)
        {
          // The activity may be destroyed before the script answers.
          if (isDestroyed() || seq != probeSeq) return;
          if (navigation != navSeq) return;
          if (!url.equals (web.getUrl())) return;
          // A report that fails parsing reaches onProbe as null.
          act (active.onProbe (url, parseProbe (out)));
        }
      });
  }

  /**
   * Carries out one flow action: load navigates after a pause, fill runs the script with the deck
   * on the edit form, and any other kind only refreshes the status.
   */
  private void act (final NeuronFlow.Action action)
  {
    if (flow == null) return;
    if ("load".equals (action.kind))
    {
      // Only one load is ever pending, so a new one replaces the old.
      cancelLoad();
      final NeuronFlow active = flow;
      // Step, navigation count and address are captured so the delayed job can tell whether
      // anything moved during the pause.
      final NeuronFlow.Step step = flow.step;
      final int seq = navSeq;
      final String origin = web.getUrl();
      pendingLoad = new Runnable() {
        public void run()
        {
          pendingLoad = null;
          // Skipped when the screen is closing, the flow has moved to another step, or a page
          // started since scheduling.
          if (isDestroyed() || isFinishing()
              || step != active.step || seq != navSeq) return;
          // The page may have moved since the job was scheduled: an unrelated
          // navigation inside the pause would be followed to a stale address.
          String now = web.getUrl();
          if (origin == null ? now != null : !origin.equals (now)) return;
          // No navigation once the deadline has passed; expired also ends the flow.
          if (expired()) return;
          // When isNeuronUrl accepts the current page, that page is sent as the Referer header;
          // otherwise the address loads without one.
          if (NeuronFlow.isNeuronUrl (now)) web.loadUrl (action.value,
            Collections.singletonMap ("Referer", now));
          else web.loadUrl (action.value);
        }
      };
      // PAUSE_MS is one second.
      handler.postDelayed (pendingLoad, PAUSE_MS);
    }
    else if ("fill".equals (action.kind))
    {
      final String url = web.getUrl();
      // Checked before filling, so an expired run never writes anything.
      if (expired()) return;
      // Fill only the edit form the flow asked for.
      if (deck == null || !NeuronFlow.isFormPage (url)
          || !action.value.equals (NeuronFlow.editDno (url)))
      {
        // A mismatch, such as a fill for another form's dno or a deck already cleared, is reported
        // to the flow instead of filling.
        flow.unexpected();
      }
      else
      {
        final NeuronFlow active = flow;
        // Given the deck and dno, the script fills the form, and parseFill reads its JSON answer.
        web.evaluateJavascript (
          NeuronFlow.script (asset, url, deck, action.value),
          new ValueCallback<String>() {
            @Override
            public void onReceiveValue (String out)
            {
              if (isDestroyed()) return;
              String[] r = parseFill (out);
              // A non-null first element means success; the second is the page's reason and may be
              // null.
              active.onFillResult (r[0] != null, r[1]);
              render();
            }
          });
      }
    }
    // Renders after every action, so the status line follows the flow, including after unexpected.
    render();
  }

  /**
   * Copies the flow's status into the top bar; once the flow has finished it also drops pending
   * loads and the deck, so nothing more is sent.
   */
  private void render()
  {
    if (flow == null) return;
    show (flow.status);
    if (flow.finished())
    {
      cancelLoad();
      deck = null;
    }
  }

  /**
   * When nothing is pending, this only resets the field.
   */
  private void cancelLoad()
  {
    if (pendingLoad != null) handler.removeCallbacks (pendingLoad);
    pendingLoad = null;
  }

  // Anything that is not the script's own page report reads as null.
  static NeuronFlow.Probe parseProbe (String out)
  {
    // evaluateJavascript returns the script result as JSON text; a script returning nothing gives
    // "null", which reads as JSONObject.NULL and so yields null, and an empty string throws and
    // also yields null.
    try
    {
      Object value = new JSONTokener (out == null ? "" : out).nextValue();
      if (!(value instanceof JSONObject)) return null;
      JSONObject o = (JSONObject) value;
      Object page = o.opt ("page");
      Object english = o.opt ("english");
      Object signed = o.opt ("signedIn");
      Object next = o.opt ("next");
      Object top = o.opt ("top");
      // Pattern.matches needs the whole string to match, so "home" passes and "homepage" is
      // rejected.
      if (!(page instanceof String)
          || !Pattern.matches ("home|list|added|edit|view|other", (String) page))
        return null;
      // english is required; signedIn and next may be absent or null, but a wrong type rejects the
      // whole report.
      if (!(english instanceof Boolean)) return null;
      if (signed != null && signed != JSONObject.NULL
          && !(signed instanceof Boolean)) return null;
      if (next != null && next != JSONObject.NULL
          && !(next instanceof String)) return null;
      // A whole number of zero or more, or -1 when the page does not give one.
      long highest = (top instanceof Number
        && ((Number) top).doubleValue() >= 0
        && ((Number) top).doubleValue()
          == Math.floor (((Number) top).doubleValue()))
        ? ((Number) top).longValue() : -1;
      // Examples: top 12 gives 12, while 12.5, -3, a string or no value give -1.
      return new NeuronFlow.Probe ((String) page, (Boolean) english,
        signed instanceof Boolean ? (Boolean) signed : null,
        next instanceof String ? (String) next : null, highest);
    }
    catch (JSONException garbage) { return null; }
  }

  /**
   * Back closes the screen instead of stepping through the WebView's history, after dropping any
   * pending load.
   */
  @Override
  public void onBackPressed()
  {
    cancelLoad();
    finish();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Cookies are written to storage whenever the screen leaves the foreground, so they persist if
    // the process is killed later.
    CookieManager.getInstance().flush();
    // open is cleared only when the screen is leaving for good; a pause for another app keeps it
    // true.
    if (isFinishing()) open = false;
  }

  @Override
  protected void onDestroy()
  {
    cancelLoad();
    // Removes the deadline timer and every other posted callback, so none runs against a destroyed
    // WebView.
    handler.removeCallbacksAndMessages (null);
    open = false;
    web.destroy();
    super.onDestroy();
  }

  // Lets only Konami's pages load; every other request gets an empty 403.
  class KonamiClient extends WebViewClient
  {
    /**
     * False lets the WebView load an allowed address; true cancels any other, with the notice
     * shown only for top-level navigations.
     */
    @Override
    public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest req)
    {
      Uri u = req.getUrl();
      if (NeuronFlow.isNeuronRequest (u.getScheme(), u.getHost())) return false;
      if (req.isForMainFrame()) blocked();
      return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest (WebView view,
      WebResourceRequest req)
    {
      Uri u = req.getUrl();
      // Lower-cased with Locale.ROOT, so a scheme written as DATA is matched in any device locale.
      String scheme = u.getScheme() == null ? null
        : u.getScheme().toLowerCase (Locale.ROOT);
      // data and blob carry no address to block; null lets them through.
      if ("data".equals (scheme) || "blob".equals (scheme)) return null;
      // Returning null lets the WebView fetch allowed requests normally.
      if (NeuronFlow.isNeuronRequest (u.getScheme(), u.getHost())) return null;
      // Without a host, the scheme is logged in parentheses instead, such as "(no scheme)".
      String host = u.getHost() != null ? u.getHost().toLowerCase (Locale.ROOT)
        : "(" + (scheme == null ? "no scheme" : scheme) + ")";
      // One line per newly seen host.
      if (loggedHosts.add (host)) Log.i (TAG, "blocked " + host);
      // This callback runs off the main thread, so the notice is posted to the UI thread.
      if (req.isForMainFrame()) runOnUiThread (new Runnable() {
        public void run() { blocked(); }
      });
      return forbidden();
    }

    @Override
    public void onPageStarted (WebView view, String url, Bitmap icon)
    {
      // A new page has begun: callbacks and loads for the old one are stale.
      navSeq++;
      // Any scheduled load was meant for the old page and is removed.
      cancelLoad();
    }

    @Override
    public void onPageFinished (WebView view, String url)
    {
      // Every finished page, allowed or not, goes through onPage and its checks.
      onPage (url);
    }

    @Override
    public void onReceivedError (WebView view, WebResourceRequest req,
      WebResourceError error)
    {
      // Report a failed main page to the flow.
      if (req.isForMainFrame() && flow != null)
      {
        // Only main-frame failures go to the flow; failed subresources are ignored.
        flow.onLoadError();
        render();
      }
    }
  }

  // Reads the fill script's result as { "ok" or null, reason or null }.
  static String[] parseFill (String result)
  {
    // Only ok true counts as success; ok false with a string reason returns that reason, and
    // anything else, including unparsable text, gives two nulls.
    try
    {
      Object value = new JSONTokener (result == null ? "" : result).nextValue();
      if (!(value instanceof JSONObject)) return new String[] { null, null };
      JSONObject outcome = (JSONObject) value;
      if (Boolean.TRUE.equals (outcome.opt ("ok"))) return new String[] { "ok", null };
      Object reason = outcome.opt ("reason");
      if (Boolean.FALSE.equals (outcome.opt ("ok")) && reason instanceof String)
      {
        String text = ((String) reason).trim();
        // The reason is trimmed, then cut: a 450-character reason keeps its first 300.
        return new String[] { null, text.length() > 300 ? text.substring (0, 300) : text };
      }
    }
    catch (JSONException garbage) { /* a page is free to answer with anything */ }
    return new String[] { null, null };
  }

  // The deck to import: the normalized Pelralin deck, and nothing its
  // sender added along the way. A malformed deck is rejected rather than
  // adjusted: the member must know before anything is written to her account.
  static String normalize (String json) throws IllegalArgumentException
  {
    JSONObject body;
    // A null input is parsed as an empty string, which JSONObject rejects, so the caller gets
    // UNREADABLE.
    try { body = new JSONObject (json == null ? "" : json); }
    catch (JSONException notJson) { throw new IllegalArgumentException (UNREADABLE); }
    Object deckName = body.opt ("name");
    if (!(deckName instanceof String)) throw new IllegalArgumentException (UNREADABLE);
    String name = ((String) deckName).trim();
    // Length is counted after trimming: "  Blue  " counts as 4 characters.
    if (name.isEmpty() || name.length() > 100)
      throw new IllegalArgumentException ("The deck name must have 1 to 100 characters.");
    JSONObject clean = new JSONObject();
    int total = 0;
    try
    {
      clean.put ("name", name);
      // Every group must be present as an array, even if empty; the output holds only the name and
      // these five groups.
      for (String[] group : GROUPS)
      {
        JSONArray cards = body.optJSONArray (group[0]);
        if (cards == null) throw new IllegalArgumentException (UNREADABLE);
        int max = Integer.parseInt (group[1]);
        // The limit counts entries, that is distinct cards, not copies: 65 entries of 3 copies
        // each pass this check.
        if (cards.length() > max)
          throw new IllegalArgumentException ("My Deck takes at most " + max
            + " different " + group[2] + " cards.");
        JSONArray out = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < cards.length(); i++)
        {
          JSONObject card = cards.optJSONObject (i);
          if (card == null) throw new IllegalArgumentException (UNREADABLE);
          Object cid = card.opt ("cid");
          Object rawName = card.opt ("name");
          Object rawCount = card.opt ("count");
          // A cid may be a string or a whole number: 4007 and "4007" both become "4007", while
          // 4007.0 parses as a Double and is refused.
          String kcode = cid instanceof String ? (String) cid
            : (cid instanceof Integer || cid instanceof Long
               ? String.valueOf (cid) : null);
          // Leading zeros are kept as given, so "0042" and "42" count as different ids in the
          // duplicate check.
          if (kcode == null || !CID.matcher (kcode).matches())
            throw new IllegalArgumentException (UNREADABLE);
          String cardName = rawName instanceof String
            ? ((String) rawName).trim() : "";
          if (cardName.isEmpty() || cardName.length() > 200)
            throw new IllegalArgumentException (UNREADABLE);
          // Whole numbers only; any other type is refused.
          if (!(rawCount instanceof Integer || rawCount instanceof Long))
            throw new IllegalArgumentException (UNREADABLE);
          // The 1 to 3 range also keeps the int casts below exact.
          long count = ((Number) rawCount).longValue();
          if (count < 1 || count > 3)
            throw new IllegalArgumentException (cardName
              + ": My Deck takes 1 to 3 copies of a card.");
          // Each cid may appear only once per group.
          if (!seen.add (kcode))
            throw new IllegalArgumentException (UNREADABLE);
          // Rebuilt with just these three fields, so any other keys the sender added are dropped.
          out.put (new JSONObject().put ("cid", kcode).put ("name", cardName)
            .put ("count", (int) count));
          // Sums copies across all groups.
          total += (int) count;
        }
        clean.put (group[0], out);
      }
    }
    catch (JSONException unparsable) { throw new IllegalArgumentException (UNREADABLE); }
    // Reached only when every group is empty, since each accepted entry adds at least one copy.
    if (total == 0) throw new IllegalArgumentException
      ("None of these cards have a Konami card id.");
    // Returns the cleaned deck as compact JSON text.
    return clean.toString();
  }

  /**
   * One shared message for every structural problem, so the member sees a single plain line
   * instead of the detail.
   */
  static final String UNREADABLE = "The deck could not be read.";
}
