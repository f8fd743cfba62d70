/*
 * Only IMMEDIATE retries; DELAYED and NONE both map to a single run.
 */
package com.torvoto.resiliency.core;

public enum RetryModesEnum { IMMEDIATE, DELAYED, NONE; }
