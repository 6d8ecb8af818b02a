/*
 * Gives out process-wide PendingIntent request codes, counting up from 1000.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: PendingIntents that differ only in their extras are the same
 * one to the system, so each gets a code of its own.
 */
public class RequestCodes {

    /**
     * Atomic, so calls from any thread get distinct codes. The count starts again at 1000 in each
     * new process.
     */
    private static final AtomicInteger next = new AtomicInteger(1000);

    /** A new code on every call. */
    public static int next() {
        return next.getAndIncrement();
    }
}
