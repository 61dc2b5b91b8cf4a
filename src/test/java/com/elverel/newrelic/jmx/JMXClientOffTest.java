package com.elverel.newrelic.jmx;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.instrumentation.Instrumented;

import org.junit.jupiter.api.Test;

/**
 * With no New Relic settings and logging off, as the build sets it, the client loads but runs no
 * collector thread.
 */
class JMXClientOffTest {

    @Instrumented("off")
    void run() {
    }

    @Test
    void theClientLoadsWithoutACollector() {
        run();

        assertFalse(JMXClient.getJMXClient().hasValidNewRelicConfig());
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("JMXClientThread")));
    }
}
