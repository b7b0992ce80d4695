package games.my.mrgs.internal.logger;

import androidx.annotation.Nullable;

import java.io.File;

/**
 * A log that is written to files; completed files can be fetched for sending and then deleted.
 */
public interface MRGSLogger {

    boolean deleteLogFile(String fileName);

    @Nullable
    File getFirstCompletedLog();

    void log(String message);

    void setSendingEnabled(boolean enabled);
}
