/*
 * Backs the Rx scheduler with a fixed pool of three threads, so at most three tasks run at once
 * and any further tasks wait in the queue.
 */
package com.zenraren.aperider.utils.schedulers;

import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkScheduler implements Scheduler {

    private ExecutorService executor = Executors.newFixedThreadPool(3);

    @Override
    public io.reactivex.Scheduler asRxScheduler() {
        return Schedulers.from(executor);
    }
}
