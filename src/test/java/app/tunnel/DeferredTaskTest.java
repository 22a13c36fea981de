/*
 * Runs two deferred Runnables directly and checks what they forward. DeferredTask hands system UI
 * flags to a SystemUiChangeListener, which reports to Dart over flutter/platform, and
 * ApkInstallTask passes an outcome to a CallResult.
 */
package app.tunnel;

import static org.junit.Assert.assertEquals;

import app.platform.ApkInstallTask;
import channels.CallResult;
import channels.PlatformChannel;
import io.flutter.plugin.platform.PlatformPlugin;
import io.flutter.plugin.platform.SystemUiChangeListener;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import pluginapi.PluginBinding;
import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class DeferredTaskTest {
    @Test public void systemUiChangeTellsDartWhetherBit4IsClear() {
        AppStart app = new AppStart();
        app.launch();
        SystemUiChangeListener listener = new SystemUiChangeListener(new PlatformPlugin(new PluginBinding(
                new PlatformChannel(app.activity.messenger, "flutter/platform", 4), null)));
        // Output printed by launch is skipped by slicing from this index.
        int from = app.out.size();
        // Flags 0, 4, 3 and 7 give true, false, true, false: true exactly when the 4 bit is clear.
        for (int flags : new int[]{0, 4, 3, 7}) new DeferredTask(listener, flags, 3).run();
        String line = "dart <- flutter/platform SystemChrome.systemUIChange ";
        assertEquals(List.of(line + "[true]", line + "[false]", line + "[true]", line + "[false]"),
                app.out.subList(from, app.out.size()));
    }

    @Test public void apkInstallTaskForwardsOtherKindsAsAnError() {
        List<String> got = new ArrayList<>();
        CallResult result = new CallResult() {
            public void success(Object r) { got.add("success " + r); }
            public void error(String code, String message, Object details) { got.add(code + " " + message + " " + details); }
            public void notImplemented() { got.add("notImplemented"); }
        };
        // Code, message and details reach error unchanged, with the details 42 printed as they
        // are.
        new ApkInstallTask(result, "install_failed", "no session", 42, 1).run();
        assertEquals(List.of("install_failed no session 42"), got);
    }
}
