/*
 * Holds items in four FIFO deques polled strictly in order: a front deque for items put back, then
 * high, normal and low tiers. The three tiers each accept at most 50 items and refuse more through
 * their offer methods, while the front deque is unbounded. Size and emptiness combine all four
 * deques.
 */
package com.opentok.io;

import java.util.concurrent.LinkedBlockingDeque;

public class TieredPriorityQueue<T> {

    private static final int HIGH_QUEUE_CAPACITY = 50;

    private static final int NORM_QUEUE_CAPACITY = 50;

    private static final int LOW_QUEUE_CAPACITY = 50;

    private LinkedBlockingDeque<T> frontQueue;

    private LinkedBlockingDeque<T> highQueue;

    private LinkedBlockingDeque<T> normQueue;

    private LinkedBlockingDeque<T> lowQueue;

    public TieredPriorityQueue() {
        this.frontQueue = new LinkedBlockingDeque<T>();
        this.highQueue = new LinkedBlockingDeque<T>(HIGH_QUEUE_CAPACITY);
        this.normQueue = new LinkedBlockingDeque<T>(NORM_QUEUE_CAPACITY);
        this.lowQueue = new LinkedBlockingDeque<T>(LOW_QUEUE_CAPACITY);
    }

    public int size() {
        return this.frontQueue.size() + this.highQueue.size() + this.normQueue.size()
                + this.lowQueue.size();
    }

    public T poll() {
        // A front item always wins, so an item put back by addFirst is taken again before any
        // tier.
        T thing = this.frontQueue.poll();
        if (null == thing) {
            thing = this.highQueue.poll();
        }
        if (null == thing) {
            thing = this.normQueue.poll();
        }
        if (null == thing) {
            thing = this.lowQueue.poll();
        }
        return thing;
    }

    public boolean isEmpty() {
        return this.frontQueue.isEmpty() && this.highQueue.isEmpty() && this.normQueue.isEmpty()
                && this.lowQueue.isEmpty();
    }

    public void addFirst(T thing) {
        // Goes to the head, ahead of items put back earlier.
        this.frontQueue.addFirst(thing);
    }

    public boolean offerHigh(T thing) {
        return this.highQueue.offer(thing);
    }

    public boolean offerNorm(T thing) {
        return this.normQueue.offer(thing);
    }

    public boolean offerLow(T thing) {
        return this.lowQueue.offer(thing);
    }

}
