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
        Instrumentation.sample("j6.request.size", 10);
        Instrumentation.sample("j6.request.size", 30);
        Instrumentation.gauge("j6.queue.depth", 2.0);
        Instrumentation.gauge("j6.queue.depth", 4.5);
        Instrumentation.meter("j6.jobs");
        Instrumentation.meter("j6.jobs", 5);

        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName histogram = new ObjectName(
                "com.elverel.instrumentation.histograms:type=histograms,00=j6,01=request,name=size");
        assertEquals(2L, server.getAttribute(histogram, "Count"));
        assertEquals(30L, server.getAttribute(histogram, "Max"));
        assertEquals(4.5, server.getAttribute(new ObjectName(
                "com.elverel.instrumentation.gauges:type=gauges,00=j6,01=queue,name=depth"), "Value"));
        assertEquals(6L, server.getAttribute(new ObjectName(
                "com.elverel.instrumentation.meters:type=meters,00=j6,name=jobs"), "Count"));
    }
}
