/*
 * Tests the auto-configuration inside a throwaway Spring context built from fixed properties. They
 * check that the system bean takes its name and circuit-breaker instances from properties, and
 * that startup fails without a default breaker. They also cover how execute reports results,
 * errors and the logging context, how the retry modes count attempts, and how failures open the
 * circuit and reset closes it. Each run call builds a fresh context, so counters and circuit state
 * never carry over between blocks.
 */
package com.torvoto.resiliency;

import static org.assertj.core.api.Assertions.assertThat;

import com.torvoto.resiliency.core.Output;
import com.torvoto.resiliency.core.RetryMethodFactory;
import com.torvoto.resiliency.core.RetryModesEnum;
import com.torvoto.resiliency.core.RockSteadySystem;
import com.torvoto.resiliency.core.RockSteadySystemEvent;

import io.github.resilience4j.circuitbreaker.CallNotPermittedException;
import io.github.resilience4j.circuitbreaker.CircuitBreaker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.slf4j.MDC;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.annotation.Configuration;

@ExtendWith(OutputCaptureExtension.class)
class RockSteadyAutoConfigTest {

    @Configuration
    @EnableAutoConfiguration
    static class Application {
    }

    /**
     * Property prefixes for the default breaker and the default retry instance, joined to the key
     * names below.
     */
    private static final String CB = "vibrent.rock-steady.circuit-breaker.instances.default.";
    private static final String RETRY = "vibrent.rock-steady.retry.instances.default.";

    /**
     * The window of 4 and the minimum of 4 calls mean four failures in a row are enough to open
     * the default circuit. With maxRetryAttempts=3, a RuntimeException is attempted three times in
     * all, while a NullPointerException is ignored by retry.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withUserConfiguration(Application.class)
            .withPropertyValues(
                    "vibrent.rock-steady.system.name=test-rock-steady",
                    CB + "slidingWindowSize=4",
                    CB + "minimumNumberOfCalls=4",
                    CB + "slidingWindowType=COUNT_BASED",
                    "vibrent.rock-steady.circuit-breaker.instances.other.slidingWindowSize=7",
                    RETRY + "maxRetryAttempts=3",
                    RETRY + "waitDuration=100ms",
                    RETRY + "retryExceptions=java.lang.RuntimeException",
                    RETRY + "ignoreExceptions=java.lang.NullPointerException");

    /**
     * Returns a supplier that counts each attempt and then throws the same exception instance, so
     * tests can assert both the attempt count and the identity of the error.
     */
    private static Supplier<String> failing(AtomicInteger calls, RuntimeException error) {
        return () -> {
            calls.incrementAndGet();
            throw error;
        };
    }

    @Test
    void configuresTheSystemFromItsProperties() {
        runner.run(ctx -> {
            RockSteadySystem system = ctx.getBean(RockSteadySystem.class);
            assertThat(system.getName()).isEqualTo("test-rock-steady");
            assertThat(system.getCBInstances()).containsOnlyKeys("default", "other");
            assertThat(system.getCBInstance("other").getSlidingWindowSize()).isEqualTo(7);
            // Two breaker instances are configured, yet the context is expected to hold only one
            // CircuitBreaker bean.
            assertThat(ctx).hasSingleBean(CircuitBreaker.class).hasSingleBean(RetryMethodFactory.class);
        });
    }

    @Test
    void failsToStartAndLogsHelpWithoutDefaultCircuitBreaker(CapturedOutput log) {
        // Only the system name is set, so no default breaker instance exists and the context
        // should fail to start.
        new ApplicationContextRunner().withUserConfiguration(Application.class)
                .withPropertyValues("vibrent.rock-steady.system.name=test-rock-steady")
                .run(ctx -> assertThat(ctx).hasFailed());
        assertThat(log).contains("Could not find the default configuration for Circuitbreaker");
    }

    @Test
    void executeGivesTheResultOrTheErrorAndSetsTheLoggingContext() {
        runner.run(ctx -> {
            RockSteadySystem system = ctx.getBean(RockSteadySystem.class);
            Output<String> ok = system.execute(() -> "done", Map.of("requestId", "42"));
            assertThat(ok.result).isEqualTo("done");
            assertThat(ok.error).isNull();
            // The MDC entry is checked after execute returns, so the test expects the context map
            // to stay on the calling thread.
            assertThat(MDC.get("requestId")).isEqualTo("42");

            IllegalStateException boom = new IllegalStateException("boom");
            // Passing null for the context map is expected to work, and the exception comes back
            // in error rather than being thrown.
            Output<String> failed = system.execute(failing(new AtomicInteger(), boom), null);
            assertThat(failed.result).isNull();
            assertThat(failed.error).isSameAs(boom);
        });
    }

    @Test
    void immediateModeRetriesAsConfiguredAndOtherModesRunOnce() {
        runner.run(ctx -> {
            AtomicInteger calls = new AtomicInteger();
            Output<String> output = ctx.getBean(RockSteadySystem.class)
                    .executeWithRetries(failing(calls, new RuntimeException("down")), null, RetryModesEnum.IMMEDIATE);
            assertThat(output.error).hasMessage("down");
            // Three calls means maxRetryAttempts counts the first attempt: one call and two
            // retries.
            assertThat(calls).hasValue(3);
        });
        runner.run(ctx -> {
            AtomicInteger calls = new AtomicInteger();
            ctx.getBean(RockSteadySystem.class)
                    .executeWithRetries(failing(calls, new NullPointerException()), null, RetryModesEnum.IMMEDIATE);
            // NullPointerException is listed under ignoreExceptions, so no retry follows the first
            // failure.
            assertThat(calls).hasValue(1);
        });
        runner.run(ctx -> {
            AtomicInteger calls = new AtomicInteger();
            ctx.getBean(RockSteadySystem.class)
                    .executeWithRetries(failing(calls, new RuntimeException("down")), null, RetryModesEnum.NONE);
            // In NONE mode the supplier runs a single time even though its exception would
            // otherwise be retried.
            assertThat(calls).hasValue(1);
        });
    }

    @Test
    void retryMethodFromTheFactoryRetriesBothDirectlyAndDecorated() {
        runner.run(ctx -> {
            RetryMethodFactory factory = ctx.getBean(RetryMethodFactory.class);
            AtomicInteger calls = new AtomicInteger();
            List<Integer> attempts = new ArrayList<>();
            Supplier<Integer> flaky = () -> {
                attempts.add(calls.incrementAndGet());
                if (calls.get() < 3) {
                    throw new RuntimeException("not yet");
                }
                return calls.get();
            };
            // flaky fails while calls is below 3, so the third attempt returns 3.
            assertThat(factory.newRetryMethod(RetryModesEnum.IMMEDIATE).execute(flaky)).isEqualTo(3);
            calls.set(0);
            // calls was reset first, so the decorated supplier again fails twice and succeeds on
            // attempt 3.
            assertThat(factory.newRetryMethod(RetryModesEnum.IMMEDIATE).decorated(flaky).get()).isEqualTo(3);
            // The attempt lists of the two runs follow each other because the shared counter
            // restarted at zero.
            assertThat(attempts).containsExactly(1, 2, 3, 1, 2, 3);
        });
    }

    @Test
    void failuresOpenTheCircuitAndResetClosesItWithEvents() {
        runner.run(ctx -> {
            RockSteadySystem system = ctx.getBean(RockSteadySystem.class);
            List<RockSteadySystemEvent.Type> events = new ArrayList<>();
            system.addEventListener(events::add);
            // Four failures fill the count-based window of 4 and meet the minimum of 4 calls,
            // which opens the circuit.
            for (int i = 0; i < 4; i++) {
                system.execute(failing(new AtomicInteger(), new RuntimeException("down")), null);
            }
            assertThat(system.isClosedForBusiness()).isTrue();
            assertThat(system.isOpenForBusiness()).isFalse();
            // While the circuit is open, execute reports the rejection as an error instead of
            // running the supplier.
            assertThat(system.execute(() -> "blocked", null).error).isInstanceOf(CallNotPermittedException.class);

            // The test expects the half-open state to count as open for business.
            ctx.getBean(CircuitBreaker.class).transitionToHalfOpenState();
            assertThat(system.isOpenForBusiness()).isTrue();

            system.reset();
            assertThat(system.isOpenForBusiness()).isTrue();
            assertThat(system.isClosedForBusiness()).isFalse();
            // Expected sequence: OPEN from the failures, CLOSE from the half-open transition, then
            // CLOSE and RESET from reset.
            assertThat(events).containsExactly(RockSteadySystemEvent.Type.OPEN,
                    RockSteadySystemEvent.Type.CLOSE, RockSteadySystemEvent.Type.CLOSE, RockSteadySystemEvent.Type.RESET);
        });
    }
}
