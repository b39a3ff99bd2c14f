/*
 * Pairs stopping the work with asking whether it was stopped.
 */
package fi.selbenix.common.interfaces;

/**
 * Work that can be stopped before it is done.
 */
public interface Cancelable {
    void cancel();

    boolean isCanceled();
}
