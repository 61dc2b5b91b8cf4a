package com.elverel.newrelic.jmx;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.instrumentation.Instrumentation;
import com.elverel.instrumentation.Instrumented;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

/**
 * A service of its own in JMXMetricsConfiguration.json, as the context class loader serves it,
 * whose first pattern is not an ObjectName.
 */
class JMXClientMalformedPatternTest {

    private static final String CONFIGURATION = "{\"orders-service\": [\"not a pattern\","
            + " \"com.elverel.instrumentation.histograms:*\", \"com.elverel.instrumentation.meters:*\"]}";

    @Instrumented("j8.malformed")
    void run() {
    }

    @Test
    void aMalformedPatternIsSkipped() throws Exception {
        System.clearProperty("instrumentationJMXLoggingEnabled");
        System.setProperty("instrumentationServiceName", "orders-service");
        CapturedOutput.start();
        Instrumentation.sample("j8.latency", 7);
        Instrumentation.meter("j8.jobs");
        Thread thread = Thread.currentThread();
        ClassLoader original = thread.getContextClassLoader();
        thread.setContextClassLoader(new ClassLoader(original) {
            @Override
            public InputStream getResourceAsStream(String name) {
                return name.equals("JMXMetricsConfiguration.json")
                        ? new ByteArrayInputStream(CONFIGURATION.getBytes(UTF_8)) : super.getResourceAsStream(name);
            }
        });
        try {
            run();
        } finally {
            thread.setContextClassLoader(original);
        }

        String logged = "INFO com.elverel.newrelic.jmx.JMXClient - {";
        CapturedOutput.awaitLine(logged, "MBeanName=jobs");
        assertEquals(1, CapturedOutput.lines(logged, "MBeanName=latency").size());
        assertTrue(CapturedOutput.lines(logged, "Domain=java.lang").isEmpty());
    }
}
