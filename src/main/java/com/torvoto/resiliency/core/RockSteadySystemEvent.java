/*
 * Holds the event types that addEventListener derives from breaker resets and transitions.
 */
package com.torvoto.resiliency.core;

public class RockSteadySystemEvent {

    public enum Type { RESET, OPEN, CLOSE, SLOW }

}
