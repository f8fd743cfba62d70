package com.torvoto.resiliency.core;

public class RockSteadySystemEvent {

    public static enum Type { RESET, OPEN, CLOSE, SLOW }

}
