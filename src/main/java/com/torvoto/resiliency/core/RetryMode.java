/*
 * Strategy that either runs a supplier now or wraps it.
 */
package com.torvoto.resiliency.core;

import java.util.function.Supplier;

public interface RetryMode {
    <R> R execute(Supplier<R> doWork);

    <R> Supplier<R> decorated(Supplier<R> doWork);
}
