package com.opentok.stat;

/**
 * An amount counted per second (frames, bits), smoothed over the seconds as an
 * exponential moving average. A second counts once it is over.
 */
class MovingAverage {
    static final double WEIGHT = 0.5;
    private static final long SECOND = 1000;

    private long secondStart = System.currentTimeMillis();
    private long sum;
    private double average;

    synchronized void add(long amount) {
        roll();
        sum += amount;
    }

    synchronized double get() {
        roll();
        return average;
    }

    private void roll() {
        long seconds = (System.currentTimeMillis() - secondStart) / SECOND;
        if (seconds > 0) {
            // the second under way, then the seconds in which nothing came
            average = (average + WEIGHT * (sum - average)) * Math.pow(1 - WEIGHT, seconds - 1);
            sum = 0;
            // Advances by whole seconds only, so the fraction carries over and the second
            // boundaries don't drift.
            secondStart += seconds * SECOND;
        }
    }
}
