/*
 * Carries a deferred reply across threads: the producer builds a ReplyTask from a kind, a receiver
 * and a value, then posts it to a handler. run casts target and value to the types that kind
 * implies and delivers the value. Kinds 3 and 4 swap roles: in kind 3 the outcome sits in target
 * and the CallResult in value, while in kind 4 the CallResult is the target.
 */
package delivery;

import app.platform.ReplyCallback;

import channels.CallResult;

import connectivity.ConnectivityStreamHandler;

import kotlin.Result;

import messaging.EventSink;

/**
 * Hands a value to its receiver on the thread of the handler it is posted to. Kind 2 gives a
 * status to a ReplyCallback, kind 3 answers a CallResult with an outcome, kind 4 answers a
 * CallResult with a value, and any other kind (7) sends a value to a connectivity receiver's sink.
 */
public final class ReplyTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object value;

    public ReplyTask(int kind, Object target, Object value) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 2: {
                ((ReplyCallback) this.target).invoke(this.value);
                return;
            }
            case 3: {
                Object outcome = this.target;
                CallResult result = (CallResult) this.value;
                // The outcome is Unit when the selection went through, a Result.Failure otherwise.
                Throwable failure = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
                // Only a Result.Failure carries an exception; any other outcome counts as success
                // and is answered with null.
                if (failure == null) {
                    result.success(null);
                    return;
                }
                // The failure's message, which may be null, becomes the error message Dart sees.
                result.error("select_failed", failure.getMessage(), null);
                return;
            }
            case 4: {
                ((CallResult) this.target).success(this.value);
                return;
            }
            default: {
                ConnectivityStreamHandler receiver = (ConnectivityStreamHandler) this.target;
                // The sink is null while nobody listens; read once, so a cancel in between cannot
                // null it after the check.
                EventSink sink = receiver.events;
                if (sink != null) {
                    sink.success(this.value);
                }
                return;
            }
        }
    }
}
