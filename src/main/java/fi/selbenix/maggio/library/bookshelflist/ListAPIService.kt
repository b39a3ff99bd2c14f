/*
 * Wraps a ListAPIReducer in a ReducerStore that starts from an empty ListAPIState. The public
 * methods only send commands, and callers read the state or subscribe to events. Construction
 * queues a cache read first.
 */
package fi.selbenix.maggio.library.bookshelflist

import android.os.Looper
import fi.selbenix.common.reducerstore.Reducer
import fi.selbenix.common.reducerstore.ReducerStore
import fi.selbenix.common.reducerstore.StoreValueChange
import fi.selbenix.common.rx.UiScheduler
import io.reactivex.Observable
import io.reactivex.Scheduler
import java.util.UUID

class ListAPIService(
  listId: String,
  pageSize: Int,
  networking: ListAPINetworking,
  bookshelfListParser: ListAPIParser,
  cache: ListAPICache,
  uuidSource: () -> UUID = { UUID.randomUUID() },
  looper: Looper? = Looper.getMainLooper(),
  scheduler: Scheduler = UiScheduler.scheduler
) {
  private val reducer = ListAPIReducer(listId, pageSize, networking, scheduler, uuidSource, cache, bookshelfListParser)
  private val store = ReducerStore<ListAPIState, ListAPICommand>(ListAPIState(), Reducer(reducer::reduce), looper)
  // Equal old and new states are filtered out, so StateUpdate fires only on real changes; reducer
  // errors become ServiceFailure.
  val events = Observable.merge<Event>(
    reducer.errors.map { Event.ServiceFailure(it!!) },
    store.valueObservable.filter { (old, new) -> old != new }.map { (old, new) -> Event.StateUpdate(old, new) }
  )

  fun getState(): ListAPIState {
    return store.currentValue
  }

  // Must stay below the store property, because properties and init blocks run in declaration
  // order.
  init {
    store.send(ListAPICommand.ReadCache)
  }

  fun update() {
    store.send(ListAPICommand.StartUpdate)
  }

  fun add(itemId: String) {
    store.send(ListAPICommand.Add(itemId))
  }

  fun delete(itemId: String) {
    store.send(ListAPICommand.Delete(itemId))
  }
}
