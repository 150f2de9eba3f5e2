/*
 * Static helpers that turn numbers and names into display strings. Most unit formatting goes
 * through one shared UnitFormatter, and each of those calls first runs initOrUpdateToPreferedUnits
 * so the output follows the current unit preference. Volume and currency are formatted locally
 * with fixed rules, and caseCorrectString title-cases names with a few exceptions.
 */
package com.welvavex.util.platlib;

import android.util.Log;

import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;

public class FormatConversions {
    /**
     * One instance shared by every static method here, so a unit refresh in one call affects what
     * later calls see.
     */
    private static final UnitFormatter formatter = new UnitFormatter();
    /**
     * After one of these prefixes the following letter is capitalized too, so "Mcdonald" becomes
     * "McDonald" and "O'neil" becomes "O'Neil".
     */
    private static final String[] _kSpecialPrefixes = {"Mc", "O'"};
    /**
     * Text after the first occurrence of each of these characters is capitalized, so "Smith-jones"
     * becomes "Smith-Jones".
     */
    private static final String[] _kSpecialChars = {"-"};
    /**
     * Built on the first caseCorrectString call; keys are words as they look after capitalization,
     * values their replacement spelling.
     */
    private static HashMap<String, String> _kSpecialCase;

    /**
     * Both branches give the plain decimal form without grouping, e.g. 1234567 gives "1234567" and
     * -5 gives "-5".
     */
    public static String displayPrettyInteger(long number) {
        String retString = "";
        if (number == 0) {
            retString = "0";
        } else {
            retString = Long.toString((number));
        }
        return retString;
    }

    /**
     * String.format uses the default locale, so the decimal separator may be a comma; 3.14159 with
     * 2 places gives "3.14". A negative count does not form a valid pattern.
     */
    public static String displayPrettyDouble(double number, int numDecimalPlaces) {
        String formatString = "%." + numDecimalPlaces + "f";
        String retString = String.format(formatString, number);
        return retString;
    }

    public static String formatDistanceAllowZero(double distance) {
        formatter.initOrUpdateToPreferedUnits();
        String distanceString = formatter.getDisplayDistanceValue(distance);

        return distanceString;
    }

    /**
     * Needs getAreaStrings to return at least two entries; only the first two are joined.
     */
    public static String formatArea(double area_sqm) {
        formatter.initOrUpdateToPreferedUnits();
        String[] areaStrings = formatter.getAreaStrings(area_sqm);
        return areaStrings[0] + ", " + areaStrings[1];
    }

    /**
     * Always two decimals, e.g. 1.5 gives "1.50 cbm".
     */
    public static String formatVolume(double volume_cm) {
        String volume = displayPrettyDouble(volume_cm, 2);
        String volumeDesc = volume + " cbm";
        return volumeDesc;
    }

    /**
     * Uses US formatting whatever the device locale, e.g. 1234.5 gives "$1,234.50".
     */
    public static String formatCurrency(double amount) {
        NumberFormat format = DecimalFormat.getCurrencyInstance(Locale.US);
        return format.format(amount);
    }

    /**
     * Unlike the other formatter calls, this one does not refresh the preferred units first.
     */
    public static String convertBytesToString(long bytes) {
        return formatter.convertBytesToString(bytes);
    }

    public static String formatTemperature(double temperature) {
        formatter.initOrUpdateToPreferedUnits();
        return formatter.getTempertureValue(temperature);
    }

    public static String formatSpeed(double speed) {
        formatter.initOrUpdateToPreferedUnits();
        return formatter.getSpeedValue(speed);
    }

    public static String formatPressure(double pressure) {
        formatter.initOrUpdateToPreferedUnits();
        return formatter.formatPressure(pressure);
    }

    public static String formatPrecipitation(double precipitation) {
        formatter.initOrUpdateToPreferedUnits();
        return formatter.formatPrecipitation(precipitation) ;
    }

    public static String formatElapsedTime(double ti) {
        formatter.initOrUpdateToPreferedUnits();
        return formatter.formatElapsedTime(ti);
    }

    public static String formatAltitude(double altitude_m) {
        formatter.initOrUpdateToPreferedUnits();
        String alt = formatter.getElevationValue(altitude_m);
        return alt;
    }

    public static String declinationText(double radianCwFromNorth) {
        formatter.initOrUpdateToPreferedUnits();
        return formatter.declinationText(radianCwFromNorth);
    }

    public static String caseCorrectString(String source) {
        if (_kSpecialCase == null) {
            _kSpecialCase = new HashMap<String, String>();
            _kSpecialCase.put("Llc", "LLC");
        }

        // capitalize each word, then fix special prefixes, text after special chars and known special words
        String uc = WordUtils.capitalize(source);
        // Rejoining with single spaces collapses runs of whitespace; a leading space yields an
        // empty first word, which is skipped and keeps a leading space in the result.
        String[] words = uc.split("\\s+");
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            if (word.length() == 0)
                continue;

            for (String stem : _kSpecialPrefixes) {
                if (word.startsWith(stem)) {
                    String rest = word.substring(stem.length());
                    String fixed = stem + WordUtils.capitalize(rest);
                    words[i] = word = fixed;
                }
            }

            // Only the first hyphen is handled: "a-b-c" is "A-b-c" after capitalize and becomes
            // "A-B-c".
            for (String sc : _kSpecialChars) {
                int j = word.indexOf(sc);
                if (j >= 0) {
                    int p = j + 1;
                    String rest = word.substring(p);
                    String fixed = word.substring(0, p) + WordUtils.capitalize(rest);
                    words[i] = word = fixed;
                }
            }

            // Single-character words are upper-cased and skip the special-word lookup.
            if (word.length() == 1) {
                words[i] = word.toUpperCase();
                continue;
            }

            // Lookup is exact and case-sensitive on the fixed word, so "llc" becomes "Llc" and
            // then "LLC", while "Llc." is left alone.
            String special = _kSpecialCase.get(word);
            if (special != null)
                words[i] = special;
        }

        return StringUtils.join(words, " ");
    }

    public static byte[] cryptographyWithDESUsingKey(boolean encrypt, byte[] data) {
        // only logs the call; the data is returned unchanged
        String tag = "FormatConversions";
        Log.d(tag,"cryptographyWithDESUsingKey > encrypt = " + encrypt );
        return data;
    }
}
