package com.elverel.newrelic.jmx;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Tees standard output and error into memory, where the tests find the lines that the collector
 * logs and the New Relic stand-in prints.
 */
final class CapturedOutput {

    /**
     * Past the collector's next round, which follows the first by 60 s.
     */
    private static final long TIMEOUT_MILLIS = 75_000;
    private static final ByteArrayOutputStream CAPTURED = new ByteArrayOutputStream();

    private CapturedOutput() {
    }

    static void start() {
        System.setOut(tee(System.out));
        System.setErr(tee(System.err));
    }

    /**
     * The complete lines written so far that hold every one of the parts.
     */
    static List<String> lines(String... parts) {
        String text;
        synchronized (CAPTURED) {
            text = CAPTURED.toString(UTF_8);
        }
        return text.substring(0, text.lastIndexOf('\n') + 1).lines()
                .filter(line -> Arrays.stream(parts).allMatch(line::contains))
                .collect(Collectors.toList());
    }

    /**
     * Waits for the first line that holds every one of the parts.
     */
    static String awaitLine(String... parts) throws InterruptedException {
        await(() -> !lines(parts).isEmpty(), "a line with " + Arrays.toString(parts));
        return lines(parts).get(0);
    }

    static void await(BooleanSupplier condition, String what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    private static PrintStream tee(PrintStream original) {
        return new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                original.write(b, off, len);
                synchronized (CAPTURED) {
                    CAPTURED.write(b, off, len);
                }
            }
        }, true, UTF_8);
    }
}
