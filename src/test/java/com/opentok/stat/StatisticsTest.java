/*
 * Checks that statistics average per elapsed second, weighting each new second one half: one frame
 * gives 0.5 fps, the two 1000s give 8000, half of 16000, and an empty second halves that again.
 */
package com.opentok.stat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StatisticsTest {

    @Test
    public void averagesEachSecondOnceItIsOver() throws Exception {
        PublisherStatistics stats = new PublisherStatistics();
        stats.didOutAudioBitsPerSecond(1000);
        stats.didOutAudioBitsPerSecond(1000);
        stats.didPublishedFramerate();
        assertEquals(0, stats.getOutAudioBitsPerSecondEMA(), 0);
        Thread.sleep(1100);
        assertEquals(8000, stats.getOutAudioBitsPerSecondEMA(), 0);
        assertEquals(0.5, stats.getVideoFpsEMA(), 0);
        Thread.sleep(1000);
        // a second in which nothing came halves it
        assertEquals(4000, stats.getOutAudioBitsPerSecondEMA(), 0);
    }
}
