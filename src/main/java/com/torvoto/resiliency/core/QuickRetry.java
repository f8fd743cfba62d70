/*
 * Retry strategy that delegates to a resilience4j Retry, so attempts, waits and which exceptions
 * count as retryable come from that Retry's config.
 */
package com.torvoto.resiliency.core;

import io.github.resilience4j.retry.Retry;

import java.util.function.Supplier;

public class QuickRetry implements RetryMode {

    /**
     * Shared with every other QuickRetry the factory creates, so all of them use one config and
     * one set of metrics.
     */
    private Retry quickRetry;

    public QuickRetry(Retry quickRetry) {
        this.quickRetry = quickRetry;
    }

    @Override
    public <R> R execute(Supplier<R> doWork) {
        return quickRetry.executeSupplier(doWork);
    }

    @Override
    public <R> Supplier<R> decorated(Supplier<R> doWork) {
        return Retry.decorateSupplier(quickRetry, doWork);
    }

}
