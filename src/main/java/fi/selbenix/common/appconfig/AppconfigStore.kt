package fi.selbenix.common.appconfig

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.editAndApply
import fi.selbenix.common.rx.CurrentValueObservable
import io.reactivex.subjects.BehaviorSubject

/**
 *  A class for loading and holding on to Appconfig.
 *  It's [appconfigListener] is a [CurrentValueObservable] based on a
 *  [BehaviorSubject] and therefore only emits the most recent value
 *  to each new subscriber in the time frame of one subscription.
 *  Type parameter T is for the type of Appconfig class used
 *  .e.g libraries may have their own appconfig class extending SdkConfig.
 * @param configClass - Class type of our app config
 * @param preferences - Preferences to store our app config
 * based on json string
 * @param nestedConfigKey is used by the custom Gson Deserializer to extract the app config data from an inner json
 */
public class AppconfigStore<T : SdkConfig>(
    private val configClass: Class<out T>,
    private val preferences: SharedPreferences,
    private val nestedConfigKey: String? = null,
) {
    /**
     * Must stay declared above appconfig: that initializer calls parseAppconfig during
     * construction, and the lazy delegate has to exist by then.
     */
    private val gson: Gson by lazy {
        GsonProvider.defaultGson
                    .newBuilder()
                    .registerTypeAdapter(
                        configClass,
                        SdkConfigDeserializer(configClass = configClass, nestedConfigKey = nestedConfigKey),
                    )
                    .create()
    }

    private val appconfigListenerSubject: BehaviorSubject<T> = BehaviorSubject.create()
    public val appconfigListener: CurrentValueObservable<T> = CurrentValueObservable(appconfigListenerSubject)

    /**
     * Read before appconfig below, which parses this stored string.
     */
    public var appconfigJsonString: String? = preferences.getString(RICHIE_APP_CONFIG_KEY, null)
        private set

    public var appconfig: T? = parseAppconfig(appconfigJsonString)
        private set

    /**
     * Emits only if the stored config parsed, so with nothing stored subscribers receive nothing
     * until setAppConfig succeeds.
     */
    init { updateSubject(appconfig) }

    /**
     * Parses a json string to the class (T) provided after the instantiation of the class.
     * Returns null if the json string is malformed.
     */
    private fun parseAppconfig(jsonString: String?): T? {
        return try {
            // Gson returns null for a null string, so a missing stored config gives null without
            // reaching the catch.
            gson.fromJson(jsonString, configClass)
        } catch (e: Exception) {
            Log.error(e)
            return null
        }
    }

    /**
     * Emits the new [appconfig] to the [appconfigListener].
     * In the event of a null [appconfig] this is a no-op.
     */
    private fun updateSubject(appconfig: T?) = appconfig?.let(appconfigListenerSubject::onNext)

    /**
     * Parses the [json] string to [appconfig].
     * Saves the [json] string in [preferences].
     * Updates the [appconfigListenerSubject].
     * Returns `false` if the [json] is malformed.
     */
    public fun setAppConfig(json: String): Boolean =
        parseAppconfig(json)?.let { newAppconfig ->
            preferences.editAndApply {
                // Reached only after a successful parse, so malformed json never overwrites the
                // stored config.
                putString(RICHIE_APP_CONFIG_KEY, json)
            }

            appconfig = newAppconfig
            appconfigJsonString = json

            // Emitted after both fields are updated, so a subscriber reading appconfig or
            // appconfigJsonString sees the new values.
            updateSubject(newAppconfig)
            true
        } ?: false
}

private const val RICHIE_APP_CONFIG_KEY = "richieappconfig"
