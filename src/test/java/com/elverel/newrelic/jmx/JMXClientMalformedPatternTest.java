/*
 * Serves a JMXMetricsConfiguration.json of its own through a context class loader that is swapped
 * in only for the woven call that starts the collector. The service's pattern list holds a string
 * that isn't an ObjectName, a domain whose MBean throws on its second attribute, and the histogram
 * and meter domains. The test checks that the bad pattern and the failing MBean are skipped while
 * the metrics after them are still logged once each. It also checks that java.lang, used for
 * unknown services, is absent.
 */
package com.elverel.newrelic.jmx;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.instrumentation.Instrumentation;
import com.elverel.instrumentation.Instrumented;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

/**
 * A service of its own in JMXMetricsConfiguration.json, as the context class loader serves it,
 * whose first pattern is not an ObjectName and whose second holds an MBean that fails a read.
 */
class JMXClientMalformedPatternTest {

    private static final String CONFIGURATION = "{\"orders-service\": [\"not a pattern\", \"broken:*\","
            + " \"com.elverel.instrumentation.histograms:*\", \"com.elverel.instrumentation.meters:*\"]}";

    public interface BrokenMBean {
        int getAlpha();

        int getBroken();
    }

    public static class Broken implements BrokenMBean {
        @Override
        public int getAlpha() {
            return 1;
        }

        @Override
        public int getBroken() {
            throw new IllegalStateException("unreadable");
        }
    }

    @Instrumented("malformed")
    void run() {
    }

    @Test
    void aMalformedPatternAndAnUnreadableMBeanAreSkipped() throws Exception {
        // Clearing the logging property leaves lines logged, as the awaited INFO lines show.
        System.clearProperty("instrumentationJMXLoggingEnabled");
        System.setProperty("instrumentationServiceName", "orders-service");
        CapturedOutput.start();
        Instrumentation.sample("latency", 7);
        Instrumentation.meter("jobs");
        ManagementFactory.getPlatformMBeanServer().registerMBean(new Broken(), new ObjectName("broken:type=Broken"));
        Thread thread = Thread.currentThread();
        ClassLoader original = thread.getContextClassLoader();
        // Only the configuration file is served from memory; every other resource name goes to the
        // original loader.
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
            // Restoring the loader in finally keeps the swap from outliving the call on this
            // thread, even if run throws.
            thread.setContextClassLoader(original);
        }

        String logged = "INFO com.elverel.newrelic.jmx.JMXClient - {";
        CapturedOutput.awaitLine(logged, "MBeanName=jobs");
        assertEquals(1, CapturedOutput.lines(logged, "MBeanName=latency").size());
        // The histogram follows the broken MBean, whose Alpha was read before Broken failed.
        assertFalse(CapturedOutput.lines(logged, "MBeanName=latency").get(0).contains("Alpha"));
        // A listed service's own patterns replace the generic domains, so no java.lang MBean is
        // logged.
        assertTrue(CapturedOutput.lines(logged, "Domain=java.lang").isEmpty());
    }
}
