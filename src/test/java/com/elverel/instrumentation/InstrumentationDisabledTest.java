/*
 * Sets the enabled switch to off in a static initializer, ahead of any advised call, and checks
 * that the advice then only passes calls through. Results and exceptions reach the caller
 * unchanged, and no MBean appears in the instrumentation domain.
 */
package com.elverel.instrumentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

/**
 * Runs in a JVM of its own: the aspect reads the switch once, when it is first used.
 */
class InstrumentationDisabledTest {

    static {
        System.setProperty("com.elverel.instrumentation.enabled", "off");
    }

    @Instrumented("disabled")
    int echo(int value) {
        if (value < 0) {
            throw new IllegalArgumentException();
        }
        return value;
    }

    @Test
    void advisedMethodsPassThroughWithoutMBeans() throws Exception {
        assertEquals(3, echo(3));
        assertThrows(IllegalArgumentException.class, () -> echo(-1));
        // This pattern matches the method MBeans' exact domain, not the dotted subdomains.
        assertTrue(ManagementFactory.getPlatformMBeanServer()
                .queryNames(new ObjectName("com.elverel.instrumentation:*"), null).isEmpty());
    }
}
