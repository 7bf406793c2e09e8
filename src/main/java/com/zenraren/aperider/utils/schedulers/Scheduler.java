package com.zenraren.aperider.utils.schedulers;

public interface Scheduler {
    /**
     * Converts a {@link Scheduler} to a {@link io.reactivex.Scheduler}
     */
    io.reactivex.Scheduler asRxScheduler(); // returns an object of RxJava Scheduler
}
