// Stand-in for the Flutter engine's DartExecutor (not the real one): the Dart side is whoever calls
// callFromDart, and the app's invokeMethod calls are recorded for it to read.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** The messenger between the app's method channels and the Dart side. */
public class DartExecutor implements BinaryMessenger {

    /** A method the app invoked on the Dart side. */
    public static final class Invocation {
        public final String channel;
        public final String method;
        public final Object arguments;

        Invocation(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }

        @Override
        public String toString() {
            return channel + " " + method + " " + arguments;
        }
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final List<Invocation> invocations = new CopyOnWriteArrayList<>();
    private volatile Consumer<Invocation> listener;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void invokeMethod(String channel, String method, Object arguments) {
        Invocation invocation = new Invocation(channel, method, arguments);
        invocations.add(invocation);
        Consumer<Invocation> current = listener;
        if (current != null) {
            current.accept(invocation);
        }
    }

    /**
     * Calls the channel's handler as Dart would; a channel with no handler answers notImplemented,
     * and a handler that throws answers the error "error" with the exception's message.
     */
    public void callFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            try {
                handler.onMethodCall(new MethodCall(method, arguments), result);
            } catch (RuntimeException e) {
                result.error("error", e.getMessage(), null);
            }
        }
    }

    /** The app's invokeMethod calls so far, oldest first. */
    public List<Invocation> getInvocations() {
        return invocations;
    }

    /** Also told of each invokeMethod call as it comes (null for none). */
    public void setInvocationListener(Consumer<Invocation> listener) {
        this.listener = listener;
    }
}
