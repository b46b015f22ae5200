/*
 * A single helper for capitalising names.
 */
package com.renmelia.bola.utils;

/**
 * Text helpers.
 */
public class StringUtils {
    /** The name with each word capitalised: first letter upper case, the rest lower case. */
    public static String formatName(String name) {
        StringBuilder formatted = new StringBuilder(name.length());
        boolean wordStart = true;
        // A character that follows any whitespace starts a word, so jOHN  smith becomes John
        // Smith. An apostrophe does not start a word, so o'neil becomes O'neil. A null name throws
        // at name.length().
        for (char c : name.toCharArray()) {
            formatted.append(wordStart ? Character.toUpperCase(c) : Character.toLowerCase(c));
            wordStart = Character.isWhitespace(c);
        }
        return formatted.toString();
    }
}
