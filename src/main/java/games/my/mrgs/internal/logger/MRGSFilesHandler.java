/*
 * Rotating file log for java.util.logging: records are appended as UTF-8 to current.log in the
 * chosen directory, and the byte count kept in currentSize tells publish when to close the file,
 * rename it to a timestamped completed name and open a fresh current.log. The constructor rotates
 * first, so text left by an earlier run becomes a completed file before writing resumes. Writing,
 * rotation, deletion and lookup all share the handler's lock, while the sending flag is volatile
 * and set without it.
 */
package games.my.mrgs.internal.logger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Writes records to a current file in the first writable of two directories. When the current
 * file grows past MAX_FILE_SIZE, or at start when an earlier run left one, it becomes a completed
 * file; only the newest MAX_COMPLETED_LOGS completed files are kept. Completed files are offered
 * for sending only while sending is enabled.
 */
public final class MRGSFilesHandler extends Handler {

    /**
     * 256 * 1024 = 262144 bytes; the check runs after each write, so a file ends at or a little
     * past this size.
     */
    private static final long MAX_FILE_SIZE = 256 * 1024;
    private static final int MAX_COMPLETED_LOGS = 5;
    private static final String CURRENT_LOG = "current.log";
    private static final String COMPLETED_PREFIX = "mrgs_log_";
    private static final String COMPLETED_SUFFIX = ".log";

    @NonNull
    private final File directory;
    @Nullable
    private Writer writer;
    /**
     * UTF-8 byte length of current.log, read from the file on open and then grown per record
     * rather than read from disk again.
     */
    private long currentSize;
    /**
     * Volatile because setSendingEnabled is not synchronized, while getFirstCompletedLog reads the
     * flag under the handler's lock.
     */
    private volatile boolean isSendingEnabled;

    public MRGSFilesHandler(String internalDir, String fallbackDir) throws IOException {
        // Order matters: rotation must see the leftover file before openCurrentLog appends to it,
        // so currentSize then starts from what is left in current.log, normally nothing.
        directory = writableDirectory(internalDir, fallbackDir);
        completeCurrentLog();
        openCurrentLog();
    }

    @NonNull
    private static File writableDirectory(String... paths) throws IOException {
        for (String path : paths) {
            // A null path is skipped, so a null fallback still lets the internal directory be
            // used; a path naming a plain file fails both isDirectory and mkdirs.
            if (path == null) {
                continue;
            }
            File dir = new File(path);
            if ((dir.isDirectory() || dir.mkdirs()) && dir.canWrite()) {
                return dir;
            }
        }
        throw new IOException("No writable directory for logs in " + Arrays.toString(paths));
    }

    private void openCurrentLog() throws IOException {
        File current = new File(directory, CURRENT_LOG);
        currentSize = current.length();
        // Append mode keeps text already in current.log, so currentSize matches the file's length.
        writer = new OutputStreamWriter(new FileOutputStream(current, true), StandardCharsets.UTF_8);
    }

    private void completeCurrentLog() {
        File current = new File(directory, CURRENT_LOG);
        // An empty or absent current.log has length 0 and is not turned into a completed file, but
        // pruning below still runs.
        if (current.length() > 0) {
            long time = System.currentTimeMillis();
            File completed = new File(directory, COMPLETED_PREFIX + time + COMPLETED_SUFFIX);
            // Names use milliseconds; on a clash the time is bumped, e.g. with mrgs_log_1000.log
            // taken the file becomes mrgs_log_1001.log.
            while (completed.exists()) {
                completed = new File(directory, COMPLETED_PREFIX + (++time) + COMPLETED_SUFFIX);
            }
            current.renameTo(completed);
        }
        File[] logs = completedLogs();
        // Logs come oldest first, so with 7 completed files i runs over 0 and 1 and the two oldest
        // are deleted; with 5 or fewer nothing is.
        for (int i = 0; i < logs.length - MAX_COMPLETED_LOGS; i++) {
            logs[i].delete();
        }
    }

    /**
     * Completed files, oldest first.
     */
    @NonNull
    private File[] completedLogs() {
        File[] logs = directory.listFiles((dir, name) -> name.startsWith(COMPLETED_PREFIX) && name.endsWith(COMPLETED_SUFFIX));
        if (logs == null) {
            return new File[0];
        }
        Arrays.sort(logs, (a, b) -> Long.compare(completedTime(a), completedTime(b)));
        return logs;
    }

    private static long completedTime(File file) {
        String name = file.getName();
        try {
            return Long.parseLong(name.substring(COMPLETED_PREFIX.length(), name.length() - COMPLETED_SUFFIX.length()));
        } catch (NumberFormatException e) {
            // A name whose middle is not a number, such as mrgs_log_x.log, sorts by its
            // modification time, also in milliseconds.
            return file.lastModified();
        }
    }

    @Override
    public synchronized void publish(LogRecord record) {
        // writer is null after close or a failed reopen, so records are dropped; isLoggable
        // applies the handler's level and filter.
        if (writer == null || !isLoggable(record)) {
            return;
        }
        try {
            String text = getFormatter() != null ? getFormatter().format(record) : record.getMessage() + "\n";
            writer.write(text);
            // Flushed per record so a file renamed at rotation already holds everything written to
            // it.
            writer.flush();
            currentSize += text.getBytes(StandardCharsets.UTF_8).length;
            // writer is cleared before rotating so that, if openCurrentLog throws, later records
            // are skipped instead of written to a closed stream.
            if (currentSize >= MAX_FILE_SIZE) {
                writer.close();
                writer = null;
                completeCurrentLog();
                openCurrentLog();
            }
        } catch (IOException e) {
            reportError("Couldn't write log record", e, ErrorManager.WRITE_FAILURE);
        }
    }

    @Override
    public synchronized void flush() {
        try {
            if (writer != null) {
                writer.flush();
            }
        } catch (IOException e) {
            reportError("Couldn't flush log", e, ErrorManager.FLUSH_FAILURE);
        }
    }

    @Override
    public synchronized void close() {
        try {
            if (writer != null) {
                writer.close();
            }
        } catch (IOException e) {
            reportError("Couldn't close log", e, ErrorManager.CLOSE_FAILURE);
        }
        // Cleared even when closing fails, so publish and flush do nothing afterwards.
        writer = null;
    }

    /**
     * Deletes a completed file, given by name or path; the current file is never deleted.
     */
    public synchronized boolean deleteLog(String fileName) {
        if (fileName == null) {
            return false;
        }
        // getName keeps only the last path part, so a full path such as the one
        // getFirstCompletedLog returns is resolved inside this directory.
        String name = new File(fileName).getName();
        if (CURRENT_LOG.equals(name)) {
            return false;
        }
        return new File(directory, name).delete();
    }

    /**
     * The oldest completed file, or null when there is none or sending is disabled.
     */
    @Nullable
    public synchronized File getFirstCompletedLog() {
        if (!isSendingEnabled) {
            return null;
        }
        File[] logs = completedLogs();
        return logs.length > 0 ? logs[0] : null;
    }

    public void setSendingEnabled(boolean enabled) {
        isSendingEnabled = enabled;
    }
}
