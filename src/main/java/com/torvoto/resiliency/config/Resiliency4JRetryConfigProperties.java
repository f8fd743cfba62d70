/*
 * Binds the resilience4j retry settings, including named instances, from properties under
 * vibrent.rock-steady.retry.
 */
package com.torvoto.resiliency.config;

import io.github.resilience4j.common.retry.configuration.RetryConfigurationProperties;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "vibrent.rock-steady.retry")
public class Resiliency4JRetryConfigProperties extends RetryConfigurationProperties {

}
