/*
 * Drives MainActivity end to end under Robolectric: each test builds a visible activity and takes
 * its WebView and the Bridge registered under MainActivity.BRIDGE. The tests then press the menu
 * dialog's buttons, answer the file picker, call the WebView client's request interception and
 * page-finished hook, and call storage and fetch on the bridge. Work done on the activity's
 * executor is waited for with TestSupport.await. Results are read back from the latest alert
 * dialog or from the last script the WebView evaluated. The fetch test runs a local HTTPS server
 * with a freshly made self-signed certificate and swaps the default socket factory only while it
 * runs.
 */
package com.pelralin.app;

import static com.pelralin.app.TestSupport.await;
import static com.pelralin.app.TestSupport.request;
import static com.pelralin.app.TestSupport.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Switch;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 3 to 7: extensions added, switched, removed and run from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ExtensionsTest {

    /**
     * The id the install tests expect from the name "Deck Helper".
     */
    static final String ID = "deck-helper";
    static final String MANIFEST = "{\"manifest_version\":3,\"name\":\"Deck Helper\",\"version\":\"1.2\","
            + "\"content_scripts\":[{\"matches\":[\"https://*.duelingbook.com/*\"],"
            + "\"js\":[\"content.js\"],\"css\":[\"style.css\"]}],"
            + "\"background\":{\"service_worker\":\"bg.js\"},\"permissions\":[\"storage\"],"
            + "\"host_permissions\":[\"https://localhost/*\"]}";
    static final String PAGE = "https://www.duelingbook.com/";

    ActivityController<MainActivity> controller;
    MainActivity main;
    WebView web;
    MainActivity.Bridge bridge;

    @Before
    public void start() {
        // setup runs create, start and resume; idling the main looper then runs anything those
        // steps posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        shadowOf(Looper.getMainLooper()).idle();
        main = controller.get();
        web = TestSupport.find(main.getWindow().getDecorView(), WebView.class);
        // The shadow returns the very Bridge object onCreate registered, so calls on it reach this
        // activity's Extensions.
        bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface(MainActivity.BRIDGE);
    }

    @After
    public void end() {
        // Runs onStop and onDestroy, which shut down the executor and destroy the WebView after
        // each test.
        controller.pause().stop().destroy();
    }

    /** Opens the menu's dialog, presses Add and answers the picker with the given bytes. */
    String pickAndInstall(byte[] file) throws Exception {
        // Add calls pick, which starts an ACTION_OPEN_DOCUMENT for result; idling the looper lets
        // that click run before the started intent is read.
        AlertDialog list = openList();
        list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(main.getMainLooper()).idle();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The address carries the file's length, so files of different sizes get different
        // addresses in the content resolver.
        Uri picked = Uri.parse("content://picker/file" + file.length);
        shadowOf(main.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(file));
        // receiveResult calls onActivityResult, which installs on the work executor and posts the
        // report dialog to the main thread.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        // The report appears only after the background install posts it, so the wait ends when the
        // latest dialog is no longer the list.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != list);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    AlertDialog openList() {
        // onOptionsItemSelected shows the list for any item, so the first and only menu item is
        // enough.
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().getItem(0));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    byte[] helper() throws Exception {
        return zip("manifest.json", MANIFEST, "content.js", "window.helped = chrome.runtime.id;",
                "bg.js", "chrome.runtime.onInstalled.addListener(function () {});",
                "style.css", "body { color: red; }");
    }

    WebResourceResponse served(String url) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Goes through shouldInterceptRequest as the WebView would, so addresses under
        // Extensions.BASE are answered by MainActivity.serve.
        return client.shouldInterceptRequest(web, request(url, false));
    }

    static String text(InputStream in) throws java.io.IOException {
        // With Integer.MAX_VALUE as the limit, readAll cannot hit its size cap here.
        return new String(MainActivity.readAll(in, Integer.MAX_VALUE), StandardCharsets.UTF_8);
    }

    @Test
    public void installsFromThePickerAndRefusesWhatIsNoExtension() throws Exception {
        // The message is built from the manifest's name and version "1.2".
        assertEquals("Installed Deck Helper 1.2.", pickAndInstall(helper()));
        assertEquals(ID, main.extensions.list().getJSONObject(0).getString("id"));
        // The replace turns the permissions into ["cookies"], adds options_page "o.html" and a key
        // x holding [""]; the expected message lists the options page, then the cookies
        // permission, joined by a comma and ended with a period.
        assertEquals("Installed Deck Helper 1.2.\n\nIt can't use here: its options page, the \u201ccookies\u201d permission.",
                pickAndInstall(zip("manifest.json", MANIFEST.replace("\"storage\"", "\"cookies\"],\"options_page\":\"o.html\",\"x\":[\"\""))));

        assertEquals("This file is not a .zip.", pickAndInstall("plain text".getBytes()));
        assertTrue(pickAndInstall(zip("manifest.json", "{\"name\":\"Elsewhere\",\"content_scripts\":"
                + "[{\"matches\":[\"https://example.org/*\"],\"js\":[\"a.js\"]}]}"))
                .contains("does not run on DuelingBook pages"));
        // The unclosed "{" reaches install's JSONException branch.
        assertEquals("Its manifest.json is not valid JSON.", pickAndInstall(zip("manifest.json", "{")));
        // One byte over MAX_ZIP makes readAll return null; the expected 20 is MAX_ZIP >> 20, the
        // limit in whole mebibytes.
        assertEquals("This file is larger than 20 MB.", pickAndInstall(new byte[Extensions.MAX_ZIP + 1]));
        // Both successful installs carry the name Deck Helper and so the same id; the second
        // replaced the first and the refusals added nothing.
        assertEquals(1, main.extensions.list().length());
    }

    @Test
    public void switchesOffAndOnThenRemovesWithItsStorage() throws Exception {
        main.extensions.install(helper());
        bridge.setStorage(ID, "local", "{\"seen\":1}");
        String css = Extensions.BASE + ID + "/style.css";

        // With one extension installed, the dialog holds a single Switch, and toggling it calls
        // setEnabled at once.
        Switch on = TestSupport.find(shadowOf(openList()).getView(), Switch.class);
        on.setChecked(false);
        assertFalse(main.extensions.enabled(ID));
        // A switched-off extension's files are answered with 404.
        assertEquals(404, served(css).getStatusCode());
        on.setChecked(true);
        assertEquals(200, served(css).getStatusCode());

        // Toggling does not reopen the dialog, so the latest dialog is still the list with its
        // Remove button.
        Button remove = TestSupport.find(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), Button.class);
        remove.performClick();
        assertEquals(0, main.extensions.list().length());
        // Removal deletes the extension's folder and its storage, and its files are then no longer
        // served.
        assertFalse(new File(main.getFilesDir(), "extensions/" + ID).exists());
        assertEquals("{}", bridge.storage(ID, "local"));
        assertEquals(404, served(css).getStatusCode());
    }

    @Test
    public void runsOnAFinishedDuelingBookPage() throws Exception {
        main.extensions.install(helper());
        // The hook injects only when the runtime asset was read and the address is a DuelingBook
        // page.
        shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
        String script = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(script.contains("window.__pelralinExt = {"));
        String call = script.substring(script.lastIndexOf("window.__pelralinExt.inject("));
        // The JSON array of definitions lies between inject( and the quoted BASE passed as the
        // second argument.
        JSONObject def = new JSONArray(call.substring(call.indexOf('(') + 1, call.lastIndexOf(", \""))).getJSONObject(0);
        // The definition carries reason install until the runtime reports installed through the
        // bridge.
        assertEquals("install", def.getString("reason"));
        assertEquals(Extensions.BASE + ID + "/style.css", def.getJSONArray("css").getString(0));

        // The content entry is an address under BASE; the served script wraps the content script
        // with an api call for this id in the content context.
        WebResourceResponse content = served(def.getString("content"));
        assertEquals("application/javascript", content.getMimeType());
        assertEquals("*", content.getResponseHeaders().get("Access-Control-Allow-Origin"));
        String built = text(content.getData());
        assertTrue(built.contains("window.__pelralinExt.api(\"" + ID + "\",'content')"));
        assertTrue(built.contains("window.helped = chrome.runtime.id;"));
        assertTrue(text(served(def.getString("background")).getData()).contains("onInstalled"));

        // After installed is reported, the next page's definition no longer carries a reason.
        bridge.installed(ID);
        shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
        assertFalse(shadowOf(web).getLastEvaluatedJavascript().contains("\"reason\""));
        // Not on other sites.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://example.org/");
        // example.org is not DuelingBook, so nothing new is evaluated and the last script still
        // names no example.org.
        assertFalse(shadowOf(web).getLastEvaluatedJavascript().contains("example.org"));
    }

    @Test
    public void keepsStorageThroughTheBridge() throws Exception {
        main.extensions.install(helper());
        bridge.setStorage(ID, "sync", "{\"deck\":\"Blue\"}");
        // Storage is kept per area: what is set for sync is read back unchanged, while local stays
        // the empty object.
        assertEquals("{\"deck\":\"Blue\"}", bridge.storage(ID, "sync"));
        assertEquals("{}", bridge.storage(ID, "local"));
    }

    @Test
    public void fetchesWithinHostPermissionsFollowingRedirects() throws Exception {
        main.extensions.install(helper());
        File store = Files.createTempDirectory("tls").resolve("localhost.p12").toFile();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { keys.load(in, "secret".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as the trust store, so the self-signed certificate is trusted.
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        // Port 0 lets the system pick a free port.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // Every path but /end redirects there, with 307 for /keep and 302 otherwise; /end answers
        // with the method it received and the body it was sent.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String got = exchange.getRequestMethod() + " " + text(exchange.getRequestBody());
            if (!path.equals("/end")) {
                exchange.getResponseHeaders().add("Location", "/end");
                exchange.sendResponseHeaders(path.equals("/keep") ? 307 : 302, -1);
            } else {
                byte[] body = got.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        // HttpsURLConnection connections opened while the test runs trust the local server; the
        // old factory is put back in finally.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        try {
            String at = "https://localhost:" + server.getAddress().getPort();
            // The request body is given to fetch in Base64.
            String body = android.util.Base64.encodeToString("hi".getBytes(), android.util.Base64.NO_WRAP);
            // A 302 turns a POST into a GET without its body; a 307 keeps both.
            JSONObject moved = fetch(1, "{\"url\":\"" + at + "/start\",\"method\":\"POST\",\"body\":\"" + body + "\"}");
            assertTrue(moved.getBoolean("ok"));
            assertEquals(200, moved.getInt("status"));
            assertEquals(at + "/end", moved.getString("url"));
            // After the 302 the server saw a GET with an empty body, hence "GET " with its
            // trailing space.
            assertEquals("GET ", decode(moved.getString("body")));
            JSONObject kept = fetch(2, "{\"url\":\"" + at + "/keep\",\"method\":\"POST\",\"body\":\"" + body + "\"}");
            assertEquals("POST hi", decode(kept.getString("body")));

            // example.org is outside the host permissions, so fetch answers ok false with the host
            // named in the error.
            JSONObject refused = fetch(3, "{\"url\":\"https://example.org/\"}");
            assertFalse(refused.getBoolean("ok"));
            assertEquals("Not in the extension's host permissions: example.org", refused.getString("error"));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(before);
            server.stop(0);
        }
    }

    JSONObject fetch(int number, String request) throws Exception {
        // The number ties each answer to its call, so the wait looks for this number's callback in
        // the last evaluated script.
        String marker = "window.__pelralinExt.fetched(" + number + ", ";
        bridge.fetch(ID, request, number);
        await(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains(marker));
        String script = shadowOf(web).getLastEvaluatedJavascript();
        // The answer is the JSON between the marker and the closing ");".
        return new JSONObject(script.substring(script.indexOf(marker) + marker.length(), script.lastIndexOf(");")));
    }

    static String decode(String base64) {
        return new String(android.util.Base64.decode(base64, android.util.Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
