// Stand-in for the Dart package flutter_secure_storage: its secure storage, as far as the
// biometric callback (StorageBridge.onResult) reaches it: the storage cipher is made only after
// the user authenticates, from the cipher the BiometricPrompt unlocked.
package securestorage;

import javax.crypto.Cipher;

public final class SecureStorage {
    /** Makes the storage cipher for `keyAlias` from the authenticated `cipher`. */
    public interface CipherFactory {
        Object create(String keyAlias, Cipher cipher) throws Exception;
    }

    public final String keyAlias;
    public final CipherFactory cipherFactory;
    // The storage cipher; null until authentication succeeds.
    public Object storageCipher;

    public SecureStorage(String keyAlias, CipherFactory cipherFactory) {
        this.keyAlias = keyAlias;
        this.cipherFactory = cipherFactory;
    }
}
