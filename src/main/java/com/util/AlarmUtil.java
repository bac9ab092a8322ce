/*
 * Maps a four-digit code string to a fixed English label. Null and every unlisted code give "", so
 * a caller cannot tell an unknown code from a missing one.
 */
package com.util;

/**
 * 报警码 (Contact ID event codes, with the qualifier digit first) to alarm names.
 */
public class AlarmUtil {

    public static String getAlarmString(String strCode) {
        if (strCode == null) {
            return "";
        }
        // Codes match only as exact strings, so " 1100" or "100" falls to the default.
        switch (strCode) {
            case "1100":
                return "Medical Emergency";
            case "1101":
                return "Personal Emergency";
            case "1110":
                return "Fire Alarm";
            case "1113":
                return "Water Flow Alarm";
            case "1120":
                return "Panic Alarm";
            case "1121":
                return "Duress Alarm";
            case "1131":
                return "Perimeter Burglary";
            case "1132":
                return "Interior Burglary";
            case "1133":
                return "24 Hour Burglary";
            case "1134":
                return "Entry/Exit Burglary";
            case "1137":
                return "Tamper Alarm";
            case "1151":
                return "Gas Detected";
            case "1154":
                return "Water Leakage";
            case "1401":
                return "Disarmed";
            // Same last three digits as "1401" with a different first digit: "1401" gives
            // "Disarmed", "3401" gives "Armed".
            case "3401":
                return "Armed";
            case "3441":
                return "Stay Armed";
            case "1601":
                return "Manual Test Report";
            case "1602":
                return "Periodic Test Report";
            default:
                return "";
        }
    }
}
