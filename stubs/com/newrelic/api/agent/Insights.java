/*
 * Stand-in for the New Relic Java agent (see README): test classpath only, with just the members
 * JMXClient calls.
 */
package com.newrelic.api.agent;

import java.util.Map;

public interface Insights {

    void recordCustomEvent(String eventType, Map<String, ?> attributes);
}
