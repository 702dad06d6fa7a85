package com.lanravo.util;

import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * Utility class to handle number related logic.
 */
public class NumberUtils {
    /**
     * Gives int an ordinal. Example: 4 = 4th, 83 = 83rd
     *
     * @param number the int to crate a ordinal number from.
     * @return the number in the ordinal form.
     */
    public static String ordinal(int number) {
        // Indexed by the last digit: 1 gives "st", 2 gives "nd", 3 gives "rd", and everything else
        // gives "th".
        String[] suffixes = new String[]{"th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th"};
        // 11, 12 and 13 take "th" despite their last digit, and this also holds for 111, 212 and
        // so on because the test uses number % 100.
        switch (number % 100) {
            case 11:
            case 12:
            case 13:
                return number + "th";
            default:
                return number + suffixes[number % 10];

        }
    }

    /**
     * Formats a number with B, M, K suffixes for billions, millions and thousands
     *
     * @param tempValue A numeric value we want to convert
     * @return Converted string value
     */
    public static String formatTicketz(double tempValue) {
        String suffix = "";
        DecimalFormat df = new DecimalFormat("#.##");
        // DOWN truncates rather than rounds, so 1999 becomes "1.99K", never "2K".
        df.setRoundingMode(RoundingMode.DOWN);
        String negSign = "";

        // The sign is stripped so the thresholds compare magnitude, then it is put back in front
        // of the result.
        if (tempValue < 0) {
            tempValue = Math.abs(tempValue);
            negSign = "-";
        }
        if (tempValue >= 1e9) {
            tempValue /= 1e9;
            suffix = "B";
        } else if (tempValue >= 1e6) {
            tempValue /= 1e6;
            suffix = "M";
        } else if (tempValue >= 1e3) {
            tempValue /= 1e3;
            suffix = "K";
        }
        String finalStr = df.format(tempValue);
        // Results are cut to the first 4 characters when the point is at index 1 or 2, and to the
        // integer part otherwise. Example: 12345 becomes "12.34", then "12.3", then "12.3K", while
        // "999.99" becomes "999".
        if (finalStr.length() > 4 && finalStr.indexOf(".") != -1) {
            if (finalStr.indexOf(".") < 3) {
                finalStr = finalStr.substring(0, finalStr.indexOf(".") + (4 - finalStr.indexOf(".")));
            } else
                finalStr = finalStr.substring(0, finalStr.indexOf("."));
        }
        return (negSign + finalStr + suffix);
    }
}
