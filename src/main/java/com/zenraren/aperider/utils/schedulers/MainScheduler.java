/*
 * Hands out RxAndroid's main-thread scheduler, so work scheduled through it runs on the Android UI
 * thread.
 */
package com.zenraren.aperider.utils.schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class MainScheduler implements Scheduler {

    @Override
    public io.reactivex.Scheduler asRxScheduler() {
        return AndroidSchedulers.mainThread();
    }
}
