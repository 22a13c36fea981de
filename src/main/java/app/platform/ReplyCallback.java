/*
 * Adapts a one-argument function into a success reply: the string it receives is passed to
 * result.success, and it returns Unit.
 */
package app.platform;

import channels.CallResult;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ReplyCallback implements Function1 {
    public final CallResult result;

    public ReplyCallback(CallResult result) {
        this.result = result;
    }

    @Override
    public final Object invoke(Object value) {
        String reply = (String) value;
        // A null value throws here, before any reply is sent.
        Intrinsics.checkNotNullParameter(reply, "reply");
        this.result.success(reply);
        return Unit.INSTANCE;
    }
}
