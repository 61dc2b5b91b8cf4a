/*
 * Stand-in for the New Relic Java agent (see README): test classpath only, with just the members
 * JMXClient calls.
 */
package com.newrelic.api.agent;

public interface Agent {

    Logger getLogger();

    Config getConfig();

    Insights getInsights();
}
