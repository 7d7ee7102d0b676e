package app.payment;

import model.Payload;

/** Payload without content. */
public final class EmptyPayload implements Payload {
}
