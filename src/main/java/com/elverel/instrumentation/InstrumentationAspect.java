package com.elverel.instrumentation;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.SuppressAjWarnings;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Target methods annotated with @Instrumented annotation it registers a unique
 * InstrumentedMethod for such methods, and reports timing/success through JMX.
 */
@Aspect
@SuppressAjWarnings("adviceDidNotMatch")
public final class InstrumentationAspect {

    private static final Logger LOG = LoggerFactory.getLogger(InstrumentationAspect.class);
    /**
     * Keyed by the full long signature, so overloads get separate metrics.
     */
    private final ConcurrentMap<String, IMethodMetrics> m_methodMap = new ConcurrentHashMap<>(1024);
    /**
     * Read on every advised call; set from a system property by determineEnabled.
     */
    private boolean m_enabled;

    private InstrumentationAspect() {
        determineEnabled();
    }

    /**
     * Intercepts methods annotated with @Instrumented and metrics are recorded.
     *
     * @param joinPoint    the method call join point.
     * @param instrumented the @Instrumented annotation.
     * @return the result of the proceeding method join point.
     * @throws Throwable whatever the intercepted method throws.
     */
    @Around("execution(* com.elverel..*.*(..)) && @annotation(instrumented)")
    public Object aroundAnnotatedMethod(final ProceedingJoinPoint joinPoint,
            final Instrumented instrumented) throws Throwable {

        // Disabled means a plain pass-through: no map lookup and no metrics.
        if (!m_enabled) {
            return joinPoint.proceed();
        }

        IMethodMetrics metrics = getMetrics(joinPoint, instrumented);
        return metrics.instrumentInvocation(joinPoint);
    }

    /**
     * Same as aroundAnnotatedMethod, for methods under the com.tableau package.
     */
    @Around("execution(* com.tableau..*.*(..)) && @annotation(instrumented)")
    public Object aroundTableauAnnotatedMethod(final ProceedingJoinPoint joinPoint,
            final Instrumented instrumented) throws Throwable {

        // "com.tableau.." matches com.tableau and its subpackages, not com.elverel, so the
        // two advices never both apply to one method.
        if (!m_enabled) {
            return joinPoint.proceed();
        }

        IMethodMetrics metrics = getMetrics(joinPoint, instrumented);
        return metrics.instrumentInvocation(joinPoint);
    }

    /**
     * Lock-free lookup on the hot path; only a miss builds a new metrics object.
     */
    private IMethodMetrics getMetrics(ProceedingJoinPoint joinPoint, Instrumented instrumented)
            throws InstantiationException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        String key = joinPoint.getSignature().toLongString();
        IMethodMetrics existing = m_methodMap.get(key);
        if (existing != null) {
            return existing;
        } else {
            return createMetrics(joinPoint, instrumented);
        }
    }

    private IMethodMetrics createMetrics(ProceedingJoinPoint joinPoint, Instrumented instrumented)
            throws InstantiationException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        String name = instrumented.value();
        Class<? extends Predicate<Throwable>> exceptionsFilter = instrumented.ignoredExceptionsFilterClass();
        // A '{' anywhere in the name selects ParameterizedInstrumentedMethod; otherwise a plain
        // InstrumentedMethod is built.
        IMethodMetrics newValue = (name.indexOf('{') < 0)
                ? new InstrumentedMethod(signature, name, exceptionsFilter)
                : new ParameterizedInstrumentedMethod(signature, name, exceptionsFilter);
        String key = signature.toLongString();
        // Settles races: when two threads build metrics for the same method, only the first stored
        // is kept and the other is dropped unregistered.
        IMethodMetrics preValue = m_methodMap.putIfAbsent(key, newValue);
        if (preValue != null) {
            return preValue;
        }
        // Registration happens only after winning the insert, so each signature registers at most
        // once.
        newValue.registerJmx();
        return newValue;
    }

    void determineEnabled() {
        // An absent property means enabled; any value other than "true", case ignored, disables.
        m_enabled = System.getProperty("com.elverel.instrumentation.enabled", "true").equalsIgnoreCase("true");
        LOG.info("Instrumented aspect enabled: {}.", m_enabled);
    }

}
