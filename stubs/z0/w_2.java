// Stand-in for Flutter's embedding: a key event responder; it must answer `callback` exactly once.
package z0;

import android.view.KeyEvent;

public interface w_2 {
    void b(KeyEvent event, u callback);
}
