package com.elverel.instrumentation;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.jmx.JmxReporter;

import java.util.concurrent.TimeUnit;

/**
 * High level API for instrumenting code with additional metrics. All methods are thread-safe.
 * <p/>
 * The data can be displayed with JMX.
 */
public final class Instrumentation {

  /**
   * Eager singleton: the registry and its JMX reporter start once, when this class is first used.
   */
  private static final Instrumentation SINGLETON = new Instrumentation();
  private final MetricRegistry m_metricRegistry = new MetricRegistry();

  private Instrumentation() {
    // Names come from InstrumentationUtil, so these metrics share the method metrics' domain with
    // one subdomain per metric type, e.g. "<package>.histograms", and dotted names become numbered
    // keys.
    JmxReporter jmxReporter = JmxReporter.forRegistry(m_metricRegistry)
            .convertDurationsTo(TimeUnit.SECONDS)
            .createsObjectNamesWith((type, domain, name) -> InstrumentationUtil.getMBeanName(
                    InstrumentationUtil.subdomain(type), type, name))
            .build();
    jmxReporter.start();
  }

  /**
   * Saves a value to a histogram, whose snapshot will be displayed via JMX.
   *
   * @param name   The metric's name, cannot be null.
   * @param value  The sample value.
   */
  public static void sample(final String name, final long value) {
    // The registry creates the histogram on first use and reuses it under the same name
    // afterwards.
    SINGLETON.m_metricRegistry.histogram(name).update(value);
  }

  /**
   * Sets a value of the guage.
   * <p/>
   * Warning - the gauge needs to have a simple JMX MBean data types for it not to get silently
   * ignored otherwise.
   *
   * @param name   The metric's name, cannot be null.
   * @param value  The sample value.
   */
  public static void gauge(final String name, final double value) {
    // Returns the gauge already under this name or creates one; a name already held by another
    // metric type makes the registry throw.
    final SimpleGauge<Double> gauge = SINGLETON.m_metricRegistry.gauge(name, SimpleGauge::new);
    gauge.setValue(value);
  }

  /**
   * Increments the meter by one.
   *
   * @param name  The meter's name, cannot be null.
   */
  public static void meter(final String name) {
    SINGLETON.m_metricRegistry.meter(name).mark();
  }

  /**
   * Increments the meter by the given number of events.
   *
   * @param name    The meter's name.
   * @param events  The number of events.
   */
  public static void meter(final String name, final long events) {
    SINGLETON.m_metricRegistry.meter(name).mark(events);
  }
}
