/*
 * Resolves the app's launcher activity from the manifest and prints its WebView URL, up arrow
 * state, menu titles and banner visibility to standard output. It asserts nothing, so it fails
 * only if resolving, loading, casting or starting the activity throws.
 */
package br.com.drarenia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: finds the launcher activity as a home screen does, starts it and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first activity that matches; get(0) throws if no launcher activity is
        // declared.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0);
        Class<?> main = Class.forName(info.activityInfo.name);
        // asSubclass throws ClassCastException if the launcher activity is not an
        // AppCompatActivity.
        AppCompatActivity activity = (AppCompatActivity) Robolectric
                .buildActivity(main.asSubclass(AppCompatActivity.class)).setup().get();
        WebView web = activity.findViewById(R.id.webviewPrincipal);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        System.out.println("Screen: " + info.activityInfo.name);
        System.out.println("WebView URL: " + shadowOf(web).getLastLoadedUrl());
        // The same display-options bit check that MainActivityTest.upArrow uses.
        System.out.println("Up arrow: " + ((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0));
        for (int i = 0; i < menu.size(); i++) System.out.println("Menu: " + menu.getItem(i).getTitle());
        System.out.println("Banner: " + (activity.findViewById(R.id.bannerAd).getVisibility() == View.VISIBLE ? "visible" : "hidden"));
    }
}
