/*
 * Immutable analytics event. Each added attribute yields a new Event with a fresh LinkedHashMap,
 * so attributes keep insertion order and earlier copies never change; all copies share one weak
 * activity reference.
 */
package fi.selbenix.common.analytics

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * An analytics event: a name and attributes. Events are immutable; withAttribute returns a copy.
 * The activity, when one is given, is the screen the event happened on (held weakly).
 */
class Event private constructor(
    val name: String,
    val attributes: Map<String, Any?>,
    private val activityReference: WeakReference<Activity>?,
) {
    /**
     * Null when no activity was given or the activity has since been garbage collected.
     */
    val activity: Activity?
        get() = activityReference?.get()

    /** A null value is kept as an attribute without a value. */
    fun withAttribute(key: String, value: Any?): Event =
        Event(name, LinkedHashMap(attributes).apply { put(key, value) }, activityReference)

    /** Attributes already on the event win over the added ones. */
    fun withAttributesIfAbsent(added: Map<String, Any?>): Event {
        // An empty map returns this same instance rather than a copy.
        if (added.isEmpty()) return this
        // The added map is the base and the event's own attributes overwrite it: {a=1} plus added
        // {a=2, b=3} gives {a=1, b=3}, in the order a, b.
        val merged = LinkedHashMap(added)
        merged.putAll(attributes)
        return Event(name, merged, activityReference)
    }

    override fun toString(): String = "Event(name=$name, attributes=$attributes)"

    companion object {
        @JvmStatic
        @JvmOverloads
        fun create(name: String, activity: Activity? = null): Event =
            Event(name, linkedMapOf(), activity?.let { WeakReference(it) })
    }
}
