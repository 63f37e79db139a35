/*
 * Checks that RelativeTime.obterTempoRelativo turns a "yyyy-MM-dd HH:mm:ss" time into Portuguese
 * relative text across each range, from now to years. ago() formats a time the given number of
 * milliseconds back, using the same pattern.
 */
package br.com.drarenia;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class RelativeTimeTest {

    private static final long MIN = 60 * 1000L, HOUR = 60 * MIN, DAY = 24 * HOUR;

    private static String ago(long millis) {
        Context context = RuntimeEnvironment.getApplication();
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - millis));
        return RelativeTime.obterTempoRelativo(time, context);
    }

    @Test
    public void eachRangeHasItsText() {
        // Text that does not parse as a date gives an empty string.
        assertEquals("", RelativeTime.obterTempoRelativo("sem", RuntimeEnvironment.getApplication()));
        assertEquals("agora", ago(0));
        // The 10 s margins cover the milliseconds lost to the seconds-only format.
        assertEquals("há 5 min", ago(5 * MIN + 10_000));
        assertEquals("há 1 hora", ago(HOUR + 10_000));
        assertEquals("há 23 horas", ago(23 * HOUR + 10_000));
        assertEquals("há 1 dia", ago(DAY + 10_000));
        assertEquals("há 29 dias", ago(29 * DAY + 10_000));
        // 30 days already reads as one month, while 29 days and 10 s still counts days.
        assertEquals("há 1 mês", ago(30 * DAY));
        assertEquals("há 12 meses", ago(350 * DAY));
        // Past 350 days the text moves from months to years.
        assertEquals("há mais de 1 ano", ago(400 * DAY));
        assertEquals("há mais de 3 anos", ago(1200 * DAY));
    }
}
