// Stand-in for Flutter's embedding: the host activity and its activity-result listeners.
package activitybinding;

import android.app.Activity;

import java.util.HashSet;

import messaging.ActivityResultListener;

public final class ActivityPluginBinding {
    public final Activity activity;
    public final HashSet<ActivityResultListener> resultListeners;

    public ActivityPluginBinding(Activity activity, HashSet<ActivityResultListener> resultListeners) {
        this.activity = activity;
        this.resultListeners = resultListeners;
    }
}
