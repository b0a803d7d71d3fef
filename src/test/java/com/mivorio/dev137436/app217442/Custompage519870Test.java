/*
 * Opens the web page activity from the launcher or from an intent and checks what its WebView
 * loads and where its WebViewClient sends each link. App-scheme links reopen the page on a file of
 * its asset folder, special schemes start other apps, other links leave the app, and a toast shows
 * when no app takes a link. installAppFor registers fake activities with the shadow package
 * manager, so a test can first see the toast and then the started intent. follow reports
 * "webview", the started intent as "action data", or null when nothing was started.
 */
package com.mivorio.dev137436.app217442;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Custompage519870Test {

    /**
     * Base URL of the page's asset folder in the WebView.
     */
    private static final String PAGES = "file:///android_asset/Custompage519870/";
    /**
     * Extra naming a page path inside that folder.
     */
    private static final String NAVIGATION_PAGE = "com.mivorio.dev137436.app217442.NAVIGATION_PAGE";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void failWhenNoAppTakesAnIntent() {
        // An activity start that no installed app resolves now throws ActivityNotFoundException,
        // as on a device, and nothing is recorded as started.
        shadowOf(app).checkActivities(true);
    }

    /** Lets an app of this device take an action on links of a scheme, or on a type. */
    private void installAppFor(String action, String scheme, String type) throws Exception {
        // The component name differs by action, scheme and type, so each install adds its own
        // activity.
        ComponentName taker = new ComponentName("taker." + action, "taker.Main" + scheme + type);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(taker);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        // With a data type, the filter only matches intents that carry a matching MIME type, so an
        // intent without a type no longer reaches this app.
        if (type != null) {
            filter.addDataType(type);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(taker, filter);
    }

    private Custompage519870 openFromLauncher() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        // The page must be the first launcher entry, titled from its string resource.
        assertEquals(app.getString(R.string.Custompage519870_activity_title), list.getItemAtPosition(0));
        shadowOf(list).performItemClick(0);
        // The intent the launcher started builds the page, so the page sees the launcher's extras.
        return open(shadowOf(app).getNextStartedActivity());
    }

    private Custompage519870 open(Intent intent) {
        return Robolectric.buildActivity(Custompage519870.class, intent).setup().get();
    }

    private String loadedUrl(Custompage519870 page) {
        return shadowOf(page.webView).getLastLoadedUrl();
    }

    /** Follows a link of the page; returns what the page did with it: "webview" or the started intent. */
    private String follow(Custompage519870 page, String url) {
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        if (!client.shouldOverrideUrlLoading(page.webView, url)) {
            return "webview";
        }
        Intent started = shadowOf(app).getNextStartedActivity();
        // A true from shouldOverrideUrlLoading that started nothing gives null, the case where the
        // page only shows a toast.
        return started == null ? null : started.getAction() + " " + started.getDataString();
    }

    @Test
    public void opensFromTheLauncherAndItsAppLinksOpenAPageInsideItsAssetFolder() throws Exception {
        Custompage519870 page = openFromLauncher();
        assertEquals("Web page", page.getTitle().toString());
        assertEquals(PAGES + "index.html", loadedUrl(page));
        // open throws IOException if the asset is absent, so this proves the default page ships.
        app.getAssets().open("Custompage519870/index.html").close();

        // An app-scheme link naming this page is handled by starting the page again, which then
        // loads more.html from its folder.
        assertTrue(shadowOf(page.webView).getWebViewClient()
                .shouldOverrideUrlLoading(page.webView, "mivorio://Custompage519870/more.html"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Custompage519870.class.getName(), started.getComponent().getClassName());
        assertEquals(PAGES + "more.html", loadedUrl(open(started)));
        app.getAssets().open("Custompage519870/more.html").close();

        // A link naming an unknown page starts nothing and shows a toast quoting the link.
        assertNull(follow(page, "mivorio://NoSuchPage/more.html"));
        assertEquals("Failed to open mivorio://NoSuchPage/more.html", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNavigationPageLeavingItsFolderFallsBackToTheDefaultContent() {
        // Paths climbing out with "..", with backslash separators and with an encoded slash must
        // each fall back to index.html; the path is the assertion message.
        for (String path : new String[] {"/../secret.html", "/sub\\..\\..\\secret.html", "/..%2Fsecret.html"}) {
            Intent intent = new Intent(app, Custompage519870.class).putExtra(NAVIGATION_PAGE, path);
            assertEquals(path, PAGES + "index.html", loadedUrl(open(intent)));
        }
    }

    @Test
    public void specialLinksStartTheirIntentOrShowTheirToast() throws Exception {
        Custompage519870 page = openFromLauncher();
        // Columns: link, expected action, scheme to install, expected data string, toast text;
        // tel, mailto and vnd.youtube lose their "//" in the data string, while market keeps it.
        String[][] cases = {
                {"tel://555-0100", Intent.ACTION_DIAL, "tel", "tel:555-0100", "No phone dialer available"},
                {"mailto://someone@example.com", Intent.ACTION_VIEW, "mailto", "mailto:someone@example.com",
                        "No email app is set up"},
                {"geo:0,0?q=Main+Street", Intent.ACTION_VIEW, "geo", "geo:0,0?q=Main+Street",
                        "No app found to show this place on a map"},
                {"market://details?id=x.y", Intent.ACTION_VIEW, "market", "market://details?id=x.y",
                        "No app found to open this store link"},
                {"vnd.youtube://abc123", Intent.ACTION_VIEW, "vnd.youtube", "vnd.youtube:abc123",
                        "No app found to open this link"},
        };
        for (String[] c : cases) {
            assertNull(c[0], follow(page, c[0]));
            assertEquals(c[0], c[4], ShadowToast.getTextOfLatestToast());
            // First with no taker the link gives null and its toast; after installing one, the
            // same link starts the intent.
            installAppFor(c[1], c[2], null);
            assertEquals(c[0], c[1] + " " + c[3], follow(page, c[0]));
        }
    }

    @Test
    public void otherLinksOpenOutsideTheAppUnlessTheyAreShippedPages() throws Exception {
        Custompage519870 page = openFromLauncher();
        // A shipped page under the asset folder stays in the WebView.
        assertEquals("webview", follow(page, PAGES + "more.html"));
        assertNull(follow(page, "https://example.com/"));
        assertEquals("No app found to open this link", ShadowToast.getTextOfLatestToast());
        installAppFor(Intent.ACTION_VIEW, "https", null);
        assertEquals(Intent.ACTION_VIEW + " https://example.com/", follow(page, "HTTPS://example.com/"));
    }

    @Test
    public void refreshReloadsAndShowsProgressUntilThePageFinishes() {
        Custompage519870 page = openFromLauncher();
        // The refresh item reloads once; onPageStarted expands its action view, and onPageFinished
        // collapses it.
        assertTrue(shadowOf(page).clickMenuItem(R.id.refresh));
        assertEquals(1, shadowOf(page.webView).getReloadInvocations());
        page.webView.getWebViewClient().onPageStarted(page.webView, PAGES + "index.html", null);
        assertTrue(page.refreshItem.isActionViewExpanded());
        page.webView.getWebViewClient().onPageFinished(page.webView, PAGES + "index.html");
        assertFalse(page.refreshItem.isActionViewExpanded());
    }

    @Test
    public void backWalksTheWebViewHistoryFirst() {
        Custompage519870 page = openFromLauncher();
        shadowOf(page.webView).pushEntryToHistory(PAGES + "index.html");
        shadowOf(page.webView).pushEntryToHistory(PAGES + "more.html");
        // With two history entries, the first back goes back in the WebView and keeps the page
        // open; the second has no earlier entry left, so the page finishes and the goBack count
        // stays 1.
        pressBack(page);
        assertEquals(1, shadowOf(page.webView).getGoBackInvocations());
        assertFalse(page.isFinishing());
        pressBack(page);
        assertEquals(1, shadowOf(page.webView).getGoBackInvocations());
        assertTrue(page.isFinishing());
    }

    private static void pressBack(Custompage519870 page) {
        // Sends both down and up, as a real key press does.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void aDownloadGoesToTheAppForItsTypeOrOpensAsALink() throws Exception {
        Custompage519870 page = openFromLauncher();
        installAppFor(Intent.ACTION_VIEW, "https", null);
        // The listener gets URL, user agent, content disposition, MIME type and length; with only
        // a plain https viewer, the started intent carries the URL and no type.
        shadowOf(page.webView).getDownloadListener()
                .onDownloadStart("https://example.com/a.mp3", "", "", "audio/mpeg", 1);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("https://example.com/a.mp3", started.getDataString());
        assertNull(started.getType());

        installAppFor(Intent.ACTION_VIEW, "https", "audio/*");
        shadowOf(page.webView).getDownloadListener()
                .onDownloadStart("https://example.com/a.mp3", "", "", "audio/mpeg", 1);
        assertEquals("audio/mpeg", shadowOf(app).getNextStartedActivity().getType());
    }
}
