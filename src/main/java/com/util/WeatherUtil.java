/*
 * Builds weather service request URLs from the saved base path and turns weather codes into words.
 */
package com.util;

/**
 * 天气服务地址和天气代码
 */
public class WeatherUtil {

    // 地址解析
    public static String createGetLocationUri(double dLat, double dLng) {
        // With base B, latitude 1.5 and longitude 2.0, this gives B/geocode?latlng=1.5,2.0; the
        // doubles print in Java's default form.
        return SharedPreferencesUtil.getWeatherPath() + "/geocode?latlng=" + dLat + "," + dLng;
    }

    public static String createGetWeatherUri(String strCity) {
        return SharedPreferencesUtil.getWeatherPath() + "/weather?city=" + strCity;
    }

    // 天气代码转文字
    public static String getResultString(String strCode) {
        if (strCode == null) {
            return "";
        }
        if ("100".equals(strCode)) {
            return "Sunny";
        } else if ("101".equals(strCode)) {
            return "Cloudy";
        } else if ("104".equals(strCode)) {
            return "Overcast";
        } else if (strCode.length() == 3 && strCode.charAt(0) == '3') {
            return "Rain";
        } else if (strCode.length() == 3 && strCode.charAt(0) == '4') {
            return "Snow";
        }
        return strCode;
    }
}
