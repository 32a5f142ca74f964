/*
 * Checks the rules Extensions keeps when it installs a package and matches pages, calling
 * Extensions directly under Robolectric with zips built in memory by TestSupport.zip and files
 * kept under the application's files directory. One test covers refused packages, each with its
 * exact message, and checks that no refusal leaves an entry in the list. Another covers a
 * header-prefixed package whose shallowest manifest.json becomes the root, and a reinstall that
 * keeps the switch. A third covers match patterns, globs and exclusions. No activity is built.
 */
package com.pelralin.app;

import static com.pelralin.app.TestSupport.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that installing and running extensions rest on. */
@RunWith(RobolectricTestRunner.class)
public class ExtensionRulesTest {

    /**
     * The name "Deck Helper" is what the install test expects to turn into the id "deck-helper",
     * and the one content script on DuelingBook pages lets the package pass the check for
     * DuelingBook use.
     */
    static final String MANIFEST = "{\"name\":\"Deck Helper\",\"content_scripts\":"
            + "[{\"matches\":[\"https://www.duelingbook.com/*\"],\"js\":[\"a.js\"]}]}";

    final Extensions extensions = new Extensions(RuntimeEnvironment.getApplication());

    /**
     * Passes only if install throws an IOException with exactly this message; a normal return
     * fails the test.
     */
    void refused(byte[] file, String message) throws Exception {
        try {
            extensions.install(file);
            fail("installed");
        } catch (IOException expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    @Test
    public void refusesUnsafeNamesAndTooManyFiles() throws Exception {
        refused(zip("manifest.json", MANIFEST, "../evil.js", "x"), "The zip has an unsafe file name: ../evil.js");
        // The expected message shows the backslashes as slashes, so the name is checked and
        // reported after that change.
        refused(zip("manifest.json", MANIFEST, "a/..\\..\\evil.js", "x"), "The zip has an unsafe file name: a/../../evil.js");
        refused(zip("/abs.js", "x"), "The zip has an unsafe file name: /abs.js");
        // A zip with safe names but no manifest.json is refused as not an extension.
        refused(zip("readme.txt", "x"), "No manifest.json in this zip: it is not a browser extension.");

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // Writes MAX_FILES + 1 empty entries, one more than allowed; with a MAX_FILES of 3 it
            // would write f0 to f3.
            for (int i = 0; i <= Extensions.MAX_FILES; i++) out.putNextEntry(new ZipEntry("f" + i));
        }
        refused(bytes.toByteArray(), "The zip has too many files.");
        // Every refusal above must leave nothing installed.
        assertEquals(0, extensions.list().length());
    }

    @Test
    public void takesTheShallowestManifestBehindACrxHeader() throws Exception {
        // pack/manifest.json is shallower than pack/sub/manifest.json, so pack/ becomes the root
        // and the deeper manifest is kept as an ordinary file; other/ lies outside the root and
        // ._a.js is expected to be dropped.
        byte[] zip = zip("pack/sub/manifest.json", "{\"name\":\"Inner\"}", "pack/manifest.json", MANIFEST,
                "pack/a.js", "run()", "other/b.js", "x", "pack/._a.js", "fork");
        // A 16-byte header beginning with Cr24 is put in front of the zip; install is expected to
        // skip it and read the zip behind it.
        byte[] crx = new byte[zip.length + 16];
        System.arraycopy("Cr24".getBytes(), 0, crx, 0, 4);
        System.arraycopy(zip, 0, crx, 16, zip.length);
        JSONObject first = extensions.install(crx);
        assertEquals("deck-helper", first.getString("id"));
        assertEquals("install", first.getString("reason"));
        // Files are expected under filesDir/extensions/<id>, with root-relative paths.
        File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "extensions/deck-helper");
        assertTrue(new File(root, "a.js").isFile());
        assertTrue(new File(root, "sub/manifest.json").isFile());
        assertFalse(new File(root, "._a.js").exists());
        assertFalse(new File(root.getParentFile(), "other").exists());
        // A name that climbs out of the extension's folder through .. must give no file.
        assertNull(extensions.file("deck-helper", "../deck-helper/a.js/../../x", null));

        // Installing it again is an update that keeps the switch.
        extensions.setEnabled("deck-helper", false);
        // Installing the same package without the header is reported as an update, and the switch
        // set off above stays off.
        JSONObject again = extensions.install(zip);
        assertEquals("update", again.getString("reason"));
        assertFalse(again.getBoolean("enabled"));
    }

    @Test
    public void matchesPatternsAndGlobs() throws Exception {
        Uri page = Uri.parse("https://www.duelingbook.com/deck?id=4");
        assertTrue(Extensions.matches("<all_urls>", page));
        assertTrue(Extensions.matches("*://*.duelingbook.com/*", page));
        assertTrue(Extensions.matches("https://www.duelingbook.com/deck?id=*", page));
        // The path glob /play* does not cover /deck?id=4.
        assertFalse(Extensions.matches("https://*.duelingbook.com/play*", page));
        assertFalse(Extensions.matches("http://www.duelingbook.com/*", page));
        assertFalse(Extensions.matches("https://*.book.com/*", page));
        assertFalse(Extensions.matches("https://*.duelingbook.com/*", Uri.parse("https://badduelingbook.com/")));
        // <all_urls> does not cover the file scheme.
        assertFalse(Extensions.matches("<all_urls>", Uri.parse("file:///sdcard/x")));

        JSONObject entry = new JSONObject("{\"matches\":[\"https://*.duelingbook.com/*\"],"
                + "\"exclude_matches\":[\"https://*/admin*\"],\"include_globs\":[\"*deck?id=?\"],"
                + "\"exclude_globs\":[\"*id=9\"]}");
        // The page passes all four lists: its host matches, its path is not admin, the ? in
        // *deck?id=? stands for one character so id=4 fits, and it does not end in id=9.
        assertTrue(Extensions.entryMatches(entry, page));
        assertFalse(Extensions.entryMatches(entry, Uri.parse("https://www.duelingbook.com/admin?id=4")));
        // With id=40 the one-character ? no longer fits, so the include glob fails.
        assertFalse(Extensions.entryMatches(entry, Uri.parse("https://www.duelingbook.com/deck?id=40")));
        assertFalse(Extensions.entryMatches(entry, Uri.parse("https://www.duelingbook.com/deck?id=9")));
    }
}
