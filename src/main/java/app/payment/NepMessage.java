package app.payment;

/**
 * One NEP message: a list of named fields kept as text in {@code buffer}, one entry a line as
 * {@code NAME=<length>:VALUE\n}, so that values may hold newlines and binary (ISO-8859-1) data.
 * A name may repeat (EXTENDED_RESULT); setField replaces every entry of its name.
 * Identity is the object's own: NepLibrary keys messages by hashCode.
 */
public final class NepMessage {

    public String buffer = "";

    /** First value of a field, or null when absent. */
    public String getField(String name) {
        return getFieldAt(name, 0);
    }

    /** The {@code index}-th value of a repeatable field (0-based), or null when absent. */
    public String getFieldAt(String name, int index) {
        try {
            int pos = 0;
            while (pos < buffer.length()) {
                int eq = buffer.indexOf('=', pos);
                int colon = buffer.indexOf(':', eq);
                int length = Integer.parseInt(buffer.substring(eq + 1, colon));
                int end = colon + 1 + length;
                if (buffer.substring(pos, eq).equals(name) && index-- == 0) {
                    return buffer.substring(colon + 1, end);
                }
                pos = end + 1;
            }
        } catch (RuntimeException e) {
            NepLogger.instance.severe("NepMessage bad buffer: " + e);
        }
        return null;
    }

    /** Sets a field, replacing its earlier values: 1 on success, -1 on a null name or value. */
    public int setField(String name, String value) {
        if (name == null || value == null) {
            return -1;
        }
        StringBuilder kept = new StringBuilder();
        try {
            int pos = 0;
            while (pos < buffer.length()) {
                int eq = buffer.indexOf('=', pos);
                int colon = buffer.indexOf(':', eq);
                int end = colon + 1 + Integer.parseInt(buffer.substring(eq + 1, colon));
                if (!buffer.substring(pos, eq).equals(name)) {
                    kept.append(buffer, pos, end + 1);
                }
                pos = end + 1;
            }
        } catch (RuntimeException e) {
            NepLogger.instance.severe("NepMessage bad buffer: " + e);
            return -1;
        }
        buffer = kept.append(name).append('=').append(value.length()).append(':').append(value).append('\n').toString();
        return 1;
    }
}
