package fi.selbenix.common.reducerstore;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function2;

public final class Reducer<Value, Action> {
    private final Function2<Value, Action, Value> run;

    /**
     * The cast only drops the variance. A function that takes supertypes and returns a subtype of
     * Value fits Function2<Value, Action, Value>.
     */
    @SuppressWarnings("unchecked")
    public Reducer(Function2<? super Value, ? super Action, ? extends Value> run) {
        Intrinsics.checkNotNullParameter(run, "run");
        this.run = (Function2<Value, Action, Value>) run;
    }

    public final Function2<Value, Action, Value> getRun() {
        return this.run;
    }
}
