/*
 * Helpers shared by the Robolectric tests: a depth-first search for the first view of an exact
 * class, a minimal GET WebResourceRequest, a polling wait that keeps the main looper running, and
 * an in-memory zip builder. All helpers are static and keep no state.
 */
package com.pelralin.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** What the tests share: finding views, requests as the WebView makes them, waiting, zips. */
final class TestSupport {

    static <T extends View> T find(View view, Class<T> type) {
        // Matches the exact class, not subclasses. The search is depth-first in child order, and
        // null means no match anywhere below view.
        if (view.getClass() == type) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and main-frame flag vary; every request is a GET with no headers, no
        // redirect and no gesture.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Runs the main looper until the condition holds, for work handed to other threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock limit of 20 seconds, checked before each new wait.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep gives other threads time to work, then idle runs whatever they posted to
            // the main looper before the condition is checked again.
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A zip of the given names and texts, in turn. */
    static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the zip's central directory, so the bytes are read only after
        // the try block.
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                // Each putNextEntry closes the previous entry, so the entries follow one another
                // in argument order.
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }
}
