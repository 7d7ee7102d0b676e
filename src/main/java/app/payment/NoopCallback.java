package app.payment;

import messages.Payload;

/**
 * Payload without any content
 */
public final class NoopCallback implements Payload {}
