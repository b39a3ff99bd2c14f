/*
 * Lists the thirteen operators an expression operation can apply: arithmetic, comparison, logical
 * AND and OR, and NIL_COALESCE.
 */
package fi.selbenix.common.appconfig.n3k;

import kotlin.ResultKt;
import kotlin.enums.EnumEntries;

public enum ExpressionOperator {
    ADDITION,
    SUBTRACTION,
    MULTIPLICATION,
    DIVISION,
    EQUALS,
    NOT_EQUALS,
    LT,
    GT,
    LTE,
    GTE,
    AND,
    OR,
    NIL_COALESCE;

    private static final /* synthetic */ EnumEntries $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
