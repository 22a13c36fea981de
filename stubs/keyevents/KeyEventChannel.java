// Stand-in for Flutter's embedding: the key event channel. Its message channel sends each key event
// map to Dart on "flutter/keyevent" and hands Dart's reply to a KeyEventReply.
package keyevents;

import channels.CallResult;
import messaging.Messenger;

public final class KeyEventChannel {
    public final MessageChannel channel;

    public KeyEventChannel(Messenger messenger) {
        this.channel = new MessageChannel(messenger);
    }

    public static final class MessageChannel {
        private final Messenger messenger;

        MessageChannel(Messenger messenger) {
            this.messenger = messenger;
        }

        public void send(Object message, KeyEventReply reply) {
            // Goes out as a method call named "keyEvent", unlike Flutter's BasicMessageChannel,
            // which sends a bare encoded message.
            messenger.toDart("flutter/keyevent", "keyEvent", message, new CallResult() {
                @Override
                public void success(Object result) {
                    reply.onReply(result);
                }

                // A failed or unanswered send is a null reply, which counts as "not handled".
                @Override
                public void error(String code, String message, Object details) {
                    reply.onReply(null);
                }

                @Override
                public void notImplemented() {
                    reply.onReply(null);
                }
            });
        }
    }
}
