/*
 * Tests the deck hand-off from MainActivity's JavaScript bridge into NeuronActivity, and the
 * NeuronFlow rules behind it. The end-to-end test opens NeuronActivity with the intent the bridge
 * started. It then drives the WebView by hand: each second of main-looper time it reads the
 * current URL, fires page-started and page-finished on the captured client, and answers each
 * evaluated script by piping it through a node runner. The other tests call NeuronActivity's
 * static parsers and NeuronFlow directly, or check the expiry, host filtering and empty-name
 * paths. Every activity opened is kept in started, so close can tear it down after each test.
 */
package com.pelralin.app;

import static com.pelralin.app.TestSupport.request;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 8: Create deck in Neuron, and the rules and error paths it rests on. */
@RunWith(RobolectricTestRunner.class)
public class NeuronTest {

    /**
     * Tests build bad decks from this one with String.replace, so the exact substrings matter:
     * "count":3 occurs once, "count":1} twice, and 4041 once. The second cid is a quoted string
     * while the others are numbers.
     */
    static final String DECK = "{\"name\":\"Blue\",\"monster\":[{\"cid\":4007,\"name\":\"Blue-Eyes White Dragon\","
            + "\"count\":3},{\"cid\":\"4041\",\"name\":\"Kaibaman\",\"count\":1}],\"spell\":[{\"cid\":4861,"
            + "\"name\":\"Polymerization\",\"count\":2}],\"trap\":[],\"extra\":[{\"cid\":4080,"
            + "\"name\":\"Blue-Eyes Ultimate Dragon\",\"count\":1}],\"side\":[]}";
    /**
     * The expected page list appends ope, cgid and dno query parameters to this base.
     */
    static final String FORM = "https://www.db.yugioh-card.com/yugiohdb/member_deck.action";

    /**
     * Every controller built here, including the MainActivity in the first test, so close can end
     * them all.
     */
    final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * These fields are set by open and refer to the most recently opened NeuronActivity.
     */
    WebView web;
    WebViewClient client;
    TextView status, notice;

    @After
    public void close() {
        // Runs each started activity through pause, stop and destroy, so no activity outlives its
        // test.
        for (ActivityController<?> c : started) c.pause().stop().destroy();
    }

    void open(Intent intent) {
        // setup takes the activity through create, start and resume before any view is read.
        ActivityController<NeuronActivity> c = Robolectric.buildActivity(NeuronActivity.class, intent).setup();
        started.add(c);
        web = TestSupport.find(c.get().getWindow().getDecorView(), WebView.class);
        // Robolectric's WebView loads nothing, so the tests call this client's callbacks
        // themselves to stand for page events.
        client = shadowOf(web).getWebViewClient();
        View root = ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
        // The status and notice lines are found by position: content, then its first child, then
        // two more first children, with status at index 0 and notice at index 1. A change to that
        // layout breaks every test that reads them.
        ViewGroup lines = (ViewGroup) ((ViewGroup) ((ViewGroup) root).getChildAt(0)).getChildAt(0);
        status = (TextView) lines.getChildAt(0);
        notice = (TextView) lines.getChildAt(1);
    }

    /**
     * The deadline is an instant on the SystemClock.elapsedRealtime clock, as the first test's
     * check shows.
     */
    static Intent deck(String json, long deadline) {
        return new Intent(RuntimeEnvironment.getApplication(), NeuronActivity.class)
                .putExtra(NeuronActivity.EXTRA_DECK, json).putExtra(NeuronActivity.EXTRA_DEADLINE, deadline);
    }

    static void idle(int seconds) {
        // Advances the paused main looper's clock and runs whatever falls due in that span;
        // idle(0) runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The WebView's part: the stand-in runner evaluates the script on the stand-in page. */
    static String run(String url, String script) throws Exception {
        // Starts node on stubs/konami/run.js with the page URL as its argument; stderr goes to the
        // test's own stderr so script errors show.
        Process node = new ProcessBuilder("node", "stubs/konami/run.js", url)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The script goes in on stdin, and closing the stream ends that input so the runner can
        // finish.
        try (OutputStream in = node.getOutputStream()) { in.write(script.getBytes(UTF_8)); }
        // Reads all of stdout with no size limit before waiting, so a full pipe cannot stall the
        // child; trim drops the trailing newline.
        String out = new String(MainActivity.readAll(node.getInputStream(), Integer.MAX_VALUE), UTF_8).trim();
        // A nonzero exit fails the test instead of passing the output on.
        assertEquals(0, node.waitFor());
        return out;
    }

    @Test
    public void sendsADeckAndFillsItInNeuron() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(main);
        WebView page = TestSupport.find(main.get().getWindow().getDecorView(), WebView.class);
        // Clearing first makes the next started activity the one sendDeck starts.
        shadowOf(main.get()).clearNextStartedActivities();
        ((MainActivity.Bridge) shadowOf(page).getJavascriptInterface(MainActivity.BRIDGE)).sendDeck(DECK);
        Intent sent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(DECK, sent.getStringExtra(NeuronActivity.EXTRA_DECK));
        // The deadline must equal now plus RUN_MS exactly; this holds because the Robolectric
        // clock does not move between sendDeck and this check.
        assertEquals(SystemClock.elapsedRealtime() + NeuronActivity.RUN_MS,
                sent.getLongExtra(NeuronActivity.EXTRA_DEADLINE, 0));

        // After NeuronActivity opens, a second sendDeck starts nothing, and no URL has loaded yet
        // because the looper has not run.
        open(sent);
        ((MainActivity.Bridge) shadowOf(page).getJavascriptInterface(MainActivity.BRIDGE)).sendDeck(DECK);
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        assertNull(shadowOf(web).getLastLoadedUrl());
        List<String> pages = new ArrayList<>();
        ValueCallback<String> answered = null;
        // Each pass records one page. The cap of 6 ends the loop if the flow never reaches FILLED,
        // and the assertions below then fail.
        while (!NeuronFlow.FILLED.equals(status.getText().toString()) && pages.size() < 6) {
            // One second of looper time lets the flow's posted load run, so getUrl reports the
            // page it moved to.
            idle(1);
            String url = web.getUrl();
            pages.add(url);
            client.onPageStarted(web, url, null);
            client.onPageFinished(web, url);
            // An answer can make the activity evaluate another script on the same page. Each
            // evaluation registers a new callback, so the loop answers until the last callback is
            // the one already answered.
            while (shadowOf(web).getLastEvaluatedJavascriptCallback() != answered) {
                answered = shadowOf(web).getLastEvaluatedJavascriptCallback();
                answered.onReceiveValue(run(url, shadowOf(web).getLastEvaluatedJavascript()));
            }
        }
        assertEquals(NeuronFlow.FILLED, status.getText().toString());
        // Four pages: the top page, the My Deck list (ope=4), the new-deck page (ope=6, dno=13)
        // and the edit form (ope=2). The cgid and dno values come from the runner's pages.
        assertEquals(Arrays.asList(NeuronFlow.TOP_URL, FORM + "?ope=4&cgid=8c1f0d2a",
                FORM + "?ope=6&cgid=8c1f0d2a&dno=13", FORM + "?ope=2&cgid=8c1f0d2a&dno=13"), pages);
    }

    /**
     * Passes only if normalize throws IllegalArgumentException with exactly this message. fail's
     * AssertionError is not caught here, so an accepted deck fails the test.
     */
    static void refused(String deck, String message) {
        try {
            NeuronActivity.normalize(deck);
            fail("accepted " + deck);
        } catch (IllegalArgumentException expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    @Test
    public void normalizeRefusesWhatMyDeckCannotTake() {
        refused("not json", NeuronActivity.UNREADABLE);
        // A name of only spaces is refused like an empty one.
        refused(DECK.replace("\"Blue\"", "\"   \""), "The deck name must have 1 to 100 characters.");
        refused(DECK.replace("\"count\":3", "\"count\":4"), "Blue-Eyes White Dragon: My Deck takes 1 to 3 copies of a card.");
        // A fractional count is unreadable rather than a count error.
        refused(DECK.replace("\"count\":3", "\"count\":2.5"), NeuronActivity.UNREADABLE);
        // This turns the quoted "4041" into a quoted "4007", duplicating the numeric 4007 cid. The
        // deck is refused as unreadable, so ids match across number and string forms.
        refused(DECK.replace("4041", "4007"), NeuronActivity.UNREADABLE);
        refused(DECK.replace("4007,", "4007.0,"), NeuronActivity.UNREADABLE);
        refused(DECK.replace("\"trap\":[],", ""), NeuronActivity.UNREADABLE);
        StringBuilder extra = new StringBuilder();
        // Builds 21 distinct side cards with cids 1 to 21, one over the limit of 20.
        for (int i = 1; i <= 21; i++) extra.append(i > 1 ? "," : "").append("{\"cid\":").append(i).append(",\"name\":\"C\",\"count\":1}");
        refused(DECK.replace("\"side\":[]", "\"side\":[" + extra + "]"), "My Deck takes at most 20 different Side Deck cards.");
        refused("{\"name\":\"Empty\",\"monster\":[],\"spell\":[],\"trap\":[],\"extra\":[],\"side\":[]}",
                "None of these cards have a Konami card id.");
        // An extra key such as rarity does not cause a refusal, and the output writes the numeric
        // cid 4007 as the string "4007".
        assertTrue(NeuronActivity.normalize(DECK.replace("\"count\":1}", "\"count\":1,\"rarity\":\"UR\"}"))
                .contains("{\"cid\":\"4007\",\"name\":\"Blue-Eyes White Dragon\",\"count\":3}"));
    }

    @Test
    public void readsOnlyTheScriptsOwnAnswers() {
        // A null signedIn is kept as null, an unknown next string is accepted, and an integer top
        // is read as is.
        NeuronFlow.Probe list = NeuronActivity.parseProbe(
                "{\"page\":\"list\",\"english\":true,\"signedIn\":null,\"next\":\"x\",\"top\":12}");
        assertEquals("list", list.page);
        assertNull(list.signedIn);
        assertEquals(12, list.top);
        // A fractional top becomes -1 instead of rejecting the whole probe.
        assertEquals(-1, NeuronActivity.parseProbe("{\"page\":\"list\",\"english\":true,\"top\":12.5}").top);
        // A null result marks an unknown page name, a non-boolean english, a non-string next, or
        // JSON null.
        assertNull(NeuronActivity.parseProbe("{\"page\":\"homepage\",\"english\":true}"));
        assertNull(NeuronActivity.parseProbe("{\"page\":\"home\",\"english\":\"yes\"}"));
        assertNull(NeuronActivity.parseProbe("{\"page\":\"home\",\"english\":true,\"next\":4}"));
        assertNull(NeuronActivity.parseProbe("null"));

        // parseFill returns {"ok", null} on success, or {null, reason} with the reason trimmed.
        assertArrayEquals(new String[]{"ok", null}, NeuronActivity.parseFill("{\"ok\":true}"));
        assertArrayEquals(new String[]{null, "Too few rows."},
                NeuronActivity.parseFill("{\"ok\":false,\"reason\":\"  Too few rows. \"}"));
        // A 450-character reason is cut to 300.
        assertEquals(300, NeuronActivity.parseFill("{\"ok\":false,\"reason\":\"" + "x".repeat(450) + "\"}")[1].length());
        // Anything but a boolean true ok, or text that is not JSON, gives two nulls.
        assertArrayEquals(new String[]{null, null}, NeuronActivity.parseFill("{\"ok\":\"true\"}"));
        assertArrayEquals(new String[]{null, null}, NeuronActivity.parseFill("<html>"));
    }

    @Test
    public void flowRefusesWhatItDoesNotExpect() {
        // Not signed in, then signing in: the list page goes straight to its new-deck link.
        NeuronFlow flow = new NeuronFlow();
        flow.start();
        // On the home page, a signedIn of false sets the sign-in prompt.
        flow.onProbe(NeuronFlow.TOP_URL, new NeuronFlow.Probe("home", true, false, null));
        assertEquals(NeuronFlow.SIGN_IN, flow.status);
        String add = FORM + "?ope=6&cgid=c1&dno=13";
        // The list probe's next link, with top 12, becomes a load action for that link.
        assertEquals("load " + add, flow.onProbe(FORM + "?ope=4&cgid=c1",
                new NeuronFlow.Probe("list", true, true, add, 12)).toString());
        // A new deck number not above the list's highest.
        flow.onPageFinished(add);
        // The added page points at dno 12, which is not above the list's top of 12, so the flow
        // fails. The status also carries LEFT_DECK because a deck was already added.
        flow.onProbe(add, new NeuronFlow.Probe("added", true, true, FORM + "?ope=2&cgid=c1&dno=12"));
        assertEquals(NeuronFlow.Step.FAILED, flow.step);
        assertEquals(NeuronFlow.PREFIX + "Konami's page is not the expected one (new deck). Nothing was filled. "
                + NeuronFlow.LEFT_DECK, flow.status);

        // Another account's cgid.
        flow = new NeuronFlow();
        flow.start();
        flow.onProbe(NeuronFlow.TOP_URL, new NeuronFlow.Probe("home", true, true, FORM + "?ope=4&cgid=c1"));
        // The home probe pointed at cgid c1, so a page finishing with cgid c2 fails the flow.
        flow.onPageFinished(FORM + "?ope=4&cgid=c2");
        assertEquals(NeuronFlow.PREFIX + "Konami's page is not the expected one (My Deck). Nothing was filled.", flow.status);

        // An unexpected page, then a load error that changes nothing more.
        flow = new NeuronFlow();
        flow.start();
        flow.onPageFinished("https://www.db.yugioh-card.com/yugiohdb/card_search.action");
        // Once the flow has failed, a later load error leaves the first message in place.
        flow.onLoadError();
        assertEquals(NeuronFlow.PREFIX + "Konami's page is not the expected one (start). Nothing was filled.", flow.status);
        flow = new NeuronFlow();
        flow.start();
        flow.onLoadError();
        assertEquals(NeuronFlow.PREFIX + NeuronFlow.LOAD_ERROR, flow.status);
    }

    @Test
    public void aDeckSentMoreThanFifteenMinutesAgoFillsNothing() {
        // Idling first makes elapsedRealtime at least 16 minutes, so sent below is not negative.
        idle(16 * 60);
        long sent = SystemClock.elapsedRealtime() - 16 * 60_000;
        open(deck(DECK, sent + NeuronActivity.RUN_MS));
        // Two seconds let the activity's posted start run and find the deadline already past.
        idle(2);
        assertEquals(NeuronFlow.PREFIX + NeuronFlow.EXPIRED, status.getText().toString());
        assertNull(shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void opensKonamisPagesOnly() {
        // Host matching ignores case and accepts subdomains of the allowed domains.
        assertTrue(NeuronFlow.isNeuronHost("WWW.DB.YUGIOH-CARD.COM"));
        assertTrue(NeuronFlow.isNeuronHost("img.konami.net"));
        // Refused: a look-alike prefix, the domain used as a middle label, a leading dot, an empty
        // label, a port, and null.
        for (String host : new String[]{"evilkonami.com", "konami.com.evil.example", ".konami.com", "a..konami.com", "konami.com:443", null}) {
            assertFalse(host, NeuronFlow.isNeuronHost(host));
        }
        assertFalse(NeuronFlow.isNeuronUrl("http://www.db.yugioh-card.com/"));
        // Plain http is refused, and so is userinfo before @, where the real host is evil.example.
        assertFalse(NeuronFlow.isNeuronUrl("https://www.db.yugioh-card.com@evil.example/"));

        open(deck(DECK, 0));
        // Allowed pages: a main-frame navigation is not overridden, and a subresource request
        // returns null, so the WebView loads it normally.
        assertFalse(client.shouldOverrideUrlLoading(web, request(NeuronFlow.TOP_URL, true)));
        assertNull(client.shouldInterceptRequest(web, request(NeuronFlow.TOP_URL, false)));
        // A foreign navigation is overridden, but the notice stays hidden until the looper runs.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://evil.example/", false)));
        assertEquals(View.GONE, notice.getVisibility());
        // A foreign main-frame request is answered with 403; the notice update is posted to the
        // main thread, so it shows only after idle(0).
        assertEquals(403, client.shouldInterceptRequest(web, request("https://evil.example/", true)).getStatusCode());
        idle(0);
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals(NeuronFlow.BLOCKED, notice.getText().toString());
    }

    @Test
    public void anEmptyDeckNameSendsNothing() {
        // An empty name stops the run before any page loads, and the status says nothing was sent.
        open(deck(DECK.replace("\"Blue\"", "\"\""), 0));
        idle(2);
        assertEquals("Pelralin: the deck could not be read. Nothing was sent.", status.getText().toString());
        assertNull(shadowOf(web).getLastLoadedUrl());
    }
}
