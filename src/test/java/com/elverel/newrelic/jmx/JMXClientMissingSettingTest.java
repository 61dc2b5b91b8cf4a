/*
 * Sets the full configuration, then clears worker_name, and checks three things. The client
 * reports its configuration as invalid, and the agent prints no custom event. The collected
 * histogram is still logged.
 */
package com.elverel.newrelic.jmx;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.instrumentation.Instrumentation;
import com.elverel.instrumentation.Instrumented;

import org.junit.jupiter.api.Test;

/**
 * Without worker_name nothing is forwarded, while the collected MBeans are still logged.
 */
class JMXClientMissingSettingTest {

    @Instrumented("missing")
    void run() {
    }

    @Test
    void nothingIsForwardedButLinesAreLogged() throws Exception {
        JMXClientTest.setNewRelicSettings();
        System.clearProperty("newrelic.config.worker_name");
        System.clearProperty("instrumentationJMXLoggingEnabled");
        CapturedOutput.start();
        Instrumentation.sample("latency", 7);
        run();

        String line = CapturedOutput.awaitLine("INFO com.elverel.newrelic.jmx.JMXClient - {", "MBeanName=latency");
        // Count=1 is the single latency sample; the trailing comma rules out longer counts such as
        // 10.
        assertTrue(line.contains("Count=1,"), line);
        assertFalse(JMXClient.getJMXClient().hasValidNewRelicConfig());
        assertTrue(CapturedOutput.lines("[New Relic stand-in] custom event").isEmpty());
    }
}
