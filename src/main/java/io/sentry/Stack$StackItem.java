/*
 * Holds one entry of the Stack deque: the client and scope it uses, plus options; the client and
 * options must be non-null.
 */
package io.sentry;

import kotlin.TuplesKt;

public final class Stack$StackItem
{
    public volatile SentryClient client;
    public volatile Scope scope;
    public final SentryOptions options;
    
    /**
     * Copies an entry for a cloned Stack: options and client are shared, and the scope is rebuilt
     * through Scope's copy constructor.
     */
    public Stack$StackItem(final Stack$StackItem item) {
        this.options = item.options;
        this.client = item.client;
        this.scope = new Scope(item.scope);
    }
    
    public Stack$StackItem(final SentryOptions sentryOptions, final SentryClient sentryClient, final Scope scope) {
        TuplesKt.requireNonNull(sentryClient, "ISentryClient is required.");
        this.client = sentryClient;
        this.scope = scope;
        TuplesKt.requireNonNull(sentryOptions, "Options is required");
        this.options = sentryOptions;
    }
}
