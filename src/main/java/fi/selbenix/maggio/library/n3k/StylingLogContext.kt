/*
 * Merges the maps in list order into one LinkedHashMap, so a repeated key keeps its first position
 * but takes the last value.
 */
package fi.selbenix.maggio.library.n3k

/** The log context stack as one map; a later entry replaces an earlier one with the same key. */
internal fun flatten(context: List<Map<String, Any>>): Map<String, Any> {
    val result = LinkedHashMap<String, Any>()
    context.forEach { result.putAll(it) }
    return result
}
