/*
 * Records a histogram, a gauge and a meter through Instrumentation's static methods and reads them
 * back from the platform MBean server. Each is registered under its own subdomain of
 * com.elverel.instrumentation, with type equal to that subdomain and the dotted name split into
 * keys.
 */
package com.elverel.instrumentation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

/**
 * Ad-hoc metrics, read from their MBeans.
 */
class InstrumentationTest {

    @Test
    void adHocMetricsArePublishedUnderTheirSubdomains() throws Exception {
        Instrumentation.sample("request.size", 10);
        Instrumentation.sample("request.size", 30);
        Instrumentation.gauge("queue.depth", 2.0);
        Instrumentation.gauge("queue.depth", 4.5);
        Instrumentation.meter("jobs");
        Instrumentation.meter("jobs", 5);

        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName histogram = new ObjectName(
                "com.elverel.instrumentation.histograms:type=histograms,00=request,name=size");
        // The two samples give Count 2 and Max 30, and the gauge keeps only its last value, 4.5.
        // The meter's count sums 1 + 5 = 6.
        assertEquals(2L, server.getAttribute(histogram, "Count"));
        assertEquals(30L, server.getAttribute(histogram, "Max"));
        assertEquals(4.5, server.getAttribute(new ObjectName(
                "com.elverel.instrumentation.gauges:type=gauges,00=queue,name=depth"), "Value"));
        assertEquals(6L, server.getAttribute(new ObjectName(
                "com.elverel.instrumentation.meters:type=meters,name=jobs"), "Count"));
    }
}
