package com.lanravo.util.Rx;

import io.reactivex.Observable;

public class RxJavaHelper {

    /**
     * An observable that completes without emitting, for onErrorResumeNext: RxJava 2 cannot emit
     * null, so "no value" is an empty stream (blockingFirst(null) then gives null).
     */
    public static <T> Observable<T> getNullObservable() {
        return Observable.empty();
    }

    public interface RxSchedulerProvider {
    }
}
