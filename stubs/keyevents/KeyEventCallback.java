// Stand-in for Flutter's embedding: the callback of a key event responder, told whether the
// framework handled the event (unhandled events go back to Android).
package keyevents;

public interface KeyEventCallback {
    void onKeyEventHandled(boolean handled);
}
