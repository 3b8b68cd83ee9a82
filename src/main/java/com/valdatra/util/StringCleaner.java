/*
 * Normalizes quote characters in text. replaceSmartQuotes maps the curly single and double quote
 * characters and their HTML numeric entities to plain ' and ", and containsSmartQuotes tests for
 * the same set. quoteQuotes doubles apostrophes using replaceSubstring. Null and empty input pass
 * through unchanged.
 */
package com.valdatra.util;

public class StringCleaner {

    public static char DOUBLE_QUOTE_CHAR = '\"';
    public static String DOUBLE_QUOTE_STRING = "\"";
    public static char QUOTE_CHAR = '\'';
    public static String QUOTE_STRING = "'";
    public static char MS_LEFT_DOUBLE_QUOTE_CHAR = (char)147;
    public static char MS_RIGHT_DOUBLE_QUOTE_CHAR = (char)148;
    public static char MS_LEFT_SINGLE_QUOTE_CHAR = (char)145;
    public static char MS_RIGHT_SINGLE_QUOTE_CHAR = (char)146;
    public static char UC_LEFT_DOUBLE_QUOTE_CHAR = (char)8220;
    public static char UC_RIGHT_DOUBLE_QUOTE_CHAR = (char)8221;
    public static char UC_LEFT_SINGLE_QUOTE_CHAR = (char)8216;
    public static char UC_RIGHT_SINGLE_QUOTE_CHAR = (char)8217;
    public static String UC_LEFT_DOUBLE_QUOTE_STRING = "&#8220;";
    public static String UC_RIGHT_DOUBLE_QUOTE_STRING = "&#8221;";
    public static String UC_LEFT_SINGLE_QUOTE_STRING = "&#8216;";
    public static String UC_RIGHT_SINGLE_QUOTE_STRING = "&#8217;";


    /**
     * Copies the text between matches, plus the replacement, into a buffer and resumes the search
     * just past each match, so matches never overlap and replacement text is never searched again.
     * Example: ("a-b-c", "-", "+") finds positions 1 and 3 and gives "a+b+c"; with no match the
     * whole haystack is returned.
     */
    static public String replaceSubstring(String haystack, String needle,
                                           String replacement)
    {
    	StringBuffer newStr = new StringBuffer();
        int start = 0;
        int pos;
        while ((pos=haystack.indexOf(needle,start)) >=0 ) {
            newStr.append(haystack.substring(start,pos));
            newStr.append(replacement);
            start=pos+needle.length();
        }

        newStr.append(haystack.substring(start));
        return newStr.toString();
    }

    /**
     * Single-quote forms are mapped first, then double; each replace covers every occurrence, and
     * the entity strings are replaced whole, so "&#8220;Hi&#8221;" becomes "Hi" wrapped in plain
     * double quotes.
     */
    static public String replaceSmartQuotes(String str) {
        String newStr = "";
        if (str != null && !"".equals(str)) {
            newStr =
                str.
                replace(MS_LEFT_SINGLE_QUOTE_CHAR, QUOTE_CHAR).
                replace(MS_RIGHT_SINGLE_QUOTE_CHAR, QUOTE_CHAR).
                replace(UC_LEFT_SINGLE_QUOTE_CHAR, QUOTE_CHAR).
                replace(UC_RIGHT_SINGLE_QUOTE_CHAR, QUOTE_CHAR).
                replace(UC_LEFT_SINGLE_QUOTE_STRING, QUOTE_STRING).
                replace(UC_RIGHT_SINGLE_QUOTE_STRING, QUOTE_STRING).
                replace(MS_LEFT_DOUBLE_QUOTE_CHAR, DOUBLE_QUOTE_CHAR).
                replace(MS_RIGHT_DOUBLE_QUOTE_CHAR, DOUBLE_QUOTE_CHAR).
                replace(UC_LEFT_DOUBLE_QUOTE_CHAR, DOUBLE_QUOTE_CHAR).
                replace(UC_RIGHT_DOUBLE_QUOTE_CHAR, DOUBLE_QUOTE_CHAR).
                replace(UC_LEFT_DOUBLE_QUOTE_STRING, DOUBLE_QUOTE_STRING).
                replace(UC_RIGHT_DOUBLE_QUOTE_STRING, DOUBLE_QUOTE_STRING);
        } else {
            // Null or empty input is returned as is, not as a new empty string.
            newStr = str;
        }

        return newStr;
    }

    /**
     * Doubles each apostrophe, so it's becomes it''s, the form SQL string literals use for an
     * embedded quote.
     */
    static public String quoteQuotes(String str) {
        String newStr = "";
        if (str != null && !"".equals(str)) {
            newStr = replaceSubstring(str, QUOTE_STRING, QUOTE_STRING + QUOTE_STRING);
        } else {
            newStr = str;
        }
        return newStr;
    }

    /**
     * Checks the same twelve characters and entity strings that replaceSmartQuotes replaces; null
     * or empty input gives false.
     */
    static public boolean containsSmartQuotes(String str) {
        boolean containsSmartQuotes = false;
        if (str != null && !"".equals(str)) {
            if ((str.indexOf(MS_LEFT_SINGLE_QUOTE_CHAR) >= 0) ||
                (str.indexOf(MS_RIGHT_SINGLE_QUOTE_CHAR) >= 0) ||
                (str.indexOf(UC_LEFT_SINGLE_QUOTE_CHAR) >= 0) ||
                (str.indexOf(UC_RIGHT_SINGLE_QUOTE_CHAR) >= 0) ||
                (str.indexOf(UC_LEFT_SINGLE_QUOTE_STRING, 0) >= 0) ||
                (str.indexOf(UC_RIGHT_SINGLE_QUOTE_STRING, 0) >= 0) ||
                (str.indexOf(MS_LEFT_DOUBLE_QUOTE_CHAR) >= 0) ||
                (str.indexOf(MS_RIGHT_DOUBLE_QUOTE_CHAR) >= 0) ||
                (str.indexOf(UC_LEFT_DOUBLE_QUOTE_CHAR) >= 0) ||
                (str.indexOf(UC_RIGHT_DOUBLE_QUOTE_CHAR) >= 0) ||
                (str.indexOf(UC_LEFT_DOUBLE_QUOTE_STRING, 0) >= 0) ||
                (str.indexOf(UC_RIGHT_DOUBLE_QUOTE_STRING, 0) >= 0) 
                ) {
                containsSmartQuotes = true;
            }
        }
        return containsSmartQuotes;
    }

}
