// Stand-in for Flutter's embedding: the answer to one method call.
package channels;

public interface CallResult {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
