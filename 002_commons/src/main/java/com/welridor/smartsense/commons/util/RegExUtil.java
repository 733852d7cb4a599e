/*
 * Puts a backslash before each character listed in REGEX_ESCAPE_CHARS, including / and backslash,
 * so 1+1/2 becomes 1\+1\/2.
 */
package com.welridor.smartsense.commons.util;

public class RegExUtil {
    private static final String REGEX_ESCAPE_CHARS = "/\\.[]{}()*+?^$|";

    public static String escapeRegexChars(String str) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char letter = str.charAt(i);
            if (REGEX_ESCAPE_CHARS.indexOf(letter) != -1)
                builder.append('\\');
            builder.append(letter);
        }
        return builder.toString();
    }
}
