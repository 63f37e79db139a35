/*
 * Robolectric tests for the remove-ads screen. Tapping watch video swaps the options for a
 * spinner. The outcome then arrives through the app's RewardedVideoAdListener, fired by hand here:
 * a reward stores the time and opens the main screen, while a failure, a close or leaving the app
 * brings the options back. JUnit makes a new instance for each test, so each test gets a freshly
 * built activity from the fields.
 */
package br.com.drarenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RemoverAdsActivityTest {

    private final RemoverAdsActivity a = Robolectric.buildActivity(RemoverAdsActivity.class).setup().get();
    private final View options = a.findViewById(R.id.conteudoCompra);
    private final View spinner = a.findViewById(R.id.carregandoConteudo);

    /** The app's own listener, which the AdMob SDK calls back. */
    private RewardedVideoAdListener adListener() {
        // Reads the private mRewardedVideoAd field so the tests can call the listener the app
        // registered.
        return ReflectionHelpers.<RewardedVideoAd>getField(a, "mRewardedVideoAd").getRewardedVideoAdListener();
    }

    private void watchVideo() {
        a.findViewById(R.id.assistirVideo).performClick();
        // Checked on every tap, so each outcome below starts from the loading state.
        assertEquals(View.GONE, options.getVisibility());
        assertEquals(View.VISIBLE, spinner.getVisibility());
    }

    @Test
    public void aRewardHidesTheAdsForADay() {
        watchVideo();
        adListener().onRewardedVideoAdLoaded();
        // A null reward item is passed; the handler only needs the callback itself.
        adListener().onRewarded(null);
        // "SEM" is only a default that shows the key was never written.
        assertNotEquals("SEM", a.getSharedPreferences("SEM_ADS", Context.MODE_PRIVATE).getString("SEM_ADS", "SEM"));
        assertEquals("ANÚNCIOS REMOVIDO POR 24hr", ShadowToast.getTextOfLatestToast());
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The started main screen must see the new reward and hide its banner.
        assertEquals(View.GONE, MainActivityTest.start(main).findViewById(R.id.bannerAd).getVisibility());
    }

    @Test
    public void aFailedLoadAClosedAdOrLeavingTheAppBringsTheOptionsBack() {
        watchVideo();
        // Error code 3 stands for any load failure here; the options come back and a toast
        // explains.
        adListener().onRewardedVideoAdFailedToLoad(3);
        assertEquals(View.VISIBLE, options.getVisibility());
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals("Erro ao carregar o vídeo", ShadowToast.getTextOfLatestToast());

        watchVideo();
        adListener().onRewardedVideoAdClosed();
        assertEquals(View.VISIBLE, options.getVisibility());

        watchVideo();
        adListener().onRewardedVideoAdLeftApplication();
        assertEquals(View.VISIBLE, options.getVisibility());
        assertEquals(View.GONE, spinner.getVisibility());
    }

    @Test
    public void cancelOpensTheMainScreen() {
        ViewGroup group = (ViewGroup) options;
        // The second child of the options group is the cancel control; a layout change in that
        // order breaks this test.
        group.getChildAt(1).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
