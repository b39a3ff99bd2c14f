/*
 * Handles every list command in one reduce function that works on a copy of the incoming state and
 * returns the next state together with at most one deferred effect. Add and Delete first record a
 * UUID-tagged pending operation, then build a request. The network call only starts when the
 * caller runs the effect, and its callbacks feed follow-up commands (SaveAdded, RemoveDelete,
 * RemoveOperation, Cache, UpdateWithItems) back through the supplied command function. Failures go
 * out through the shared error subject, so the effect callbacks and reduce both report through the
 * same stream.
 */
package fi.selbenix.maggio.library.bookshelflist

import fi.selbenix.common.Log
import fi.selbenix.common.reducerstore.Effect
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.subjects.PublishSubject
import java.util.UUID

/**
 * A reducer for the list APIs.
 *
 * In addition to modifying internal members via new elements, the reducer has two kinds of outside sources:
 *
 * 1) Effects, which are responses from the networking layer or the cache that are sent via the `command` consumer.
 * 2) The reducer may send a Failure via its [PublishSubject] errorPublisher so any errors must be observed somewhere.
 *
 * The reducer may only ever have [maxOperations] Adds/Deletes requests pending at any given time. Any successive requests will be instead sent out via [errors].
 *
 * In the event of an error, the reducer will remove any offending Add/Delete operation from the pending operations and emit any errors via [errors].
 *
 * With a .Cache request, the reducer will store the given data in the [ListAPICache].
 */
class ListAPIReducer(
   private val listId: String,
   private val maxOperations: Int,
   private val networking: ListAPINetworking,
   private val scheduler: Scheduler = UiScheduler.scheduler,
   private val uuidSource: () -> UUID,
   private val cache: ListAPICache,
   private val bookshelfListParser: ListAPIParser
) {
    /**
     * A PublishSubject buffers nothing, so a failure emitted before anyone subscribes to errors is
     * lost.
     */
    private val errorPublisher: PublishSubject<Failure> = PublishSubject.create()

    /**
     * Exposed as a plain Observable so callers can observe failures but cannot push their own.
     */
    val errors: Observable<Failure> = errorPublisher

    /**
     * Each returned Effect is given a command callback; the commands it sends are expected to come
     * back into reduce as later actions. A command matching no branch ends at the throw at the
     * bottom.
     */
    fun reduce(
        oldState: ListAPIState,
        action: ListAPICommand
    ): Pair<ListAPIState, List<Effect<ListAPICommand>>> {
        // Make a defensive copy here so we don't mutate anything in original.
        val internalState = ListAPIState(oldState.items.toMutableSet(), oldState.operations.toMutableList())

        // nextState is the same object as internalState, so every branch mutates only the copy,
        // never oldState.
        val nextState = internalState
        // Branches that start no asynchronous work return this empty list.
        val nextEffect = listOf<Effect<ListAPICommand>>()

        // With maxOperations = 3 and three operations already pending, a fourth Add emits
        // TooManyOperations and returns the state unchanged with no effect.
        if (action is ListAPICommand.Add) {
            val itemId = action.itemId
            val addOp = Operation.Add(listId, itemId, emptyMap())

            // Hit operations limit, emit error.
            if (nextState.operations.size >= maxOperations) {
                errorPublisher.onNext(Failure.TooManyOperations(addOp))
                return Pair(nextState, nextEffect)
            }

            // The UUID lets the later RemoveOperation find this exact entry even when several
            // operations target the same item.
            val uuid = uuidSource()
            val operation = IdentifiableOperation(addOp, uuid)
            // The operation is recorded before the request is built, so the catch below must take
            // it out again.
            nextState.operations.add(operation)

            try {
                // Building the request synchronously means a failure here is caught before any
                // effect exists.
                val addRequest = networking.makeAddRequest(addOp)
                // On success, SaveAdded runs before RemoveOperation, so the item is already in
                // items when its pending entry disappears.
                val nextEffect = Effect<ListAPICommand> { command ->
                    networking
                        .add(addOp, addRequest)
                        .observeOn(scheduler)
                        .subscribeBy(
                            onError = { error ->
                                // Remove, Errored
                                command(ListAPICommand.RemoveOperation(uuid))

                                val failure = error as? Failure
                                errorPublisher.onNext(failure ?: Failure.Unknown(addOp, error))
                            },
                            onSuccess = {
                                // Keep state, Succeeded.
                                command(ListAPICommand.SaveAdded(itemId))
                                command(ListAPICommand.RemoveOperation(uuid))
                            }
                        )
                }
                return Pair(nextState, listOf(nextEffect))
            } catch (e: Exception) {
                // Missing authentication clears the cache and reports AuthenticationRequired. Any
                // other exception is only logged, and no Failure reaches errors.
                if (e is AuthenticationNotFoundException) {
                    cache.delete()
                    errorPublisher.onNext(Failure.AuthenticationRequired(addOp))
                } else {
                    Log.warn("Error creating operation for add: ${e.message}")
                }
                // Dropping the entry keeps a request that was never sent from counting toward
                // maxOperations.
                nextState.operations.remove(operation)
                return Pair(nextState, nextEffect)
            }
        }

        if (action is ListAPICommand.RemoveOperation) {
            // Every entry with a matching id is removed. An unknown id leaves the list unchanged.
            nextState.operations.removeAll { it.id == action.operationId }
            return Pair(nextState, nextEffect)
        }

        if (action is ListAPICommand.SaveAdded) {
            // items is a set, so whether a repeat SaveAdded adds a second entry depends on
            // ListAPIItem equality.
            val item = ListAPIItem(action.itemId)
            nextState.items.add(item)
            return Pair(nextState, nextEffect)
        }

        // This mirrors Add, but the item leaves items only after the server succeeds, through
        // RemoveDelete.
        if (action is ListAPICommand.Delete) {
            val itemId = action.itemId
            val deleteOp = Operation.Delete(listId, itemId)

            // Hit operations limit, emit error.
            if (nextState.operations.size >= maxOperations) {
                errorPublisher.onNext(Failure.TooManyOperations(deleteOp))
                return Pair(nextState, nextEffect)
            }

            val uuid = uuidSource()
            val operation = IdentifiableOperation(deleteOp, uuid)
            nextState.operations.add(operation)

            try {
                val deleteRequest = networking.makeDeleteRequest(deleteOp)
                val nextEffect = Effect<ListAPICommand> { command ->
                    networking
                        .delete(deleteOp, deleteRequest)
                        .observeOn(scheduler)
                        .subscribeBy(
                            onError = { error ->
                                // Remove, Errored
                                command(ListAPICommand.RemoveOperation(uuid))

                                val failure = error as? Failure
                                errorPublisher.onNext(failure ?: Failure.Unknown(deleteOp, error))
                            },
                            onSuccess = {
                                // Keep state, Succeeded.
                                command(ListAPICommand.RemoveDelete(itemId))
                                command(ListAPICommand.RemoveOperation(uuid))
                            }
                        )
                }
                return Pair(nextState, listOf(nextEffect))
            } catch (e: Exception) {
                // Unlike Add, every exception here, authentication included, is only logged.
                Log.warn("Error creating operation for delete: ${e.message}")
                nextState.operations.remove(operation)
                return Pair(nextState, nextEffect)
            }
        }

        if (action is ListAPICommand.RemoveDelete) {
            val item = ListAPIItem(action.itemId)
            // A fresh ListAPIItem is used as the key, so removal relies on equality with the
            // stored instance.
            nextState.items.remove(item)
            return Pair(nextState, nextEffect)
        }

        // StartUpdate is compared with == rather than is, since it carries no data.
        if (action == ListAPICommand.StartUpdate) {
            try {
                val getRequest = networking.makeGetAllRequest()
                // On success the raw response is cached first, then items is replaced. Pending
                // operations are never touched. On error only a failure is emitted.
                val nextEffect = Effect<ListAPICommand> { command ->
                    networking
                        .getAll(getRequest)
                        .observeOn(scheduler)
                        .subscribeBy(
                            onError = { error ->
                                // Keep state, Errored
                                val failure = error as? Failure
                                errorPublisher.onNext(failure ?: Failure.Unknown(Operation.GetAll, error))
                            },
                            onSuccess = { data ->
                                // Cache the response. Update State.
                                command(ListAPICommand.Cache(data.rawData))
                                val items =
                                    data.listAPIData.mapToItem(listId).toSet()
                                command(ListAPICommand.UpdateWithItems(items = items))
                            }
                        )
                }
                return Pair(nextState, listOf(nextEffect))
            } catch (e: Exception) {
                Log.warn("Error creating operation for get all: ${e.message}")

                // Without authentication, both the cache and the whole state (items and pending
                // operations) are wiped.
                if (e is AuthenticationNotFoundException) {
                    cache.delete()
                    nextState.items.clear()
                    nextState.operations.clear()
                }

                return Pair(nextState, nextEffect)
            }
        }

        if (action is ListAPICommand.UpdateWithItems) {
            // This is a full replacement: items missing from the new set are dropped, not merged.
            nextState.items = action.items.toMutableSet()
            return Pair(nextState, nextEffect)
        }

        if (action is ListAPICommand.Cache) {
            // The write happens synchronously inside reduce, and the state is returned unchanged.
            cache.cache(action.data)
            return Pair(nextState, nextEffect)
        }

        if (action is ListAPICommand.ReadCache) {
            try {
                // The cache read runs only when the effect runs. Its data is parsed with the same
                // mapToItem(listId) path as a network response before being applied through
                // UpdateWithItems.
                val nextEffect = Effect<ListAPICommand> { command ->
                    cache
                        .read()
                        .observeOn(scheduler)
                        .subscribeBy(
                            onSuccess = { rawData ->
                                val data = bookshelfListParser.parse(rawData)
                                val items = data.mapToItem(listId).toSet()
                                command(ListAPICommand.UpdateWithItems(items = items))
                            }
                        )
                }
                return Pair(nextState, listOf(nextEffect))
            } catch (e: Exception) {
                Log.warn("Error reading cache: ${e.message}")
                return Pair(nextState, nextEffect)
            }
        }

        // Reaching here means no branch above handled the action type.
        throw IllegalStateException("Unhandled command: $action")
    }
}
