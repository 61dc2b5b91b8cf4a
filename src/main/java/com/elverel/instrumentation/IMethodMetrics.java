package com.elverel.instrumentation;

import org.aspectj.lang.ProceedingJoinPoint;

/**
 * Metrics kept for one advised method, as the aspect drives them.
 */
interface IMethodMetrics {

    /**
     * Proceeds with the join point and records the invocation.
     *
     * @return the result of the proceeding join point.
     * @throws Throwable whatever the intercepted method throws.
     */
    Object instrumentInvocation(ProceedingJoinPoint joinPoint) throws Throwable;

    /**
     * Publishes the metrics as a JMX MBean.
     */
    void registerJmx();
}
