/*
 * Writes log messages to files through java.util.logging. log wraps each message in a record that
 * captures the calling thread, then hands it to one background thread, which passes it to the
 * named logger. That logger's only handler is an MRGSFilesHandler, which writes each line with a
 * millisecond timestamp and the thread as name(id). The handler is built from an internal-storage
 * path and a cache-directory path, and the delete, first-completed-log and sending methods
 * delegate straight to it.
 */
package games.my.mrgs.internal.logger;

import android.content.Context;
import android.util.Log;

import games.my.mrgs.utils.MRGSFileManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class MRGSFileLogger implements MRGSLogger {

    private static final String LOGGER_THREAD_NAME = "MRGSFileLoggerThread";
    private static final String LOGGER_NAME = "MRGSLogger";

    /**
     * Path inside {@code internal or external storage}
     */
    private static final String LOGS_DIRECTORY = "mrgservice/logs/";

    private final MRGSFilesHandler fileHandler;
    private final Logger logger = Logger.getLogger(LOGGER_NAME);
    /**
     * One worker thread keeps records in submission order and is the only thread that calls
     * logger.log here, so the formatter's shared SimpleDateFormat is used from that thread.
     */
    private final Executor worker = Executors.newSingleThreadExecutor(task -> new Thread(task, LOGGER_THREAD_NAME));

    private static class MRGSLogBufferFormatter extends Formatter {
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

        /** {@inheritDoc} */
        @Override
        public String format(LogRecord record) {
            Date date = new Date(record.getMillis());
            StringBuffer sb = new StringBuffer(1000);
            sb.append(dateFormat.format(date)).append(" ")
              .append(currentThreadInfo(record)).append(": ")
              .append(record.getMessage()).append("\n");
            return sb.toString();
        }

        /**
         * Prefers the thread captured in MRGSLogRecord, because by format time the code runs on
         * the worker thread; a thread named main with id 2 yields main(2).
         */
        private String currentThreadInfo(LogRecord record) {
            long threadId;
            String threadName;
            if (record instanceof MRGSLogRecord) {
                threadId = ((MRGSLogRecord) record).threadId;
                threadName = ((MRGSLogRecord) record).threadName;
            } else {
                Thread currentThread = Thread.currentThread();
                threadId = currentThread.getId();
                threadName = currentThread.getName();
            }
            return new StringBuffer(threadName).append("(").append(threadId).append(")").toString();
        }
    }

    /**
     * Returns null instead of throwing when construction fails, so callers must check the result.
     */
    public static MRGSLogger newInstance(Context context) {
        MRGSLogger logger = null;
        try {
            logger = new MRGSFileLogger(context);
        } catch (Exception e) {
            Log.e("MRGService", "Couldn't create a logger.", e);
        }
        return logger;
    }

    private static class MRGSLogRecord extends LogRecord {
        final long threadId;
        final String threadName;

        public MRGSLogRecord(Level level, String msg) {
            super(level, msg);

            // Captured on the caller's thread at construction, before the record is queued to the
            // worker.
            Thread currentThread = Thread.currentThread();
            threadId = currentThread.getId();
            threadName = currentThread.getName();
        }
    }

    public MRGSFileLogger(Context context) throws Exception {
        logger.setLevel(Level.ALL);
        String internalStoragePath = MRGSFileManager.getWritableAppPath(context)+ LOGS_DIRECTORY;
        String cacheStoragePath = context.getCacheDir() + File.separator + LOGS_DIRECTORY;
        fileHandler = new MRGSFilesHandler(internalStoragePath, cacheStoragePath);
        fileHandler.setFormatter(new MRGSLogBufferFormatter());
        // Logger.getLogger returns the same named logger to every instance, so each construction
        // adds another handler to it.
        logger.addHandler(fileHandler);
        // Stops records from also reaching the parent logger's handlers.
        logger.setUseParentHandlers(false);
    }

    @Override
    public boolean deleteLogFile(final String fileName) {
        return fileHandler.deleteLog(fileName);
    }

    @Override
    public File getFirstCompletedLog() {
        return fileHandler.getFirstCompletedLog();
    }

    @Override
    public void log(final String message) {
        try {
            final LogRecord record = new MRGSLogRecord(Level.INFO, message);
            // The record is built before queuing so its timestamp and thread info reflect the
            // caller; a rejected submission lands in the catch and is reported to logcat.
            worker.execute(() -> logger.log(record));
        } catch (Exception e) {
            Log.e("MRGService", "Couldn't log message: " + message, e);
        }
    }

    @Override
    public void setSendingEnabled(boolean enabled) {
        fileHandler.setSendingEnabled(enabled);
    }
}
