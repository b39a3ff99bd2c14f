/*
 * Turns an optional tab group name into the key for its swiper state, with a fixed fallback for
 * tabs outside any group.
 */
package fi.selbenix.maggio.library.model

/** The group id of the tabs that are in no tab group (an app config without groups). */
private const val DEFAULT_GROUP_ID = "_default_"

/**
 * The id under which a tab group's swiper state is kept: the group's name, or the shared default
 * id when the tabs are in no group.
 */
fun groupIdOrDefault(groupName: String?): String = groupName ?: DEFAULT_GROUP_ID

/**
 * Renamed because this extension and the top-level function would otherwise both compile to
 * groupIdOrDefault(String).
 */
@JvmName("groupIdOrDefaultOf")
fun String?.groupIdOrDefault(): String = groupIdOrDefault(this)
