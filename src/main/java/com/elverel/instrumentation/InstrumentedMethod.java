/*
 * Holds the metrics for one intercepted method and exposes them as a JMX MBean.
 * instrumentInvocation wraps each call, timing it, counting it and counting failures that the
 * configured filter does not ignore, while the in-progress counter rises and falls around the
 * call. Getters read those meters and a timer snapshot cached for a minute, converting nanosecond
 * durations to milliseconds. Two one-minute adders grow until flushCounter resets them by name,
 * and registerJmx publishes the bean.
 */
package com.elverel.instrumentation;

import com.codahale.metrics.Counter;
import com.codahale.metrics.ExponentiallyDecayingReservoir;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.elverel.newrelic.jmx.JMXClient;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Predicate;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;

final class InstrumentedMethod implements InstrumentedMethodMBean, IMethodMetrics {
    /**
     * Sample size and decay factor handed to ExponentiallyDecayingReservoir, which keeps a sample
     * of durations weighted toward recent calls.
     */
    private static final int RESERVOIR_CAPACITY = 1028;
    private static final double DECAY_FACTOR = 0.05;
    /**
     * Duration getters may reflect a snapshot up to this old, so percentiles read within one
     * minute come from the same sample set.
     */
    private static final long TIMER_CACHE_EXPIRATION_MILLIS = 60_000L;

    private final MethodSignature signature;
    private final String instrumentedName;

    /**
     * Used to measure method invocation duration statistics.
     */
    private final Timer invocationTimer;

    /**
     * Used to measure # of method invocations, and rates.
     */
    private final Meter invocationMeter;

    /**
     * Counts the method invocations in progress, and incremented at the method
     * start and decremented at the method end.
     */
    private final Counter invocationInProgressCounter;

    /**
     * Used to measure # of method exceptions, and rate.
     */
    private final Meter exceptionMeter;

    /**
     * Returning true from the filter means the throwable is not counted as an exception.
     */
    private Predicate<Throwable> ignoredExceptionsFilter;
    /**
     * These counts are not time-windowed; they only drop to zero when flushCounter is called.
     */
    private final LongAdder invocationCountInOneMinute = new LongAdder();
    private final LongAdder exceptionCountInOneMinute = new LongAdder();

    private final CachedSupplier<Snapshot> m_invocationTimerSnapshot;

    /**
     * Starts the JMX collection when this class is loaded.
     */
    static {
        // Runs once, on first use of this class, before any instance is built.
        JMXClient.startJMXCollection();
    }

    InstrumentedMethod(final MethodSignature signature, final String instrumentedName,
                       Class<? extends Predicate<Throwable>> ignoredExceptionsFilterClass)
            throws InstantiationException, IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        this.signature = signature;
        this.instrumentedName = instrumentedName;
        // The filter class needs an accessible no-argument constructor; any reflection failure
        // propagates out of this constructor to its caller.
        this.ignoredExceptionsFilter = ignoredExceptionsFilterClass.getDeclaredConstructor().newInstance();
        this.invocationMeter = new Meter();
        this.invocationInProgressCounter = new Counter();
        this.exceptionMeter = new Meter();
        this.invocationTimer = new Timer(new ExponentiallyDecayingReservoir(RESERVOIR_CAPACITY, DECAY_FACTOR));
        this.m_invocationTimerSnapshot = newCachedSnapshot(invocationTimer, TIMER_CACHE_EXPIRATION_MILLIS);
    }

    @Override
    public Object instrumentInvocation(ProceedingJoinPoint joinPoint) throws Throwable {
        // The timer context is closed before the catch block runs, so failed calls are timed too.
        try (Timer.Context c = this.invocationTimer.time()) {
            invocationCountInOneMinute.add(1);
            this.invocationMeter.mark();
            // Incremented inside the try so the finally decrement always has a matching increment.
            invocationInProgressCounter.inc();
            return joinPoint.proceed();
        } catch (Throwable t) {
            if (!this.ignoredExceptionsFilter.test(t)) {
                exceptionCountInOneMinute.add(1);
                this.exceptionMeter.mark();
            }
            // The original throwable is rethrown unchanged, so callers see the same exception as
            // without instrumentation.
            throw t;
        } finally {
            this.invocationInProgressCounter.dec();
        }
    }

    @Override
    public void registerJmx() {
        InstrumentationUtil.registerJmx(this, signature, instrumentedName);
    }

    @Override
    public long getDuration50thPercentile() {
        // Snapshot values are in nanoseconds and truncate to whole milliseconds: a 1,900,000 ns
        // median reads as 1.
        return TimeUnit.NANOSECONDS.toMillis((long) this.m_invocationTimerSnapshot.get().getMedian());
    }

    @Override
    public long getDuration75thPercentile() {
        return TimeUnit.NANOSECONDS.toMillis((long) this.m_invocationTimerSnapshot.get().get75thPercentile());
    }

    @Override
    public long getDuration95thPercentile() {
        return TimeUnit.NANOSECONDS.toMillis((long) this.m_invocationTimerSnapshot.get().get95thPercentile());
    }

    @Override
    public long getDuration98thPercentile() {
        return TimeUnit.NANOSECONDS.toMillis((long) this.m_invocationTimerSnapshot.get().get98thPercentile());
    }

    @Override
    public long getDuration99thPercentile() {
        return TimeUnit.NANOSECONDS.toMillis((long) this.m_invocationTimerSnapshot.get().get99thPercentile());
    }

    @Override
    public long getDurationMax() {
        // getMax and getMin already return long, so no cast is needed here.
        return TimeUnit.NANOSECONDS.toMillis(this.m_invocationTimerSnapshot.get().getMax());
    }

    @Override
    public long getDurationMean() {
        return TimeUnit.NANOSECONDS.toMillis((long) this.m_invocationTimerSnapshot.get().getMean());
    }

    @Override
    public long getDurationMin() {
        return TimeUnit.NANOSECONDS.toMillis(this.m_invocationTimerSnapshot.get().getMin());
    }

    @Override
    public long getDurationStdDev() {
        return TimeUnit.NANOSECONDS.toMillis((long) this.m_invocationTimerSnapshot.get().getStdDev());
    }

    @Override
    public long getExceptionCount() {
        // Counts only throwables the filter did not ignore.
        return this.exceptionMeter.getCount();
    }

    @Override
    public double getExceptionFifteenMinuteRate() {
        return this.exceptionMeter.getFifteenMinuteRate();
    }

    @Override
    public double getExceptionFiveMinuteRate() {
        return this.exceptionMeter.getFiveMinuteRate();
    }

    @Override
    public double getExceptionMeanRate() {
        return this.exceptionMeter.getMeanRate();
    }

    @Override
    public double getExceptionOneMinuteRate() {
        return this.exceptionMeter.getOneMinuteRate();
    }

    @Override
    public long getInvocationInProgressCount() {
        return this.invocationInProgressCounter.getCount();
    }

    @Override
    public long getInvocationCount() {
        return this.invocationMeter.getCount();
    }

    @Override
    public double getInvocationFifteenMinuteRate() {
        return this.invocationMeter.getFifteenMinuteRate();
    }

    @Override
    public double getInvocationFiveMinuteRate() {
        return this.invocationMeter.getFiveMinuteRate();
    }

    @Override
    public double getInvocationMeanRate() {
        return this.invocationMeter.getMeanRate();
    }

    @Override
    public double getInvocationOneMinuteRate() {
        return this.invocationMeter.getOneMinuteRate();
    }

    @Override
    public double getSuccessRatioFifteenMinute() {
        // Uses decayed rates, not counts, so the ratio reflects recent traffic.
        return getSuccessRatio(getInvocationFifteenMinuteRate(), getExceptionFifteenMinuteRate());
    }

    @Override
    public double getSuccessRatioFiveMinute() {
        return getSuccessRatio(getInvocationFiveMinuteRate(), getExceptionFiveMinuteRate());
    }

    @Override
    public double getSuccessRatioOneMinute() {
        return getSuccessRatio(getInvocationOneMinuteRate(), getExceptionOneMinuteRate());
    }

    @Override
    public String getInstrumentedName() {
        return this.instrumentedName;
    }

    @Override
    public long getInvocationCountInOneMinute() {
        return invocationCountInOneMinute.sum();
    }

    @Override
    public long getExceptionCountInOneMinute() {
        return exceptionCountInOneMinute.sum();
    }

    @Override
    public void flushCounter(String counter) {
        // Names match the attribute names of the two getters; an unknown name does nothing and
        // null throws NullPointerException.
        if (counter.equals("InvocationCountInOneMinute")) {
            invocationCountInOneMinute.reset();
        } else if (counter.equals("ExceptionCountInOneMinute")) {
            exceptionCountInOneMinute.reset();
        }
    }

    private static double getSuccessRatio(double invocationRate, double exceptionRate) {
        if (invocationRate == 0.0) {
            // If there are no invocations, then we are "all successful"
            return 1.0;
        }
        // With 10 calls/s and 2 failures/s the ratio is 0.8; the max keeps the ratio from going
        // negative.
        return Math.max(invocationRate - exceptionRate, 0.0) / invocationRate;
    }

    private static CachedSupplier<Snapshot> newCachedSnapshot(Timer timer, long expirationInMillis) {
        // getSnapshot is only called when the cache expires, not on every getter.
        return new CachedSupplier<>(timer::getSnapshot, expirationInMillis);
    }
}
