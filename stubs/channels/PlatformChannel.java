// Stand-in for Flutter's embedding: a named method or event channel on the messenger.
package channels;

import messaging.Messenger;
import messaging.MethodCallHandler;
import messaging.StreamHandler;

public final class PlatformChannel {
    public final Messenger messenger;
    public final String name;
    public final int kind;

    public PlatformChannel(Messenger messenger, String name, int kind) {
        this.messenger = messenger;
        this.name = name;
        this.kind = kind;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setStreamHandler(name, handler);
    }

    /** Calls a method on the Dart side of this channel. */
    public void invokeMethod(String method, Object arguments, CallResult result) {
        messenger.toDart(name, method, arguments, result);
    }
}
