/*
 * Checks that main-loop tasks run on the main Looper and that a delayed task waits for its delay.
 */
package com.opentok.runtime;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkersTest {

    @Test
    public void mainLoopRunsTasksOnTheMainLooperAfterTheirDelay() {
        final List<String> ran = new ArrayList<String>();
        Workers.submitToMainLoop(() -> ran.add("delayed"), 3000);
        Workers.getMainLoopExecutor().execute(() -> ran.add(Looper.myLooper() == Looper.getMainLooper() ? "main" : "other"));
        // idle() runs only tasks already due, so the 3000 ms task stays queued until idleFor
        // advances the shadow clock by three seconds.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("main"), ran);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Arrays.asList("main", "delayed"), ran);
    }

}
