/*
 * One shared cached pool: idle threads are reused and new ones are made without limit, so tasks
 * start at once rather than waiting in a queue.
 */
package com.obvilix.robot.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
