/*
 * Robolectric tests for the info screen, opened the way a user reaches it: through the main
 * screen's menu. Before each test, a OneSignal user id is stored in OneSignal's preferences so
 * that the ads line has a code to copy. open() builds a fresh screen from the intent the main
 * screen started, and line() reads a list row by position. The tests check the row order, the ads
 * status text, the parent screen, and what each row does when tapped.
 */
package br.com.drarenia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InformacoesActivityTest {

    /**
     * The Robolectric application of the current test, used to write preferences and to read the
     * clipboard.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A device that OneSignal registered earlier keeps its user id in OneSignal's preferences. */
    @Before
    public void registeredDevice() {
        // commit() writes the value synchronously, so it is already stored when the screen is
        // built.
        app.getSharedPreferences("OneSignal", Context.MODE_PRIVATE).edit().putString("GT_PLAYER_ID", "a1b2c3-usuario").commit();
    }

    /** Opens the info screen from the main screen's menu, as the app does. */
    private InformacoesActivity open() {
        // A null intent starts the main screen with no extras, so no post is opened.
        MainActivity main = MainActivityTest.start(null);
        shadowOf(main).clickMenuItem(R.id.informacoes);
        // The intent the main screen recorded is passed to buildActivity, so the info screen gets
        // exactly what the menu sent; setup() takes it through create, start and resume.
        return Robolectric.buildActivity(InformacoesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static String line(InformacoesActivity a, int i) {
        // Compares the adapter item's toString(), not the drawn row view.
        return ((ListView) a.findViewById(R.id.lv)).getItemAtPosition(i).toString();
    }

    @Test
    public void listsPolicyAdsStatusAndVersionAndGoesUpToTheMainScreen() {
        InformacoesActivity a = open();
        assertEquals("Política de privacidade", line(a, 0));
        assertEquals("Anúncios bloqueados: Desativado", line(a, 1));
        assertEquals("Versão do app: 1.0", line(a, 2));

        // 5 min + 10 s = 310000 ms; the stored time keeps only whole seconds, so the 10 s margin
        // keeps the elapsed time at five minutes.
        MainActivityTest.storeReward(5 * 60 * 1000L + 10_000L);
        assertEquals("Anúncios bloqueados: há 5 min", line(open(), 1));

        // The host leaves the up navigation to the system, which goes to this parent.
        assertEquals(MainActivity.class.getName(), a.getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void thePolicyLineOpensThePolicyInABrowser() {
        InformacoesActivity a = open();
        ListView lv = a.findViewById(R.id.lv);
        // No row view is passed, only position 0 and id 0.
        lv.performItemClick(null, 0, 0);
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost/politica-privacidade", browser.getDataString());
    }

    @Test
    public void theAdsLineCopiesTheUserCode() {
        InformacoesActivity a = open();
        ListView lv = a.findViewById(R.id.lv);
        // Position 1 is the ads line; the expected code is the id stored in registeredDevice().
        lv.performItemClick(null, 1, 1);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("a1b2c3-usuario", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Código copiado", ShadowToast.getTextOfLatestToast());
    }
}
