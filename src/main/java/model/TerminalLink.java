package model;

/** How the terminal is reached. */
public enum TerminalLink {
    USB,
    BLUETOOTH,
    TCP
}
