package app.payment;

import model.Payload;

/**
 * Payload without any content
 */
public final class NoopCallback implements Payload {}
