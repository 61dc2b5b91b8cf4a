package com.elverel.instrumentation;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Utility class to check the code has instrumentation methods implemented.
 */
public final class InstrumentationAssert {

    private InstrumentationAssert() {
        // Ignored.
    }

    /**
     * Asserts that all methods annotated with the given class, have instrumented methods, and names do not collide with
     * one another.
     *
     * @param annotationClass The method's annotation class.
     * @param targetClasses   The classes to be tested for instrumented methods.
     */
    public static void assertAnnotatedMethodsAreInstrumented(final Class<? extends Annotation> annotationClass,
            final Class<?>... targetClasses) {

        // Names are collected across all target classes, so a clash between two classes also
        // fails.
        final Set<String> names = new HashSet<>();
        for (final Class<?> targetClass : targetClasses) {
            // getDeclaredMethods covers only methods declared in each class, not inherited ones.
            for (final Method m : targetClass.getDeclaredMethods()) {
                // Only methods with annotationClass are checked; each must also carry
                // @Instrumented with a name not seen so far.
                if (m.getAnnotation(annotationClass) != null) {
                    Instrumented instrumented = m.getAnnotation(Instrumented.class);
                    assertNotNull(m.getDeclaringClass().getName()+'.'+m.getName()+" is not annotated with @Instrumented", instrumented);
                    String name = instrumented.value();
                    assertFalse("Duplicate instrumented name:"+name+" found in "+m.getDeclaringClass().getName()+'.'+m.getName(), names.contains(name));
                    names.add(name);
                }
            }
        }
    }

    /**
     * Asserts all public instance methods are instrumented.
     */
    public static void assertPublicMethodsAreInstrumented(final Class<?>... targetClasses) {
        for (final Class<?> targetClass : targetClasses) {
            final Method[] methods = targetClass.getDeclaredMethods();
            Arrays.stream(methods).filter(InstrumentationAssert::isNonAbstractPublicInstance)
                    .forEach(m -> assertNotNull(m.getDeclaringClass().getName()+'.'+m.getName()+" is not annotated with @Instrumented", m.getAnnotation(Instrumented.class)));
        }
    }

    private static boolean isNonAbstractPublicInstance(final Method m) {
        final int modifiers = m.getModifiers();
        // Of the three bits only PUBLIC may be set: public static and public abstract methods are
        // skipped, while public final ones pass.
        return (modifiers & (Modifier.PUBLIC | Modifier.STATIC | Modifier.ABSTRACT)) == Modifier.PUBLIC;
    }

    private static void assertNotNull(final String message, final Object object) {
        if (object == null) {
            // AssertionError makes test frameworks report this as a failure.
            throw new AssertionError(message);
        }
    }

    private static void assertFalse(final String message, final boolean condition) {
        if (condition) {
            throw new AssertionError(message);
        }
    }
}
