package app.payment;

import protocol.Payload;

/** Payload without content. */
public final class EmptyPayload implements Payload {
}
