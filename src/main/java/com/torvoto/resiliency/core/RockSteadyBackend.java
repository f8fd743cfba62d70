/*
 * Declares no methods; the RockSteadySystem constructor accepts an instance.
 */
package com.torvoto.resiliency.core;

public interface RockSteadyBackend {
}
