package sylavex.client;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.payment.BatchRequest;
import app.payment.ExtendedCallback;
import model.BaseRequest;
import model.ServerResponse;
import model.TerminalInformation;
import model.TransactionResult;
import ui.DisplayMessage;

/**
 * Records what the payment client reports and the texts it shows (answered "OUI"); as an
 * ExtendedCallback it also asks the terminal for CLI data.
 */
public final class Recorder implements ExtendedCallback {

    public final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    public final List<DisplayMessage> prompts = new CopyOnWriteArrayList<>();

    @Override
    public String postUIRequest(DisplayMessage message) {
        prompts.add(message);
        return "OUI";
    }

    @Override
    public void forwardLoginEnded(ServerResponse response) {
        results.add(response);
    }

    @Override
    public void forwardTransactionEnded(TransactionResult result) {
        results.add(result);
    }

    @Override
    public void forwardLocalTransactionCount(int count) {
        results.add(count);
    }

    @Override
    public void forwardTerminalInfo(TerminalInformation information) {
        results.add(information);
    }

    @Override
    public void forwardGetDataEnded(BatchRequest response) {
        results.add(response);
    }

    @Override
    public void forwardNotificationEnded(BaseRequest response) {
        results.add(response);
    }

    /** The next result; fails after 10 s without one. */
    @SuppressWarnings("unchecked")
    public <T> T next() throws InterruptedException {
        Object result = results.poll(10, TimeUnit.SECONDS);
        assertTrue("no result", result != null);
        return (T) result;
    }

    /** The next result of that type, skipping the others; fails after 20 s without one. */
    public <T> T next(Class<T> type) throws InterruptedException {
        for (Object result; (result = results.poll(20, TimeUnit.SECONDS)) != null; ) {
            if (type.isInstance(result)) {
                return type.cast(result);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
