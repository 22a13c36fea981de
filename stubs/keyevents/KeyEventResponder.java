// Stand-in for Flutter's embedding: a key event responder; it must answer `callback` exactly once.
package keyevents;

import android.view.KeyEvent;

public interface KeyEventResponder {
    void handleEvent(KeyEvent event, KeyEventCallback callback);
}
