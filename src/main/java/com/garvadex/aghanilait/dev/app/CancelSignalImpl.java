/*
 * Keeps the flag in a volatile boolean, so a cancel made on one thread is seen by another thread
 * that polls it.
 */
package com.garvadex.aghanilait.dev.app;

public class CancelSignalImpl implements CancelSignal {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
