package app.platform;

import I0.n_2;

import c1.l_2;

public final class ReplyCallback implements l_2 {
    public final n_2 result;

    public ReplyCallback(n_2 result) {
        this.result = result;
    }

    @Override
    public final Object e(Object obj) {
        String str = (String) obj;
        d1.h_2.e(str, "reply");
        this.result.c(str);
        return S0.g_2.a;
    }
}
