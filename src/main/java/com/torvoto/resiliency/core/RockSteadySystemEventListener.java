package com.torvoto.resiliency.core;

/**
 * A listener to listen to Rock steady system events.
 *
 */
public interface RockSteadySystemEventListener {

    /**
     * Listen to the rock steady system event categorized by the event type
     */
    void handle(RockSteadySystemEvent.Type eventType);

}
