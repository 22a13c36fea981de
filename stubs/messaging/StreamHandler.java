// Stand-in for Flutter's embedding: the platform side of an event channel.
package messaging;

public interface StreamHandler {
    /**
     * Flutter's StreamHandler also passes the listen arguments to onListen and onCancel; this stub
     * drops them.
     */
    void onListen(EventSink events);

    void onCancel();
}
