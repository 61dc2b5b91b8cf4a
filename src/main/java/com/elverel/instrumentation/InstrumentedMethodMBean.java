/*
 * A read-only JMX view of one instrumented method: invocation and exception counts and rates,
 * success ratios and duration statistics. flushCounter is its only operation that changes state.
 * It zeroes one of the two one-minute counters, and the lifetime counts keep their totals.
 */
package com.elverel.instrumentation;

/**
 * JMX interface of an instrumented method's metrics. Durations are in milliseconds, rates in
 * events per second.
 */
public interface InstrumentedMethodMBean {

    String getInstrumentedName();

    long getInvocationCount();

    long getInvocationInProgressCount();

    double getInvocationMeanRate();

    double getInvocationOneMinuteRate();

    double getInvocationFiveMinuteRate();

    double getInvocationFifteenMinuteRate();

    long getInvocationCountInOneMinute();

    long getExceptionCount();

    double getExceptionMeanRate();

    double getExceptionOneMinuteRate();

    double getExceptionFiveMinuteRate();

    double getExceptionFifteenMinuteRate();

    long getExceptionCountInOneMinute();

    /**
     * Success ratios come from the invocation and exception meters. The aspect test reads 1.0
     * before the first rate tick, and 0.75 after it for four calls with one exception.
     */
    double getSuccessRatioOneMinute();

    double getSuccessRatioFiveMinute();

    double getSuccessRatioFifteenMinute();

    long getDurationMin();

    long getDurationMax();

    long getDurationMean();

    long getDurationStdDev();

    long getDuration50thPercentile();

    long getDuration75thPercentile();

    long getDuration95thPercentile();

    long getDuration98thPercentile();

    long getDuration99thPercentile();

    /**
     * Resets "InvocationCountInOneMinute" or "ExceptionCountInOneMinute"; other names are ignored.
     */
    void flushCounter(String counter);
}
