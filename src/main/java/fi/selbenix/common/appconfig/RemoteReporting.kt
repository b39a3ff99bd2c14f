/*
 * Decides whether a reporting event is enabled or disabled by configured rules. The top-level
 * action first checks the event's service against services, where "*" admits any service, then
 * returns the first non-null result of filterRules in order. A rule answers only when its matcher
 * matches, preferring the first nested rule that answers and otherwise giving its own action. Null
 * means no rule applied.
 */
package fi.selbenix.common.appconfig

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.safeUncheckedCast

data class RemoteReporting(
    @SerializedName("services") val services: Collection<String>,
    @SerializedName("filter_rules")
    @JsonAdapter(RuleDeserializer::class)
    val filterRules: List<Rule>,
) {
    data class Rule(
        val action: Action,
        val matcher: Matcher,
        val filterRules: List<Rule> = emptyList(),
    ) {
        fun action(event: RemoteReportingEvent): Action? {
            when (val match = matcher.matches(event)) {
                false -> return null
                true -> {
                    for (rule in filterRules) {
                        // Nested rules are tried depth-first. For example, an All rule with Enable
                        // holding a MessagePrefix rule with Disable returns Disable for prefixed
                        // messages and Enable for all others.
                        rule.action(event)
                            ?.let { return@action it }
                    }
                    return action
                }
            }
        }
    }

    sealed class Action {
        object Disable : Action()
        object Enable : Action()
    }

    sealed class Matcher {
        object None : Matcher()
        object All : Matcher()
        data class MessagePrefix(val messagePrefix: String) : Matcher()
        data class ContextKey(val key: String) : Matcher()
        data class ContextKeyValue(val key: String, val value: String) : Matcher()

        fun matches(event: RemoteReportingEvent): Boolean =
            when (this) {
                None -> false
                All -> true
                is ContextKey ->
                    event.context?.safeUncheckedCast<Map<String, Any>>()?.containsKey(key) ?: false
                is ContextKeyValue -> {
                    // A null context or a null cast result gives false; otherwise the key must be
                    // present and its value must equal value.
                    when (val map = event.context?.safeUncheckedCast<Map<String, Any>>()) {
                        null -> false
                        else -> map.containsKey(key) && (map[key] == value)
                    }
                }
                is MessagePrefix -> {
                    event.message.startsWith(messagePrefix)
                }
            }
    }

    fun action(event: RemoteReportingEvent): Action? {
        if (
            services.contains("*") ||
            services.contains(event.service)
        ) {
            return filterRules.firstNotNullOfOrNull { it.action(event) }
        }
        return null
    }
}
