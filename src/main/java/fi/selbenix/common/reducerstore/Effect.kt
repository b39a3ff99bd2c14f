package fi.selbenix.common.reducerstore

/**
 * Work that a reducer asks for besides the new value, e.g. a network request. It runs after the
 * store has taken the new value, and may send further actions to the store through command.
 */
class Effect<Action>(val run: (command: (Action) -> Unit) -> Unit)
