package com.elverel.instrumentation;

import java.util.function.Predicate;

/**
 * The default exceptions filter: every exception thrown is counted as an exception.
 */
public final class IgnoreNoExceptionFilter implements Predicate<Throwable> {

    @Override
    public boolean test(Throwable t) {
        return false;
    }
}
