package com.calvodex.integrations;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the sync tasks on one background thread, so that no two runs touch the plugin files at the
 * same time. Repeating tasks are kept by name ("<product>_<module>").
 */
public class IntegrationScheduler
{
	private static Logger logger = Logger.getLogger(IntegrationScheduler.class.getName());
	private static final HashMap<String, ScheduledFuture> tasks = new HashMap<String, ScheduledFuture>();
	private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "IntegrationScheduler");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * Runs task every interval unit, the first time one interval from now. A task of the same
	 * name is replaced.
	 */
	static synchronized void scheduleTask(String name, Runnable task, long interval, TimeUnit unit) {
		cancelTask(name);
		tasks.put(name, executor.scheduleWithFixedDelay(task, interval, interval, unit));
		logger.log(Level.INFO, "Scheduled {0} every {1} {2}", new Object[] { name, interval, unit });
	}

	/**
	 * Runs task once, as soon as the thread is free.
	 */
	static void runNow(Runnable task) {
		executor.execute(task);
	}

	public static synchronized void cancelTask(String name) {
		ScheduledFuture future = tasks.remove(name);
		if (future != null) {
			future.cancel(false);
			logger.log(Level.INFO, "Cancelled {0}", name);
		}
	}

	/**
	 * The time in millis of the task's next run, or null when no such task is scheduled.
	 */
	public static synchronized Long getNextSyncTime(String name) {
		ScheduledFuture future = tasks.get(name);
		if (future == null) {
			return null;
		}
		return System.currentTimeMillis() + Math.max(0L, future.getDelay(TimeUnit.MILLISECONDS));
	}
}
