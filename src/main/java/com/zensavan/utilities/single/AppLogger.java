/*
 * Declares logging at four severities, exception logging, a hex helper for byte arrays, and
 * gathering of log files, which are handed back through FileListCallback instead of being
 * returned.
 */
package com.zensavan.utilities.single;

import java.io.File;
import java.util.ArrayList;

public interface AppLogger
{
    /**
     * Used by collectLogs to hand back a list of files.
     */
    public interface FileListCallback
    {
        /**
         * Receives a list of files.
         *
         * @param files
         */
        void onFilesFound(ArrayList<File> files);
    }

    void error(Object source, String message);

    void warn(Object source, String message);

    void debug(Object source, String message);

    void info(Object source, String message);

    /**
     * Takes the throwable itself so it can be logged along with the message.
     */
    void logException(String message, Throwable e);

    String toHex(byte[] array);

    /**
     * The files arrive through the callback's onFilesFound; the caller chooses whether debug
     * information is included.
     */
    void collectLogs(FileListCallback callback, boolean includeDebugInfo);
}
