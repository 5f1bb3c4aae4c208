/*
 * Callback receiving a raw frame buffer together with its width and height.
 */
package com.drasarex.sdk.listener;

public interface NewFrameListener {
    public void onNewFrame(byte[] newFrame  , int width , int height);
}
