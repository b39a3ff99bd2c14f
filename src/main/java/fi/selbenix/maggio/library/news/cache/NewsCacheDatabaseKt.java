package fi.selbenix.maggio.library.news.cache;

import fi.selbenix.common.Log;
import fi.selbenix.richiesqlite3.database.sqlite.SQLiteDatabase;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;

public final class NewsCacheDatabaseKt {
    /**
     * setTransactionSuccessful runs only if transaction returns normally. An Exception is logged
     * and swallowed, and endTransaction then rolls back. Errors still propagate after the
     * rollback.
     */
    public static final void withTransaction(SQLiteDatabase database, Function0 transaction) {
        Intrinsics.checkNotNullParameter(database, "<this>");
        Intrinsics.checkNotNullParameter(transaction, "transaction");
        database.beginTransaction();
        try {
            transaction.invoke();
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Log.error(e);
        } finally {
            database.endTransaction();
        }
    }
}
