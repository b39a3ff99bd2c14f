/*
 * Wraps a Context so that resources and strings resolve in a chosen locale, and reports that
 * locale. The constructor builds a configuration context when a locale is given, or else keeps the
 * original context. Every getter then reads from the stored context.
 */
package fi.selbenix.editions.internal.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import fi.selbenix.common.Log;

import java.util.Arrays;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

@SuppressLint({"AppBundleLocaleChanges"})
public final class LocaleContext {
    private final Context context;
    private final Locale locale;

    public LocaleContext(Context context, Locale locale) {
        Context localizedContext;
        Intrinsics.checkNotNullParameter(context, "context");
        if (locale != null) {
            // A new Configuration leaves all other settings undefined, so the derived context
            // overrides only the locale and keeps the rest from the base context.
            Configuration configuration = new Configuration();
            configuration.setLocale(locale);
            localizedContext = context.createConfigurationContext(configuration);
            Intrinsics.checkNotNullExpressionValue(localizedContext, "createConfigurationContext(...)");
        } else {
            Log.debug("Operating system too old or no locale given, using Context that was used for configuration.");
            localizedContext = context;
        }
        this.context = localizedContext;
        // With no locale, getLocale reports Locale.ROOT, even though strings then come from the
        // base context's own locale.
        if (locale == null) {
            locale = Locale.ROOT;
            Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
        }
        this.locale = locale;
    }

    public final Resources getResources() {
        Resources resources = this.context.getResources();
        Intrinsics.checkNotNullExpressionValue(resources, "getResources(...)");
        return resources;
    }

    public final String getString(int resId) {
        String string = this.context.getString(resId);
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        return string;
    }

    public final Locale getLocale() {
        return this.locale;
    }

    public final String getString(int resId, Object... formatArgs) {
        Intrinsics.checkNotNullParameter(formatArgs, "formatArgs");
        // Formatting goes through the localized context's resources, so the format string comes
        // from the chosen locale and is formatted with that configuration's locale.
        String string = this.context.getString(resId, Arrays.copyOf(formatArgs, formatArgs.length));
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        return string;
    }
}
