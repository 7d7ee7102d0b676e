package model;

/** Marker of what can be queued to the client's request loop or handed to its listener. */
public interface Payload {
}
