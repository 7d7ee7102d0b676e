/*
 * Finds the current process name by reading the first line of /proc/<pid>/cmdline and caches it in
 * static fields, so later calls skip the file. If the read fails the cache stays null and the next
 * call tries again.
 */
package app.util;

import android.os.StrictMode;

import java.util.Objects;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import javax.annotation.Nullable;

public class ProcessNameReader {
    @Nullable
    private static String cachedName = null;

    /**
     * Zero means the pid has not yet been looked up.
     */
    private static int processId = 0;

    public static String getProcessName() {
        if (cachedName == null) {
            if (processId == 0) {
                processId = android.os.Process.myPid();
            }

            String line = null;
            // A non-positive id skips the read and leaves the name null.
            if (processId > 0) {
                BufferedReader buffReader = null;

                try {
                    String filePath = "/proc/" + processId + "/cmdline";

                    // Temporarily allow the disk read under StrictMode
                    StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
                    // Only opening the file is exempted; finally restores the old policy even if
                    // opening throws.
                    try {
                        buffReader = new BufferedReader(new FileReader(filePath));
                    } finally {
                        StrictMode.setThreadPolicy(oldPolicy);
                    }

                    line = buffReader.readLine();
                    // An empty file gives a null line, which throws here and is caught below,
                    // leaving the name null.
                    Objects.requireNonNull(line);
                    // String.trim removes every char at or below space, so trailing NUL separators
                    // from cmdline are dropped too.
                    line = line.trim();
                } catch (IOException | NullPointerException e) {
                    // ignore
                } finally {
                    IoUtils.closeQuietly(buffReader);
                }
            }

            cachedName = line;
        }

        return cachedName;
    }
}
