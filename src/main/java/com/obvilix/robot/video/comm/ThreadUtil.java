/*
 * Keeps one two-thread scheduler shared by every caller. scheduledExecute only queues the task and
 * returns at once; the task later runs on a pool thread.
 */
package com.obvilix.robot.video.comm;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs delayed tasks (command timeouts, reconnects) on a small pool of daemon threads.
 */
public class ThreadUtil {
	/**
	 * With two threads, a third task due at the same moment waits until one of the running tasks
	 * finishes.
	 */
	private static final ScheduledExecutorService sScheduler = Executors.newScheduledThreadPool(2, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "ThreadUtil");
			// Daemon threads keep pending timers from holding the JVM open when everything else
			// has stopped.
			thread.setDaemon(true);
			return thread;
		}
	});

	public static void scheduledExecute(Runnable runnable, long delay, TimeUnit unit) {
		sScheduler.schedule(runnable, delay, unit);
	}
}
