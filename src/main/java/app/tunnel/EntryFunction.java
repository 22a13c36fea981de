package app.tunnel;

import kotlin.jvm.functions.Function1;

import java.util.Map;

/**
 * Case 0 tells whether a string contains a space; any other case formats a map entry as "key value".
 */
public final class EntryFunction implements Function1 {
    /**
     * Only 0 is special; every other value formats map entries.
     */
    public final int kind;

    public EntryFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        // The argument is cast per kind, so a mismatched type throws ClassCastException.
        switch (this.kind) {
            case 0:
                final String text = (String) value;
                return Boolean.valueOf(text.indexOf(' ', 0) >= 0);
            default:
                final Map.Entry entry = (Map.Entry) value;
                return entry.getKey() + " " + entry.getValue();
        }
    }
}
