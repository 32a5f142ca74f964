/*
 * Installs browser extensions from zip bytes into the app's private files folder, keeps a JSON
 * index of them in shared preferences, and serves their files and generated scripts to a page.
 * install() unpacks and checks the archive, writes it to a staging folder, renames it into place
 * and records an index entry with a pending "install" or "update" reason. forPage() picks the
 * enabled extensions whose content scripts match a page URL and returns addresses under BASE; the
 * page then asks file() for each address, and installed() clears the pending reason. storage() and
 * setStorage() keep per-extension JSON, and fetch() makes network requests limited by the
 * manifest's host permissions.
 */
package com.pelralin.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Browser extensions for DuelingBook pages, installed from a .zip. Content
 * scripts and background scripts are served from the extension's folder;
 * cross-origin requests must respect the host permissions declared in the
 * manifest.
 */
final class Extensions {

    /**
     * Prefix for every address forPage() hands out; the extension id and a relative path follow
     * it, e.g. BASE + "my-ext/style.css".
     */
    static final String BASE = "https://appassets.androidplatform.net/ext/";
    static final int MAX_ZIP = 20 * 1024 * 1024;
    /**
     * Limits the sum of unpacked bytes over all entries, counted chunk by chunk while reading, so
     * an archive that expands far beyond its own size fails at 50 MiB.
     */
    static final int MAX_TOTAL = 50 * 1024 * 1024;
    /**
     * Counts only kept entries; directories and resource forks skipped by install() do not count
     * toward it.
     */
    static final int MAX_FILES = 3000;

    // Largest response body that fetch() hands back.
    static final int MAX_RESPONSE = 25 * 1024 * 1024;

    /**
     * Holds the installed list as one JSON array string under "index"; every change parses, edits
     * and rewrites the whole array.
     */
    private final SharedPreferences prefs;
    /**
     * Holds chrome.storage areas, one JSON string per key of the form id + "|" + area.
     */
    private final SharedPreferences storage;

    // Extensions that were already given their "startup" reason in this process.
    private static final Set<String> STARTED = new HashSet<>();
    /**
     * Each extension lives in dir/id; install() writes to dir/id.new first.
     */
    private final File dir;

    Extensions(Context context) {
        prefs = context.getSharedPreferences("extensions", Context.MODE_PRIVATE);
        storage = context.getSharedPreferences("extensions-storage", Context.MODE_PRIVATE);
        dir = new File(context.getFilesDir(), "extensions");
    }

    // ---------------------------------------------------------- installed list

    synchronized JSONArray list() {
        // Parses a fresh copy on every call, so edits to the returned objects persist only if that
        // array is passed to save(); corrupt JSON gives an empty list instead of an error.
        try {
            return new JSONArray(prefs.getString("index", "[]"));
        } catch (JSONException ignore) {
            return new JSONArray();
        }
    }

    /**
     * commit() writes synchronously, so a list() right after reads the new index; its return value
     * is ignored.
     */
    private void save(JSONArray index) {
        prefs.edit().putString("index", index.toString()).commit();
    }

    /**
     * Linear search returning the first object whose "id" equals the given id, or null; non-object
     * elements are skipped.
     */
    private JSONObject entry(JSONArray index, String id) {
        for (int i = 0; i < index.length(); i++) {
            JSONObject e = index.optJSONObject(i);
            if (e != null && id.equals(e.optString("id"))) return e;
        }
        return null;
    }

    /**
     * An unknown id is ignored; the flag is set on the object inside the freshly parsed array,
     * which is then saved whole.
     */
    synchronized void setEnabled(String id, boolean enabled) {
        JSONArray index = list();
        JSONObject e = entry(index, id);
        if (e == null) return;
        try { e.put("enabled", enabled); } catch (JSONException ignore) {}
        save(index);
    }

    synchronized boolean enabled(String id) {
        JSONObject e = id == null ? null : entry(list(), id);
        // A missing "enabled" flag counts as on; a null or unlisted id counts as off.
        return e != null && e.optBoolean("enabled", true);
    }

    synchronized void remove(String id) {
        // Only a listed id made of lowercase letters, digits and dashes gets this far, so delete()
        // below only ever receives a folder named like the ones install() creates.
        if (id == null || !id.matches("[a-z0-9-]+") || entry(list(), id) == null) return;
        JSONArray index = list();
        JSONArray next = new JSONArray();
        for (int i = 0; i < index.length(); i++) {
            JSONObject e = index.optJSONObject(i);
            if (e != null && !id.equals(e.optString("id"))) next.put(e);
        }
        save(next);
        delete(new File(dir, id));
        // Remove the storage of the removed extension.
        SharedPreferences.Editor ed = storage.edit();
        for (String key : storage.getAll().keySet()) {
            // The "|" in the prefix keeps sibling ids apart: removing "foo" leaves
            // "foo-bar|local", which does not start with "foo|".
            if (key.startsWith(id + "|")) ed.remove(key);
        }
        ed.commit();
    }

    // ----------------------------------------------------------------- install

    /**
     * Installs an extension from a zip, which may sit behind a header (as in a
     * .crx); the shallowest manifest.json marks the extension's root. The
     * extension must have a content script for DuelingBook.
     */
    synchronized JSONObject install(byte[] bytes) throws IOException, JSONException {
        // Find the first local file header ("PK\3\4").
        int start = 0;
        // Scans byte by byte for the local file header signature, so any leading header is
        // skipped; when fewer than four bytes remain from start, start becomes -1.
        while (true) {
            if (start + 3 >= bytes.length) {
                start = -1;
                break;
            }
            if (bytes[start] == 0x50 && bytes[start + 1] == 0x4B
                    && bytes[start + 2] == 0x03 && bytes[start + 3] == 0x04) break;
            start++;
        }
        if (start < 0) throw new IOException("This file is not a .zip.");
        Map<String, byte[]> files = new LinkedHashMap<>();
        long total = 0;
        try (ZipInputStream in = new ZipInputStream(
                new ByteArrayInputStream(bytes, start, bytes.length - start))) {
            ZipEntry ze;
            while ((ze = in.getNextEntry()) != null) {
                // Backslashes become slashes so archives made on Windows yield the same "/" paths
                // the checks and root search below rely on.
                String name = ze.getName().replace('\\', '/');
                // Directory entries are dropped because folders are created later from file paths
                // with mkdirs().
                if (ze.isDirectory() || name.endsWith("/") || name.startsWith("__MACOSX/")
                        || name.contains("/._") || name.startsWith("._")) continue; // resource forks
                // Rejects leading slashes, any ":" and any ".." segment; wrapping in slashes
                // catches every position, e.g. "a/../b" becomes "/a/../b/", which contains "/../",
                // and "../x" becomes "/../x/".
                if (name.startsWith("/") || name.contains(":") || ("/" + name + "/").contains("/../")) {
                    throw new IOException("The zip has an unsafe file name: " + name);
                }
                // Checked before reading the entry, so the entry that would be number 3001 fails.
                if (files.size() >= MAX_FILES) throw new IOException("The zip has too many files.");
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[16384];
                int n;
                while ((n = in.read(chunk)) > 0) {
                    // total runs across all entries, not per entry, so MAX_TOTAL bounds the whole
                    // unpacked archive.
                    total += n;
                    if (total > MAX_TOTAL) throw new IOException("The zip is too large once unpacked.");
                    buffer.write(chunk, 0, n);
                }
                // A repeated name replaces the earlier bytes but keeps its first position, since
                // LinkedHashMap re-insertion does not change order.
                files.put(name, buffer.toByteArray());
            }
        }
        // The root is the prefix before the shallowest manifest.json; 13 is the length of
        // "manifest.json". With "ext/manifest.json" and "ext/sub/manifest.json" the root is
        // "ext/"; on a tie the strict < keeps the first in archive order.
        String root = null;
        for (String name : files.keySet()) {
            if ((name.equals("manifest.json") || name.endsWith("/manifest.json"))
                    && (root == null || name.length() - 13 < root.length())) {
                root = name.substring(0, name.length() - 13);
            }
        }
        if (root == null) throw new IOException("No manifest.json in this zip: it is not a browser extension.");
        // Invalid manifest JSON throws JSONException to the caller, before anything is written to
        // disk.
        JSONObject manifest = new JSONObject(text(files.get(root + "manifest.json")));
        JSONObject messages = messages(files, root, manifest);
        // The name may be a __MSG_x__ reference; a blank result falls back to "Extension".
        String name = message(manifest.optString("name", "Extension"), messages).trim();
        if (name.isEmpty()) name = "Extension";
        boolean onDb = false;
        JSONArray contentScripts = manifest.optJSONArray("content_scripts");
        for (int i = 0; contentScripts != null && i < contentScripts.length() && !onDb; i++) {
            JSONArray matches = contentScripts.optJSONObject(i) == null
                    ? null : contentScripts.optJSONObject(i).optJSONArray("matches");
            for (int j = 0; matches != null && j < matches.length() && !onDb; j++) {
                String pattern = matches.optString(j);
                Matcher m = Pattern.compile("^(?:\\*|https?)://([^/]+)/").matcher(pattern);
                if (pattern.equals("<all_urls>")) onDb = true;
                else if (m.find()) {
                    String host = m.group(1);
                    onDb |= host.equals("*") || host.endsWith("duelingbook.com");
                }
            }
        }
        if (!onDb) {
            throw new IOException("\u201c" + name + "\u201d does not run on DuelingBook pages (no content script for duelingbook.com).");
        }
        // Derives the folder id from the name: lowercase, each run of other characters becomes one
        // dash, outer dashes are trimmed. "My Cool Ext!" becomes "my-cool-ext"; two extensions
        // whose names map to the same id replace each other.
        String id = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
        if (id.length() > 40) id = id.substring(0, 40);
        // A name with no letters or digits leaves an empty id, which becomes "extension".
        if (id.isEmpty() || id.startsWith("__")) id = "extension";
        // Leftovers of an earlier failed install in the staging folder are cleared before writing.
        File staging = new File(dir, id + ".new");
        File out = new File(dir, id);
        delete(staging);
        if (!staging.mkdirs()) throw new IOException("Could not save the extension.");
        // The trailing separator keeps a sibling such as "x.newer" from passing as inside "x.new".
        String outRoot = staging.getCanonicalPath() + File.separator;
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            // Files outside the root, such as siblings of a nested manifest, are dropped, and kept
            // paths become relative to the root.
            if (!e.getKey().startsWith(root)) continue;
            File target = new File(staging, e.getKey().substring(root.length()));
            // The canonical path is checked again after resolution, as a second guard on top of
            // the name check above.
            if (!target.getCanonicalPath().startsWith(outRoot)) {
                throw new IOException("The zip has an unsafe file name: " + e.getKey());
            }
            // A failed mkdirs() is not checked here; it surfaces as an exception from
            // FileOutputStream.
            target.getParentFile().mkdirs();
            try (OutputStream o = new FileOutputStream(target)) { o.write(e.getValue()); }
        }
        // The previous version is removed only after staging is fully written, so an error while
        // unpacking or writing leaves the installed copy untouched.
        delete(out);
        if (!staging.renameTo(out)) throw new IOException("Could not save the extension.");
        JSONArray index = list();
        // An existing entry means an update: its enabled state carries over and the reason becomes
        // "update" until installed() clears it.
        JSONObject prior = entry(index, id);
        JSONObject record = new JSONObject()
                .put("id", id)
                .put("name", name)
                .put("version", manifest.optString("version", ""))
                .put("description", message(manifest.optString("description", ""), messages))
                .put("enabled", prior == null || prior.optBoolean("enabled", true))
                .put("missing", unsupported(manifest))
                .put("reason", prior == null ? "install" : "update");
        // The old entry is dropped and the new one appended, so an updated extension moves to the
        // end of the list, which is also the order forPage() returns.
        JSONArray next = new JSONArray();
        for (int i = 0; i < index.length(); i++) {
            JSONObject e = index.optJSONObject(i);
            if (e != null && !id.equals(e.optString("id"))) next.put(e);
        }
        next.put(record);
        save(next);
        return record;
    }

    /** Lists the parts of the manifest that are not supported. */
    static JSONArray unsupported(JSONObject manifest) {
        // Produces readable phrases for manifest features this code does not provide; install()
        // stores them under "missing".
        List<String> missing = new ArrayList<>();
        // The manifest's action key is tried first, then browser_action, then page_action; only
        // the first one present is checked for a popup.
        JSONObject action = manifest.optJSONObject("action");
        if (action == null) action = manifest.optJSONObject("browser_action");
        if (action == null) action = manifest.optJSONObject("page_action");
        if (action != null && action.has("default_popup")) missing.add("its toolbar popup");
        if (manifest.has("options_page") || manifest.has("options_ui")) missing.add("its options page");
        JSONObject background = manifest.optJSONObject("background");
        // A "module" background is listed because backgroundFiles() returns nothing for it.
        if (background != null && (background.has("page") || "module".equals(background.optString("type")))) {
            missing.add("its background page");
        }
        JSONArray contentScripts = manifest.optJSONArray("content_scripts");
        boolean offSite = false, anyFrame = false, atStart = false;
        for (int i = 0; contentScripts != null && i < contentScripts.length(); i++) {
            JSONObject script = contentScripts.optJSONObject(i);
            if (script == null) continue;
            anyFrame |= script.optBoolean("all_frames");
            atStart |= "document_start".equals(script.optString("run_at"));
            JSONArray matches = script.optJSONArray("matches");
            for (int j = 0; matches != null && j < matches.length(); j++) {
                // Any match string without the site name marks the extension as reaching other
                // sites, including "<all_urls>".
                if (!matches.optString(j).contains("duelingbook.com")) offSite = true;
            }
        }
        if (anyFrame) missing.add("frames inside the page");
        if (atStart) missing.add("running before the page loads (it starts once the page has loaded)");
        if (offSite) missing.add("sites other than DuelingBook");
        JSONArray permissions = manifest.optJSONArray("permissions");
        for (int i = 0; permissions != null && i < permissions.length(); i++) {
            String p = permissions.optString(i);
            // match patterns are host permissions, see hosts()
            if (p.contains("://") || p.equals("<all_urls>")) continue;
            boolean known = false;
            // Compared exactly and case-sensitively against KNOWN; any other plain permission is
            // reported by name.
            for (String k : KNOWN) if (k.equals(p)) known = true;
            if (!known) missing.add("the \u201c" + p + "\u201d permission");
        }
        if (manifest.has("commands")) missing.add("keyboard shortcuts");
        return new JSONArray(missing);
    }

    /**
     * Permission names accepted without a note in the unsupported list.
     */
    static final String[] KNOWN = {"storage", "unlimitedStorage", "activeTab", "tabs"};

    // --------------------------------------------------------------- injection

    /** Definitions needed to inject the enabled extensions into a page. */
    synchronized JSONArray forPage(String pageUrl) {
        JSONArray out = new JSONArray();
        JSONArray index = list();
        // Parsed once and reused to test every extension's content script entries.
        Uri page = Uri.parse(pageUrl);
        for (int i = 0; i < index.length(); i++) {
            JSONObject e = index.optJSONObject(i);
            // Disabled entries are skipped; a missing flag counts as enabled, as in enabled().
            if (e == null || !e.optBoolean("enabled", true)) continue;
            String id = e.optString("id");
            try {
                // The manifest is read from disk on every call; a missing or unparsable one skips
                // the extension.
                JSONObject manifest = manifest(id);
                if (manifest == null) continue;
                JSONArray css = new JSONArray();
                JSONArray scripts = manifest.optJSONArray("content_scripts");
                boolean hasJs = false;
                for (int s = 0; scripts != null && s < scripts.length(); s++) {
                    JSONObject cs = scripts.optJSONObject(s);
                    if (!entryMatches(cs, page)) continue;
                    JSONArray items = cs == null ? null : cs.optJSONArray("css");
                    for (int c = 0; items != null && c < items.length(); c++) {
                        // Leading slashes are stripped so "/a.css" and "a.css" give the same
                        // address.
                        css.put(BASE + id + "/" + items.optString(c).replaceFirst("^/+", ""));
                    }
                    // Only whether some matching entry has scripts is recorded here; the file list
                    // is rebuilt by file() from the page address carried in the content URL.
                    hasJs |= cs != null && cs.optJSONArray("js") != null && cs.optJSONArray("js").length() > 0;
                }
                // Extensions with neither styles nor scripts for this page are left out entirely.
                if (css.length() == 0 && !hasJs) continue;
                JSONObject def = new JSONObject()
                        .put("id", id)
                        .put("name", e.optString("name"))
                        .put("manifest", manifest)
                        .put("messages", messages(id, manifest))
                        .put("hosts", hosts(manifest))
                        .put("css", css)
                        .put("content", hasJs
                                ? BASE + id + "/__pelralin_content.js?page=" + Uri.encode(pageUrl)
                                : JSONObject.NULL)
                        .put("background", backgroundFiles(manifest).isEmpty()
                                ? JSONObject.NULL
                                : BASE + id + "/__pelralin_background.js");
                // A pending "install" or "update" reason is repeated on each call until
                // installed() clears it; otherwise "startup" is given only the first time per
                // process, because STARTED.add() returns false afterwards and STARTED is static,
                // shared by all instances.
                if (e.has("reason")) def.put("reason", e.optString("reason"));
                else if (STARTED.add(id)) def.put("reason", "startup");
                out.put(def);
            } catch (IOException | JSONException ignore) {}
        }
        return out;
    }

    /** Clears the pending install or update reason of an extension. */
    synchronized void installed(String id) {
        // Adding the id to STARTED means the next forPage() in this process does not also report
        // "startup"; the index is only rewritten when a reason was pending.
        JSONArray index = list();
        JSONObject e = id == null ? null : entry(index, id);
        if (e != null && e.has("reason")) {
            e.remove("reason");
            STARTED.add(id);
            save(index);
        }
    }

    /**
     * Serves a file of an extension, or the script built from its content
     * scripts or its background scripts.
     */
    InputStream file(String id, String name, String pageUrl) throws IOException {
        // The id is checked before any path is built; disabled or unlisted extensions are served
        // nothing.
        if (!id.matches("[a-z0-9-]+") || !enabled(id)) return null;
        // These two reserved names produce a generated script instead of a file read.
        if (name.equals("__pelralin_content.js") || name.equals("__pelralin_background.js")) {
            boolean background = name.startsWith("__pelralin_b");
            JSONObject manifest = manifest(id);
            if (manifest == null) return null;
            // A null page address parses as an empty URI with no scheme, so no entry matches and
            // the wrapper holds no scripts.
            List<String> names = background ? backgroundFiles(manifest)
                    : contentFiles(manifest, Uri.parse(pageUrl == null ? "" : pageUrl));
            // The outer function binds local chrome and browser from
            // window.__pelralinExt.api(id, kind), and for background also a local fetch from
            // fetchFor(id); the inner function runs the scripts with this bound to window.
            StringBuilder out = new StringBuilder()
                    .append("(function(){var chrome=window.__pelralinExt.api(")
                    .append(JSONObject.quote(id)).append(",'")
                    .append(background ? "background" : "content").append("'),browser=chrome")
                    .append(background ? ",fetch=window.__pelralinExt.fetchFor(" + JSONObject.quote(id) + ")" : "")
                    .append(";\n")
                    .append("(function(){\n");
            for (String scriptName : names) {
                File js = inside(id, scriptName);
                if (js == null || !js.isFile()) continue;
                // Each script is followed by "\n;\n" so one ending without a semicolon does not
                // run into the next; missing files are skipped silently.
                out.append(text(read(js))).append("\n;\n");
            }
            // The sourceURL gives the combined script a stable name per extension and kind.
            out.append("}).call(window);})();\n//# sourceURL=pelralin-extension/")
                    .append(id).append("/").append(background ? "background" : "content").append(".js\n");
            return new ByteArrayInputStream(out.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Any other name is served as a raw file from the extension folder, after the same
        // containment check.
        File candidate = inside(id, name);
        if (candidate == null || !candidate.isFile()) return null;
        return new FileInputStream(candidate);
    }

    private List<String> contentFiles(JSONObject manifest, Uri page) {
        List<String> out = new ArrayList<>();
        JSONArray scripts = manifest.optJSONArray("content_scripts");
        // Three passes in run_at order put every document_start file before document_end, then
        // document_idle files. An entry without run_at counts as document_idle; other values are
        // never picked. A name already listed keeps its first position.
        for (String runAt : new String[]{"document_start", "document_end", "document_idle"}) {
            for (int s = 0; scripts != null && s < scripts.length(); s++) {
                JSONObject cs = scripts.optJSONObject(s);
                if (!entryMatches(cs, page)) continue;
                // cs is not null here, since entryMatches() returns false for a null entry.
                if (!runAt.equals(cs.optString("run_at", "document_idle"))) continue;
                JSONArray files = cs.optJSONArray("js");
                for (int i = 0; files != null && i < files.length(); i++) {
                    String name = files.optString(i).replaceFirst("^/+", "");
                    if (!out.contains(name)) out.add(name);
                }
            }
        }
        return out;
    }

    private static List<String> backgroundFiles(JSONObject manifest) {
        List<String> out = new ArrayList<>();
        JSONObject background = manifest.optJSONObject("background");
        // A module background yields no files, matching the note in unsupported().
        if (background == null || "module".equals(background.optString("type"))) return out;
        // service_worker comes first, then the scripts array in order; leading slashes are
        // stripped as for content files.
        if (background.has("service_worker")) {
            out.add(background.optString("service_worker").replaceFirst("^/+", ""));
        }
        JSONArray scripts = background.optJSONArray("scripts");
        for (int i = 0; scripts != null && i < scripts.length(); i++) {
            out.add(scripts.optString(i).replaceFirst("^/+", ""));
        }
        return out;
    }

    static JSONArray hosts(JSONObject manifest) {
        JSONArray out = new JSONArray();
        // Both keys are read, since match patterns may sit under either; only strings containing
        // "://" or equal to "<all_urls>" are kept.
        for (String key : new String[]{"host_permissions", "permissions"}) {
            JSONArray values = manifest.optJSONArray(key);
            for (int i = 0; values != null && i < values.length(); i++) {
                String v = values.optString(i);
                if (v.contains("://") || v.equals("<all_urls>")) out.put(v);
            }
        }
        return out;
    }

    /** Resolve a path inside the package, rejecting every escape from the containing folder. */
    private File inside(String id, String name) throws IOException {
        File root = new File(dir, id);
        File f = new File(root, name);
        // The root itself fails the test because its path lacks the trailing separator, so an
        // empty name returns null.
        if (!f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) return null;
        return f;
    }

    /**
     * Returns null for a missing file or invalid JSON, but a read error propagates as IOException.
     */
    private JSONObject manifest(String id) throws IOException {
        File f = new File(new File(dir, id), "manifest.json");
        if (!f.isFile()) return null;
        try {
            return new JSONObject(text(read(f)));
        } catch (JSONException err) {
            return null;
        }
    }

    private JSONObject messages(String id, JSONObject manifest) {
        String locale = manifest.optString("default_locale", "");
        // The locale may only hold letters, "_" and "-", so it cannot add path segments; with no
        // default_locale the result is empty.
        if (locale.isEmpty() || !locale.matches("[A-Za-z_-]+")) return new JSONObject();
        try {
            File f = new File(new File(dir, id), "_locales/" + locale + "/messages.json");
            return !f.isFile() ? new JSONObject() : new JSONObject(text(read(f)));
        } catch (IOException | JSONException err) {
            return new JSONObject();
        }
    }

    /**
     * Reads from the unpacked map during install; unlike the disk version it falls back to the
     * "en" folder when default_locale is absent.
     */
    private static JSONObject messages(Map<String, byte[]> files, String root, JSONObject manifest) {
        byte[] value = files.get(root + "_locales/"
                + manifest.optString("default_locale", "en") + "/messages.json");
        try {
            return value == null ? new JSONObject() : new JSONObject(text(value));
        } catch (JSONException err) {
            return new JSONObject();
        }
    }

    /** Resolves a `__MSG_name__` value from the locale messages. */
    static String message(String value, JSONObject messages) {
        // Only a value that is wholly __MSG_name__ is resolved; e.g. "__MSG_appName__" with a key
        // "appname" holding {"message":"Foo"} gives "Foo", since keys match case-insensitively and
        // the first match wins.
        Matcher m = Pattern.compile("^__MSG_(\\w+)__$").matcher(value);
        if (!m.matches()) return value;
        Iterator<String> keys = messages.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!key.equalsIgnoreCase(m.group(1))) continue;
            JSONObject message = messages.optJSONObject(key);
            return message == null ? value : message.optString("message", value);
        }
        return value;
    }

    // ------------------- Chrome match patterns + globs, so the injection matches

    static boolean entryMatches(JSONObject cs, Uri page) {
        // A page passes when some "matches" pattern matches, no "exclude_matches" pattern does,
        // some include glob matches when any are given, and no exclude glob matches.
        if (cs == null) return false;
        JSONArray matches = cs.optJSONArray("matches");
        JSONArray excluded = cs.optJSONArray("exclude_matches");
        boolean ok = false;
        for (int i = 0; matches != null && i < matches.length() && !ok; i++) ok = matches(matches.optString(i), page);
        for (int i = 0; ok && excluded != null && i < excluded.length(); i++) {
            if (matches(excluded.optString(i), page)) ok = false;
        }
        JSONArray includeGlobs = cs.optJSONArray("include_globs");
        JSONArray excludeGlobs = cs.optJSONArray("exclude_globs");
        if (ok && includeGlobs != null && includeGlobs.length() > 0) {
            ok = false;
            for (int i = 0; i < includeGlobs.length() && !ok; i++) ok = glob(includeGlobs.optString(i), page.toString());
        }
        for (int i = 0; ok && excludeGlobs != null && i < excludeGlobs.length(); i++) {
            if (glob(excludeGlobs.optString(i), page.toString())) ok = false;
        }
        return ok;
    }

    static boolean glob(String pattern, String value) {
        StringBuilder expression = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            expression.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return value.matches(expression.toString());
    }

    static boolean matches(String pattern, Uri page) {
        String scheme = page.getScheme(), host = page.getHost();
        // A URL without scheme or host matches nothing, including "<all_urls>".
        if (scheme == null || host == null) return false;
        if (pattern.equals("<all_urls>")) return scheme.equals("https") || scheme.equals("http");
        Matcher m = Pattern.compile("^(\\*|https?)://(\\*|\\*\\.[^/*]+|[^/*]+)(/.*)$").matcher(pattern);
        if (!m.matches()) return false;
        if (m.group(1).equals("*") ? !scheme.equals("https") && !scheme.equals("http") : !m.group(1).equals(scheme)) return false;
        String patternHost = m.group(2).toLowerCase(Locale.ROOT), hostName = host.toLowerCase(Locale.ROOT);
        // "*.example.com" matches "example.com" itself and any subdomain, but not
        // "badexample.com", because of the leading dot in the suffix test.
        if (patternHost.startsWith("*.")) {
            String suffix = patternHost.substring(2);
            if (!hostName.equals(suffix) && !hostName.endsWith("." + suffix)) return false;
        } else if (!patternHost.equals("*") && !patternHost.equals(hostName)) return false;
        String value = (page.getEncodedPath() == null || page.getEncodedPath().isEmpty() ? "/" : page.getEncodedPath())
                + (page.getEncodedQuery() == null ? "" : "?" + page.getEncodedQuery());
        StringBuilder expression = new StringBuilder();
        // The -1 limit keeps trailing empty parts, so a pattern path ending in "*" still ends with
        // ".*".
        for (String part : m.group(3).split("\\*", -1)) {
            if (expression.length() > 0) expression.append(".*");
            expression.append(Pattern.quote(part));
        }
        return value.matches(expression.toString());
    }

    // --------------------------------------------------------------- chrome.storage

    String storage(String id, String area) {
        // Unset areas read as an empty JSON object.
        return storage.getString(id + "|" + area, "{}");
    }

    void setStorage(String id, String area, String json) {
        // apply() writes in the background, unlike the index's commit(); a null value is stored as
        // "{}".
        storage.edit().putString(id + "|" + area, json == null ? "{}" : json).apply();
    }

    // ----------------------------------------- chrome.runtime.sendMessage fetch

    /**
     * Performs a request for an extension, limited to https and to the host
     * permissions declared in its manifest. Redirects are followed by hand so
     * that the host permissions apply at each hop, not only to the first URL.
     */
    JSONObject fetch(String id, String request) {
        HttpURLConnection conn = null;
        JSONObject result = new JSONObject();
        try {
            JSONObject req = new JSONObject(request);
            // The request is JSON with "url", optional "method", "headers" as [name, value] pairs
            // and "body" in Base64; a missing url throws and comes back as an error result.
            String url = req.getString("url");
            String method = req.optString("method", "GET");
            if (!enabled(id)) throw new IOException("Unknown or switched-off extension.");
            JSONObject manifest = manifest(id);
            if (manifest == null) throw new IOException("Unknown or switched-off extension.");
            JSONArray hosts = hosts(manifest);
            JSONArray headers = req.optJSONArray("headers");
            String body = req.optString("body", "");
            for (int hop = 0; ; hop++) {
                Uri u = Uri.parse(url);
                // Every hop, including each redirect target, must be https and match a host
                // permission.
                if (!"https".equals(u.getScheme())) throw new IOException("Only https addresses.");
                boolean allowed = false;
                for (int i = 0; i < hosts.length() && !allowed; i++) allowed = matches(hosts.optString(i), u);
                if (!allowed) throw new IOException("Not in the extension's host permissions: " + u.getHost());
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(60000);
                conn.setRequestMethod(method);
                conn.setUseCaches(false);
                for (int i = 0; headers != null && i < headers.length(); i++) {
                    JSONArray pair = headers.optJSONArray(i);
                    if (pair == null) continue;
                    String name = pair.optString(0);
                    // Cookie, Host and Content-Length are never taken from the script.
                    if (name.equalsIgnoreCase("cookie") || name.equalsIgnoreCase("host")
                            || name.equalsIgnoreCase("content-length")) continue;
                    // Headers are sent again on each redirect hop.
                    conn.setRequestProperty(name, pair.optString(1));
                }
                if (!body.isEmpty()) {
                    byte[] payload = Base64.decode(body, Base64.DEFAULT);
                    conn.setDoOutput(true);
                    conn.setFixedLengthStreamingMode(payload.length);
                    try (OutputStream out = conn.getOutputStream()) { out.write(payload); }
                }
                int code = conn.getResponseCode();
                String location = conn.getHeaderField("Location");
                // 304 and redirects without a Location header are treated as final responses.
                if (code >= 300 && code <= 308 && code != 304 && location != null) {
                    // hop counts from 0, so five redirects are followed and a sixth redirect
                    // response fails.
                    if (hop >= 5) throw new IOException("Too many redirects.");
                    URL next = new URL(new URL(url), location);
                    url = next.toString();
                    // 303 always turns into a GET without body, 301 and 302 only when the method
                    // was POST, and 307 and 308 keep method and body.
                    if (code == 303 || ((code == 301 || code == 302) && "POST".equalsIgnoreCase(method))) {
                        method = "GET";
                        body = "";
                    }
                    conn.disconnect();
                    conn = null;
                    continue;
                }
                // Error codes read the error stream, which may be null; the body is then empty.
                InputStream stream = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                if (stream != null) {
                    try (InputStream in = stream) {
                        byte[] chunk = new byte[16384];
                        int n;
                        while ((n = in.read(chunk)) > 0) {
                            // The size is checked before each chunk is kept, so no more than
                            // MAX_RESPONSE bytes are ever buffered.
                            if (bytes.size() + n > MAX_RESPONSE) throw new IOException("The answer is too large.");
                            bytes.write(chunk, 0, n);
                        }
                    }
                }
                JSONArray headerArray = new JSONArray();
                for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
                    // HttpURLConnection lists the status line under a null key; it is skipped, and
                    // each value of a repeated header becomes its own pair.
                    if (e.getKey() == null) continue;
                    for (String value : e.getValue()) headerArray.put(new JSONArray().put(e.getKey()).put(value));
                }
                result.put("ok", true)
                        .put("status", code)
                        .put("statusText", conn.getResponseMessage() == null ? "" : conn.getResponseMessage())
                        .put("url", conn.getURL().toString())
                        .put("headers", headerArray)
                        .put("body", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
                return result;
            }
        } catch (Exception error) {
            // Every failure, including invalid request JSON or a refused host, is returned as
            // "ok": false with a message instead of thrown.
            try {
                result.put("ok", false).put("error",
                        error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage());
            } catch (JSONException ignore) {}
            return result;
        } finally {
            // After a redirect conn is already null, so the loop's own disconnect is not repeated
            // here.
            if (conn != null) conn.disconnect();
        }
    }

    // ----------------------------------------------------------------- helpers

    static String text(byte[] bytes) {
        String text = new String(bytes, StandardCharsets.UTF_8);
        // Drops a leading byte-order mark so it never reaches the JSON parser or the combined
        // script.
        return text.startsWith("\ufeff") ? text.substring(1) : text;
    }

    static byte[] read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[16384];
            int n;
            while ((n = in.read(chunk)) > 0) out.write(chunk, 0, n);
            return out.toByteArray();
        }
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        // Children are removed first because a folder can only be deleted once empty; a missing
        // path simply makes delete() return false, which is ignored.
        if (children != null) for (File child : children) delete(child);
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }
}
