/*
 * Stand-in for the New Relic Java agent (see README): test classpath only, with just the members
 * JMXClient calls.
 */
package com.newrelic.api.agent;

public interface Config {

    <T> T getValue(String key, T defaultVal);
}
