package fi.selbenix.common.reducerstore

/**
 * The store's value before and after one action.
 */
data class StoreValueChange<Value>(val old: Value, val new: Value)
