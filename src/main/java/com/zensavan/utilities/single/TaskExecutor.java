package com.zensavan.utilities.single;

import android.os.Handler;
import android.os.Looper;

import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Shared singleton. Background work runs on a cached pool that reuses idle threads, and
 * main-thread work goes through a Handler.
 */
public class TaskExecutor implements ThreadFactory
{
    public static final TaskExecutor INSTANCE = new TaskExecutor();

    private ThreadFactory threadFactory;
    private ExecutorService executor;
    private Handler mainHandler;
    private Timer timer;

    protected TaskExecutor()
    {
        threadFactory = Executors.defaultThreadFactory();
        executor = Executors.newCachedThreadPool(this);
        // Bound to the main Looper, so posts run on the main thread whatever thread the caller is
        // on.
        mainHandler = new Handler(Looper.getMainLooper());
        // Timer starts its own thread when constructed; that timer is shared through getTimer.
        this.timer = new Timer();
    }

    /**
     * Unguarded: an exception from the callback is thrown on the main thread.
     */
    public<T> void postOnMain(Callback<T> finalizer, T result)
    {
        CallbackTask<T> task = new CallbackTask<T>();
        task.callback = finalizer;
        task.value = result;
        task.guarded = false;
        mainHandler.post(task);
    }

    public void runOnMain(Runnable task)
    {
        mainHandler.post(task);
    }

    @Override
    public Thread newThread(Runnable r)
    {
        Thread thread = threadFactory.newThread(r);
        // 3 is below Thread.NORM_PRIORITY (5), so pool threads get lower priority than normal
        // threads.
        thread.setPriority(3);
        return thread;
    }

    public Timer getTimer()
    {
        return timer;
    }

    /**
     * Runs the callback with the given value on the background executor.
     *
     * @param finalizer callback for the result
     * @param value     object for call back
     * @param <T>       arbitrary type
     */
    public<T> void executeCallback(Callback<T> finalizer, T value)
    {
        CallbackTask<T> task = new CallbackTask<T>();
        task.callback = finalizer;
        task.value = value;
        // Unguarded: an exception escapes the task to the pool thread's uncaught handler.
        task.guarded = false;
        executor.execute(task);
    }

    /**
     * The method works like {@link TaskExecutor#executeCallback(Callback, Object)}, but
     * posts the callback to the main thread after the given delay.
     *
     * @param finalizer callback for the result
     * @param value     object for call back
     * @param delay     delay in milliseconds
     * @param <T>       arbitrary type
     */
    public<T> void postDelayedCallback(Callback<T> finalizer, T value, long delay)
    {
        CallbackTask<T> task = new CallbackTask<T>();
        task.callback = finalizer;
        task.value = value;
        task.guarded = false;
        mainHandler.postDelayed(task, delay);
    }

    public void execute(Runnable command)
    {
        executor.execute(command);
    }

    public void postDelayed(Runnable command, long delayMS)
    {
        mainHandler.postDelayed(command, delayMS);
    }

    /**
     * Catches Exception only; Errors still propagate.
     */
    public void executeSafely(Runnable command)
    {
        executor.execute(new SafeRunnable(command));
    }

    public static interface Callback<T>
    {
        /**
         * The method will execute handling of the result
         *
         * @param value the result
         */
        void accept(T value);
    }

    /**
     * Implementation of the {@link Runnable} interface to safely track and log exceptions
     *
     */
    private static class SafeRunnable implements Runnable
    {
        private Runnable runnable;

        public SafeRunnable(Runnable r)
        {
            runnable = r;
        }

        @Override
        public void run()
        {
            try
            {
                runnable.run();
            }
            catch (Exception e)
            {
                Single.instance.logger.logException("Exception while executing:", e);
            }
        }
    }

    /**
     * The class is like {@link SafeRunnable} but utilizes {@link Callback} instance.
     * @param <T> abstraction
     */
    private static class CallbackTask<T> implements Runnable
    {
        private T value;
        private Callback<T> callback;
        private boolean guarded;

        @Override
        public void run()
        {
            // Every method in this class sets guarded to false, so the plain branch is the one
            // taken.
            if(guarded)
            {
                try
                {
                    callback.accept(value);
                }
                catch (Exception e)
                {
                    Single.instance.logger.logException("Exception while executing:", e);
                }
            }
            else
            {
                callback.accept(value);
            }
        }
    }
}
