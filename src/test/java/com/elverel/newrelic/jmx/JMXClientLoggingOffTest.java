package com.elverel.newrelic.jmx;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.instrumentation.Instrumentation;
import com.elverel.instrumentation.Instrumented;

import org.junit.jupiter.api.Test;

/**
 * With logging off, the collected MBeans are still forwarded.
 */
class JMXClientLoggingOffTest {

    @Instrumented("quiet")
    void run() {
    }

    @Test
    void forwardingGoesOnWithoutLogLines() throws Exception {
        JMXClientTest.setNewRelicSettings();
        System.setProperty("instrumentationJMXLoggingEnabled", "false");
        CapturedOutput.start();
        Instrumentation.sample("latency", 7);
        // Meters are the last domain of a round: once theirs is forwarded, the histogram's line
        // would have been logged.
        Instrumentation.meter("jobs");
        run();

        CapturedOutput.awaitLine("[New Relic stand-in] custom event orders_metrics {", "MBeanName=jobs");
        CapturedOutput.awaitLine("[New Relic stand-in] custom event orders_metrics {", "MBeanName=latency");
        assertTrue(CapturedOutput.lines("INFO com.elverel.newrelic.jmx.JMXClient - {").isEmpty());
    }
}
