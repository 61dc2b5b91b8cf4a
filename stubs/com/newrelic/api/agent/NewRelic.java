/*
 * Stand-in for the New Relic Java agent (see README): test classpath only, with just the members
 * JMXClient calls. Settings come from the system properties newrelic.config.<key>; what would go
 * to New Relic is written to standard output.
 */
package com.newrelic.api.agent;

import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

public final class NewRelic {

    private static final Agent AGENT = new StandInAgent();

    private NewRelic() {
    }

    public static Agent getAgent() {
        return AGENT;
    }

    public static void addCustomParameter(String key, String value) {
        System.out.println("[New Relic stand-in] custom parameter " + key + "=" + value);
    }

    public static void addCustomParameter(String key, Number value) {
        System.out.println("[New Relic stand-in] custom parameter " + key + "=" + value);
    }

    private static final class StandInAgent implements Agent, Config, Insights, Logger {

        @Override
        public Logger getLogger() {
            return this;
        }

        @Override
        public Config getConfig() {
            return this;
        }

        @Override
        public Insights getInsights() {
            return this;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getValue(String key, T defaultVal) {
            String value = System.getProperty("newrelic.config." + key);
            if (value == null) {
                return defaultVal;
            }
            boolean flag = value.equals("true") || value.equals("false");
            return (T) (flag ? Boolean.valueOf(value) : value);
        }

        @Override
        public void recordCustomEvent(String eventType, Map<String, ?> attributes) {
            // Written at the call: the caller may clear its map right after.
            System.out.println("[New Relic stand-in] custom event " + eventType + " " + new TreeMap<>(attributes));
        }

        @Override
        public void log(Level level, String pattern) {
            System.out.println("[New Relic stand-in] " + level + " " + pattern);
        }
    }
}
