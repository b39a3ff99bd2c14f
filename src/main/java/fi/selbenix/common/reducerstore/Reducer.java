package fi.selbenix.common.reducerstore;

import java.util.List;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function2;

public final class Reducer<Value, Action> {
    private final Function2<Value, Action, Pair<Value, List<Effect<Action>>>> run;

    /**
     * The cast only drops the variance. A function that takes supertypes and returns a subtype of
     * the result fits Function2<Value, Action, Pair<Value, List<Effect<Action>>>>.
     */
    @SuppressWarnings("unchecked")
    public Reducer(Function2<? super Value, ? super Action, ? extends Pair<Value, List<Effect<Action>>>> run) {
        Intrinsics.checkNotNullParameter(run, "run");
        this.run = (Function2<Value, Action, Pair<Value, List<Effect<Action>>>>) run;
    }

    public final Function2<Value, Action, Pair<Value, List<Effect<Action>>>> getRun() {
        return this.run;
    }
}
