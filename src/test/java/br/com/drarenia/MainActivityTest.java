/*
 * Robolectric tests for the main screen, which hosts the site in a WebView and adds a toolbar, an
 * up arrow, a logo, pull to refresh, a loading popup, downloads, ads, a menu and push handling.
 * start, web, upArrow and storeReward are package-level helpers that the other test classes also
 * call, so a change to them affects those tests too. The WebView loads nothing here, so browse()
 * drives the WebViewClient callbacks by hand. storeReward must run before start for the screen to
 * see the reward. Private ad fields and a library listener field are reached by reflection.
 */
package br.com.drarenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Base URL the app loads under test; post URLs are built from it, e.g. SITE + "?p=42".
     */
    static final String SITE = "http://localhost";
    private final Application app = RuntimeEnvironment.getApplication();

    static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static ShadowWebView web(MainActivity a) {
        return shadowOf((WebView) a.findViewById(R.id.webviewPrincipal));
    }

    static boolean upArrow(MainActivity a) {
        // True only when the DISPLAY_HOME_AS_UP bit is set in the action bar's display options.
        return (a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    /** Stores a reward earned agoMillis ago, as RemoverAdsActivity does. */
    static void storeReward(long agoMillis) {
        // agoMillis is subtracted from now; e.g. 3 h stores a time three hours back. The
        // seconds-only pattern drops up to 999 ms, which is why callers add margins.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - agoMillis));
        // commit() writes before the next screen starts; each call overwrites the single SEM_ADS
        // key.
        RuntimeEnvironment.getApplication().getSharedPreferences("SEM_ADS", Context.MODE_PRIVATE).edit().putString("SEM_ADS", time).commit();
    }

    /** Opens a page as the WebView does: the link goes through the client, then the page finishes. */
    private static void browse(MainActivity a, String url) {
        WebViewClient client = web(a).getWebViewClient();
        WebView view = a.findViewById(R.id.webviewPrincipal);
        // The return value is ignored; the URL and arrow checks that follow depend only on what
        // the client does inside these two calls.
        client.shouldOverrideUrlLoading(view, url);
        client.onPageFinished(view, url);
    }

    private static boolean popupShowing() {
        // getLatestDialog() is null until some dialog has been created, hence the guard.
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    @Test
    public void startLoadsTheSiteOrThePostAndAsksForStorage() {
        MainActivity a = start(null);
        assertEquals(SITE, web(a).getLastLoadedUrl());
        assertFalse(upArrow(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.logo).getVisibility());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        // The id_post extra 42 becomes the query "?p=42" on the site URL.
        MainActivity post = start(new Intent(app, MainActivity.class).putExtra("id_post", 42));
        assertEquals(SITE + "?p=42", web(post).getLastLoadedUrl());
    }

    @Test
    public void aDeeperPageShowsTheArrowAndTriesAnInterstitialAndHomeHidesIt() {
        MainActivity a = start(null);
        // The first ad's listener is kept to show that the swapped-in ad gets a different one.
        InterstitialAd interstitial = ReflectionHelpers.getField(a, "mInterstitialAd");
        AdListener reloadOnClose = interstitial.getAdListener();
        // One that is not loading yet, so the reload after a close shows.
        InterstitialAd next = new InterstitialAd(a);
        next.setAdUnitId(a.getString(R.string.admob_interstitial));
        ReflectionHelpers.setField(a, "mInterstitialAd", next);

        browse(a, SITE + "/post");
        assertEquals(SITE + "/post", web(a).getLastLoadedUrl());
        assertTrue(upArrow(a));
        assertNotSame(reloadOnClose, next.getAdListener());
        // Simulates the user closing the interstitial; the app's listener should then start a new
        // load.
        next.getAdListener().onAdClosed();
        assertTrue(next.isLoading());

        // Going back to the root URL hides the arrow again.
        browse(a, SITE);
        assertFalse(upArrow(a));
    }

    @Test
    public void theArrowAndTheLogoGoHome() {
        MainActivity a = start(null);
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        browse(a, SITE + "/post");
        // The up arrow: the navigation button, added to the toolbar after the logo.
        toolbar.getChildAt(toolbar.getChildCount() - 1).performClick();
        assertEquals(SITE, web(a).getLastLoadedUrl());
        assertFalse(upArrow(a));

        browse(a, SITE + "/post");
        a.findViewById(R.id.logo).performClick();
        assertEquals(SITE, web(a).getLastLoadedUrl());
        assertFalse(upArrow(a));
    }

    @Test
    public void pullToRefreshReloads() {
        MainActivity a = start(null);
        SwipeRefreshLayout pull = a.findViewById(R.id.pullToRefresh);
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener
        // field is read; its name is tied to the library's internals.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(pull, "mListener").onRefresh();
        assertEquals(1, web(a).getReloadInvocations());
    }

    @Test
    public void aPageStillLoadingAfterTwentySecondsShowsTheErrorPopupThatReloads() {
        MainActivity a = start(null);
        WebView view = a.findViewById(R.id.webviewPrincipal);
        // A page that starts and then finishes must not show the popup, even after the full 20 s.
        web(a).getWebViewClient().onPageStarted(view, SITE, null);
        web(a).getWebViewClient().onPageFinished(view, SITE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertFalse(popupShowing());

        web(a).getWebViewClient().onPageStarted(view, SITE, null);
        // 19 s after onPageStarted nothing shows; one more second reaches the 20 s limit and the
        // popup appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertFalse(popupShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(popupShowing());

        // The popup's recarregar button closes the popup and reloads the page exactly once.
        ShadowDialog.getLatestDialog().findViewById(R.id.recarregar).performClick();
        assertFalse(popupShowing());
        assertEquals(1, web(a).getReloadInvocations());
    }

    @Test
    public void aDownloadIsQueuedOnlyWithTheStoragePermission() {
        MainActivity a = start(null);
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        String url = SITE + "/files/manual";
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the permission, nothing is queued and the permission is requested instead.
        web(a).getDownloadListener().onDownloadStart(url, "AndroidWebView", "attachment; filename=\"guia.pdf\"", "application/pdf", 10);
        assertEquals(0, shadowOf(dm).getRequestCount());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The cookie stored for the URL must travel with the request, so the download can use the
        // session.
        CookieManager.getInstance().setCookie(url, "sessao=1");
        web(a).getDownloadListener().onDownloadStart(url, "AndroidWebView", "attachment; filename=\"guia.pdf\"", "application/pdf", 10);
        // The file name comes from the content disposition ("guia.pdf"), not from the URL path.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(0));
        assertEquals("application/pdf", request.getMimeType());
        assertEquals("guia.pdf", request.getTitle());
        assertTrue(request.getDestination().toString().endsWith("/Download/guia.pdf"));
        // Headers are checked by index: the cookie first, then the user agent passed to the
        // listener.
        assertEquals("cookie", request.getRequestHeaders().get(0).first);
        assertEquals("sessao=1", request.getRequestHeaders().get(0).second);
        assertEquals("User-Agent", request.getRequestHeaders().get(1).first);
        assertEquals("AndroidWebView", request.getRequestHeaders().get(1).second);
        assertEquals("Baixando Arquivo", ShadowToast.getTextOfLatestToast());

        // Below Android 6 the permission is granted at install, so there is nothing to ask.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // SDK_INT is a static field, so it is swapped by reflection and restored in finally, even
        // if the listener throws.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            // An empty content disposition is still queued here while the permission is denied; a
            // count of 2 shows the request went through.
            web(a).getDownloadListener().onDownloadStart(url, "AndroidWebView", "", "application/pdf", 10);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(2, shadowOf(dm).getRequestCount());
    }

    @Test
    public void aRewardUnderADayHidesTheBannerAndTheInterstitial() {
        // A reward 3 h old is under a day: the banner is gone and not loading, and browsing deeper
        // leaves the interstitial's original listener untouched.
        storeReward(3 * 60 * 60 * 1000L);
        MainActivity a = start(null);
        InterstitialAd interstitial = ReflectionHelpers.getField(a, "mInterstitialAd");
        AdListener reloadOnClose = interstitial.getAdListener();
        AdView hidden = a.findViewById(R.id.bannerAd);
        assertEquals(View.GONE, hidden.getVisibility());
        assertFalse(hidden.isLoading());
        browse(a, SITE + "/post");
        assertSame(reloadOnClose, interstitial.getAdListener());

        // A reward 2 days old has expired, so a newly started screen shows and loads the banner.
        storeReward(2 * 24 * 60 * 60 * 1000L);
        AdView banner = start(null).findViewById(R.id.bannerAd);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.isLoading());
    }

    @Test
    public void theMenuOpensTheInfoAndRemoveAdsScreens() {
        MainActivity a = start(null);
        // Each menu click records one started intent; getNextStartedActivity takes them off in
        // order.
        shadowOf(a).clickMenuItem(R.id.informacoes);
        assertEquals(InformacoesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        shadowOf(a).clickMenuItem(R.id.comprarProdutos);
        assertEquals(RemoverAdsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** Delivers a push as the device does and taps the notification that OneSignal posts. */
    private Intent tapPush(String data) throws Exception {
        MainActivity a = start(null);
        // The custom payload carries a fresh random id under "i" and, when data is given, that
        // JSON under "a"; title and alert become the notification's title and text.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("custom", "{\"i\":\"" + java.util.UUID.randomUUID() + "\"" + (data == null ? "" : ",\"a\":" + data) + "}")
                .putExtra("title", "Novidade").putExtra("alert", "Texto do aviso").putExtra("from", "1"), null);
        // Runs the queued main-looper work so the notification gets posted.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        // Sending the content PendingIntent stands for the user's tap.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the next activity started from a, which may be the intent the tap produced.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void aTappedPostNotificationOpensThePost() throws Exception {
        // postagem with id_post 7 must open the main screen on "?p=7".
        Intent opened = tapPush("{\"postagem\":1,\"id_post\":7}");
        assertEquals(SITE + "?p=7", web(start(opened)).getLastLoadedUrl());
    }

    @Test
    public void aTappedNotificationWithoutDataOpensNoScreen() throws Exception {
        // The last start is the main screen's own storage prompt.
        assertNull(tapPush(null).getComponent());
    }

    @Test
    public void aTappedMessageNotificationShowsItsTitleAndText() throws Exception {
        // msg data makes the started screen show the push title and text in an alert dialog.
        start(tapPush("{\"msg\":1}"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Texto do aviso", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Novidade", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void theStatusBarIsAFifthDarkerThanThePrimaryColour() {
        MainActivity a = start(null);
        float[] hsv = new float[3];
        Color.colorToHSV(a.getColor(R.color.colorPrimary), hsv);
        // Scales only the value (brightness) by 0.8; e.g. a value of 0.5 becomes 0.4, with hue and
        // saturation kept.
        hsv[2] *= 0.8f;
        assertEquals(Color.HSVToColor(hsv), a.getWindow().getStatusBarColor());
    }
}
