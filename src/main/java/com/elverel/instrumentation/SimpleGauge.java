package com.elverel.instrumentation;

import com.codahale.metrics.Gauge;

/**
 * A gauge reporting the value last set.
 */
final class SimpleGauge<T> implements Gauge<T> {

  private volatile T m_value;

  @Override
  public T getValue() {
    return m_value;
  }

  void setValue(T value) {
    m_value = value;
  }
}
