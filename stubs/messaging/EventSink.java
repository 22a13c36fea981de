// Stand-in for Flutter's embedding: where an event channel's events go.
package messaging;

public interface EventSink {
    void success(Object event);

    void error(String code, String message, Object details);

    void endOfStream();
}
