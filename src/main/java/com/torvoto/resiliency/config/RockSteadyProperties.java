/*
 * Binds vibrent.rock-steady properties: the nested system block supplies the name, and the
 * circuit-breaker and retry property beans are injected.
 */
package com.torvoto.resiliency.config;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "vibrent.rock-steady")
public class RockSteadyProperties {
    /**
     * RockSteadySystem reads this field directly to look up breaker instances by key.
     */
    @Autowired
    public Resiliency4JConfigProperties circuitBreaker;
    @Autowired
    Resiliency4JRetryConfigProperties retryConfig;
    /**
     * Bound from vibrent.rock-steady.system.*; RockSteadySystem.getName returns its name.
     */
    public static class SysProperties {
        public String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    public SysProperties getSystem() {
        return system;
    }

    public void setSystem(SysProperties system) {
        this.system = system;
    }

    public SysProperties system;
}
