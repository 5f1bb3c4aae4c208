/*
 * Holds one MediaPlayer created eagerly when the class loads and shared through Instance(); the
 * package-private constructor still lets same-package code build others.
 */
package com.drasarex.sdk.widget;

import android.media.MediaPlayer;

public class SingletonMedia {
    private MediaPlayer mediaPlayer;
    private static  SingletonMedia instance = new SingletonMedia();

    SingletonMedia(){
        mediaPlayer = new MediaPlayer();

    }

    static public SingletonMedia Instance(){

        return instance;

    }

    public MediaPlayer getMediaPlayer () {
        return mediaPlayer;

    }

}
