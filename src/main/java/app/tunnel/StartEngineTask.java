package app.tunnel;

import app.platform.TypefaceCompatBase;

import channels.CallResult;

import kotlin.Unit;

import delivery.ReplyTask;

import kotlin.ResultKt;

/** Runs the proxy selection and posts the outcome to the main thread. */
public final class StartEngineTask implements Runnable {

    public final VneEnginePlugin service;
    public final int index;
    public final String group;
    public final String proxy;
    public final CallResult callback;

    public StartEngineTask(VneEnginePlugin service, int index, String group, String proxy, CallResult callback) {
        this.service = service;
        this.index = index;
        this.group = group;
        this.proxy = proxy;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Object outcome;
        // Any Throwable from the binding becomes a failure outcome instead of escaping the worker
        // thread.
        try {
            TypefaceCompatBase.Companion.selectClashProxy(index, group, proxy);
            outcome = Unit.INSTANCE;
        } catch (Throwable e) {
            outcome = ResultKt.createFailure(e);
        }
        // Posting makes the callback run on the handler's thread rather than on this worker.
        service.mainHandler.post(new ReplyTask(3, outcome, callback));
    }
}
