/*
 * Hosts the site in a WebView as the app's main screen, with a toolbar, pull-to-refresh, file
 * downloads, AdMob banner and interstitial ads, and OneSignal push handling. Page loads drive the
 * UI. shouldOverrideUrlLoading sets isHome, and onPageStarted turns the spinner on and starts a
 * 20-second timeout that shows an error popup. onPageFinished turns the spinner off and, away from
 * home, shows the up arrow and tries an interstitial. checkCanShowAds decides whether ads appear,
 * using the ad-free time stored under SEM_ADS. Opened notifications start this activity with
 * extras that onCreate reads to open a post or show an alert.
 */
package br.com.drarenia;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private WebView webviewPrincipal;
    private Toolbar toolbar;
    private SwipeRefreshLayout pullToRefresh;
    private LinearLayout recarregar;
    private InterstitialAd mInterstitialAd;
    /**
     * True while the current page counts as the site's home; it controls the up arrow and whether
     * a finished load tries an interstitial.
     */
    private boolean isHome = true;
    /**
     * Toggled by showInterstitialAds so that after an ad is shown the next attempt is skipped; the
     * onAdLoaded listener also checks it before showing.
     */
    private boolean showInterstitial = true;
    private Dialog carregamento;
    /**
     * Error popup shown by the load timeout; its recarregar button dismisses it and reloads the
     * page.
     */
    private Dialog erroAoCarregar;
    private AdView mAdView;
    private ImageView logo;
    /**
     * Shared by checkCanShowAds, which reassigns it on each call.
     */
    private SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mAdView = findViewById(R.id.bannerAd);

        webviewPrincipal = findViewById(R.id.webviewPrincipal);
        pullToRefresh = findViewById(R.id.pullToRefresh);
        toolbar = findViewById(R.id.toolbar);
        logo = findViewById(R.id.logo);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);
        ChangeColorStatusBar.darkenStatusBar(this, R.color.colorPrimary);

        // The first interstitial starts loading at once, so one may be ready by the first page
        // away from home.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.admob_interstitial));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        // Reloads after a close so the next show finds an ad ready. This listener is replaced if
        // showInterstitialAds runs before an ad has loaded, by one that also reloads after a close.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

        // Opened notifications go to NotificationOpenHandler, and notifications that arrive while
        // the app is open are still shown as notifications.
        OneSignal.startInit(this)
                .setNotificationOpenedHandler(new NotificationOpenHandler(this))
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)

                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();

        erroAoCarregar = new Dialog(this);
        erroAoCarregar.setContentView(R.layout.error_popup);
        // A transparent window background means only the popup layout itself is drawn.
        erroAoCarregar.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        recarregar = erroAoCarregar.findViewById(R.id.recarregar);

        pullToRefresh.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));

        webviewPrincipal.getSettings().setJavaScriptEnabled(true);
        webviewPrincipal.getSettings().setDomStorageEnabled(true);
        // The site receives this fixed user-agent string instead of the WebView default.
        webviewPrincipal.getSettings().setUserAgentString("AndroidWebView");

        webviewPrincipal.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // The test is reversed: isHome is true only when the whole url appears inside
                // site_url, for example site_url itself. Any other page, including deeper pages of
                // the site, sets it false.
                if ( !getString(R.string.site_url).contains(url) ) {
                    isHome = false;
                } else {
                    isHome = true;
                }

                view.loadUrl(url);

                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                pullToRefresh.setRefreshing(true);
                // Every page start posts its own 20-second check, and each check only looks at
                // whether the spinner is still on when it fires.
                limitTimeToLoad();

            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // Turning the spinner off here is what stops a pending limitTimeToLoad check from
                // showing the error popup.
                pullToRefresh.setRefreshing(false);

                if ( !isHome ) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setDisplayShowHomeEnabled(true);
                    // Called on every finished non-home page; showInterstitialAds itself decides
                    // whether this call may show an ad.
                    showInterstitialAds();
                } else {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    getSupportActionBar().setDisplayShowHomeEnabled(false);
                }

            }
        });

        webviewPrincipal.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                // The download is queued only when storage permission is already granted, as it
                // always is below Android 6. Otherwise the permission is requested and this
                // download is not queued.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                    DownloadManager.Request request = new DownloadManager.Request(
                            Uri.parse(url));

                    request.setMimeType(mimetype);

                    // The WebView's cookies and user agent go with the request, so the download
                    // manager asks for the file as the page did, for example behind a login.
                    String cookies = CookieManager.getInstance().getCookie(url);

                    request.addRequestHeader("cookie", cookies);
                    request.addRequestHeader("User-Agent", userAgent);

                    request.setDescription("Downloading file...");

                    // The guessed name is used both as the notification title and as the file name
                    // in the public Downloads folder.
                    request.setTitle(URLUtil.guessFileName(url,
                            contentDisposition, mimetype));

                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(
                            Environment.DIRECTORY_DOWNLOADS,
                            URLUtil.guessFileName(url, contentDisposition, mimetype)
                    );

                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

                    dm.enqueue(request);

                    Toast.makeText(getApplicationContext(), "Baixando Arquivo",
                            Toast.LENGTH_LONG).show();

                } else {

                    // Request code 1 is the same one used by the startup request in onCreate.
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

                }
            }
        });

        // The up arrow and the logo both return to the site's home. They set isHome and hide the
        // arrow directly rather than through shouldOverrideUrlLoading.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webviewPrincipal.loadUrl(getString(R.string.site_url));
                isHome = true;
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setDisplayShowHomeEnabled(false);
            }
        });

        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public void onRefresh() {
                // Turned off before the reload; onPageStarted turns it back on and starts a new
                // timeout.
                pullToRefresh.setRefreshing(false);
                webviewPrincipal.reload();
            }

        });

        recarregar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissed first so that a new timeout during the reload can show the popup
                // again.
                erroAoCarregar.dismiss();
                webviewPrincipal.reload();
            }
        });

        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webviewPrincipal.loadUrl(getString(R.string.site_url));
                isHome = true;
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setDisplayShowHomeEnabled(false);
            }
        });

        // Set by NotificationOpenHandler for a post notification. When it is absent the value is 0
        // and the home page loads; for example, id 42 loads site_url + ?p=42.
        int id_post = getIntent().getIntExtra("id_post", 0);

        if ( id_post > 0 ) {

            webviewPrincipal.loadUrl(getString(R.string.site_url) + "?p="+id_post);

        } else {

            webviewPrincipal.loadUrl(getString(R.string.site_url));

        }

        // Set by NotificationOpenHandler for a notification with "msg".
        if ( getIntent().getIntExtra("alerta", 0) == 1 ) {
            new AlertDialog.Builder(this)
                    .setTitle(getIntent().getStringExtra("titulo"))
                    .setMessage(getIntent().getStringExtra("texto"))
                    .show();
        }

        // Loads the banner only if checkCanShowAds allows it, and that call also sets the banner's
        // visibility.
        showBannerAds();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Asked at startup on Android 6 and later, so that later downloads can be queued
                // without a prompt.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The information and ad-removal items each open their own screen; any other item goes to
        // the default handling.
        int id = item.getItemId();

        switch (id) {
            case R.id.informacoes:

                Intent irParaInformacoes = new Intent(this, InformacoesActivity.class);
                startActivity(irParaInformacoes);

                return true;

            case R.id.comprarProdutos:

                Intent removerAds = new Intent(this, RemoverAdsActivity.class);
                startActivity(removerAds);

                return true;

            default:

                return super.onOptionsItemSelected(item);

        }

    }

    public void showBannerAds() {

        if ( checkCanShowAds() ) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

    }

    /**
     * When an ad is shown, showInterstitial goes false and the next call only sets it back to
     * true, so at most every other call can show one. If no ad has loaded yet, a listener is
     * installed that shows the ad once it loads, as long as showInterstitial is still true. That
     * listener also reloads an ad after each close.
     */
    public void showInterstitialAds() {

        if ( showInterstitial ) {

            // Calls made while ads are off leave showInterstitial unchanged at true.
            if ( checkCanShowAds() ) {

                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                    showInterstitial = false;
                } else {

                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            // The reload after a close must not show that ad at once.
                            if (showInterstitial && mInterstitialAd.isLoaded()) {
                                mInterstitialAd.show();
                                showInterstitial = false;
                            }
                        }

                        @Override
                        public void onAdClosed() {
                            mInterstitialAd.loadAd(new AdRequest.Builder().build());
                        }
                    });

                }

            }

        } else {

            showInterstitial = true;

        }

    }

    /**
     * The Handler is created on the UI thread and so uses its looper, which makes the check run on
     * the UI thread after 20,000 ms.
     */
    public void limitTimeToLoad() {

        Handler h = new Handler();

        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Still loading: onPageFinished has not turned the spinner off yet.
                if ( pullToRefresh.isRefreshing() ) {
                    erroAoCarregar.show();
                }
            }
        }, 20000);

    }

    /**
     * Same test as in InformacoesActivity, but with a side effect: it hides the banner when ads
     * are off and shows it otherwise. With no stored time it returns true and leaves the banner's
     * visibility unchanged.
     */
    public boolean checkCanShowAds() {

        pref = getApplicationContext().getSharedPreferences("SEM_ADS", MODE_PRIVATE);

        String tempoSemAds = pref.getString("SEM_ADS", "SEM");

        Log.d("TEMPO", RelativeTime.obterTempoRelativo(tempoSemAds, this));

        if ( !tempoSemAds.equals("SEM") ) {

            // Ads are off while the relative text contains any of min, horas, hora or agora; any
            // other text returns true.
            if (RelativeTime.obterTempoRelativo( tempoSemAds, this ).contains("min") ||
                    RelativeTime.obterTempoRelativo( tempoSemAds, this ).contains("horas")
                    || RelativeTime.obterTempoRelativo( tempoSemAds, this ).contains("hora")
                    || RelativeTime.obterTempoRelativo( tempoSemAds, this ).contains("agora")) {
                mAdView.setVisibility(View.GONE);
                return false;
            } else {
                mAdView.setVisibility(View.VISIBLE);
                return true;
            }

        }

        return true;

    }

    /**
     * This is an inner class, so startActivity below runs on the enclosing MainActivity, and
     * context is only used to build the intents.
     */
    class NotificationOpenHandler implements OneSignal.NotificationOpenedHandler {

        // This fires when a notification is opened by tapping on it.
        private Context context;

        NotificationOpenHandler(Context c) {
            context = c;
        }

        @Override
        public void notificationOpened(OSNotificationOpenResult result) {

            OSNotificationAction.ActionType actionType = result.action.type;
            JSONObject data = result.notification.payload.additionalData;
            String titulo = result.notification.payload.title;
            String mensagem = result.notification.payload.body;

            Log.d("PUSHDATA", data+" "+mensagem);

            try {

                // postagem is only a flag; the post id is read from id_post. getInt throws if
                // id_post is missing or not a number, which lands in the catch and opens nothing.
                // postagem wins when both keys are present.
                if ( data != null && data.has("postagem") ) {
                    int id_post = data.getInt("id_post");
                    Intent openURL = new Intent(context, MainActivity.class);
                    openURL.putExtra("id_post", id_post);
                    startActivity(openURL);
                } else if ( data != null && data.has("msg") ) {
                    Intent alerta = new Intent(context, MainActivity.class);
                    alerta.putExtra("alerta", 1);
                    alerta.putExtra("titulo", titulo);
                    alerta.putExtra("texto", mensagem);
                    startActivity(alerta);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

}
