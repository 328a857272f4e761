/*
 * Gives AsyncTask subclasses an executeSerial entry point that, from Honeycomb on, submits the
 * task to a shared cached thread pool with named threads. The nested SerialExecutor chains
 * runnables so that each one hands the next to that pool only when it finishes.
 */
package com.syvavan.applockandvault.util;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Solution to old tasks default behavior of being serial.
 *
 * @param <Params>
 * @param <Progress>
 * @param <Result>
 */

public abstract class SerialAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
	private static final int cpuCount = Runtime.getRuntime().availableProcessors();

	private static final ThreadFactory threadFactory = new ThreadFactory()
	{
		private final AtomicInteger threadCount = new AtomicInteger(1);

		@Override
		public Thread newThread(
				final Runnable runnable)
		{
			// Threads are numbered from 1 in creation order, with one counter shared by all tasks.
			return new Thread(runnable, "MyAsyncTask #" + this.threadCount.getAndIncrement());
		}
	};

	private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(512);

	/**
	 * Execute tasks in serial
	 */
	private static class SerialExecutor implements Executor
	{
		final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
		Runnable active;

		protected synchronized void scheduleNext()
		{
			// Clears active when the queue is empty, which lets the next execute start the chain
			// again.
			if ((this.active = this.tasks.poll()) != null)
			{
				SerialAsyncTask.executor.execute(this.active);
			}
		}

		@Override
		public synchronized void execute(final Runnable command)
		{
			this.tasks.offer(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						command.run();
					}
					finally
					{
						// Runs in finally so that a task that throws still starts the next one.
						SerialExecutor.this.scheduleNext();
					}
				}
			});
			if (this.active == null)
			{
				this.scheduleNext();
			}
		}
	}

	private static final Executor serialExecutor = new SerialExecutor();

	/**
	 * Core size 0 with a SynchronousQueue means a task that finds no idle thread gets a new one,
	 * without limit; idle threads end after 5 seconds.
	 */
	public static final Executor executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 5L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), threadFactory);

	/**
	 * Runs the task on the shared thread pool executor; before Honeycomb the default execute() is used.
	 *
	 * @param params
	 * @return
	 */

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public final AsyncTask<Params, Progress, Result> executeSerial(final Params... params)
	{
		// Before Honeycomb the platform's default execute is used; otherwise tasks go to the pool
		// above and can run concurrently.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			return super.execute(params);
		}
		return super.executeOnExecutor(SerialAsyncTask.executor, params);
	}
}
