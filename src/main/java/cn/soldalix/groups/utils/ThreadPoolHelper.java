/*
 * Provides a singleton created lazily through a holder class, plus helpers that create a
 * fixed-size pool and shut a pool down. shutdownAndAwait waits up to timeout seconds for tasks to
 * finish. Every path through it ends with shutdownNow, which interrupts anything still running.
 */
package cn.soldalix.groups.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ThreadPoolHelper {

	private ThreadPoolHelper() {
	}

	private static class SingletonHolder {
		/**
		 * The holder class loads on the first getInstance call, so exactly one instance is
		 * created, even when several threads make that first call at once.
		 */
		private static ThreadPoolHelper instance = new ThreadPoolHelper();
	}

	public static ThreadPoolHelper getInstance() {
		return SingletonHolder.instance;
	}

	public static void shutdownAndAwait(ExecutorService pool, int timeout) {
		if (pool == null) {
			return;
		}
		pool.shutdown();
		try {
			if (!pool.awaitTermination(timeout, TimeUnit.SECONDS)) {
				pool.shutdownNow();
			}
		} catch (InterruptedException e) {
			FileLogger.error("ThreadPoolHelper","shutdown thread error" + e.getMessage());
			// Restores the interrupt flag that was cleared when awaitTermination threw, so callers
			// can still see it.
			Thread.currentThread().interrupt();
		} finally {
			pool.shutdownNow();
		}
	}

	public ExecutorService createThreadPool(int poolThreadNum) {
		return Executors.newFixedThreadPool(poolThreadNum);
	}
}
