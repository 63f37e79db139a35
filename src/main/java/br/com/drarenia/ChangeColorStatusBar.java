/*
 * Darkens an activity's status bar to a shade of a color resource, on Android 5.0 and later; older
 * versions are left unchanged.
 */
package br.com.drarenia;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class ChangeColorStatusBar {

    public static void darkenStatusBar(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(darkenColor(ContextCompat.getColor(activity, color)));
        }
    }

    private static int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Brightness is scaled to 80%, so a value of 1.0 becomes 0.8, while hue and saturation
        // stay the same.
        hsv[2] *= 0.8f;
        return Color.HSVToColor(hsv);
    }

}
