/*
 * Keeps the JVM default locale, read once when the class loads.
 */
package com.bramerel.scanner.ui.locale;

import java.util.Locale;

public final class DefaultLocale {
    public static final Locale defaultLocale = Locale.getDefault();
}
