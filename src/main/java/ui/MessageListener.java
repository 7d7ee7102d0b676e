package ui;

import model.ServerResponse;
import model.TerminalInformation;
import model.TransactionResult;

/** Receives what the payment client has to show or report. */
public interface MessageListener {

    /** Shows a display request; returns the user's answer, or null for none. */
    String postUIRequest(DisplayMessage message);

    void forwardLoginEnded(ServerResponse response);

    void forwardTransactionEnded(TransactionResult result);

    void forwardLocalTransactionCount(int count);

    void forwardTerminalInfo(TerminalInformation information);
}
