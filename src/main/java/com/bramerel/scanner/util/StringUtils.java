/*
 * String helpers that accept null and treat null, empty and whitespace-only text as blank;
 * defaultIfBlank returns the original untrimmed string when it is not blank.
 */
package com.bramerel.scanner.util;

public final class StringUtils
{
    public static boolean isBlank(String str)
    {
        return (str == null || str.trim().isEmpty());
    }

    public static String trimToEmpty(String str)
    {
        return (str != null) ? str.trim() : "";
    }

    public static String defaultIfBlank(String str, String defaultStr)
    {
        return (str == null || str.trim().isEmpty()) ? defaultStr : str;
    }
}
