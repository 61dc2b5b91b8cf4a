/*
 * Calls @Instrumented methods of the test class itself, so the woven aspect records each call,
 * then checks the results through InstrumentationUtil and the platform MBean server. The tests
 * cover counting of invocations, exceptions and durations, and flushing of the one-minute
 * counters. They also cover fallback names, per-argument names with their cap, exception filtering
 * and lookups of unknown names. All tests share one JVM's MBeans, so each test uses instrumented
 * names of its own.
 */
package com.elverel.instrumentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.function.Predicate;

import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

/**
 * Method metrics of woven @Instrumented methods, read back through InstrumentationUtil.
 */
class InstrumentationAspectTest {

    public static final class IgnoreIllegalState implements Predicate<Throwable> {
        @Override
        public boolean test(Throwable t) {
            return t instanceof IllegalStateException;
        }
    }

    @Instrumented("service.work")
    void work(boolean fail) throws Exception {
        // The 5 ms sleep gives every call a minimum duration, which the getDurationMin assertion
        // relies on.
        Thread.sleep(5);
        if (fail) {
            throw new IOException("failed");
        }
    }

    @Instrumented("clash")
    void clashFirst() {
    }

    @Instrumented("clash")
    void clashSecond() {
    }

    @Instrumented(" . .. ")
    void unusableName() {
    }

    @Instrumented("tenant.{tenant}")
    String handle(String tenant, int size) {
        return tenant + size;
    }

    @Instrumented("slug.{nope}")
    void unknownSlug(String tenant) {
    }

    @Instrumented("capped.{id}")
    int capped(int id) {
        return id;
    }

    @Instrumented(value = "filtered", ignoredExceptionsFilterClass = IgnoreIllegalState.class)
    void filtered(RuntimeException e) {
        throw e;
    }

    private static boolean isRegistered(String name) throws Exception {
        return ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName(name));
    }

    @Test
    void countsInvocationsExceptionsAndDurations() throws Exception {
        // Three successful calls and one that throws IOException give 4 invocations and 1
        // exception. The exception still reaches the caller and is swallowed here.
        for (boolean fail : new boolean[] {false, false, false, true}) {
            try {
                work(fail);
            } catch (IOException expected) {
            }
        }
        // service.work is registered with its first segment under key 00 and its last segment
        // under name.
        assertTrue(isRegistered("com.elverel.instrumentation:type=methods,00=service,name=work"));
        InstrumentedMethodMBean mbean = InstrumentationUtil.getMethodMBean("service.work");
        assertEquals("service.work", mbean.getInstrumentedName());
        assertEquals(4, mbean.getInvocationCount());
        assertEquals(1, mbean.getExceptionCount());
        assertEquals(0, mbean.getInvocationInProgressCount());
        assertEquals(4, mbean.getInvocationCountInOneMinute());
        assertEquals(1, mbean.getExceptionCountInOneMinute());
        assertTrue(mbean.getInvocationMeanRate() > 0);
        assertTrue(mbean.getDurationMin() >= 5);
        assertTrue(mbean.getDuration99thPercentile() >= mbean.getDuration50thPercentile());

        // Flushing zeroes only the two one-minute counters; the lifetime invocation count stays at
        // 4.
        mbean.flushCounter("InvocationCountInOneMinute");
        mbean.flushCounter("ExceptionCountInOneMinute");
        assertEquals(0, mbean.getInvocationCountInOneMinute());
        assertEquals(0, mbean.getExceptionCountInOneMinute());
        assertEquals(4, mbean.getInvocationCount());

        // Meters move their rates on a 5 s tick; then 4 calls with 1 failure give 3/4 success.
        assertEquals(1.0, mbean.getSuccessRatioOneMinute());
        // Sleeping 5.1 s rather than 5 s leaves a margin for the tick to have happened before the
        // ratios are read.
        Thread.sleep(5_100);
        assertEquals(0.75, mbean.getSuccessRatioOneMinute(), 1e-9);
        assertEquals(0.75, mbean.getSuccessRatioFifteenMinute(), 1e-9);
    }

    @Test
    void clashingOrUnusableNamesFallBackToTheSignature() throws Exception {
        // The first method to claim clash keeps that name. The second method, and one whose name
        // has no usable segment, are registered under their full method signature instead.
        clashFirst();
        clashSecond();
        unusableName();
        assertTrue(isRegistered("com.elverel.instrumentation:type=methods,name=clash"));
        // The fallback name value is the signature, including the return type, quoted as an
        // ObjectName value.
        assertTrue(isRegistered("com.elverel.instrumentation:type=methods,name=" + ObjectName.quote(
                "void com.elverel.instrumentation.InstrumentationAspectTest.clashSecond()")));
        assertTrue(isRegistered("com.elverel.instrumentation:type=methods,name=" + ObjectName.quote(
                "void com.elverel.instrumentation.InstrumentationAspectTest.unusableName()")));
    }

    @Test
    void parameterizedNamesGiveOneMBeanPerKey() {
        // Each distinct tenant value gets its own MBean, tenant.acme and tenant.globex, and a
        // lookup on the prefix finds both. The size argument has no slug and plays no part in the
        // name.
        handle("acme", 1);
        handle("acme", 2);
        handle("globex", 3);
        assertEquals(2, InstrumentationUtil.getMethodMBean("tenant.acme").getInvocationCount());
        assertEquals(1, InstrumentationUtil.getMethodMBean("tenant.globex").getInvocationCount());
        assertEquals(2, InstrumentationUtil.getMethodMBeans("tenant").size());

        // An unknown slug stays in the name as it is.
        unknownSlug("acme");
        assertEquals(1, InstrumentationUtil.getMethodMBean("slug.{nope}").getInvocationCount());
    }

    @Test
    void parameterizedKeysAreCapped() {
        // Ten calls beyond MAX_INSTANCE_COUNT, each with a new id, check the cap. No more than
        // MAX_INSTANCE_COUNT keys get MBeans and the last id gets none, while every call still
        // runs and returns its argument.
        int over = ParameterizedInstrumentedMethod.MAX_INSTANCE_COUNT + 10;
        for (int id = 0; id < over; id++) {
            assertEquals(id, capped(id));
        }
        assertEquals(ParameterizedInstrumentedMethod.MAX_INSTANCE_COUNT,
                InstrumentationUtil.getMethodMBeans("capped").size());
        assertNull(InstrumentationUtil.getMethodMBean("capped." + (over - 1)));
    }

    @Test
    void filteredExceptionsAreRethrownButNotCounted() {
        // Both exceptions are rethrown, but IgnoreIllegalState excludes the IllegalStateException,
        // which leaves 2 invocations and 1 exception.
        assertThrows(IllegalStateException.class, () -> filtered(new IllegalStateException()));
        assertThrows(IllegalArgumentException.class, () -> filtered(new IllegalArgumentException()));
        InstrumentedMethodMBean mbean = InstrumentationUtil.getMethodMBean("filtered");
        assertEquals(2, mbean.getInvocationCount());
        assertEquals(1, mbean.getExceptionCount());
    }

    @Test
    void unknownNamesReadBackAsNullOrEmpty() {
        // Unregistered names, and names with no usable segment, look up as null. A prefix with no
        // MBeans returns an empty collection.
        assertNull(InstrumentationUtil.getMethodMBean("no.such.method"));
        assertNull(InstrumentationUtil.getMethodMBean(" . "));
        assertTrue(InstrumentationUtil.getMethodMBeans("no.such").isEmpty());
    }
}
