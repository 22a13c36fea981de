/*
 * StorageBridge serves several unrelated interfaces. Each constructor fills the first and second
 * slots, and only the methods for that pairing may be called, because each method casts the slots
 * to the types it needs. The pairings are: two SharedPreferences files; a key-event channel with a
 * character combiner; a sparse array with a priority queue; a list snapshot with its iterator; a
 * result callback with secure storage; and two PRFs chosen by input length.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricPrompt;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.KeyEvent;

import app.compat.ResultCallback;

import com.google.crypto.tink.prf.Prf;

import io.nekohasekai.libbox.StringIterator;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

import keyevents.CharacterCombiner;
import keyevents.KeyEventCallback;
import keyevents.KeyEventChannel;
import keyevents.KeyEventReply;
import keyevents.KeyEventResponder;

import kotlin.collections.CollectionsKt;

import securestorage.SecureStorage;

// Two-slot holder; what the slots hold depends on the constructor that built it.
public final class StorageBridge implements Prf, StringIterator, ResultCallback, KeyEventResponder {
    public final Object first;
    public final Object second;
    public static StorageBridge instance;

    public StorageBridge(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Builds the pair of private preference files described above.
     */
    public StorageBridge(Context context, String name) {
        // The first slot is the preferences file with name as its suffix and the second is the
        // shared file without a suffix. Both are opened in private mode.
        SharedPreferences sharedPreferences = context.getSharedPreferences("FlutterSecureStorageConfiguration:" + name, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferences2 = context.getSharedPreferences("FlutterSecureStorageConfiguration", Context.MODE_PRIVATE);
        this.first = sharedPreferences;
        this.second = sharedPreferences2;
    }

    /**
     * The CharacterCombiner in the second slot carries state between key events, so one instance
     * should serve one stream of events.
     */
    public StorageBridge(KeyEventChannel channel) {
        this.second = new CharacterCombiner();
        this.first = channel;
    }

    public StorageBridge() {
        this.first = new LongSparseArray<>();
        this.second = new PriorityQueue<>();
    }

    /**
     * toList copies the list, so later changes to the caller's list do not affect len or
     * iteration. The iterator is made once, so iteration runs a single pass.
     */
    public StorageBridge(List list) {
        this.first = CollectionsKt.toList(list);
        this.second = ((List) this.first).iterator();
    }

    /**
     * Used by onResult and onError: the callback receives the outcome and the storage receives the
     * new cipher.
     */
    public StorageBridge(SecureStorage storage, ResultCallback callback) {
        this.second = storage;
        this.first = callback;
    }

    @Override
    public void onError(Exception exc) {
        ((ResultCallback) this.first).onError(exc);
    }

    @Override
    public void handleEvent(KeyEvent keyEvent, KeyEventCallback callback) {
        int action = keyEvent.getAction();
        boolean isKeyUp = false;
        // Only down and up events are forwarded. Any other action is answered false at once
        // without touching the combiner.
        if (action == KeyEvent.ACTION_DOWN || action == KeyEvent.ACTION_UP) {
            // Both down and up events pass through the combiner, so each event's character is
            // taken in the order of the events.
            Character character = ((CharacterCombiner) this.second).combine(keyEvent.getUnicodeChar());
            if (action != KeyEvent.ACTION_DOWN) {
                isKeyUp = true;
            }
            KeyEventReply replyHandler = new KeyEventReply(4, callback);
            KeyEventChannel channel = (KeyEventChannel) this.first;
            HashMap hashMap = new HashMap();
            hashMap.put("type", isKeyUp ? "keyup" : "keydown");
            hashMap.put("keymap", "android");
            hashMap.put("flags", Integer.valueOf(keyEvent.getFlags()));
            // plainCodePoint is the character with no meta keys applied, while codePoint below
            // uses the event's own meta state.
            hashMap.put("plainCodePoint", Integer.valueOf(keyEvent.getUnicodeChar(0)));
            hashMap.put("codePoint", Integer.valueOf(keyEvent.getUnicodeChar()));
            hashMap.put("keyCode", Integer.valueOf(keyEvent.getKeyCode()));
            hashMap.put("scanCode", Integer.valueOf(keyEvent.getScanCode()));
            hashMap.put("metaState", Integer.valueOf(keyEvent.getMetaState()));
            hashMap.put("character", character.toString());
            hashMap.put("source", Integer.valueOf(keyEvent.getSource()));
            hashMap.put("deviceId", Integer.valueOf(keyEvent.getDeviceId()));
            hashMap.put("repeatCount", Integer.valueOf(keyEvent.getRepeatCount()));
            KeyEventReply wrapped = new KeyEventReply(0, replyHandler);
            // The map goes over the channel, and its reply comes back through the wrapped
            // KeyEventReply, which holds the caller's callback.
            channel.channel.send(hashMap, wrapped);
        } else {
            callback.onKeyEventHandled(false);
        }
    }

    @Override
    public byte[] compute(byte[] input, int outputLength) throws GeneralSecurityException {
        // Inputs up to 64 bytes use the first PRF and longer ones use the second: a 64-byte input
        // goes to the first and a 65-byte input to the second.
        return input.length <= 64 ? ((Prf) this.first).compute(input, outputLength) : ((Prf) this.second).compute(input, outputLength);
    }

    @Override
    public boolean hasNext() {
        return ((Iterator) this.second).hasNext();
    }

    @Override
    public int len() {
        // Gives the snapshot size and does not change as next advances.
        return ((List) this.first).size();
    }

    @Override
    public String next() {
        return (String) ((Iterator) this.second).next();
    }

    @Override
    public void onResult(Object result) {
        BiometricPrompt.AuthenticationResult authenticationResult = (BiometricPrompt.AuthenticationResult) result;
        ResultCallback callback = (ResultCallback) this.first;
        try {
            SecureStorage storage = (SecureStorage) this.second;
            // The cipher comes from the authenticated CryptoObject and replaces the storage's
            // storageCipher.
            storage.storageCipher = storage.cipherFactory.create(storage.keyAlias, authenticationResult.getCryptoObject().getCipher());
            Log.d("FlutterSecureStorage", "Biometric authentication succeeded");
        } catch (Exception error) {
            Log.e("FlutterSecureStorage", "Failed to initialize storage cipher after authentication", error);
            // On failure only onError is called, and the return skips onResult, so the callback
            // hears exactly one outcome.
            callback.onError(error);
            return;
        }
        // Success is reported with a null result after the cipher has been set.
        callback.onResult(null);
    }
}
