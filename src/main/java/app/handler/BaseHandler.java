package app.handler;

import client.PaymentClient;
import ui.MessageListener;

/** A payment client that runs its requests on its own thread and answers its listener. */
public abstract class BaseHandler extends Thread implements PaymentClient {

    public MessageListener listener;
}
