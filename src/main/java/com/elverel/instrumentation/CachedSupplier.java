/*
 * Reuses a supplier's result until it is older than a fixed number of milliseconds, then fetches
 * afresh on the next get(). Value and fetch time sit together in one immutable holder behind a
 * volatile field.
 */
package com.elverel.instrumentation;

import java.util.function.Supplier;

/** Cache value down-stream */
class CachedSupplier<T> implements Supplier<T> {

  private final Supplier<T> m_supplier;
  private final long m_expirationMilliseconds;

  /**
   * With timestamp 0, the first get() fetches unless the limit exceeds the current epoch time.
   */
  private volatile TimestampedValue<T> m_timestampedValue = new TimestampedValue<>(null, 0L);

  CachedSupplier(Supplier<T> supplier, long expirationMilliseconds) {
    m_supplier = supplier;
    m_expirationMilliseconds = expirationMilliseconds;
  }

  @Override
  public T get() {
    if (m_timestampedValue.isOlderThan(m_expirationMilliseconds)) {
      m_timestampedValue = new TimestampedValue<>(m_supplier.get());
    }
    return m_timestampedValue.m_value;
  }

  /**
   * Immutable class containing timestamped value
   */
  private static class TimestampedValue<T> {

    private final T m_value;
    private final long m_timestamp;

    TimestampedValue(T value) {
      this(value, System.currentTimeMillis());
    }

    TimestampedValue(T value, long timestamp) {
      m_value = value;
      m_timestamp = timestamp;
    }

    boolean isOlderThan(long millis) {
      // Stale only past the limit: stamped 1000 with limit 60000, a call at 61000 reuses and 61001
      // refetches.
      return System.currentTimeMillis() - millis > m_timestamp;
    }
  }

}
