/*
 * Describes one thing to show or ask: a type, a text and a ConnectionKind code, plus a timeout, an
 * authentication flag, menu options and an entry length range. The shorter constructors chain into
 * the full one, filling in defaults. It is handed to MessageListener.postUIRequest, whose String
 * return carries the user's answer or null.
 */
package ui;

import model.ConnectionKind;
import model.Payload;

/** A text to show (or to send to the terminal), with its options for a menu, question or key entry. */
public class DisplayMessage implements Payload {

    private final MessageType type;
    private final String text;
    private final long timeout;
    private final boolean authenticationRequired;
    /**
     * Kept by reference; getOptions returns this same array, and it is null when a shorter
     * constructor was used.
     */
    private final String[] options;
    private final int minLength;
    private final int maxLength;
    private final ConnectionKind code;
    private String image;

    public DisplayMessage(MessageType type, String text, ConnectionKind code) {
        // For example, new DisplayMessage(MESSAGE, text, code) reaches the full constructor with
        // timeout 0L, authenticationRequired false, options null, minLength 0 and maxLength 0.
        this(type, text, 0L, false, null, code);
    }

    public DisplayMessage(MessageType type, String text, long timeout, boolean authenticationRequired,
                          String[] options, ConnectionKind code) {
        this(type, text, timeout, authenticationRequired, options, 0, 0, code);
    }

    public DisplayMessage(MessageType type, String text, long timeout, boolean authenticationRequired,
                          String[] options, int minLength, int maxLength, ConnectionKind code) {
        this.type = type;
        this.text = text;
        this.timeout = timeout;
        this.authenticationRequired = authenticationRequired;
        this.options = options;
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.code = code;
    }

    public MessageType getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    /** Time allowed, in milliseconds. */
    public long getTimeout() {
        return timeout;
    }

    public boolean isAuthenticationRequired() {
        return authenticationRequired;
    }

    public String[] getOptions() {
        return options;
    }

    public int getMinLength() {
        return minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public ConnectionKind getCode() {
        return code;
    }

    public String getImage() {
        return image;
    }

    @Override
    public String toString() {
        return "DisplayMessage{" + type + ", " + code + ", text=" + text + "}";
    }
}
