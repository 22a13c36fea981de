// Stand-in for the Dart package flutter_secure_storage: its secure storage, as far as the
// biometric callback (StorageBridge.u) reaches it: the storage cipher is made only after the
// user authenticates, from the cipher the BiometricPrompt unlocked.
package t0;

import javax.crypto.Cipher;

public final class g_2 {
    /** Makes the storage cipher for key alias `b` from the authenticated `cipher`. */
    public interface CipherFactory {
        Object g(String b, Cipher cipher) throws Exception;
    }

    public final String b;
    public final CipherFactory e;
    // The storage cipher; null until authentication succeeds.
    public Object d;

    public g_2(String b, CipherFactory e) {
        this.b = b;
        this.e = e;
    }
}
