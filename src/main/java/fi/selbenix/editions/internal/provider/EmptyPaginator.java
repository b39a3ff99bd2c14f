package fi.selbenix.editions.internal.provider;

import fi.selbenix.editions.Page;
import fi.selbenix.editions.Paginator;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Result;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function1;

/**
 * Answers each next() call straight away, with a successful Page holding an empty list. It can be
 * called any number of times.
 */
public final class EmptyPaginator implements Paginator {
    @Override // fi.selbenix.editions.Paginator
    public void next(Function1 callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");
        callback.invoke(new Result(new Page(false, EmptyList.INSTANCE)));
    }
}
