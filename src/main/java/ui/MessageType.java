package ui;

/** How a display request is shown. */
public enum MessageType {
    MESSAGE,
    MENU,
    QUESTION,
    KEYS_ENTRY
}
