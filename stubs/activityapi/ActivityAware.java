// Stand-in for Flutter's embedding: a plugin that wants the host activity.
package activityapi;

import activitybinding.ActivityPluginBinding;

public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
