/*
 * Drives the freemium page activity under Robolectric from a running game. Each page is opened the
 * same way: Start, then the game activity built from the intent Start launched, then the page with
 * language 2, landscape and a game code. Robolectric's WebView loads nothing, so the tests take
 * the WebViewClient the activity installed and call onPageStarted, onReceivedError and
 * shouldOverrideUrlLoading on it directly, playing the web engine's part. They then read the last
 * loaded URL, the started intents, the dialogs and whether the page is finishing. The WebView is
 * found as the first child of the parent of the view with id 9876.
 */
package com.solsatra.android.GAND.GloftGF2H;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solsatra.android.GAND.GloftGF2H.S640x480.GloftGF2H;
import com.solsatra.android.wrapper.ActivityHolder;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(J2meRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class IGPFreemiumActivityTest {
    /**
     * Base address the page must load, followed by a data parameter and enc=1.
     */
    private static final String PAGE = "http://ads.publisher.example/redir/freemium/hdfreemium.php";

    /** The running game opens the page in French, as the game's code would. */
    private IGPFreemiumActivity open() {
        GloftGF2H.controller = null; // a new process: no game of an earlier test in memory
        // Start is set up first, and the game is built from the very intent Start launched, as it
        // would be from the launcher.
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        Activity game = Robolectric.buildActivity(GloftGF2H.class, shadowOf(start).getNextStartedActivity()).setup().get();
        // The game must have registered a context in ActivityHolder before the page is opened.
        assertNotNull(ActivityHolder.getContext());
        // Language 2 is the code the first test expects to become lg=FR and French dialog texts.
        Intent intent = new Intent(game, IGPFreemiumActivity.class).putExtra("language", 2).putExtra("isPortrait", false)
                .putExtra("gamecode", "GF2H");
        return Robolectric.buildActivity(IGPFreemiumActivity.class, intent).setup().get();
    }

    private static WebView web(IGPFreemiumActivity page) {
        return (WebView) ((ViewGroup) page.findViewById(9876).getParent()).getChildAt(0);
    }

    private static WebViewClient client(IGPFreemiumActivity page) {
        return shadowOf(web(page)).getWebViewClient();
    }

    @Test
    public void pageLoadsTheEncodedUrlInFrenchAndOkOnAnErrorClosesIt() {
        IGPFreemiumActivity page = open();
        WebView web = web(page);
        String url = shadowOf(web).getLastLoadedUrl();
        // The address must be PAGE quoted literally, then a data value of URL-safe Base64
        // characters only (the pattern allows no '=' padding), then enc=1.
        assertTrue(url, url.matches("\\Q" + PAGE + "?data=\\E[A-Za-z0-9_-]+&enc=1"));
        // "?data=" and "&enc=1" are both six characters long, so this cuts out exactly the data
        // value.
        String data = url.substring(url.indexOf("?data=") + 6, url.length() - 6);
        String query = "from=GF2H&country=" + Locale.getDefault().getCountry() + "&lg=FR&udid=" + ActivityHolder.getDeviceId()
                + "&ver=0.0.3&d=" + Build.MANUFACTURER + "_" + Build.MODEL + "&f=" + Build.VERSION.RELEASE
                + "&game_ver=0.0.3&os=android&igp_rev=1005";
        // Spaces are dropped from the expected text, so a manufacturer or model containing spaces
        // is compared in its joined form.
        assertEquals(query.replace(" ", ""), new String(Base64.decode(data, Base64.URL_SAFE)));

        // As the engine would when loading starts; the client must show a progress dialog with the
        // French loading text.
        client(page).onPageStarted(web, url, null);
        assertEquals("Chargement…", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // A host lookup error must bring up an alert with the French no-network message and hide
        // the WebView, but leave the page open until the alert is answered.
        client(page).onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", url);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pas de connexion réseau. Veuillez réessayer plus tard.", shadowOf(error).getMessage().toString());
        assertFalse(web.isShown());
        assertFalse(page.isFinishing());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // AlertDialog delivers button clicks through a handler message, so the main looper must
        // run before the listener's finish can be seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
    }

    @Test
    public void backGoesBackOnInfoPagesElseClosesAndWithoutARunningGameThePageClosesAtOnce() {
        IGPFreemiumActivity page = open();
        WebView web = web(page);
        shadowOf(web).setCanGoBack(true); // the engine has the list page behind the info page
        // An address whose query has page=gameinformation counts as an info page: back must call
        // goBack once instead of finishing.
        client(page).onPageStarted(web, "http://ads.publisher.example/redir/android/index.php?page=gameinformation&id=1", null);
        back(page);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(page.isFinishing());
        // After a page that is not an info page, back must finish the activity without another
        // goBack, so the count stays at 1.
        client(page).onPageStarted(web, "http://ads.publisher.example/redir/freemium/list.php", null);
        back(page);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(page.isFinishing());

        Activity game = ActivityHolder.getActivity();
        // With no activity in ActivityHolder the page is built without any intent; it must finish
        // during setup and never add its view with id 9876.
        ActivityHolder.setActivity(null);
        try {
            ActivityController<IGPFreemiumActivity> alone = Robolectric.buildActivity(IGPFreemiumActivity.class).setup();
            assertTrue(alone.get().isFinishing());
            assertNull(alone.get().findViewById(9876));
            alone.pause().stop().destroy();
        } finally {
            // Restored in finally so a failed assertion still leaves the game in ActivityHolder.
            ActivityHolder.setActivity(game);
        }
    }

    private static void back(Activity page) {
        // A full press, down then up, is sent as the key arrives from a device.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void playOpensAnInstalledGameElseTheDownloadPageOfTheLastPlayLink() {
        IGPFreemiumActivity page = open();
        WebView web = web(page);
        String link = "http://ads.publisher.example/redir/?from=GF2H&t=bundle&ctg=PLAY";
        // An ordinary address with ctg=PLAY is taken over by the client (true) and loaded into the
        // WebView itself; it becomes the last play link.
        assertTrue(client(page).shouldOverrideUrlLoading(web, link));
        assertEquals(link, shadowOf(web).getLastLoadedUrl());

        // A play: link to a package that is not installed opens outside the download address built
        // from the last play link: t becomes game, ctg becomes FRINSTALL and old_ctg=PLAY is
        // appended.
        client(page).shouldOverrideUrlLoading(web, "play:com.example.missing?x=1");
        Intent download = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://ads.publisher.example/redir/?from=GF2H&t=game&ctg=FRINSTALL&old_ctg=PLAY", download.getDataString());
        // The same package with no query part starts nothing.
        client(page).shouldOverrideUrlLoading(web, "play:com.example.missing");
        assertNull(shadowOf(page).getNextStartedActivity());

        ComponentName other = new ComponentName("com.example.other", "com.example.other.Main");
        // An activity with a MAIN/LAUNCHER filter makes the package count as installed, and that
        // component is then started.
        shadowOf(page.getPackageManager()).addActivityIfNotPresent(other);
        shadowOf(page.getPackageManager()).addIntentFilterForActivity(other, launcherFilter());
        client(page).shouldOverrideUrlLoading(web, "play:com.example.other?x=1");
        assertEquals(other, shadowOf(page).getNextStartedActivity().getComponent());
    }

    private static IntentFilter launcherFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        return filter;
    }

    @Test
    public void linkOpensOutsideOnlyAndSignalBackClosesThePage() {
        IGPFreemiumActivity page = open();
        String launched = shadowOf(web(page)).getLastLoadedUrl();
        // The link: prefix is stripped and the rest is opened by an outside activity; the WebView
        // keeps the page it had and the page stays open.
        client(page).shouldOverrideUrlLoading(web(page), "link:http://shop.example/item");
        assertEquals(Uri.parse("http://shop.example/item"), shadowOf(page).getNextStartedActivity().getData());
        assertEquals(launched, shadowOf(web(page)).getLastLoadedUrl());
        assertFalse(page.isFinishing());
        // Loading the signal-back address finishes the page.
        client(page).shouldOverrideUrlLoading(web(page), "http://signal-back.com/?done");
        assertTrue(page.isFinishing());
    }

    @Test
    public void youtubeLinksOpenTheAppOrElseTheWebPage() {
        IGPFreemiumActivity page = open();
        // With no app for the vnd.youtube scheme, the id after the colon becomes a watch address
        // on the web site.
        client(page).shouldOverrideUrlLoading(web(page), "vnd.youtube:abc123");
        assertEquals("http://www.youtube.com/watch?v=abc123", shadowOf(page).getNextStartedActivity().getDataString());

        ComponentName app = new ComponentName("com.example.tube", "com.example.tube.Player");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("vnd.youtube");
        shadowOf(page.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(page.getPackageManager()).addIntentFilterForActivity(app, filter);
        // Once an activity accepts VIEW for the scheme in the default category, the original URI
        // is started unchanged.
        client(page).shouldOverrideUrlLoading(web(page), "vnd.youtube:abc123");
        assertEquals("vnd.youtube:abc123", shadowOf(page).getNextStartedActivity().getDataString());
    }
}
