package com.elverel.instrumentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.function.Predicate;

/**
 * The annotation for core methods.
 * <p/>
 * An instrumented method has invocation metrics such as count,
 * rate, and duration statistics are measured.
 * <p/>
 * The instrumented name parameter should be simple, each element should
 * have similar length as other method's instrumentation names.
 * <p/>
 * The JMX hierarchy is derived from the instrumented name split by '.'.
 * The last element is the method instrumented name.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Instrumented {
  /**
   * Dotted name, e.g. "store.read" gives JMX keys 00=store, name=read. A '{' switches to
   * parameterized metrics. The filter class needs a no-arg constructor callable by reflection.
   */
  String value();

  /**
   *
   * @return class of Predicate to determine whether an exception that was thrown should be counted as an exception
   */
  Class<? extends Predicate<Throwable>> ignoredExceptionsFilterClass() default IgnoreNoExceptionFilter.class;

}
