package com.garvadex.aghanilait.dev.app;

import java.util.concurrent.atomic.AtomicInteger;

public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    /**
     * A new PendingIntent request code on every call.
     */
    public static int next() {
        return last.incrementAndGet();
    }
}
