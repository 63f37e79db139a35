/*
 * Turns a stored yyyy-MM-dd HH:mm:ss time into short relative text measured against the current
 * time, built from string resources. The value SEM, in any letter case, gives an empty string.
 * Gaps under one day are given in hours or minutes. From one day on, the text steps through days,
 * then 29-day months, then 360-day year bands.
 */
package br.com.drarenia;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RelativeTime {

    /**
     * Both times go through the same format and the gap is taken as an absolute value, so a future
     * time is described like a past one.
     */
    public static String obterTempoRelativo( String dataHora, Context context ) {

        String agora = context.getString(R.string.agora);
        String ha = context.getString(R.string.ha)+" ";
        String min = " "+context.getString(R.string.min);
        String dia = " "+context.getString(R.string.dia);
        String dias = " "+context.getString(R.string.dias);
        String hora = " "+context.getString(R.string.hora);
        String horas = " "+context.getString(R.string.horas);
        String mes = " "+context.getString(R.string.mes);
        String meses = " "+context.getString(R.string.meses);
        String mais1Ano = context.getString(R.string.mais_1_ano);
        String mais2Ano = context.getString(R.string.mais_2_ano);
        String mais3Ano = context.getString(R.string.mais_3_ano);

        if ( dataHora.equalsIgnoreCase("SEM") ) {
            return "";
        } else {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Stays 0 if parsing fails, so the gap runs back to the 1970 epoch and the result is
            // mais3Ano.
            long registrationTimestamp = 0;

            try {
                Date mDate = sdf.parse(dataHora);
                registrationTimestamp = mDate.getTime();
                System.out.println("Date in milli :: " + registrationTimestamp);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Formatting and reparsing both times drops milliseconds, so the gap counts whole
            // seconds in the device's default time zone.
            String dateNow = sdf2.format(new Date());

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(registrationTimestamp);
            String dateAgo = sdf2.format(cal.getTime());

            try {

                Date d1 = sdf2.parse(dateNow);
                Date d2 = sdf2.parse(dateAgo);

                //in milliseconds
                long diff = Math.abs(d1.getTime() - d2.getTime());

                // Splits the gap into days, then splits the remainder into hours and minutes. For
                // example, 5,400,000 ms gives 0 days, 1 hour and 30 minutes.
                long diffDays = diff / (24 * 60 * 60 * 1000);
                long diffHours = diff % (24 * 60 * 60 * 1000) / (60 * 60 * 1000);
                long diffMinutes = diff % (60 * 60 * 1000) / (60 * 1000);
                long diffSeconds = diff % (60 * 1000) / 1000;
                long diffMilliSeconds = diff % 1000;

                if ( diffDays == 0 ) {

                    // Hours take priority over minutes, so 1 h 30 min gives the ha, 1 and hora
                    // strings, while 2 h uses horas.
                    if ( diffHours != 0 ) {
                        if ( diffHours == 1 ) {
                            return ha + String.valueOf(diffHours) + hora;
                        } else {
                            return ha + String.valueOf(diffHours) + horas;
                        }
                    }

                    // Reached only for gaps under an hour; for example, 45 minutes gives the ha,
                    // 45 and min strings.
                    if ( diffMinutes != 0 ) {
                        return ha + String.valueOf(diffMinutes) + min;
                    }

                    // For a gap under a minute neither branch returns, so control reaches the
                    // final return of agora.
                    if (diffSeconds < 0) {
                        return "0 s";
                    } else if (diffDays > 0 && diffSeconds < 59) {
                        return agora;
                    }

                } else if ( diffDays <= 29 ) {

                    // For example, 1 day gives ha, 1 and dia, while 12 days gives ha, 12 and dias.
                    if ( diffDays == 1 ) {
                        return ha+"1" + dia;
                    }

                    return ha + String.valueOf(diffDays) + dias;

                } else if ( diffDays > 29 && diffDays <= 58 ) {

                    // Months are 29-day bands: 30 to 58 days is 1 month, 59 to 87 is 2, and so on.
                    // For example, 100 days falls in 88 to 116 and gives 3 months.
                    return ha+"1" + mes;

                } else if ( diffDays > 58 && diffDays <= 87 ) {

                    return ha+"2" + meses;

                } else if ( diffDays > 87 && diffDays <= 116 ) {

                    return ha+"3" + meses;

                } else if ( diffDays > 116 && diffDays <= 145 ) {

                    return ha+"4" + meses;

                } else if ( diffDays > 145 && diffDays <= 174 ) {

                    return ha+"5" + meses;

                } else if ( diffDays > 174 && diffDays <= 203 ) {

                    return ha+"6" + meses;

                } else if ( diffDays > 203 && diffDays <= 232 ) {

                    return ha+"7" + meses;

                } else if ( diffDays > 232 && diffDays <= 261 ) {

                    return ha+"8" + meses;

                } else if ( diffDays > 261 && diffDays <= 290 ) {

                    return ha+"9" + meses;

                } else if ( diffDays > 290 && diffDays <= 319 ) {

                    return ha+"10" + meses;

                } else if ( diffDays > 319 && diffDays <= 348 ) {

                    return ha+"11" + meses;

                } else if ( diffDays > 348 && diffDays <= 360 ) {

                    // This band is only 12 days wide, from 349 to 360.
                    return ha+"12" + meses;

                } else if ( diffDays > 360 && diffDays <= 720 ) {

                    // Years use 360-day bands: 361 to 720 days, 721 to 1080, and over 1080.
                    return mais1Ano;

                } else if ( diffDays > 720 && diffDays <= 1080 ) {

                    return mais2Ano;

                } else if ( diffDays > 1080 ) {

                    return mais3Ano;

                }

            } catch (ParseException e) {
                e.printStackTrace();
            }

        }

        // Also returned when the second block catches a ParseException.
        return agora;

    }

}
