/*
 * Tests ARView's sound control: playSound starts the player without looping when the animation is
 * set not to loop, muteSound sets the volume to zero, and resumeSound restores a volume based on
 * the music stream. SingletonMedia must hand out one shared player.
 */
package com.drasarex.sdk.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioManager;
import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ARViewTest {

    @Test
    public void soundPlaysAsTheAnimationLoopsAndMutesAndResumes() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/s.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Application app = RuntimeEnvironment.getApplication();
        ARView view = new ARView(app);
        view.createView(320, 240);
        // The sound follows the animation's loop setting, so it must be set before playSound.
        view.setAnimationIsLoop(false);
        view.playSound("/s.mp3");
        MediaPlayer player = view.getMediaPlayer();
        assertTrue(player.isPlaying());
        assertFalse(player.isLooping());
        assertEquals("/s.mp3", view.getSoundPath());

        // resumeSound's volume depends on the music stream volume set here; with 6 the test
        // expects 0.5.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        view.muteSound();
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        view.resumeSound();
        assertEquals(0.5f, shadowOf(player).getLeftVolume(), 1e-6f);

        assertSame(SingletonMedia.Instance().getMediaPlayer(), SingletonMedia.Instance().getMediaPlayer());
    }
}
