// Stand-in for Flutter's embedding: the reply handlers of the key event channel.
//
// Protocol: Dart answers a key event with a JSON map {"handled": bool} (as a JSON text, a
// JSONObject or an already decoded Map). Kind 0 decodes that reply into a Map (null when it is
// missing or not a JSON object) and passes it on to its target KeyEventReply. Kind 4 answers its
// KeyEventCallback target with the map's "handled" flag, false when the map or the flag is missing
// or null.
package keyevents;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class KeyEventReply {
    private final int kind;
    private final Object target;

    public KeyEventReply(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public void onReply(Object reply) {
        switch (kind) {
            case 0:
                ((KeyEventReply) target).onReply(decode(reply));
                break;
            case 4: {
                Object handled = reply instanceof Map ? ((Map<?, ?>) reply).get("handled") : null;
                ((KeyEventCallback) target).onKeyEventHandled(Boolean.TRUE.equals(handled));
                break;
            }
            default:
                break;
        }
    }

    private static Map<String, Object> decode(Object reply) {
        if (reply instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) reply;
            return map;
        }
        try {
            JSONObject json = reply instanceof JSONObject ? (JSONObject) reply
                    : reply instanceof String ? new JSONObject((String) reply) : null;
            if (json == null) {
                return null;
            }
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = json.opt(key);
                // JSON null becomes a Java null, so a null flag reads as "not handled".
                map.put(key, value == JSONObject.NULL ? null : value);
            }
            return map;
        } catch (JSONException e) {
            return null;
        }
    }
}
