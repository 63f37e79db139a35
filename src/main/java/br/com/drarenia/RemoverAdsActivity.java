/*
 * Runs a screen where watching a rewarded video ad stores a timestamp, and a cancel button returns
 * to MainActivity. Tapping to watch swaps the content for a spinner and requests an ad. The
 * listener shows the ad as soon as it loads. Closing the ad, leaving the app or a load failure
 * brings the content back. When the reward is earned, the current time is saved and MainActivity
 * is started.
 */
package br.com.drarenia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RemoverAdsActivity extends AppCompatActivity {

    ProgressBar carregandoConteudo;
    RelativeLayout conteudoCompra;
    SharedPreferences pref;
    private RewardedVideoAd mRewardedVideoAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remover_ads);
        carregandoConteudo = findViewById(R.id.carregandoConteudo);
        conteudoCompra=findViewById(R.id.conteudoCompra);
        // The string "SEM_ADS" is used both as the preferences file name and as the key for the
        // stored timestamp.
        pref = getApplicationContext().getSharedPreferences("SEM_ADS", MODE_PRIVATE);
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                // Checks isLoaded again before show(), so show() is only called once the ad is
                // ready.
                if (mRewardedVideoAd.isLoaded()) {
                    mRewardedVideoAd.show();
                }
            }

            @Override
            public void onRewardedVideoAdOpened() {

            }

            @Override
            public void onRewardedVideoStarted() {

            }

            @Override
            public void onRewardedVideoAdClosed() {
                // Runs whether or not a reward was earned, so the user can start another attempt.
                carregadaAcao();
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                // Record when the reward was earned
                SharedPreferences.Editor editor = pref.edit();
                // The stored text has second precision in 24-hour time, formatted with the
                // device's default time zone and locale.
                Date agora = Calendar.getInstance().getTime();
                SimpleDateFormat formatador =
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String dataFormatada = formatador.format(agora);
                Log.d("TEMPO",dataFormatada);
                editor.putString("SEM_ADS", dataFormatada);
                // apply() writes in the background, so MainActivity may start before the value
                // reaches disk.
                editor.apply();
                Toast.makeText(RemoverAdsActivity.this, "ANÚNCIOS REMOVIDO POR 24hr", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(RemoverAdsActivity.this, MainActivity.class);
                // This activity is not finished here, so it stays on the back stack under
                // MainActivity.
                startActivity(intent);
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                carregadaAcao();
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                // The content is restored before the error toast so the user can tap to watch
                // again.
                carregadaAcao();
                Toast.makeText(RemoverAdsActivity.this, getString(R.string.erro_ao_carregar), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onRewardedVideoCompleted() {

            }
        });
    }

    public void comprarRemocao(View v){

    }

    public void assistirVideo(View v){
        // The spinner is shown before the request, and the listener takes over once the load ends.
        carregarAcao();
        loadRewardedVideoAd();
    }

    public void cancelarCompra(View v){
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    private void loadRewardedVideoAd() {
        // The ad unit ID comes from a string resource.
        mRewardedVideoAd.loadAd(getString(R.string.admob_rewarded),
                new AdRequest.Builder().build());
    }

    /**
     * Pairs with carregadaAcao, which reverses both visibility changes.
     */
    public void carregarAcao(){
        conteudoCompra.setVisibility(View.GONE);
        carregandoConteudo.setVisibility(View.VISIBLE);
    }
    public void carregadaAcao(){
        carregandoConteudo.setVisibility(View.GONE);
        conteudoCompra.setVisibility(View.VISIBLE);
    }
}
