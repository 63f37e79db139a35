/*
 * Shows an information screen with three list rows: a privacy-policy link, the ad-free status and
 * the app version. The ad-free row gets its text from the time stored in the SEM_ADS preferences,
 * which RelativeTime turns into relative text. Tapping that row copies the OneSignal user id to
 * the clipboard. Tapping the first row opens the policy page in whatever app handles it, and the
 * version row has no action.
 */
package br.com.drarenia;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.onesignal.OneSignal;

public class InformacoesActivity extends AppCompatActivity {

    Toolbar toolbar;
    ListView lv;
    String politicaPrivacidade;
    String usuarioID;
    SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Each label is extended in place further down, so an index in this array is also the
        // click position that onItemClick checks.
        final String[] opcoes = new String[]{
                getString(R.string.politica_privacidade),
                getString(R.string.anuncios_bloqueados),
                getString(R.string.versao_do_app)
        };

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_informacoes);

        politicaPrivacidade = getString(R.string.site_url)+"/politica-privacidade";

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        ChangeColorStatusBar.darkenStatusBar(this, R.color.colorPrimary);

        // The OneSignal user id, null until OneSignal has registered this device.
        usuarioID = OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId();

        // This is the same file and key that MainActivity reads, holding a "yyyy-MM-dd HH:mm:ss"
        // time or nothing.
        pref = getApplicationContext().getSharedPreferences("SEM_ADS", MODE_PRIVATE);

        String tempoSemAds = pref.getString("SEM_ADS", null);

        // The relative time is appended only when ads are off, so tempoSemAds is not null here.
        // checkCanShowAds reads the same key with default SEM and returns true when no time is
        // stored.
        if ( !checkCanShowAds() ) {
            opcoes[1] = opcoes[1] + " " + RelativeTime.obterTempoRelativo(tempoSemAds, this);
        } else {
            opcoes[1] = opcoes[1] + " Desativado";
        }

        opcoes[2] = opcoes[2] + " 1.0";

        lv = findViewById(R.id.lv);

        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, opcoes);

        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                if ( i == 0 ) {
                    abrirUrl( politicaPrivacidade );
                }

                if ( i == 1 ) {

                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    // The label is only the clip's description; the text that gets pasted is
                    // usuarioID.
                    ClipData clip = ClipData.newPlainText("CÓDIGO: ", usuarioID);
                    clipboard.setPrimaryClip(clip);

                    Toast.makeText(InformacoesActivity.this, getString(R.string.codigo_copiado), Toast.LENGTH_LONG).show();

                }

            }
        });

    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW; startActivity throws
     * ActivityNotFoundException if no app can.
     */
    public void abrirUrl(String url)
    {
        Uri uri = Uri.parse(url);
        Intent i = new Intent( Intent.ACTION_VIEW, uri);
        startActivity(i);
    }

    /**
     * Returns true when no time is stored, because the default is SEM. It also returns true when
     * the relative text contains none of min, horas, hora or agora. Otherwise it returns false,
     * meaning ads are off. Each fragment test calls RelativeTime again on the same stored time.
     */
    public boolean checkCanShowAds() {

        pref = getApplicationContext().getSharedPreferences("SEM_ADS", MODE_PRIVATE);

        String tempoSemAds = pref.getString("SEM_ADS", "SEM");

        Log.d("TEMPO", RelativeTime.obterTempoRelativo(tempoSemAds, this));

        // && binds tighter than ||, so this reads as SEM or (no min and no horas and no hora and
        // no agora). For example, text containing min makes it false.
        if ( tempoSemAds.equals("SEM") || !RelativeTime.obterTempoRelativo( tempoSemAds, this ).contains("min") &&
                !RelativeTime.obterTempoRelativo( tempoSemAds, this ).contains("horas")
                && !RelativeTime.obterTempoRelativo( tempoSemAds, this ).contains("hora")
                && !RelativeTime.obterTempoRelativo( tempoSemAds, this ).contains("agora")) {
            return true;
        }

        return false;

    }

}
