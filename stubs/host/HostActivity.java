// Stand-in for Flutter's FlutterActivity: it makes the messenger, calls the app's start hook,
// attaches plugins, hands activity results to their listeners and detaches them on destroy.
package host;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import activityapi.ActivityAware;
import activitybinding.ActivityPluginBinding;
import channels.PlatformChannel;
import connectivity.ConnectivityStreamHandler;
import messaging.ActivityResultListener;
import messaging.Messenger;
import pluginapi.FlutterPlugin;
import pluginapi.PluginBinding;

public class HostActivity extends Activity {
    public final Messenger messenger = new Messenger();
    public final HashSet<ActivityResultListener> resultListeners = new HashSet<>();
    public final List<FlutterPlugin> plugins = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // What Flutter's generated plugin registrant does for the Dart plugins the app uses.
        new PlatformChannel(messenger, "dev.fluttercommunity.plus/connectivity_status", 3)
                .setStreamHandler(new ConnectivityStreamHandler(getApplicationContext()));
        configureFlutterEngine(messenger);
    }

    /** The app's start hook. */
    public void configureFlutterEngine(Messenger messenger) {
    }

    /**
     * A plugin added twice attaches twice here; Flutter's registry skips a second plugin of the
     * same class.
     */
    public void addPlugin(FlutterPlugin plugin) {
        plugins.add(plugin);
        plugin.onAttachedToEngine(new PluginBinding(getApplicationContext(), messenger));
        if (plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(new ActivityPluginBinding(this, resultListeners));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Stops at the first listener returning true; Flutter's engine calls every listener and
        // ORs their answers.
        for (ActivityResultListener listener : new ArrayList<>(resultListeners)) {
            if (listener.onActivityResult(requestCode, resultCode, data)) return;
        }
    }

    @Override
    protected void onDestroy() {
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onDetachedFromActivity();
            plugin.onDetachedFromEngine(new PluginBinding(getApplicationContext(), messenger));
        }
        plugins.clear();
        super.onDestroy();
    }
}
