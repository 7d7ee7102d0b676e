package app.payment;

import model.BaseRequest;
import ui.MessageListener;

/**
 * ExtendedCallback is an extension of {@link MessageListener}.
 *
 */
public interface ExtendedCallback extends MessageListener {

    /** Receives the answer to a get request. */
    void forwardGetDataEnded(BatchRequest response);

    /** Receives the answer to a notification request. */
    void forwardNotificationEnded(BaseRequest response);
}
