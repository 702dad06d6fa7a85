/*
 * Empty implementation of the scheduler provider interface, with only a no-argument constructor.
 */
package com.lanravo.util.Rx;

public class RxSchedulerProviderImpl implements RxJavaHelper.RxSchedulerProvider {

    public RxSchedulerProviderImpl() {
    }
}
