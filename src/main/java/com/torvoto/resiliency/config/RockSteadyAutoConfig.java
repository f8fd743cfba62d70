/*
 * Spring auto-configuration that applies when RockSteadySystem is on the classpath. It binds the
 * rock-steady, circuit-breaker and retry properties and builds one CircuitBreaker and one Retry
 * from their "default" instances. The breaker goes into the RockSteadySystem bean, and the retry
 * goes into RetryMethodFactory, which the system gets by field injection. It runs before Redis
 * auto-configuration and also loads values from application-rock-steady.properties on the
 * classpath.
 */
package com.torvoto.resiliency.config;

import com.torvoto.resiliency.core.RetryMethodFactory;
import com.torvoto.resiliency.core.RockSteadySystem;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.circuitbreaker.CircuitBreakerConfig;
import io.github.resilience4j.circuitbreaker.internal.CircuitBreakerStateMachine;
import io.github.resilience4j.common.circuitbreaker.configuration.CircuitBreakerConfigurationProperties;
import io.github.resilience4j.common.retry.configuration.RetryConfigurationProperties;
import io.github.resilience4j.retry.Retry;
import io.github.resilience4j.retry.RetryConfig;
import io.github.resilience4j.retry.internal.RetryImpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.io.Resource;

@Configuration
@PropertySource({
        "classpath:application-rock-steady.properties"
})
@ConditionalOnClass(RockSteadySystem.class)
@AutoConfigureBefore(RedisAutoConfiguration.class)
@EnableConfigurationProperties({RockSteadyProperties.class,
        Resiliency4JConfigProperties.class,
        Resiliency4JRetryConfigProperties.class,
        RedissonProperties.class,
        RedisProperties.class
})
public class RockSteadyAutoConfig {

    private static Logger LOG = LoggerFactory.getLogger(RockSteadyAutoConfig.class);

    @Autowired
    RockSteadyProperties rockSteadyProperties;

    // Optional, so the context starts without it; getConfigStream reads it to find the Redisson
    // config location.
    @Autowired(required = false)
    private RedissonProperties redissonProperties;

    @Autowired(required = false)
    private RedisProperties redisProperties;

    @Autowired
    private Resiliency4JConfigProperties resiliencyProperties;

    @Autowired
    private Resiliency4JRetryConfigProperties retryProperties;

    @Autowired
    private ApplicationContext ctx;

    @Bean
    RockSteadySystem rockSteadySystem() {
        // Inside this @Configuration class, calling circuitBreaker() goes through the Spring
        // proxy, so the system shares the same CircuitBreaker singleton as every other bean that
        // injects it.
        return new RockSteadySystem(rockSteadyProperties, circuitBreaker(), null);
    }

    @Bean
    CircuitBreaker circuitBreaker() {
        // Only the instance named "default" under vibrent.rock-steady.circuit-breaker.instances is
        // used to build this breaker; other named instances do not affect it.
        Optional<CircuitBreakerConfigurationProperties.InstanceProperties> aDefaultCb = resiliencyProperties.findCircuitBreakerProperties("default");
        if (!aDefaultCb.isPresent()) {
            // When no default instance is bound, an example YAML layout is logged at error level
            // to show which keys are expected.
            logConfigurationError();
        }
        CircuitBreakerConfigurationProperties.InstanceProperties aDefault = aDefaultCb.get();
        CircuitBreakerConfig circuitBreakerConfig = resiliencyProperties.createCircuitBreakerConfig(aDefault);
        // The state machine is named "default" and starts in the CLOSED state, so calls are
        // permitted until failures trip it.
        return new CircuitBreakerStateMachine("default", circuitBreakerConfig);
    }

    private void logConfigurationError() {
        LOG.error("Could not find the default configuration for Circuitbreaker \n" +
                "Add default configuration for the circuitbreaker in application.yml file\n" +
                "vibrent:\n" +
                "  rock-steady:\n" +
                "    system:\n" +
                "      name: \"test-rock-steady\"\n" +
                "    circuit-breaker:\n" +
                "      instances:\n" +
                "        default:\n" +
                "          slidingWindowSize: 4\n" +
                "          minimumNumberOfCalls: 3\n" +
                "          slidingWindowType: COUNT_BASED\n" +
                "    retry:\n" +
                "      instances:\n" +
                "        default:\n" +
                "          maxRetryAttempts: 2\n" +
                "          waitDuration: 1s\n" +
                "          enableExponentialBackoff: false\n" +
                "          exponentialBackoffMultiplier: 2\n" +
                "          retryExceptions:\n" +
                "            - java.lang.RuntimeException\n" +
                "          ignoreExceptions:\n" +
                "            - java.lang.NullPointerException");
    }

    @Bean
    Retry retry() {
        // Takes the retry instance named "default" from vibrent.rock-steady.retry.instances and
        // turns it into a RetryConfig, for example attempts, wait duration and the retry and
        // ignore exception lists shown in the logged example.
        RetryConfigurationProperties.InstanceProperties defaultProperties = retryProperties.getBackendProperties("default");
        RetryConfig retryConfig = retryProperties.createRetryConfig(defaultProperties);
        return new RetryImpl("default", retryConfig);
    }

    @Bean
    RetryMethodFactory retryMethodFactory() {
        // As with the breaker, retry() is routed through the configuration proxy, so the factory
        // wraps the same Retry bean.
        return new RetryMethodFactory(retry());
    }

    private String[] convert(List<String> nodesObject) {
        List<String> nodes = new ArrayList<String>(nodesObject.size());
        for (String node : nodesObject) {
            if (!node.startsWith("redis://") && !node.startsWith("rediss://")) {
                nodes.add("redis://" + node);
            } else {
                nodes.add(node);
            }
        }
        return nodes.toArray(new String[nodes.size()]);
    }

    private InputStream getConfigStream() throws IOException {
        // Resolves the Redisson config value as a Spring resource location through the application
        // context and opens a new stream, which the caller must close.
        Resource resource = ctx.getResource(redissonProperties.getConfig());
        return resource.getInputStream();
    }
}
