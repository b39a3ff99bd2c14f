/*
 * Hands out the fixed, ordered list of content variants this reader supports.
 */
package fi.selbenix.maggio.reader.model;

import android.content.Context;

/**
 * The edition content variants this reader can show, the preferred first; the server picks the
 * package variant from them.
 */
public final class VariantConfigurator {
    private static final String[] SUPPORTED_VARIANTS = {"m2021", "m2017"};

    private VariantConfigurator() {
    }

    public static String[] buildPrioritizedSupportedVariantsList(Context context) {
        // Returns a copy, so a caller can change its array without altering the shared list.
        return SUPPORTED_VARIANTS.clone();
    }
}
