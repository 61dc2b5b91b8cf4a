package com.elverel.instrumentation;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;

/**
 * Keeps one InstrumentedMethod per distinct key built from the call's arguments, so each argument
 * combination gets its own metrics. Once about MAX_INSTANCE_COUNT keys exist, calls with new keys
 * run without metrics.
 */
final class ParameterizedInstrumentedMethod implements IMethodMetrics {

    private final MethodSignature signature;
    private final String pattern;
    private final Class<? extends Predicate<Throwable>> ignoredExceptionsFilterClass;
    private final ConcurrentMap<String, IMethodMetrics> m_parameterizedMethodMap;
    
    private final Map<String, Integer> m_parameterMap;
    private final AtomicInteger m_registeredCount = new AtomicInteger();
    
    static final int MAX_INSTANCE_COUNT = 500;
    
    ParameterizedInstrumentedMethod(MethodSignature signature, String pattern, Class<? extends Predicate<Throwable>> ignoredExceptionsFilterClass) {
        m_parameterizedMethodMap = new ConcurrentHashMap<>();

        this.signature = signature;
        this.pattern = pattern;
        this.ignoredExceptionsFilterClass = ignoredExceptionsFilterClass;
               
        m_parameterMap = buildParameterMap(signature.getParameterNames());
    }
    
    @Override
    public Object instrumentInvocation(ProceedingJoinPoint joinPoint) throws Throwable {
        String dynamicKey = computeKey(pattern, m_parameterMap, joinPoint.getArgs());
        IMethodMetrics m = getMetrics(dynamicKey);
        // A null here means the cap was reached before this key was registered, so the call
        // proceeds uninstrumented.
        if (m == null) {
            return joinPoint.proceed();
        } else {
            return m.instrumentInvocation(joinPoint);
        }
    }

    /**
     * Each per-key instance calls registerJmx itself in getMetrics, and only when it is first
     * created.
     */
    @Override
    public void registerJmx() {
        // Methods are only registered as part of use in #getMetrics
    }
    
    private IMethodMetrics getMetrics(String key) 
            throws InstantiationException, 
                   IllegalAccessException, 
                   NoSuchMethodException, 
                   InvocationTargetException 
    {
        // Performance hot path.  Mutex free.  If it exists, return it without making extraneous new objects
        IMethodMetrics m = m_parameterizedMethodMap.get(key);
        if (m != null) {
            return m;
        }
        
        // Cap the number of registered parameterized instances.
        // The race condition outlined below is tolerable.
        if (m_registeredCount.get() >= MAX_INSTANCE_COUNT) {
            return null;
        }

        // If the method is not in the map, attempt to register it in a thread safe
        // manner.  If two threads hit this branch at the same time,
        // only one will put the key.
        //
        // This may lead to slightly more than MAX_INSTANCE_COUNT
        // registered parameterized instances, bounded by the number
        // of concurrently running threads.


        IMethodMetrics newValue = new InstrumentedMethod(signature, key, ignoredExceptionsFilterClass);
        // putIfAbsent picks one winner per key. A losing thread drops its newValue without
        // registering it, so each key is registered with JMX at most once.
        IMethodMetrics preValue = m_parameterizedMethodMap.putIfAbsent(key, newValue);
        if (preValue != null) {
            // Use existing instance
            return preValue;
        }

        // Only the thread whose value went into the map registers it and counts it.
        newValue.registerJmx();
        m_registeredCount.incrementAndGet();
        return newValue;
    }
    
    /**
     * Builds a key from the pattern by replacing each {parameterName} slug
     * with the argument at that parameter's index.
     * 
     * Slugs naming an unknown parameter, and a trailing unmatched '{' with
     * everything after it, are copied unchanged.
     * 
     * E.g. for func(String part1, String part2, String part3) invoked with
     * ("x", "y", "z"), the pattern "{part3}{part2}{part1}" yields "zyx".
     */
    static String computeKey(String pattern, Map<String, Integer> parameterMap, Object[] values) {
        StringBuilder ret = new StringBuilder();

        char[] chars = pattern.toCharArray();
        int start = 0;
        boolean inside = false;
        
        for (int i = 0; i < chars.length; i++) {
            if (inside) {
                if (chars[i] == '}') {
                    // Everything between the '{' and this '}' is the name, including any further
                    // '{'. For example "{a{b}" looks up "a{b".
                    String parameterName = pattern.substring(start + 1, i);
                    Integer parameterIdx = parameterMap.get(parameterName);
                    if (parameterIdx == null) {
                        // An unknown slug is copied with its braces, so "{foo}" stays "{foo}".
                        ret.append(chars, start, i - start + 1);
                    } else {
                        // StringBuilder.append(Object) writes a null argument as "null".
                        ret.append(values[parameterIdx]);
                    }
                    inside = false;
                    continue;
                } else {
                    // Characters inside a slug are collected via start index, not appended here
                    continue;
                }
            } else {
                if (chars[i] == '{') {
                    inside = true;
                    start = i;
                    continue;
                } else {
                    ret.append(chars[i]);
                    continue;
                }
            }
        }
        // Unmatched { in str
        if (inside) {
            // A trailing unmatched slug is copied as is, so "x{ab" yields "x{ab".
            ret.append(chars, start, chars.length - start);
        }

        return ret.toString();
    }
    

    static Map<String, Integer> buildParameterMap(String[] parameters) {
        Map<String, Integer> ret = new HashMap<>();
        for (int i = 0; i < parameters.length; i++) {
            // Maps each name to its zero-based position in joinPoint.getArgs().
            ret.put(parameters[i], i);
        }
        return ret;
    }  
}
