package com.allebex.tempo_utility.ble;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Conversions shared by the device classes: raw reference numbers into dates, and Celsius
 * readings into the device's display units.
 */
public class Utility {

    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";

    /**
     * Reads the number as seconds since 1970 UTC and formats it in the phone's time zone. Returns
     * "none" for 0 or for text that is not a number.
     */
    public String convertNumberIntoDate(String number) {
        long seconds;
        try {
            seconds = Long.parseLong(number.trim());
        } catch (NumberFormatException e) {
            return "none";
        }
        if (seconds == 0) {
            return "none";
        }
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date(seconds * 1000));
    }

    /**
     * The Celsius value in the given units, to one decimal: "\u00baF" converts, anything else
     * keeps the value.
     */
    public static String convertValueTo(String celsius, String units) {
        double value = Double.parseDouble(celsius);
        if ("\u00baF".equals(units)) {
            value = value * 1.8 + 32;
        }
        return String.format(Locale.US, "%.1f", value);
    }
}
