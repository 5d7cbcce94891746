package com.allebex.tempo_utility.sql.downloading;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The lines received while a download runs: MainActivity adds them as they arrive, and the
 * database takes them in order, waiting at most a timeout for each. It also learns of a
 * disconnect, which wakes a waiting take.
 */
public class BMDownloader {

    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private volatile boolean disconnected;

    public void add(String line) {
        lines.add(line);
    }

    public void disconnect() {
        disconnected = true;
        lines.add("");
    }

    public boolean isDisconnected() {
        return disconnected;
    }

    /**
     * The next line, or null when none came within the timeout.
     */
    public String take(long timeoutMillis) throws InterruptedException {
        return lines.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }
}
