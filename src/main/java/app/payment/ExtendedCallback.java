package app.payment;

import ui.MessageListener;

/**
 * ExtendedCallback is an extension of {@link MessageListener}.
 *
 */
public interface ExtendedCallback extends MessageListener {

}
