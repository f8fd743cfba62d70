/*
 * Runs caller work through one shared resilience4j CircuitBreaker, optionally inside a retry
 * strategy from RetryMethodFactory. It returns an Output carrying either the result or the
 * captured failure instead of throwing. Breaker state is exposed as business open or closed
 * checks. Breaker resets and state transitions are translated into RockSteadySystemEvent types for
 * registered listeners. Instance lookups read the circuit-breaker map held in
 * RockSteadyProperties.
 */
package com.torvoto.resiliency.core;

import com.torvoto.resiliency.config.RockSteadyProperties;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.common.circuitbreaker.configuration.CircuitBreakerConfigurationProperties;
import io.vavr.control.Try;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;

public class RockSteadySystem {
    RockSteadyProperties properties;
    CircuitBreaker circuitBreaker;
    /**
     * Set only by Spring field injection, not by the constructor, so executeWithRetries needs a
     * container-managed instance.
     */
    @Autowired
    RetryMethodFactory retryMethodFactory;

    /**
     * Records each added listener; delivery happens through the breaker publisher subscriptions
     * made in addEventListener, not through this list.
     */
    List<RockSteadySystemEventListener> eventListenerList = new ArrayList<>();
    Logger LOG = LoggerFactory.getLogger(RockSteadySystem.class);


    public RockSteadySystem(RockSteadyProperties properties,
                            CircuitBreaker circuitBreaker,
                            RockSteadyBackend rbe) {
        this.properties = properties;
        this.circuitBreaker = circuitBreaker;
    }

    public String getName() {
        return properties.getSystem().getName();
    }

    public CircuitBreakerConfigurationProperties.InstanceProperties getCBInstance(String propKey) {
        // Returns null when no instance is configured under propKey.
        return properties.circuitBreaker.getInstances().get(propKey);
    }

    public Map<String, CircuitBreakerConfigurationProperties.InstanceProperties> getCBInstances() {
        return properties.circuitBreaker.getInstances();
    }

    public <R> Output<R> execute(Supplier<R> doWork, Map<String, String> loggingContext) {
        if (loggingContext != null) {
            // Replaces the thread's whole MDC map with the given context; null leaves any existing
            // MDC entries in place.
            MDC.setContextMap(loggingContext);
        }
        // The breaker records the outcome of each call and, when it is not permitting calls,
        // rejects the call with CallNotPermittedException before doWork runs.
        Supplier<R> rSupplier = CircuitBreaker.decorateSupplier(circuitBreaker, doWork);
        // Try.of captures what the decorated call throws, including breaker rejections, so the
        // caller receives it as Output.error rather than as an exception.
        Try<R> attempt = Try.of(() -> {
            LOG.trace("Trying to execute incoming supplier function");
            return rSupplier.get();
        });
        Output<R> output;
        if (attempt.isFailure()) {
            output = Output.ofError(attempt.getCause());
        } else {
            output = Output.ofResult(attempt.get());
        }
        return output;
    }

    public <R> Output<R> executeWithRetries(Supplier<R> doWork, Map<String, String> loggingContext, RetryModesEnum mode) {
        if (loggingContext != null) {
            MDC.setContextMap(loggingContext);
        }
        // The breaker sits inside the retry, so each attempt is recorded by the breaker on its
        // own; once it opens, later attempts are rejected by the breaker.
        Supplier<R> cbSupplier = CircuitBreaker.decorateSupplier(circuitBreaker, doWork);
        RetryMode retry = retryMethodFactory.newRetryMethod(mode);
        Supplier<R> suppWithRetry = retry.decorated(cbSupplier);

        Try<R> attempt = Try.of(() -> {
            LOG.trace("Trying to execute incoming supplier function with Retry");
            return suppWithRetry.get();
        });
        Output<R> output;
        if (attempt.isFailure()) {
            // The failure is logged twice: first only its message, then with the full stack trace.
            LOG.error("Failed to call executeWithRetries Cause = [{}]", attempt.getCause().getMessage());
            LOG.error("Failed to call executeWithRetries", attempt.getCause() );
            output = Output.ofError(attempt.getCause());
        } else {
            output = Output.ofResult(attempt.get());
        }
        return output;
    }

    public boolean isOpenForBusiness() {
        boolean circuitClosed = circuitBreaker.getState() == CircuitBreaker.State.CLOSED;
        boolean circuitHalfOpen = circuitBreaker.getState() == CircuitBreaker.State.HALF_OPEN;
        boolean disabled = circuitBreaker.getState() == CircuitBreaker.State.DISABLED;
        return circuitClosed || circuitHalfOpen || disabled;
    }

    public boolean isClosedForBusiness() {
        boolean open = circuitBreaker.getState() == CircuitBreaker.State.OPEN;
        boolean forcedOpen = circuitBreaker.getState() == CircuitBreaker.State.FORCED_OPEN;
        return open || forcedOpen;
    }

    /**
     * Each call adds new publisher subscriptions, so registering the same listener twice delivers
     * every event to it twice.
     */
    public void addEventListener(RockSteadySystemEventListener listener) {
        eventListenerList.add(listener);

        // Translate circuit breaker events into rock steady system events
        circuitBreaker.getEventPublisher()
                .onReset(event -> listener.handle(RockSteadySystemEvent.Type.RESET))
                .onStateTransition(trnEvent -> {
                    // OPEN and FORCED_OPEN map to OPEN, and CLOSED and DISABLED map to CLOSE.
                    // HALF_OPEN reached from CLOSED maps to SLOW, and from OPEN maps to CLOSE. Any
                    // other transition sends nothing.
                    switch (trnEvent.getStateTransition().getToState()) {
                        case OPEN:
                        case FORCED_OPEN:
                            listener.handle(RockSteadySystemEvent.Type.OPEN);
                            break;
                        case CLOSED:
                        case DISABLED:
                            listener.handle(RockSteadySystemEvent.Type.CLOSE);
                            break;
                        case HALF_OPEN:
                            if (trnEvent.getStateTransition().getFromState() == CircuitBreaker.State.CLOSED) {
                                listener.handle(RockSteadySystemEvent.Type.SLOW);
                            }
                            if (trnEvent.getStateTransition().getFromState() == CircuitBreaker.State.OPEN) {
                                listener.handle(RockSteadySystemEvent.Type.CLOSE);
                            }
                            break;
                        default:
                            break;

                    }
                });

    }

    public void reset() {
        // Listeners subscribed through addEventListener receive RESET from the breaker's reset
        // event.
        circuitBreaker.reset();
    }

}
