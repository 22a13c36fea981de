// Stand-in for Flutter's embedding: receives the host activity's results.
package messaging;

import android.content.Intent;

public interface ActivityResultListener {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
