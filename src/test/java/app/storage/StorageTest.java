/*
 * Checks the storage layer's small building blocks under Robolectric, one test per piece. The
 * pieces are the MAC tags from KeysetAead.seal against known vectors, ImmutableBytes copying and
 * equality, and CompatHelper's wrappers around Android builders. The rest are the StorageBridge
 * constructors, which act as a list iterator, a PRF router, a key-event handler and a biometric
 * result callback. Each test builds its inputs, drives one object and compares the output with
 * literal expected values. No state is shared between tests beyond the static test vectors.
 */
package app.storage;

import static org.junit.Assert.*;

import android.hardware.biometrics.BiometricPrompt;
import android.security.keystore.KeyGenParameterSpec;
import android.text.PrecomputedText;
import android.text.TextPaint;
import android.view.KeyEvent;
import app.bytes.ImmutableBytes;
import app.compat.CompatHelper;
import app.compat.ResultCallback;
import com.google.crypto.tink.InsecureSecretKeyAccess;
import com.google.crypto.tink.mac.*;
import com.google.crypto.tink.prf.Prf;
import com.google.crypto.tink.subtle.Hex;
import com.google.crypto.tink.subtle.PrfHmacJce;
import com.google.crypto.tink.util.SecretBytes;
import java.security.GeneralSecurityException;
import java.util.*;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import keyevents.KeyEventChannel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import securestorage.SecureStorage;
import start.AppStart;

/**
 * Robolectric supplies working Android framework classes, such as KeyGenParameterSpec, TextPaint,
 * KeyEvent and BiometricPrompt, which these tests construct directly.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    // RFC 4231 test case 2; HMAC zero-pads keys, so "Jefe" padded to Tink's 16-byte minimum is the same key.
    static final byte[] JEFE = Arrays.copyOf("Jefe".getBytes(), 16);
    static final byte[] WHAT = "what do ya want for nothing?".getBytes();
    /**
     * Full 32-byte HMAC-SHA256 tag as 64 hex characters. The 16-byte tags below compare against
     * its first 32 characters, and the 10-byte PRF output against its first 20.
     */
    static final String TAG2 = "5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843";

    /**
     * Builds a key over JEFE with a 16-byte key, a 16-byte tag, SHA256 and the given variant, and
     * returns the hex of sealing WHAT. The id is the key's id requirement: callers pass null for
     * NO_PREFIX and a number for the prefixed variants.
     */
    static String hmac(HmacParameters.Variant v, Integer id) throws Exception {
        HmacParameters p = HmacParameters.builder().setKeySizeBytes(16).setTagSizeBytes(16)
                .setHashType(HmacParameters.HashType.SHA256).setVariant(v).build();
        HmacKey k = HmacKey.builder().setParameters(p).setIdRequirement(id)
                .setKeyBytes(SecretBytes.copyFrom(JEFE, InsecureSecretKeyAccess.get())).build();
        return Hex.encode(new KeysetAead(k).seal(WHAT));
    }

    @Test public void sealGivesRfc4231HmacTagsWithVariantPrefixes() throws Exception {
        assertEquals(TAG2.substring(0, 32), hmac(HmacParameters.Variant.NO_PREFIX, null));
        // TINK variant: a 0x01 byte, then the id big-endian, so id 0x01020304 yields the prefix
        // 0101020304 ahead of the unchanged tag.
        assertEquals("0101020304" + TAG2.substring(0, 32), hmac(HmacParameters.Variant.TINK, 0x01020304));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("Jefe".getBytes(), "HmacSHA256"));
        // The LEGACY variant MACs the message with one zero byte appended, which Arrays.copyOf
        // supplies. The JCE key here is the unpadded "Jefe", which shows the zero padding leaves
        // the tag unchanged.
        byte[] legacy = mac.doFinal(Arrays.copyOf(WHAT, WHAT.length + 1));
        // Its prefix starts with 0x00 instead of 0x01, followed by the same id bytes.
        assertEquals("0001020304" + Hex.encode(legacy).substring(0, 32), hmac(HmacParameters.Variant.LEGACY, 0x01020304));
        PrfHmacJce prf = new PrfHmacJce("HMACSHA256", new SecretKeySpec(JEFE, "HMAC"));
        // A raw PRF with output length 10 yields the first 10 bytes of the full tag, that is the
        // first 20 hex characters.
        assertEquals(TAG2.substring(0, 20), Hex.encode(new KeysetAead(prf, 10).seal(WHAT)));
        // Length 9 is refused at construction while 10 is accepted, so 10 is the smallest tag
        // length allowed.
        assertThrows(GeneralSecurityException.class, () -> new KeysetAead(prf, 9));
    }

    @Test public void sealGivesRfc4493AesCmacTag() throws Exception {
        AesCmacParameters p = AesCmacParameters.builder().setKeySizeBytes(16).setTagSizeBytes(16)
                .setVariant(AesCmacParameters.Variant.NO_PREFIX).build();
        AesCmacKey k = AesCmacKey.builder().setParameters(p).setAesKeyBytes(SecretBytes.copyFrom(
                Hex.decode("2b3f4c92420bce57e3989dce43c2c7c5"), InsecureSecretKeyAccess.get())).build();
        // One 16-byte block under a 16-byte AES key with NO_PREFIX gives the bare 16-byte CMAC
        // tag, with no prefix bytes.
        assertEquals("070a16b46b4d4144f79bdd9dd04a287c",
                Hex.encode(new KeysetAead(k).seal(Hex.decode("6bc1bee22e409f96e93d7e117393172a"))));
    }

    @Test public void immutableBytesKeepsACopyAndComparesByContent() {
        byte[] raw = {1, (byte) 0xab};
        ImmutableBytes b = ImmutableBytes.copyOf(raw);
        // Changing the source array after copyOf must not reach b, so copyOf keeps its own copy.
        raw[0] = 9;
        // Writing into the returned array must not reach b either, so toByteArray hands out a
        // copy.
        b.toByteArray()[1] = 9;
        assertEquals(ImmutableBytes.copyOf(new byte[]{1, (byte) 0xab}), b);
        // hashCode agrees with Arrays.hashCode of the same contents, so equal values hash alike.
        assertEquals(Arrays.hashCode(new byte[]{1, (byte) 0xab}), b.hashCode());
        // toString wraps the lowercase hex of the contents in Bytes(...).
        assertEquals("Bytes(01ab)", b.toString());
    }

    @Test public void compatHelperWrappersTakeEffect() {
        // Purpose 3 is PURPOSE_ENCRYPT | PURPOSE_DECRYPT. Builder a goes through the returning
        // wrapper, and builder s through the in-place setters.
        KeyGenParameterSpec.Builder a = new KeyGenParameterSpec.Builder("a", 3), s = new KeyGenParameterSpec.Builder("s", 3);
        assertTrue(CompatHelper.withUnlockedDeviceRequired(a).build().isUnlockedDeviceRequired());
        CompatHelper.applyUnlockedDeviceRequired(s);
        CompatHelper.setStrongBoxBacked(s);
        // build is called twice on the same builder, and both flags must be set in the built spec.
        assertTrue(s.build().isUnlockedDeviceRequired() && s.build().isStrongBoxBacked());
        TextPaint paint = new TextPaint();
        paint.setTextSize(33);
        PrecomputedText.Params.Builder pb = CompatHelper.createPrecomputedParamsBuilder(paint);
        CompatHelper.buildPrecomputedParams(pb);
        // The params built from the helper's builder must carry the paint settings given, here
        // text size 33.
        assertEquals(33, pb.build().getTextPaint().getTextSize(), 0);
        CompatHelper.checkAuthenticationResult(new BiometricPrompt.AuthenticationResult(null, 1));
        // A non-result argument fails with ClassCastException, so the helper casts its argument
        // rather than checking its type first.
        assertThrows(ClassCastException.class, () -> CompatHelper.checkAuthenticationResult("x"));
    }

    @Test public void stringIteratorWalksACopyOfTheList() {
        List<String> list = new ArrayList<>(List.of("a", "b"));
        StorageBridge it = new StorageBridge(list);
        // Added after construction; the iterator does not see it, so it walks a snapshot of two
        // elements.
        list.add("c");
        assertEquals(2, it.len());
        assertEquals("a", it.next());
        assertEquals("b", it.next());
        assertFalse(it.hasNext());
    }

    @Test public void prfRoutesUpTo64BytesToTheFirst() throws Exception {
        Prf one = (in, n) -> new byte[]{1}, two = (in, n) -> new byte[]{2};
        StorageBridge prf = new StorageBridge(one, two);
        // Inputs up to 64 bytes go to the first PRF and longer ones to the second. The stub PRFs
        // ignore the requested length of 16.
        assertArrayEquals(new byte[]{1}, prf.compute(new byte[64], 16));
        assertArrayEquals(new byte[]{2}, prf.compute(new byte[65], 16));
    }

    @Test public void keyEventsGoToTheKeyEventChannel() {
        AppStart app = new AppStart();
        app.launch();
        List<String> sent = new ArrayList<>();
        List<Boolean> handled = new ArrayList<>();
        // Fake Dart side: records the channel with its arguments sorted by key, and answers
        // handled=true only for keydown events.
        app.activity.messenger.dart = (channel, method, args, result) -> {
            sent.add(channel + " " + new TreeMap<>((Map<String, ?>) args));
            result.success(Map.of("handled", "keydown".equals(((Map<?, ?>) args).get("type"))));
        };
        StorageBridge keys = new StorageBridge(new KeyEventChannel(app.activity.messenger));
        keys.handleEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, KeyEvent.META_SHIFT_ON), handled::add);
        keys.handleEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A), handled::add);
        // ACTION_MULTIPLE gets handled=false and sends nothing, which is why only two messages
        // appear in sent.
        keys.handleEvent(new KeyEvent(KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_A), handled::add);
        assertEquals(List.of(true, false, false), handled);
        // Shared middle of both messages. The tail ends in "type=key", so appending "down" or "up"
        // forms the type value.
        String same = "deviceId=-1, flags=0, keyCode=29, keymap=android, ";
        String tail = "plainCodePoint=97, repeatCount=0, scanCode=0, source=0, type=key";
        assertEquals(List.of(
                "flutter/keyevent {character=A, codePoint=65, " + same + "metaState=1, " + tail + "down}",
                "flutter/keyevent {character=a, codePoint=97, " + same + "metaState=0, " + tail + "up}"), sent);
    }

    /**
     * Keeps results as strings and exceptions as the objects themselves, so a test can match the
     * exact exception instance.
     */
    static final class Recorder implements ResultCallback {
        final List<Object> calls = new ArrayList<>();
        public void onResult(Object r) { calls.add("result " + r); }
        public void onError(Exception e) { calls.add(e); }
    }

    @Test public void biometricResultMakesTheCipherOrReportsTheError() throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        BiometricPrompt.AuthenticationResult auth =
                new BiometricPrompt.AuthenticationResult(new BiometricPrompt.CryptoObject(cipher), 2);
        // The factory returns the alias plus whether it received the very cipher from the result.
        // So "aliastrue" proves the CryptoObject's cipher was passed through.
        SecureStorage ok = new SecureStorage("alias", (alias, c) -> alias + (c == cipher));
        Recorder cb = new Recorder();
        new StorageBridge(ok, cb).onResult(auth);
        assertEquals("aliastrue", ok.storageCipher);
        // On success the callback gets onResult(null).
        assertEquals(List.of("result null"), cb.calls);
        Exception boom = new IllegalStateException("boom");
        SecureStorage bad = new SecureStorage("alias", (alias, c) -> { throw boom; });
        Recorder cb2 = new Recorder();
        new StorageBridge(bad, cb2).onResult(auth);
        // When the factory throws, storageCipher stays null and onError receives the same
        // exception instance.
        assertNull(bad.storageCipher);
        assertEquals(List.of(boom), cb2.calls);
    }
}
