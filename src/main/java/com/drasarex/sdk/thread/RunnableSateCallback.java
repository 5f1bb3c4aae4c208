/*
 * Callbacks a ProcessThread fires when its loop parks and when it stops.
 */
package com.drasarex.sdk.thread;

public interface RunnableSateCallback {
    public void onRunnableSuspend();

    public void onRunnableStop();
}
