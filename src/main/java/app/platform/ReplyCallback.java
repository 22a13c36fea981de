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
    public final Object invoke(Object obj) {
        String str = (String) obj;
        Intrinsics.checkNotNullParameter(str, "reply");
        this.result.success(str);
        return Unit.INSTANCE;
    }
}
