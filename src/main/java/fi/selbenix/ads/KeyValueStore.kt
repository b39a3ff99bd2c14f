/*
 * Wraps one SharedPreferences file per name, giving string get, set, remove and a list of keys.
 */
package fi.selbenix.ads

import android.content.Context
import android.content.SharedPreferences

/**
 * String values that web content keeps across launches (the MRAID bridge's storage calls). Each
 * name is its own preferences file, so stores with different names never share keys.
 */
class KeyValueStore(context: Context, name: String) {
    /**
     * A store named "ads" uses the file "richie-kvs-ads".
     */
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences("richie-kvs-$name", Context.MODE_PRIVATE)

    fun get(key: String): String? = preferences.getString(key, null)

    /** A null value removes the key. */
    fun set(key: String, value: String?) {
        val editor = preferences.edit()
        if (value == null) editor.remove(key) else editor.putString(key, value)
        // apply writes to disk in the background, while a get right after already sees the new
        // value.
        editor.apply()
    }

    fun remove(key: String) = set(key, null)

    /**
     * Every key in this store's file, whatever its value type.
     */
    fun keys(): Set<String> = preferences.all.keys
}
