/*
 * Asynchronous logger: every public call becomes a LogEntry on a blocking FIFO queue, and one
 * worker thread takes the entries in order. The worker writes log lines to logcat and to a file in
 * the cache directory, and it applies setting commands. Because settings travel through the same
 * queue, each one affects only entries queued after it, and lines queued before init has been
 * handled are dropped. The file rotates to old_log.txt once it reaches maxFileSize. The
 * constructor also installs the worker as the default uncaught-exception handler, so a crash is
 * written to the file before the previous handler runs.
 */
package com.zensavan.utilities.single;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class Logger implements AppLogger {
    /**
     * Commands the worker dispatches on. Numeric arguments travel in LogEntry.timestamp (for
     * set_collect_steps any non-zero value means true, and set_delimiter casts the value to char);
     * object arguments travel in attachment.
     */
    enum LogCommand {
        log,
        finish,
        disable_console_output,
        set_tag,
        set_delimiter,
        set_max_file_size,
        handle_log_files,
        init,
        set_collect_steps
    }

    /**
     * Each level maps to a one-letter code in levelCode; step and fatal both print with Log.e.
     */
    enum LogLevel {
        step,
        fatal,
        warning,
        info,
        verbose
    }

    /**
     * Collect all the data that is needed for one log entry
     */
    private static class LogEntry {
        private LogCommand command;
        /**
         * Holds a Throwable for log and finish entries, the Context for init, and the
         * FileListCallback for handle_log_files.
         */
        private Object attachment;
        private LogLevel level;
        private String text;
        private Object source;
        /**
         * Time in milliseconds for log lines; setting commands reuse this field to carry their
         * numeric value.
         */
        private long timestamp;

        public LogEntry(LogCommand logCommand) {
            command = logCommand;
        }
    }

    /**
     * One object serves as the executor's thread factory, as that thread's body, and as the
     * process-wide uncaught-exception handler.
     */
    private class LogWorker implements Runnable, Thread.UncaughtExceptionHandler, ThreadFactory {
        @Override
        public Thread  newThread(Runnable runnable) {
            Thread ret = new Thread(runnable);
            // Priority 3 is below Thread.NORM_PRIORITY (5), so logging yields to normal threads.
            ret.setPriority(3);
            ret.setName("Logger worker");
            return ret;
        }

        @Override
        public void run() {
            LogEntry logEntry;

            // Loops until a finish entry arrives; an interrupt is swallowed and the loop goes back
            // to take().
            do {
                try {
                    logEntry = pendingQueue.take();
                    switch (logEntry.command) {
                        case finish:
                            writeEntry(logEntry);
                            return;

                        case init:
                            openLogFile((Context) logEntry.attachment);
                            break;

                        case log:
                            writeEntry(logEntry);
                            break;

                        case disable_console_output:
                            consoleEnabled = false;
                            break;

                        case set_collect_steps:
                            countSteps = (logEntry.timestamp != 0);
                            break;

                        case set_tag:
                            tag = logEntry.text;
                            break;

                        case set_delimiter:
                            delimiter = (char) logEntry.timestamp;
                            break;

                        case handle_log_files:
                            collectFiles((FileListCallback) logEntry.attachment);
                            break;

                        case set_max_file_size:
                            maxFileSize = logEntry.timestamp;
                            break;
                    }
                } catch (InterruptedException e) {
                    // Just another interrupted
                }
            } while (true);
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // Restores the previous default handler first, so any later uncaught exception goes
            // straight to it.
            Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
            LogEntry logEntry = new LogEntry(LogCommand.finish);
            logEntry.attachment = e;
            logEntry.text = "Thread(" + t.getName() + ") died due to exception";
            logEntry.level = LogLevel.fatal;
            logEntry.timestamp = System.currentTimeMillis();
            // The finish entry is queued behind any pending entries. shutdown plus
            // awaitTermination gives the worker up to 5 seconds to drain them and write this crash
            // record before the previous handler is called.
            pendingQueue.add(logEntry);
            executor.shutdown();
            try {
                executor.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e1) {
                //Nothing to do here, the program going to die pretty soon
            }
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(t, e);
            }
        }
    }

    //--- Core data
    /**
     * All the pending entries in the FIFO manner
     */
    private final LinkedBlockingQueue<LogEntry> pendingQueue = new LinkedBlockingQueue<>();

    /**
     * Format timestamps to save into file
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private ExecutorService executor;
    private Thread.UncaughtExceptionHandler defaultHandler;

    /*
     * Recycle old instances of LogEntry
     */
    private final ConcurrentLinkedQueue<LogEntry> recycledEntries = new ConcurrentLinkedQueue<>();

    //--- Control data
    private File logFile = null;
    private PrintStream logStream = null;
    private boolean fileReady = false;
    private boolean consoleEnabled = true;
    private String tag = "app";
    private char delimiter = '|';
    /**
     * Rotation threshold in bytes: 1024*1024 is 1,048,576.
     */
    private long maxFileSize = 1024*1024; // 1MB
    private Context context;
    /**
     * When true, each step-level entry increments a counter in SharedPreferences keyed by the
     * entry's text.
     */
    private boolean countSteps = true;

    /**
     * Once the logging file grows too big, rotate it and start from the scratch
     */
    private void rotateFile() {
        // The size is checked before each write, so the file can exceed maxFileSize by one entry
        // before it rotates; only one older generation is kept.
        if (logFile.length() < maxFileSize) {
            return;
        }
        File oldLog = new File(logFile.getParent() + "/old_log.txt");
        if (oldLog.exists()) {
            //noinspection ResultOfMethodCallIgnored
            oldLog.delete();
        }
        logStream.close();
        //noinspection ResultOfMethodCallIgnored
        logFile.renameTo(oldLog);
        // Same path as before the rename, reopened in append mode as a new empty file.
        logFile = new File(logFile.getParent() + "/cur_log.txt");
        try {
            logStream = new PrintStream(new FileOutputStream(logFile, true));
        } catch (FileNotFoundException e) {
        }
    }

    /**
     * Open the file in append mode
     * @param context - gives us an access to the file system
     */
    private void openLogFile(Context context) {
        // Kept for the step counters and for collectLogs.
        this.context = context;
        String path = context.getCacheDir() + "/logs/cur_log.txt";
        logFile = new File(path);
        //noinspection ResultOfMethodCallIgnored
        logFile.getParentFile().mkdirs();
        try {
            logStream = new PrintStream(new FileOutputStream(logFile, true));
            // Set only on success; if opening fails, every entry is dropped, logcat output
            // included.
            fileReady = true;
        } catch (Exception e) {
            Log.e(tag, "Fail to create output file");
        }
    }

    private String levelCode(LogLevel level) {
        switch (level) {
            case fatal:
                return "F";
            case step:
                return "S";
            case info:
                return "I";
            case verbose:
                return "V";
            case warning:
                return "W";
            default:
                return null;
        }
    }

    /**
     * Lines look like W|yyyy-MM-dd HH:mm:ss.SSS|Source|text, and the Source column is omitted when
     * no source was given. A Class source prints its own simple name, and any other object prints
     * its class's simple name. A throwable adds its toString and one "at" line per frame of its
     * own stack trace.
     */
    private void writeEntry(LogEntry logEntry) {
        if (!fileReady) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        String source;
        if (logEntry.source == null) {
            source = null;
        } else {
            if (logEntry.source instanceof Class) {
                source = ((Class <?>) logEntry.source).getSimpleName();
            } else {
                source = logEntry.source.getClass().getSimpleName();
            }
            // Drops the reference so a pooled entry does not keep the caller's object reachable.
            logEntry.source = null;
        }

        builder.append(levelCode(logEntry.level))
            .append(delimiter)
            .append(dateFormat.format(new Date(logEntry.timestamp)))
            .append(delimiter);
        if (source != null) {
            builder.append(source).append(delimiter);
        }
        builder.append(logEntry.text);

        if (logEntry.attachment != null) {
            builder.append('\n')
                .append((Throwable) logEntry.attachment)
                .append('\n');
            for (StackTraceElement element : ((Throwable) logEntry.attachment).getStackTrace()) {
                builder.append("at ").append(element.toString()).append('\n');
            }
        }
        String entry = builder.toString();

        if (consoleEnabled) {
            switch (logEntry.level) {
                case warning:
                    Log.w(tag, entry);
                    break;
                case info:
                    Log.i(tag, entry);
                    break;
                case step:
                case fatal:
                    Log.e(tag, entry);
                    break;
                case verbose:
                    Log.v(tag, entry);
                    break;
                default:
                    break;
            }
        }
        rotateFile();
        logStream.println(entry);

        // Each distinct text has its own counter, so logging the same step text three times stores
        // 3 under that text.
        if (countSteps && logEntry.level == LogLevel.step && context != null) {
            SharedPreferences sp = context.getSharedPreferences("com.zensavan.utilities.single.Logger", Context.MODE_PRIVATE);
            int count = 1 + sp.getInt(logEntry.text, 0);
            sp.edit().putInt(logEntry.text, count).apply();
        }

        // Only log entries go back to the pool; finish and setting entries are not reused.
        if (logEntry.command == LogCommand.log) {
            recycledEntries.add(logEntry);
        }
    }

    /**
     * Runs on the worker thread, so the callback is invoked there. The list holds the current file
     * first and old_log.txt second when it exists.
     */
    private void collectFiles(FileListCallback callback) {
        ArrayList<File> fileList = new ArrayList<>();

        fileList.add(logFile);
        File oldLog = new File(logFile.getParent() + "/old_log.txt");
        if (oldLog.exists()) {
            fileList.add(oldLog);
        }
        callback.onFilesFound(fileList);
    }

    private void enqueue(Object source, LogLevel logLevel, String text) {
        // Takes a pooled entry when one exists. attachment is reset because a pooled entry may
        // still hold a throwable from logException.
        LogEntry logEntry = recycledEntries.poll();
        if (logEntry == null) {
            logEntry = new LogEntry(LogCommand.log);
        }
        logEntry.attachment = null;
        logEntry.source = source;
        logEntry.level = logLevel;
        logEntry.text = text;
        logEntry.timestamp = System.currentTimeMillis();
        pendingQueue.add(logEntry);
    }

    //--------------------------------------------------------------|
    //                     INTERFACE METHODS                        |
    //--------------------------------------------------------------|
    @Override
    public void warn(Object source, String text) {
        enqueue(source, LogLevel.warning, text);
    }

    @Override
    public void error(Object source, String text) {
        // Errors are queued at step level, so they print with Log.e, carry code S, and are counted
        // when countSteps is on.
        enqueue(source, LogLevel.step, text);
    }

    @Override
    public void info(Object source, String text) {
        enqueue(source, LogLevel.info, text);
    }

    @Override
    public void debug(Object source, String text) {
        // Uses the same level as info, so debug and info lines cannot be told apart in the output.
        enqueue(source, LogLevel.info, text);
    }

    @Override
    public void logException(String text, Throwable ex) {
        // Always a fresh entry with no source, so the written line has no source column.
        LogEntry logEntry = new LogEntry(LogCommand.log);
        logEntry.attachment = ex;
        logEntry.level = LogLevel.fatal;
        logEntry.text = text;
        logEntry.timestamp = System.currentTimeMillis();
        pendingQueue.add(logEntry);
    }

    @Override
    public String toHex(byte[] data) {
        final String digits = "0123456789ABCDEF";
        StringBuilder ret = new StringBuilder();
        int unsigned;

        // Masking with 0xFF maps a signed byte to 0..255; its high and low nibbles then become two
        // uppercase digits. For example -1 gives FF and 10 gives 0A, and an empty array gives an
        // empty string.
        for (int i = 0; i != data.length; ++i) {
            unsigned = data[i] & 0xFF;
            ret.append(digits.charAt(unsigned >> 4));
            ret.append(digits.charAt(unsigned & 0x0F));
        }
        return ret.toString();
    }

    public void disableConsoleOutput() {
        LogEntry logEntry = new LogEntry(LogCommand.disable_console_output);
        pendingQueue.add(logEntry);
    }

    /**
     * Only queues the request; the file is opened later on the worker thread.
     */
    public void init(Context context) {
        LogEntry logEntry = new LogEntry(LogCommand.init);
        logEntry.attachment = context;
        pendingQueue.add(logEntry);
    }

    @Override
    public void collectLogs(FileListCallback fileListCallback, boolean includeDebugInfo) {
        // Start the operation with a title
        debug(this, "--- Collect Logs ---");

        // Collect some information about the hardware and OS
        if (includeDebugInfo) {
            debug(this, "Device brand:" + Build.BRAND);
            debug(this, "Device manufacturer:" + Build.MANUFACTURER);
            debug(this, "Device model:" + Build.MODEL);
            debug(this, "Device tags:" + Build.TAGS);
            debug(this, "Device type:" + Build.TYPE);
            debug(this, "Device soft release:" + Build.VERSION.RELEASE);
            debug(this, "Device soft version:" + Build.VERSION.SDK_INT);
            // context is set by the worker when it handles init, so includeDebugInfo needs the
            // init entry to have been processed first.
            PackageManager pm = context.getPackageManager();
            debug(this, "Has camera:" + pm.hasSystemFeature(PackageManager.FEATURE_CAMERA));
            debug(this, "Has front camera:" + pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT));
            debug(this, "Has any camera:" + pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY));

            //noinspection TryWithIdenticalCatches
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                for (Signature signature : packageInfo.signatures) {
                    digest.reset();
                    digest.update(signature.toByteArray());
                    // Writes the MD5 digest of each signing certificate in hex.
                    debug(this, "Signature:" + toHex(digest.digest()));
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Really, it should never happen
            } catch (NoSuchAlgorithmException e) {
                // Really, it should never happen
            }
        }

        // Queued after the debug lines above, so those lines are already in the file when the
        // callback receives the list.
        LogEntry logEntry = new LogEntry(LogCommand.handle_log_files);
        logEntry.attachment = fileListCallback;
        pendingQueue.add(logEntry);
    }

    @SuppressWarnings("unused")
    public void setTag(String newTag) {
        LogEntry logEntry = new LogEntry(LogCommand.set_tag);
        logEntry.command = LogCommand.set_tag;
        logEntry.text = newTag;
        pendingQueue.add(logEntry);
    }

    public Logger() {
        LogWorker logWorker = new LogWorker();
        // The executor creates its single thread through LogWorker.newThread.
        executor = Executors.newSingleThreadExecutor(logWorker);
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous handler is saved first so that uncaughtException can restore it and forward
        // to it.
        Thread.setDefaultUncaughtExceptionHandler(logWorker);
        executor.execute(logWorker);
    }
}
