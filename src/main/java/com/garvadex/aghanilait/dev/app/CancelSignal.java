/*
 * A cancellation flag that one side sets with cancel and another side polls with isCancelled.
 */
package com.garvadex.aghanilait.dev.app;

public interface CancelSignal {
    void cancel();

    boolean isCancelled();
}
