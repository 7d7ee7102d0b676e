/*
 * Plain mutable record with public fields and their starting values. It has no methods beyond an
 * empty constructor, so callers read and write the fields directly.
 */
package app.payment;

import java.util.ArrayList;
import java.util.List;

public final class RequestRecord {
    public String text;

    /**
     * Read from ModeFlags.defaultMode when each record is built; timeout starts at the same value
     * and can change, while initialTimeout stays fixed.
     */
    public final int initialTimeout = ModeFlags.defaultMode;
    public int timeout = initialTimeout;
    public boolean connected = false;
    /**
     * Starts at -1, as do sequence, lastSequence, offset, length, startTime and endTime, while
     * errorCount starts at 0.
     */
    public int attempt = -1;
    public int errorCount = 0;
    /**
     * Starts at StatusConstants.BASE_STATE, which is 1.
     */
    public int state = StatusConstants.BASE_STATE;

    public FlagSet header = new FlagSet();
    /**
     * trailer starts null, while header gets a new FlagSet, so trailer must be checked before use.
     */
    public FlagSet trailer = null;
    /**
     * Every new record gets room for 5 bytes.
     */
    public byte[] buffer = new byte[5];

    public int sequence = -1;
    public int lastSequence = -1;
    public String name = "";
    public String value = "";
    public String prefix = "";
    public String suffix = "";
    public String host = null;
    public String port = null;
    public String path = null;
    public String query = null;
    public String scheme = null;
    public String user = null;
    public TlvElement session = null;
    public long startTime = -1;
    public long endTime = -1;

    private List<String> items = new ArrayList<String>();

    public boolean enabled = false;
    public boolean active = false;
    public boolean ready = false;
    public boolean valid = false;
    public boolean done = false;
    public boolean locked = false;
    public boolean dirty = false;
    public int offset = -1;
    public int length = -1;
    private String label = "";
    public String code = "";
    public String message = "";
    public String detail = "";
    public TlvElement primary = null;
    public TlvElement secondary = null;
    public String reason = "";
    public boolean flag = false;
    public String alias = "";
    public String owner = "";
    public String group = "";
    public boolean hidden = false;
    public boolean readonly = false;
    public String title = null;
    public String description = null;
    public String comment = null;
    public String note = null;
    public String remark = null;
    public boolean checked = false;
    private boolean initialized = false;
    private boolean paused = false;
    private boolean running = false;
    private boolean aborted = false;

    public RequestRecord() {
    }
}
