/*
 * Holds one app-wide single-thread executor, so its tasks run one at a time in submission order on
 * a thread built by NamedThreadFactory with the "db" name and BACKGROUND priority.
 */
package com.raltatro.athome.weatherstation.observations.db.utils;

import com.raltatro.athome.weatherstation.utils.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DbThread {

    public final static ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(
            new NamedThreadFactory("db", NamedThreadFactory.Priority.BACKGROUND));

    private DbThread() {
        // do nothing
    }
}
