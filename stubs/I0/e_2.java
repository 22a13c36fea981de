// Stand-in for Flutter's embedding: the key event channel. Its message channel `a` sends each key
// event map to Dart on "flutter/keyevent" and hands Dart's reply to an I0.d_2.
package I0;

import channels.CallResult;
import messaging.Messenger;

public final class e_2 {
    public final MessageChannel a;

    public e_2(Messenger messenger) {
        this.a = new MessageChannel(messenger);
    }

    public static final class MessageChannel {
        private final Messenger messenger;

        MessageChannel(Messenger messenger) {
            this.messenger = messenger;
        }

        public void q(Object message, d_2 reply) {
            messenger.toDart("flutter/keyevent", "keyEvent", message, new CallResult() {
                @Override
                public void success(Object result) {
                    reply.a(result);
                }

                // A failed or unanswered send is a null reply, which counts as "not handled".
                @Override
                public void error(String code, String message, Object details) {
                    reply.a(null);
                }

                @Override
                public void notImplemented() {
                    reply.a(null);
                }
            });
        }
    }
}
