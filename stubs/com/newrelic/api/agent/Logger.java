/*
 * Stand-in for the New Relic Java agent (see README): test classpath only, with just the members
 * JMXClient calls.
 */
package com.newrelic.api.agent;

import java.util.logging.Level;

public interface Logger {

    void log(Level level, String pattern);
}
