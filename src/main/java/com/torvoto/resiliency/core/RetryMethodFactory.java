/*
 * Maps a RetryModesEnum to a RetryMode strategy; every retrying strategy it returns wraps the
 * single injected Retry.
 */
package com.torvoto.resiliency.core;

import io.github.resilience4j.retry.Retry;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RetryMethodFactory {

    Retry quickRetry;

    @Autowired
    public RetryMethodFactory(Retry quickRetry) {
        this.quickRetry = quickRetry;
    }

    /**
     * Only IMMEDIATE yields a retrying strategy, while DELAYED and NONE both fall to NoRetry; a
     * null mode makes the switch throw NullPointerException.
     */
    public RetryMode newRetryMethod(RetryModesEnum mode) {
        switch (mode) {
            case IMMEDIATE:
                return new QuickRetry(quickRetry);
            default:
                return new NoRetry();
        }
    }

}
