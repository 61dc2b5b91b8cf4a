/*
 * Drives a small order service through woven @Instrumented methods, then reads back what was
 * recorded in three ways. It uses InstrumentationUtil's MBean lookups, a platform MBean server
 * query over the ad-hoc metric subdomains, and JMXClient's custom event and attribute calls. The
 * printed counts come from the aspect's advice around each annotated method. The final sleep keeps
 * the JVM running until the collector's next round.
 */
package com.elverel.example;

import com.elverel.instrumentation.Instrumentation;
import com.elverel.instrumentation.InstrumentationUtil;
import com.elverel.instrumentation.Instrumented;
import com.elverel.instrumentation.InstrumentedMethodMBean;
import com.elverel.newrelic.jmx.JMXClient;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * A small order service, woven with InstrumentationAspect, that shows what the library records.
 */
public final class InstrumentationExample {

    /**
     * Declined payments are expected, so they are not counted as exceptions.
     */
    public static final class IgnoreDeclined implements Predicate<Throwable> {
        @Override
        public boolean test(Throwable t) {
            // An IllegalStateException from charge, such as the 20000-cent call in main, still
            // reaches the caller but is left out of the exception count.
            return t instanceof IllegalStateException;
        }
    }

    @Instrumented("example.orders.place")
    int placeOrder(int quantity) {
        // A zero quantity throws before any ad-hoc metric is recorded. So main's fourth call
        // counts as an invocation and an exception on example.orders.place, but adds nothing to
        // the sample or the meters.
        if (quantity <= 0) {
            throw new IllegalArgumentException("quantity must be positive: " + quantity);
        }
        Instrumentation.sample("example.orders.size", quantity);
        Instrumentation.meter("example.orders.placed");
        // This meter advances by quantity, so the accepted orders 3, 5 and 2 give it a count of
        // 10, while example.orders.placed counts 3.
        Instrumentation.meter("example.items.ordered", quantity);
        return quantity;
    }

    /**
     * The {warehouse} slug is replaced by the argument's value. main's calls therefore produce
     * example.stock.north with two invocations and example.stock.south with one.
     */
    @Instrumented("example.stock.{warehouse}")
    int checkStock(String warehouse) {
        return warehouse.length();
    }

    @Instrumented(value = "example.payments.charge", ignoredExceptionsFilterClass = IgnoreDeclined.class)
    void charge(int cents) {
        if (cents > 10_000) {
            throw new IllegalStateException("declined: " + cents);
        }
    }

    public static void main(String[] args) throws Exception {
        InstrumentationExample service = new InstrumentationExample();
        for (int quantity : new int[] {3, 5, 2, 0}) {
            try {
                service.placeOrder(quantity);
            } catch (IllegalArgumentException e) {
                System.out.println("rejected: " + e.getMessage());
            }
        }
        service.checkStock("north");
        service.checkStock("north");
        service.checkStock("south");
        for (int cents : new int[] {500, 20_000}) {
            try {
                service.charge(cents);
            } catch (IllegalStateException e) {
                System.out.println("rejected: " + e.getMessage());
            }
        }
        Instrumentation.gauge("example.queue.depth", 7.5);

        print(InstrumentationUtil.getMethodMBean("example.orders.place"));
        print(InstrumentationUtil.getMethodMBean("example.payments.charge"));
        // getMethodMBeans takes a name prefix and returns the MBeans beneath it, here the two
        // per-warehouse ones.
        for (InstrumentedMethodMBean mbean : InstrumentationUtil.getMethodMBeans("example.stock")) {
            print(mbean);
        }
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        for (ObjectName name : server.queryNames(new ObjectName("com.elverel.instrumentation.*:*"), null)) {
            // The domain pattern matches only the dotted subdomains of ad-hoc metrics, not the
            // method MBeans' own domain. Gauges expose their reading as Value, and histograms and
            // meters expose theirs as Count.
            String attribute = name.getKeyProperty("type").equals("gauges") ? "Value" : "Count";
            System.out.println(name + " " + attribute + "=" + server.getAttribute(name, attribute));
        }

        // JMXClient started with the first @Instrumented call and collected at once; a custom event
        // and attribute go the same way.
        JMXClient client = JMXClient.getJMXClient();
        Map<String, Object> event = new HashMap<>();
        event.put("orders", 3);
        System.out.println("createEvent: " + client.createEvent(event));
        System.out.println("addCustomAttribute: " + client.addCustomAttribute("example.region", "north"));
        System.out.println("waiting for the next collection round...");
        // Sleeping past 60 s lets the collector's next round run before the JVM exits.
        Thread.sleep(62_000);
    }

    private static void print(InstrumentedMethodMBean mbean) {
        System.out.println(mbean.getInstrumentedName() + ": invocations=" + mbean.getInvocationCount()
                + " exceptions=" + mbean.getExceptionCount());
    }
}
