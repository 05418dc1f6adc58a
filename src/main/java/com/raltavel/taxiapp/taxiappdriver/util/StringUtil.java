package com.raltavel.taxiapp.taxiappdriver.util;

public class StringUtil {

    /**
     * Null-safe: null, "" and text of only spaces all count as empty.
     */
    public static boolean isEmpty(String str) {
        // trim() strips every character up to U+0020, so tabs and newlines also count as blank.
        return str == null || str.trim().isEmpty();
    }
}
