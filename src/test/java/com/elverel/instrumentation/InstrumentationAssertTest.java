/*
 * Checks InstrumentationAssert's two static assertions against small nested classes. The first
 * requires every method with a given annotation to be @Instrumented, with no name used twice
 * across the classes passed. The second requires each public instance method to be @Instrumented.
 * A failure is an AssertionError whose message names the offending method or the duplicated name.
 */
package com.elverel.instrumentation;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.junit.jupiter.api.Test;

class InstrumentationAssertTest {

    @Retention(RetentionPolicy.RUNTIME)
    @interface Endpoint {
    }

    static class Orders {
        @Endpoint
        @Instrumented("orders.list")
        public void list() {
        }

        @Instrumented("orders.helper")
        public void helper() {
        }

        /**
         * Orders passes the public-method check even though factory is public and not
         * instrumented, so static methods fall outside that check. internal is package-private and
         * falls outside it too.
         */
        public static void factory() {
        }

        void internal() {
        }
    }

    static class Invoices {
        @Endpoint
        @Instrumented("invoices.list")
        public void list() {
        }

        @Endpoint
        public void send() {
        }
    }

    /**
     * Copies reuses orders.list, so pairing it with Orders fails the annotation check as a
     * duplicate. It still passes the public-method check, which doesn't fail on repeated names.
     */
    static class Copies {
        @Endpoint
        @Instrumented("orders.list")
        public void list() {
        }
    }

    @Test
    void annotatedMethodsMustBeInstrumentedUnderDistinctNames() {
        InstrumentationAssert.assertAnnotatedMethodsAreInstrumented(Endpoint.class, Orders.class);

        AssertionError missing = assertThrows(AssertionError.class,
                () -> InstrumentationAssert.assertAnnotatedMethodsAreInstrumented(Endpoint.class, Orders.class, Invoices.class));
        assertTrue(missing.getMessage().contains("Invoices.send"), missing.getMessage());

        AssertionError duplicate = assertThrows(AssertionError.class,
                () -> InstrumentationAssert.assertAnnotatedMethodsAreInstrumented(Endpoint.class, Orders.class, Copies.class));
        assertTrue(duplicate.getMessage().startsWith("Duplicate instrumented name:orders.list"), duplicate.getMessage());
    }

    @Test
    void publicInstanceMethodsMustBeInstrumented() {
        InstrumentationAssert.assertPublicMethodsAreInstrumented(Orders.class, Copies.class);

        AssertionError missing = assertThrows(AssertionError.class,
                () -> InstrumentationAssert.assertPublicMethodsAreInstrumented(Invoices.class));
        assertTrue(missing.getMessage().contains("Invoices.send"), missing.getMessage());
    }
}
