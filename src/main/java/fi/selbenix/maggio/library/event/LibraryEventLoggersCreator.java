/*
 * Assembles the list of analytics event loggers for the library. createLoggers reads optional
 * global attributes from legacy preferences, builds the HTTP logger first and publishes it to the
 * analytics context provider and the callback, then appends loggers named by class in two
 * string-array resources and finally the external loggers listed in the HTTP configuration. Each
 * logger is given the same global attributes, and a logger whose creation throws is logged and
 * skipped so the others still load.
 */
package fi.selbenix.maggio.library.event;

import android.content.Context;

import fi.selbenix.chartbeat.ChartbeatEventLogger;
import fi.selbenix.common.Log;
import fi.selbenix.common.analytics.LibraryEventLogger;
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration;
import fi.selbenix.common.analytics.http.HttpEventLogger;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.playservices.AppSetInfo;
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.firebaseanalytics.FirebaseAnalyticsEventLogger;
import fi.selbenix.maggio.library.Dependencies;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.parsely.ParselyEventLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class LibraryEventLoggersCreator {
    /**
     * Loads loggers named in the additional-loggers array; it runs after the defaults, so these
     * follow them in the list.
     */
    private final static void addAdditionalLoggers(Context context, List<LibraryEventLogger> list, JSONObject globalAttributes) {
        addLoggers(context, list, R.array.m_config_additional_event_loggers, globalAttributes);
    }

    private final static void addDefaultLoggers(Context context, List<LibraryEventLogger> list, JSONObject globalAttributes) {
        addLoggers(context, list, R.array.m_config_default_event_loggers, globalAttributes);
    }

    /**
     * Creates the Parsely, Firebase or Chartbeat logger for each matching key of the
     * configuration's external map, only when Dependencies reports that library present; a null
     * configuration or external map adds nothing, and the values under each key are not read here.
     */
    private final static void addExternalLoggers(Context context, List<LibraryEventLogger> list, JSONObject globalAttributes, HttpAnalyticsConfiguration httpAnalyticsConfiguration, Function0 privacyPolicyConsentProvider) {
        FirebaseAnalyticsEventLogger firebaseAnalyticsEventLogger;
        ParselyEventLogger parselyEventLogger;
        ChartbeatEventLogger chartbeatEventLogger;

        Map<String, Map<String, Object>> external;

        if (httpAnalyticsConfiguration != null && (external = httpAnalyticsConfiguration.getExternal()) != null) {
            for (String name : external.keySet()) {
                // The key's hash only selects a case; equals confirms the name, so unknown keys,
                // and any colliding key, add no logger.
                switch (name.hashCode()) {
                    case -792967296:
                        if (name.equals("parsely")) {
                            try {
                                if (Dependencies.INSTANCE.getHasParsely()) {
                                    parselyEventLogger = ParselyEventLogger.Companion.create(context, httpAnalyticsConfiguration);
                                    // create may return null, which is logged and adds nothing
                                    // instead of failing the loop.
                                    if (parselyEventLogger != null) {
                                        parselyEventLogger.onCreate(context);
                                        parselyEventLogger.setGlobalAttributes(globalAttributes);
                                        list.add(parselyEventLogger);
                                    } else {
                                        Log.error("ParselyEventLogger.create couldn't create an instance");
                                    }
                                }
                            } catch (Exception e) {
                                Log.error("Unable to create ParselyEventLogger: " + e.getLocalizedMessage());
                            }
                        }
                        break;
                    case -563351033:
                        if (name.equals("firebase")) {
                            try {
                                if (Dependencies.INSTANCE.getHasFirebaseAnalytics()) {
                                    // The consent provider is invoked now, so Firebase is built
                                    // with the consent object current at creation; any exception
                                    // from create or setup is caught and only this logger is
                                    // skipped.
                                    firebaseAnalyticsEventLogger = FirebaseAnalyticsEventLogger.Companion.create(context, httpAnalyticsConfiguration, (PrivacyPolicyConsentInterface) privacyPolicyConsentProvider.invoke());
                                    firebaseAnalyticsEventLogger.onCreate(context);
                                    firebaseAnalyticsEventLogger.setGlobalAttributes(globalAttributes);
                                    list.add(firebaseAnalyticsEventLogger);
                                }
                            } catch (Exception e) {
                                Log.error("Unable to create FirebaseAnalyticsEventLogger: " + e.getLocalizedMessage());
                            }
                        }
                        break;
                    case 1581698196:
                        if (name.equals("chartbeat")) {
                            try {
                                if (Dependencies.INSTANCE.getHasChartbeat()) {
                                    chartbeatEventLogger = ChartbeatEventLogger.Companion.create(context, httpAnalyticsConfiguration);
                                    if (chartbeatEventLogger != null) {
                                        chartbeatEventLogger.onCreate(context);
                                        chartbeatEventLogger.setGlobalAttributes(globalAttributes);
                                        list.add(chartbeatEventLogger);
                                    } else {
                                        Log.error("ChartbeatEventLogger.create couldn't create an instance");
                                    }
                                }
                            } catch (Exception e) {
                                Log.error("Unable to create ChartbeatEventLogger: " + e.getLocalizedMessage());
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Turns each class name in the given string array resource into a logger via reflection; an
     * exception for one name is logged and that name skipped, and a null result is dropped, so
     * later names are still tried.
     */
    private final static void addLoggers(Context context, List<LibraryEventLogger> list, int arrayResId, JSONObject globalAttributes) {
        String[] stringArray = context.getResources().getStringArray(arrayResId);
        for (String className : stringArray) {
            try {
                LibraryEventLogger initializeEventLogger = LibraryEventLoggerCreator.initializeEventLogger(context, Class.forName(className), globalAttributes);
                if (initializeEventLogger != null) {
                    list.add(initializeEventLogger);
                }
            } catch (Exception e) {
                Log.error(e);
            }
        }
    }

    /**
     * Builds the HTTP logger with the stored push instance token, or "unknown" when none is saved,
     * and the app-set identifier when appSetInfo is given, else null.
     */
    private final static HttpEventLogger createHttpEventLogger(Context context, AppSetInfo appSetInfo, JSONObject globalAttributes, HttpAnalyticsConfiguration httpAnalyticsConfiguration, IUrlDownloadQueue downloadQueue, String userAgent, Function0 privacyPolicyConsentProvider) {
        String identifier;

        String string = AndroidVersionUtils.legacyPreferences(context).getString("push_instance_token", "unknown");
        if (appSetInfo != null) {
            identifier = appSetInfo.getIdentifier();
        } else {
            identifier = null;
        }
        // Consent is handed over as a lambda rather than a value, so reading it is deferred to
        // whenever the logger calls the lambda.
        HttpEventLogger httpEventLogger = new HttpEventLogger(httpAnalyticsConfiguration, identifier, downloadQueue, userAgent, () -> privacyPolicyConsentFrom(privacyPolicyConsentProvider), string);
        httpEventLogger.onCreate(context);
        httpEventLogger.setGlobalAttributes(globalAttributes);
        return httpEventLogger;
    }

    /**
     * Unwraps the provider's result as the consent interface; the cast fails with
     * ClassCastException if the provider returns another type.
     */
    private final static PrivacyPolicyConsentInterface privacyPolicyConsentFrom(Function0 function0) {
        Intrinsics.checkNotNullParameter(function0, "$tmp0");
        return (PrivacyPolicyConsentInterface)function0.invoke();
    }

    /**
     * configuration and info may be null: a null info gives the HTTP logger no identifier, and a
     * null configuration still builds it but adds no external loggers.
     */
    public final static List<LibraryEventLogger> createLoggers(Context context, AppSetInfo info, HttpAnalyticsConfiguration configuration, IUrlDownloadQueue downloadQueue, String userAgent, Function0 privacyPolicyConsentProvider, Function1 analyticsContextProviderCallback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(downloadQueue, "downloadQueue");
        Intrinsics.checkNotNullParameter(userAgent, "userAgent");
        Intrinsics.checkNotNullParameter(privacyPolicyConsentProvider, "privacyPolicyConsentProvider");
        Intrinsics.checkNotNullParameter(analyticsContextProviderCallback, "analyticsContextProviderCallback");
        ArrayList arrayList = new ArrayList();
        // Parsed once and shared by every logger below, so all of them see the same attributes
        // object, possibly null.
        JSONObject extraGlobalAttributes = getExtraGlobalAttributes(context);
        HttpEventLogger createHttpEventLogger = createHttpEventLogger(context, info, extraGlobalAttributes, configuration, downloadQueue, userAgent, privacyPolicyConsentProvider);
        if (createHttpEventLogger != null) {
            arrayList.add(createHttpEventLogger);
            analyticsContextProviderCallback.invoke(createHttpEventLogger);
        }
        // The provider is set outside the null check, so it receives whatever
        // createHttpEventLogger returned.
        Provider.INSTANCE.getAnalyticsContextProvider().set(createHttpEventLogger);
        addDefaultLoggers(context, arrayList, extraGlobalAttributes);
        addAdditionalLoggers(context, arrayList, extraGlobalAttributes);
        addExternalLoggers(context, arrayList, extraGlobalAttributes, configuration, privacyPolicyConsentProvider);
        return arrayList;
    }

    /**
     * Returns the JSON object stored under global_attributes, or null when the key is missing or
     * the stored text is not valid JSON; for example a stored {"brand":"x"} yields a one-key
     * object.
     */
    private final static JSONObject getExtraGlobalAttributes(Context context) {
        String string;
        JSONObject attributes = null;
        try {
            string = AndroidVersionUtils.legacyPreferences(context).getString("global_attributes", null);
            if (string == null) {
                return null;
            }
            return new JSONObject(string);
        } catch (Exception e) {
            return attributes;
        }
    }
}
