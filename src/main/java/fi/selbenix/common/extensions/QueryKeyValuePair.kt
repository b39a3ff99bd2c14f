/*
 * Holds one query parameter as a key and an optional value.
 */
package fi.selbenix.common.extensions

data class QueryKeyValuePair(val key: String, val value: String?)
