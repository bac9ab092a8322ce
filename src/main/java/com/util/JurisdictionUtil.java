/*
 * Tells whether the current user holds a numbered right, read from the saved jurisdiction flag
 * string.
 */
package com.util;

/**
 * 权限判断: the saved jurisdiction string holds one '0'/'1' flag per right, right n at index n-1.
 */
public class JurisdictionUtil {

    public static boolean checkJurisdictionCode(int s32Code) {
        String strData = SharedPreferencesUtil.getJurisdictionData();
        // With the data "0110", codes 2 and 3 are granted. Code 0 or code 5 falls out of range and
        // gives false.
        return s32Code >= 1 && strData != null && strData.length() >= s32Code && strData.charAt(s32Code - 1) == '1';
    }
}
