/*
 * Binds the resilience4j circuit-breaker settings, including named instances, from properties
 * under vibrent.rock-steady.circuit-breaker.
 */
package com.torvoto.resiliency.config;

import io.github.resilience4j.common.circuitbreaker.configuration.CircuitBreakerConfigurationProperties;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "vibrent.rock-steady.circuit-breaker")
public class Resiliency4JConfigProperties extends CircuitBreakerConfigurationProperties {

}
