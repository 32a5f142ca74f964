/*
 * Decides, without a web view, each step of opening the card database's My Deck pages and filling
 * one new deck. The caller calls start, loads the returned URL, and reports each finished load to
 * onPageFinished. For pages where wantsProbe is true, the caller runs script without fill JSON and
 * hands the parsed answer to onProbe, which returns the next page load or a fill. The caller then
 * runs script with the fill JSON and reports the outcome to onFillResult. Every transition is
 * gated by URL checks (parts, hostOf, isDbPage, param), and cgid, top, dno and actedOn carry what
 * earlier pages showed into later checks.
 */
package com.pelralin.app;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure logic behind "Create deck in Neuron": everything that can be decided
 * without a WebView.
 *
 * <pre>
 *   start ──(signed in)──► list ──► add ──► added ──► edit ──(fill)──► done
 *      │
 *      └──(not signed in)──► sign-in
 * </pre>
 *
 * This class never builds an "add deck" URL: it follows the links the pages
 * themselves give, and only edits a deck whose number is higher than every
 * deck on the list when the session started.
 */
final class NeuronFlow {

    /**
     * Prepended to every status, including each failure message built in fail.
     */
    static final String PREFIX = "Pelralin: ";

    /**
     * isDbPage compares a page's whole authority against this after lower-casing, so a URL with a
     * port or user info never counts as a database page; script also writes it into the fill-time
     * origin check.
     */
    static final String DB_HOST = "www.db.yugioh-card.com";

    /** Where the session starts, in English. */
    static final String TOP_URL = "https://" + DB_HOST + "/yugiohdb/?request_locale=en";

    /** The deck form page. */
    static final String FORM_PATH = "/yugiohdb/member_deck.action";
    /**
     * Name of the global the API source must define; script deletes any earlier value
     * first, so an object left by an earlier injection cannot answer.
     */
    static final String API = "CardEditorNeuron";

    static final String OPENING = PREFIX + "opening My Deck\u2026";
    static final String SIGN_IN = PREFIX + "sign in, and the deck will be filled in.";
    static final String FILLED = PREFIX + "deck filled. Check it, then press Save.";

    /**
     * Failure messages handed to fail, which adds PREFIX and, once a deck was created, LEFT_DECK.
     */
    static final String EXPIRED = "The 15 minutes for this deck are over. Nothing was filled.";
    static final String BLOCKED = "Pelralin only opens Konami's pages here.";
    static final String LOAD_ERROR = "Couldn't load Konami's page. Nothing was filled.";
    static final String FILL_BROKE = "Konami's form could not be filled in.";
    static final String LEFT_DECK = "An empty new deck may be left in My Deck.";

    /**
     * A host matches an entry only when it is equal to it or ends with a dot followed by it, so a
     * name that merely ends with an entry's text without that dot is refused.
     */
    static final String[] DOMAINS = {"db.yugioh-card.com", "yugioh-card.com", "konami.net", "konami.com"};

    /**
     * Applied after lower-casing, so upper-case hosts pass, while ports, user info, underscores
     * and brackets fail.
     */
    private static final Pattern HOST_CHARS = Pattern.compile("[a-z0-9.-]+");

    /** scheme://authority path query #fragment. */
    private static final Pattern URL_PARTS =
            Pattern.compile("^([A-Za-z][A-Za-z0-9+.-]*)://([^/?#]*)([^?#]*)(?:\\?([^#]*))?(?:#.*)?$");

    /** One stage of the session. */
    enum Step {
        /**
         * FILLED means a fill was handed out and onFillResult is pending; DONE and FAILED are the
         * terminal steps checked by finished.
         */
        START, SIGN_IN, LIST, ADD, EDIT, FILLED, DONE, FAILED
    }

    /** What the caller has to do next. */
    static final class Action {
        /**
         * Shared instance with a null value, so toString prints just the kind.
         */
        static final Action WAIT = new Action("wait", null);

        final String kind;
        /** load: the URL. fill: the deck number. */
        final String value;

        private Action(String kind, String value) {
            this.kind = kind;
            this.value = value;
        }

        static Action load(String url) { return new Action("load", url); }

        /**
         * onProbe passes the deck number here, not script text.
         */
        static Action fill(String dno) { return new Action("fill", dno); }

        @Override
        public String toString() { return value == null ? kind : kind + " " + value; }
    }

    /** What the probe saw on one page. */
    static final class Probe {
        final String page;
        /** Whether the page is in English. */
        final boolean english;
        /** true/false when the page said, null when it did not tell. */
        final Boolean signedIn;
        /** The link to follow for the next step. */
        final String next;
        /** Highest dno in the starter list, or -1. */
        final long top;

        /**
         * Leaves top at -1, which toAdd treats as "no highest deck number was read" and refuses.
         */
        Probe(String page, boolean english, Boolean signedIn, String next) {
            this(page, english, signedIn, next, -1);
        }

        Probe(String page, boolean english, Boolean signedIn, String next, long top) {
            this.page = page;
            this.english = english;
            this.signedIn = signedIn;
            this.next = next;
            this.top = top;
        }
    }

    Step step = Step.START;
    /**
     * The message to show; each transition sets it, and fail replaces it for good.
     */
    String status = OPENING;
    /** True once the new-deck link has been followed. */
    boolean deckCreated;

    /**
     * Account id taken from the first list link; once set, sameAccount refuses any URL naming
     * another account.
     */
    private String cgid;
    /**
     * Highest deck number on the list when the new-deck link was followed; ADD accepts only a
     * higher number, e.g. with top 41 a new dno of 42 passes and 41 fails.
     */
    private long top = -1;
    /**
     * The new deck's number, chosen in ADD; EDIT and the fill-time check both compare against it.
     */
    private String dno;
    /** The URL of the page last acted on; it is not probed again. */
    private String actedOn;
    /**
     * Keeps start from loading the top page twice.
     */
    private boolean started;

    static boolean isNeuronHost(String host) {
        if (host == null) return false;
        String h = host.toLowerCase(Locale.ROOT);
        // Only plain host characters, with no empty labels.
        if (!HOST_CHARS.matcher(h).matches()) return false;
        // Without this, a name with a leading dot or an empty label would still pass the suffix
        // test below.
        if (h.startsWith(".") || h.contains("..")) return false;
        for (String d : DOMAINS) {
            if (h.equals(d) || h.endsWith("." + d)) return true;
        }
        return false;
    }

    /** https only. */
    static boolean isNeuronRequest(String scheme, String host) {
        // The scheme is compared case-insensitively; any scheme other than https is refused even
        // for a listed host.
        return "https".equalsIgnoreCase(scheme) && isNeuronHost(host);
    }

    /** scheme (lower case), authority, path and query of a URL, or null. */
    private static String[] parts(String url) {
        if (url == null) return null;
        Matcher u = URL_PARTS.matcher(url);
        if (!u.matches()) return null;
        // The query group is null when there is no "?", and empty when "?" has nothing after it;
        // the fragment is dropped and the authority keeps its case.
        return new String[]{u.group(1).toLowerCase(Locale.ROOT), u.group(2), u.group(3), u.group(4)};
    }

    /**
     * The host of an authority, without user info or port, so that
     * "anything@evil.example" answers with "evil.example". Null for IPv6 or empty hosts.
     */
    private static String hostOf(String authority) {
        // Taking text after the last '@' means that with several '@' only the final part is the
        // host; with none, lastIndexOf gives -1 and the whole authority is kept.
        String host = authority.substring(authority.lastIndexOf('@') + 1);
        if (host.startsWith("[")) return null; // no IPv6 hosts here
        int colon = host.indexOf(':');
        // Cuts at the first colon, removing a port.
        if (colon >= 0) host = host.substring(0, colon);
        return host.isEmpty() ? null : host;
    }

    static boolean isNeuronUrl(String url) {
        String[] p = parts(url);
        // A URL that fails to parse, or whose host comes back null, is refused.
        return p != null && isNeuronRequest(p[0], hostOf(p[1]));
    }

    private static boolean isDbPage(String url, String... paths) {
        String[] p = parts(url);
        // Needs an exact path match, so a trailing slash or other variant fails; the query plays
        // no part here.
        if (p == null || !"https".equals(p[0])) return false;
        if (!DB_HOST.equals(p[1].toLowerCase(Locale.ROOT))) return false;
        for (String path : paths) {
            if (path.equals(p[2])) return true;
        }
        return false;
    }

    /** Konami's deck form page. */
    static boolean isFormPage(String url) {
        return isDbPage(url, FORM_PATH);
    }

    /** Konami's database top page. */
    static boolean isTopPage(String url) {
        // Both paths are accepted, whatever the query, so TOP_URL with its locale parameter
        // qualifies.
        return isDbPage(url, "/yugiohdb/", "/yugiohdb/index.action");
    }

    /** Every page a probe may run on. */
    static boolean isProbePage(String url) {
        return isFormPage(url) || isTopPage(url);
    }

    static String editDno(String url) { return param(url, "dno"); }

    /** A query parameter of a form page URL, or null when missing or empty. */
    static String param(String url, String name) {
        // Reads only form-page URLs, so a parameter of any other page is null and every link test
        // built on it fails.
        String[] p = isFormPage(url) ? parts(url) : null;
        if (p == null || p[3] == null) return null;
        // The -1 limit keeps empty pieces; the first pair with the name decides, so "ope=&ope=4"
        // answers null and a later duplicate is never read.
        for (String pair : p[3].split("&", -1)) {
            int eq = pair.indexOf('=');
            if (eq < 0 || !name.equals(pair.substring(0, eq))) continue;
            try {
                // URLDecoder turns '+' into a space, and a broken percent escape throws
                // IllegalArgumentException, which lands in the catch below.
                String v = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                return v.isEmpty() ? null : v;
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                return null; // malformed: refuse it rather than guess
            }
        }
        return null;
    }

    /**
     * The whole JavaScript payload: the API source, then a call that runs only
     * on the page at {@code href}. Without {@code fillJson} it probes; with it,
     * it fills, and only on the edit form of deck {@code dno}. Any error, or a
     * missing API, answers null.
     */
    static String script(String apiSource, String href, String fillJson, String dno) {
        // The probe only runs when location.href equals href exactly.
        final String url = "location.href === " + quote(href);
        // Order matters: the old global is deleted, apiSource redefines it, and the last function
        // reads it, so a missing probe or fill function answers null. U+2028 and U+2029 in the
        // fill JSON are escaped because JSON allows them raw while JavaScript before ES2019 treats
        // them as line ends inside string literals.
        return "(function () { try { delete window." + API + "; } catch (e) {} })();\n"
                + apiSource + "\n"
                + ";(function (n) { try { if (!n || typeof n.probe !== 'function'"
                + " || typeof n.fill !== 'function'"
                + " || !(" + (fillJson == null ? url : url
                + " && location.origin === 'https://" + DB_HOST + "'"
                + " && location.pathname === '" + FORM_PATH + "'"
                + " && new URLSearchParams(location.search).get('ope') === '2'"
                + " && new URLSearchParams(location.search).get('dno') === " + quote(dno)) + ")) return null;"
                + " return " + (fillJson == null ? "n.probe()"
                : "n.fill(" + fillJson.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029") + ")") + "; }"
                + " catch (e) { return null; } })(window." + API + ");";
    }

    /**
     * A quoted JavaScript string: quotes and backslashes are escaped, control
     * characters, line and paragraph separators and "<" become \\u escapes.
     */
    static String quote(String s) {
        // A null argument becomes the JavaScript literal null, not a quoted string.
        if (s == null) return "null";
        StringBuilder b = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<') {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }

    boolean finished() { return step == Step.DONE || step == Step.FAILED; }

    /** Loads the top page, once. */
    Action start() {
        // A second call, or a call after the step has moved, gets WAIT.
        if (started || step != Step.START) return Action.WAIT;
        started = true;
        return Action.load(TOP_URL);
    }

    /** Whether this page is one the current step waits on and has not been acted on yet. */
    boolean wantsProbe(String url) {
        // FILLED, DONE and FAILED are left out, so no page is probed after the fill has been
        // handed out.
        boolean waiting = step == Step.START || step == Step.SIGN_IN || step == Step.LIST
                || step == Step.ADD || step == Step.EDIT;
        // A page already acted on is not probed again, so one page cannot trigger the same
        // transition twice.
        return waiting && isProbePage(url) && !url.equals(actedOn);
    }

    /** The load ended. Fails the session when the page is not the one the step expects. */
    void onPageFinished(String url) {
        // A finish event for the page just acted on would otherwise be judged against the step it
        // led to.
        if (url == null || url.equals(actedOn)) return;
        boolean expected;
        // SIGN_IN falls to default, so any page may load while the user signs in; FILLED and the
        // terminal steps are not checked either.
        switch (step) {
            case START:
                expected = isTopPage(url);
                break;
            case LIST:
                // My Deck list: ope=4, this account.
                expected = "4".equals(param(url, "ope")) && sameAccount(url);
                break;
            case ADD:
                // New deck: ope=6, this account.
                expected = "6".equals(param(url, "ope")) && sameAccount(url);
                break;
            case EDIT:
                // The one deck we opened, under this account.
                expected = "2".equals(param(url, "ope")) && dno != null
                        && dno.equals(editDno(url)) && sameAccount(url);
                break;
            default:
                return;
        }
        if (!expected) unexpected();
    }

    /** The page (or link) does not name an account other than the one seen so far. */
    private boolean sameAccount(String url) {
        String theirs = param(url, "cgid");
        // A missing id on either side passes; only a conflicting cgid fails.
        return cgid == null || theirs == null || cgid.equals(theirs);
    }

    /** A link to an account's My Deck list. */
    static boolean listLink(String next) {
        return "4".equals(param(next, "ope")) && param(next, "cgid") != null;
    }

    /** A new-deck link for this account. */
    static boolean addLink(String next, String cgid) {
        // The new-deck link must name the known account, ope 6 and a number of one to six digits.
        String dno = param(next, "dno");
        return cgid != null && cgid.equals(param(next, "cgid")) && "6".equals(param(next, "ope"))
                && dno != null && dno.matches("[0-9]{1,6}");
    }

    /** An edit form link, for this account when it is known. */
    static boolean editLink(String next, String cgid) {
        // With no account known yet, a link naming any account passes.
        return "2".equals(param(next, "ope")) && param(next, "dno") != null
                && (cgid == null || cgid.equals(param(next, "cgid")));
    }

    /** Acts on what the probe saw on a page the current step waits on. */
    Action onProbe(String url, Probe p) {
        if (!wantsProbe(url)) return Action.WAIT;
        if (p == null) return unexpected(); // the script answered null
        // A null signedIn counts as not signed in here; START refuses null separately.
        boolean in = Boolean.TRUE.equals(p.signedIn);

        switch (step) {
            case START:
                // Only the English top page that tells the sign-in state.
                if (!"home".equals(p.page) || !p.english || p.signedIn == null) {
                    return unexpected();
                }
                if (in) return toList(url, p);
                step = Step.SIGN_IN;
                status = SIGN_IN;
                return Action.WAIT;

            case SIGN_IN:
                if (!in) return Action.WAIT; // still not signed in: not an error
                // A signed-in home page goes on to the list, while a list page skips LIST and goes
                // straight to the new-deck link.
                if ("home".equals(p.page)) return p.english ? toList(url, p) : unexpected();
                if ("list".equals(p.page)) return p.english ? toAdd(url, p) : unexpected();
                // signed in, but on another page: keep waiting.
                return Action.WAIT;

            case LIST:
                return "list".equals(p.page) && p.english ? toAdd(url, p) : unexpected();

            case ADD:
                // The new deck's edit form, newer than every deck on the list.
                String next = isFormPage(p.next) ? p.next : null;
                String newDno = editDno(next);
                // The nine-digit limit keeps Long.parseLong from overflowing, and top below zero
                // means the list's highest number was never recorded.
                if (!"added".equals(p.page) || !p.english || next == null
                        || newDno == null || !editLink(next, cgid) || top < 0
                        || !newDno.matches("[0-9]{1,9}") || Long.parseLong(newDno) <= top) {
                    return unexpected();
                }
                this.dno = newDno;
                actedOn = url;
                step = Step.EDIT;
                status = OPENING;
                return Action.load(next);

            case EDIT:
                // The edit form of the deck we created, under this account.
                if (!"edit".equals(p.page) || !p.english || dno == null
                        || !dno.equals(editDno(url)) || !sameAccount(url)) {
                    return unexpected();
                }
                // The step becomes FILLED before the fill is returned, so wantsProbe stops
                // accepting probes for this page.
                actedOn = url;
                step = Step.FILLED;
                status = OPENING;
                return Action.fill(dno);
        }
        return Action.WAIT;
    }

    private Action toList(String url, Probe p) {
        // Follows the page's own link.
        if (!listLink(p.next)) return unexpected();
        // The account id comes from the page's own list link and is kept for every later check.
        cgid = param(p.next, "cgid");
        actedOn = url;
        step = Step.LIST;
        status = OPENING;
        return Action.load(p.next);
    }

    private Action toAdd(String url, Probe p) {
        // Coming straight from SIGN_IN, no account is known yet, so the list page's own URL
        // supplies it.
        String cgid = this.cgid != null ? this.cgid : param(url, "cgid");
        // Only one deck is ever created.
        if (deckCreated || !addLink(p.next, cgid) || !sameAccount(url)) return unexpected();
        if (p.top < 0) return unexpected(); // no highest dno was read from the list
        this.cgid = cgid;
        top = p.top;
        // Set before the load is returned, so any later failure adds LEFT_DECK to its message.
        deckCreated = true;
        actedOn = url;
        step = Step.ADD;
        status = OPENING;
        return Action.load(p.next);
    }

    String dno() { return dno; }

    /**
     * Returns WAIT so that onProbe and its helpers can return this call directly.
     */
    Action unexpected() {
        if (!finished()) {
            fail("Konami's page is not the expected one (" + stepName() + "). Nothing was filled.");
        }
        return Action.WAIT;
    }

    void onLoadError() {
        if (!finished()) fail(LOAD_ERROR);
    }

    /**
     * Ignored outside FILLED, so a late or repeated result changes nothing.
     */
    void onFillResult(boolean ok, String error) {
        if (step != Step.FILLED) return;
        if (!ok) {
            // A blank error falls back to FILL_BROKE; any other text is trimmed and shown.
            fail(error == null || error.trim().isEmpty() ? FILL_BROKE : error.trim());
            return;
        }
        // The form is filled; saving is left to the user.
        step = Step.DONE;
        status = FILLED;
    }

    /** Ends the session as failed, once, with the message shown. */
    void fail(String message) {
        // Only the first failure is kept; later calls leave the status alone.
        if (finished()) return;
        step = Step.FAILED;
        status = PREFIX + (deckCreated ? message + " " + LEFT_DECK : message);
    }

    private String stepName() {
        switch (step) {
            case START: return "start";
            case SIGN_IN: return "sign-in";
            case LIST: return "My Deck";
            case ADD: return "new deck";
            // Covers EDIT as well as FILLED and the terminal steps.
            default: return "deck form";
        }
    }
}
