package app.payment;

import app.display.MessageListener;

/**
 * ExtendedCallback is an extension of {@link MessageListener}.
 *
 */
public interface ExtendedCallback extends MessageListener {

}
