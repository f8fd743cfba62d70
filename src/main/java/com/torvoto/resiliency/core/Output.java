/*
 * Holds the result of a call or the error it threw, with the other field left null; ofResult(null)
 * leaves both null.
 */
package com.torvoto.resiliency.core;

public class Output<R> {
    public R result;
    public Throwable error;

    public Output(R r) {
        result = r;
    }

    public Output(Throwable e) {
        error = e;
    }

    static <R> Output<R> of(R r) {
        return new Output<>(r);
    }

    public static <R> Output<R> ofResult(R r) {
        return of(r);
    }

    public static <R> Output<R> ofError(Throwable e) {
        return new Output<>(e);
    }
}
