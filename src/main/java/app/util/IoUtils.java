package app.util;

import java.io.Closeable;
import java.io.IOException;

public final class IoUtils {

    /**
     * Closes the stream; a null stream and a failing close are ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
