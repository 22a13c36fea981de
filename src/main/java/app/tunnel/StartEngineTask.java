/*
 * Runs selectClashProxy with the given port, secret and tag off the main thread. It then posts a
 * ReplyTask to the main handler carrying either Unit on success or the caught failure, so the
 * callback gets a reply whether the call returned or threw.
 */
package app.tunnel;

import app.platform.TypefaceCompatBase;

import channels.CallResult;

import kotlin.Unit;

import delivery.ReplyTask;

import kotlin.ResultKt;

/** Runs the proxy selection and posts the outcome to the main thread. */
public final class StartEngineTask implements Runnable {

    public final VneEnginePlugin owner;
    public final int port;
    public final String secret;
    public final String tag;
    public final CallResult callback;

    public StartEngineTask(VneEnginePlugin owner, int port, String secret, String tag, CallResult callback) {
        this.owner = owner;
        this.port = port;
        this.secret = secret;
        this.tag = tag;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Object outcome;
        try {
            TypefaceCompatBase.Companion.selectClashProxy(port, secret, tag);
            outcome = Unit.INSTANCE;
        } catch (Throwable e) {
            // The exception is wrapped as a Kotlin Result failure rather than rethrown, so it
            // reaches the reply instead of ending the worker thread.
            outcome = ResultKt.createFailure(e);
        }
        owner.mainHandler.post(new ReplyTask(3, outcome, callback));
    }
}
