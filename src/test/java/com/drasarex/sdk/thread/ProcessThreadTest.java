/*
 * Tests ProcessThread's suspend, resume and stop controls by recording, in order, the events that
 * reach a Recorder registered as a process listener. Frames go in through onNewFrame and are
 * handled on the thread itself, so each check first waits with recorder.await(n) until n events
 * have arrived. myStop and removeProcessListener also run in finally, because ListenerManager is a
 * singleton and a running thread or leftover listener would affect other tests.
 */
package com.drasarex.sdk.thread;

import static com.drasarex.sdk.camera.Markers.*;
import static org.junit.Assert.*;

import com.drasarex.sdk.listener.ListenerManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ProcessThreadTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void suspendResumeAndStopReachTheCallback() throws Exception {
        Recorder recorder = new Recorder();
        ProcessThread thread = processThread(dir.getRoot(), recorder);
        ListenerManager.Instance().addProcessListener(recorder);
        byte[] marked = frame(1, 10, 10);
        try {
            thread.start();
            // When the thread is suspended before any frame arrives, "suspend" is the only event,
            // and a marked frame sent during the suspension adds nothing within 50 ms.
            thread.mySuspend();
            recorder.await(1);
            thread.onNewFrame(marked, W, H);
            Thread.sleep(50);
            assertEquals(Arrays.asList("suspend"), recorder.events);

            // After resuming, the first marked frame is recognized and the next one is tracked.
            thread.myResume();
            thread.onNewFrame(marked, W, H);
            recorder.await(2);
            thread.onNewFrame(marked, W, H);
            // Suspending at once drops the tracked target: after resuming it is recognized anew.
            thread.mySuspendImmediately();
            // Four events means the immediate suspend has been reported.
            recorder.await(4);
            thread.myResume();
            thread.onNewFrame(marked, W, H);
            assertEquals(Arrays.asList("suspend", "recognized", "tracking", "suspend", "recognized"),
                    recorder.await(5));

            // The 2000 ms limit on join makes a thread that never stops fail the test instead of
            // blocking it. "stop" must be the sixth event, and the 50 ms pause shows that nothing
            // follows it.
            thread.myStop();
            thread.join(2000);
            assertFalse(thread.isAlive());
            assertEquals("stop", recorder.await(6).get(5));
            Thread.sleep(50);
            assertEquals(6, recorder.events.size());
        } finally {
            // On a passing run the thread has already stopped, so this second myStop has to be
            // harmless.
            thread.myStop();
            ListenerManager.Instance().removeProcessListener(recorder);
        }
    }

    @Test
    public void suspendTracksUntilLostAndNeitherResumeNorStopHangs() throws Exception {
        Recorder recorder = new Recorder();
        final ProcessThread thread = processThread(dir.getRoot(), recorder);
        ListenerManager.Instance().addProcessListener(recorder);
        byte[] marked = frame(1, 10, 10), blank = frame(0, 0, 0);
        try {
            thread.start();
            thread.onNewFrame(marked, W, H);
            recorder.await(1);
            // myResume is called on a thread that was never suspended, from a helper thread. If
            // the call blocked, join would return after 2000 ms and isAlive would fail the test
            // instead of hanging it.
            Thread resume = new Thread(new Runnable() {
                public void run() { thread.myResume(); }
            });
            resume.start();
            resume.join(2000);
            assertFalse(resume.isAlive());

            thread.onNewFrame(marked, W, H);
            // Unlike mySuspendImmediately, mySuspend keeps tracking: the marked frame after it is
            // still tracked, the blank frames end in "lost", and only then does "suspend" arrive.
            thread.mySuspend();
            thread.onNewFrame(marked, W, H);
            thread.onNewFrame(blank, W, H);
            thread.onNewFrame(blank, W, H);
            assertEquals(Arrays.asList("recognized", "tracking", "tracking", "lost", "suspend"), recorder.await(5));

            thread.myStop();
            thread.join(2000);
            assertFalse(thread.isAlive());
        } finally {
            thread.myStop();
            ListenerManager.Instance().removeProcessListener(recorder);
        }
    }
}
