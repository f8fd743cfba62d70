/*
 * Runs the supplier exactly once; decorated hands back the same supplier, so failures propagate
 * unchanged.
 */
package com.torvoto.resiliency.core;

import java.util.function.Supplier;

public class NoRetry implements RetryMode {

    @Override
    public <R> R execute(Supplier<R> doWork) {
        return doWork.get();
    }

    @Override
    public <R> Supplier<R> decorated(Supplier<R> doWork) {
        return doWork;
    }

}
