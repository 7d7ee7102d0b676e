package client;

import model.SecureRequest;
import model.TransactionRequest;

/** What the app asks of a payment terminal client; answers come to its MessageListener. */
public interface PaymentClient {

    void abort();

    void fetchLocalTransactionList();

    void login(SecureRequest secureRequest);

    void logoff();

    void startTransaction(TransactionRequest transactionRequest);

    void interrupt();
}
