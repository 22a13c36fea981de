package app.platform;

import channels.CallResult;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.File;

import delivery.ReplyTask;

import kotlin.jvm.internal.Intrinsics;

/**
 * Kind 0 installs the APK at the given path and posts the status back through
 * the handler; any other kind reports an error on the target result.
 */
public final class ApkInstallTask implements Runnable {

    public final int kind;
    public final Object target;
    public final String text;
    public final Object extra;
    public final Object reply;

    public ApkInstallTask(Object target, String text, Object extra, Object reply, int kind) {
        this.kind = kind;
        this.target = target;
        this.text = text;
        this.extra = extra;
        this.reply = reply;
    }

    @Override
    public final void run() {
        // Kind 0 expects a Context target, a path in text, a Handler in extra and a ReplyCallback
        // in reply. Other kinds expect a CallResult target and a String extra.
        switch (this.kind) {
            case 0: {
                Context context = (Context) this.target;
                String path = this.text;
                String status;
                try {
                    Intrinsics.checkNotNull(context);
                    TypefaceCompatBase.Companion.installApk(context, new File(path));
                    status = "started";
                } catch (Exception e) {
                    Log.e("VneUpdater", "install failed", e);
                    String message = e.getMessage();
                    // A failure with no message falls back to the exception's class name, giving
                    // for example "failed:SecurityException".
                    status = "failed:".concat(message == null ? e.getClass().getSimpleName() : message);
                }
                // The status is posted through the handler, so the reply is delivered on that
                // handler's thread and not on the worker thread running this.
                ReplyTask post = new ReplyTask(2, this.reply, status);
                ((Handler) this.extra).post(post);
                return;
            }
            default: {
                ((CallResult) this.target).error(this.text, (String) this.extra, this.reply);
                return;
            }
        }
    }
}
