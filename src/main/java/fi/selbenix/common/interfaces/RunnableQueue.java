/*
 * A Java single-method interface, so Kotlin can build one from a lambda.
 */
package fi.selbenix.common.interfaces;

/**
 * Runs posted work later, one piece at a time, in the order posted.
 */
public interface RunnableQueue {
    void post(Runnable runnable);
}
