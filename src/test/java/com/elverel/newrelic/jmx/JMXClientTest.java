/*
 * Runs the collector with a complete configuration and JSON logging. @BeforeAll starts it by
 * recording one histogram sample and making woven calls. The tests check that each MBean is logged
 * as one JSON object and forwarded as a custom event, and that an unknown service falls back to
 * the generic java.lang domains. They also check that one-minute counters are flushed once a round
 * reads them, and that custom events and attributes reach the agent. All tests share the captured
 * output and one collector, so each waits for its lines rather than relying on order.
 */
package com.elverel.newrelic.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.instrumentation.Instrumentation;
import com.elverel.instrumentation.InstrumentationUtil;
import com.elverel.instrumentation.Instrumented;
import com.elverel.instrumentation.InstrumentedMethodMBean;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

import javax.management.JMX;
import javax.management.ObjectName;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The collector with a complete New Relic configuration and JSON logging, started by a woven
 * call; the service name is not in JMXMetricsConfiguration.json.
 */
class JMXClientTest {

    /**
     * A logged record is this prefix followed by the rest of the JSON object; the prefix's last
     * character is the object's opening brace.
     */
    private static final String LOGGED = "INFO com.elverel.newrelic.jmx.JMXClient - {";
    /**
     * Forwarded collector events carry the configured event name orders.metrics as orders_metrics.
     */
    private static final String FORWARDED = "[New Relic stand-in] custom event orders_metrics {";

    @Instrumented("orders.place")
    void place() {
    }

    /**
     * Registered under its signature, as the name is unusable.
     */
    @Instrumented(".")
    void unnamed() {
    }

    /**
     * The New Relic stand-in's complete configuration.
     */
    static void setNewRelicSettings() {
        System.setProperty("newrelic.config.app_name", "orders-app");
        System.setProperty("newrelic.config.pod_name", "pod-1");
        System.setProperty("newrelic.config.worker_name", "worker-1");
        System.setProperty("newrelic.config.instrumentation_event_name", "orders.metrics");
        // Other tests call this and then change single properties, such as clearing worker_name.
        System.setProperty("newrelic.config.jmx_collection_flag", "true");
    }

    @BeforeAll
    static void startCollector() {
        setNewRelicSettings();
        // All properties and the output capture are set before the woven calls below, which start
        // the collector.
        System.setProperty("instrumentationJMXLoggingEnabled", "true");
        System.setProperty("instrumentationJMXJsonLoggingEnabled", "true");
        System.setProperty("instrumentationServiceName", "no-such-service");
        CapturedOutput.start();
        Instrumentation.sample("latency", 42);
        JMXClientTest test = new JMXClientTest();
        for (int i = 0; i < 3; i++) {
            test.place();
        }
        // unnamed is called once, so the test can later find its record by a one-minute count of
        // 1.
        test.unnamed();
    }

    private static JsonNode logged(String... parts) throws Exception {
        String line = CapturedOutput.awaitLine(parts);
        // Subtracting 1 keeps the opening brace, so a line ending in the prefix followed by
        // "Count":1} hands readTree exactly {"Count":1}.
        return new ObjectMapper().readTree(line.substring(line.indexOf(LOGGED) + LOGGED.length() - 1));
    }

    @Test
    void eachCollectedMBeanIsLoggedAsOneJsonLine() throws Exception {
        JsonNode histogram = logged(LOGGED, "\"MBeanName\":\"latency\"");
        assertEquals("com.elverel.instrumentation.histograms", histogram.get("Domain").asText());
        assertEquals(1, histogram.get("Count").asLong());
        assertEquals(42, histogram.get("Max").asLong());
        // The configured pod and worker names are added to each record, as pod_name and Worker.
        assertEquals("pod-1", histogram.get("pod_name").asText());
        assertEquals("worker-1", histogram.get("Worker").asText());
    }

    @Test
    void unknownServiceFallsBackToTheGenericDomainsWithCompositesFlattened() throws Exception {
        // no-such-service has no entry in the configuration, so the generic domains are collected.
        // Composite attributes such as HeapMemoryUsage are flattened into dotted keys, and the
        // Runtime MBean isn't among those collected.
        JsonNode memory = logged(LOGGED, "\"Domain\":\"java.lang\"", "\"Type\":\"Memory\"");
        assertTrue(memory.get("HeapMemoryUsage.used").asLong() > 0);
        assertTrue(CapturedOutput.lines(LOGGED, "\"Type\":\"Runtime\"").isEmpty());
    }

    @Test
    void eachCollectedMBeanIsForwardedAsACustomEvent() throws Exception {
        String event = CapturedOutput.awaitLine(FORWARDED, "MBeanName=latency");
        // Forwarded events print as key=value pairs separated by commas; the trailing comma pins
        // Count to exactly 1.
        assertTrue(event.contains("Count=1,"), event);
        assertTrue(event.contains("Domain=com.elverel.instrumentation.histograms,"), event);
        assertTrue(event.contains("Worker=worker-1,"), event);
    }

    @Test
    void oneMinuteCountersAreFlushedAfterARoundReadsThem() throws Exception {
        // However the rounds split the three calls, what they read adds up to three.
        CapturedOutput.await(() -> CapturedOutput.lines(LOGGED, "\"InstrumentedName\":\"orders.place\"").stream()
                .mapToLong(line -> Long.parseLong(line.replaceAll(".*\"InvocationCountInOneMinute\":(\\d+).*", "$1")))
                .sum() == 3, "the three calls to be collected");
        // Once the rounds have read all three calls, the one-minute counter is back at 0 and the
        // lifetime count stays at 3.
        InstrumentedMethodMBean mbean = InstrumentationUtil.getMethodMBean("orders.place");
        assertEquals(0, mbean.getInvocationCountInOneMinute());
        assertEquals(3, mbean.getInvocationCount());

        // unnamed is registered under its signature, so its MBean is reached through the
        // ObjectName logged with its record rather than by its name.
        JsonNode unnamed = logged(LOGGED, "\"InstrumentedName\":\".\"", "\"InvocationCountInOneMinute\":1");
        mbean = JMX.newMBeanProxy(ManagementFactory.getPlatformMBeanServer(),
                new ObjectName(unnamed.get("ObjectName").get("canonicalName").asText()), InstrumentedMethodMBean.class);
        assertEquals(0, mbean.getInvocationCountInOneMinute());
    }

    @Test
    void customEventsAndAttributesReachTheAgent() throws Exception {
        JMXClient client = JMXClient.getJMXClient();
        assertTrue(client.hasValidNewRelicConfig());

        Map<String, Object> event = new HashMap<>();
        event.put("orders", 3);
        assertTrue(client.createEvent(event));
        // Custom events get the same Domain, Worker and pod_name entries as collected MBeans,
        // under the custom subdomain. They are also logged as JSON with appName set to the event
        // name.
        CapturedOutput.awaitLine(FORWARDED + "Domain=com.elverel.instrumentation.custom, Worker=worker-1, orders=3, pod_name=pod-1}");
        logged(LOGGED, "\"appName\":\"orders_metrics\"", "\"orders\":3");

        Map<String, Object> checkout = new HashMap<>();
        checkout.put("total", 9);
        // A named event is forwarded under that name unchanged. An empty map is refused with
        // false.
        assertTrue(client.createEvent("Checkout", checkout));
        CapturedOutput.awaitLine("[New Relic stand-in] custom event Checkout {Domain=com.elverel.instrumentation.custom, Worker=worker-1, pod_name=pod-1, total=9}");
        assertFalse(client.createEvent(Map.of()));

        // String and integer values are both accepted, and each is forwarded as a custom
        // parameter.
        assertTrue(client.addCustomAttribute("region", "north"));
        assertTrue(client.addCustomAttribute("items", 5));
        CapturedOutput.awaitLine("[New Relic stand-in] custom parameter region=north");
        CapturedOutput.awaitLine("[New Relic stand-in] custom parameter items=5");
    }
}
