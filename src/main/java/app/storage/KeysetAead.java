/*
 * Computes tags by running a PRF over the data and placing a key-dependent output prefix in front.
 * The three constructors build the PRF from an HMAC PRF with a given tag size, from an HMAC key or
 * from an AES-CMAC key. For LEGACY-variant keys, seal adds one zero byte after the data before the
 * PRF runs. The PRF output is cut to tagSize bytes.
 */
package app.storage;

import com.google.crypto.tink.InsecureSecretKeyAccess;
import com.google.crypto.tink.mac.AesCmacKey;
import com.google.crypto.tink.mac.AesCmacParameters;
import com.google.crypto.tink.mac.HmacKey;
import com.google.crypto.tink.mac.HmacParameters;
import com.google.crypto.tink.prf.AesCmacPrfKey;
import com.google.crypto.tink.prf.AesCmacPrfParameters;
import com.google.crypto.tink.prf.Prf;
import com.google.crypto.tink.subtle.Bytes;
import com.google.crypto.tink.subtle.PrfAesCmac;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

import com.google.crypto.tink.subtle.PrfHmacJce;

public final class KeysetAead {
    public static final byte[] ONE_BYTE = {0};
    public final byte[] outputPrefix;
    public final Prf primitive;
    public final int tagSize;
    public final byte[] variantPrefix;

    /**
     * Both prefixes are empty here, so seal returns the bare PRF output.
     */
    public KeysetAead(PrfHmacJce prf, int tagSize) throws GeneralSecurityException {
        this.primitive = prf;
        this.tagSize = tagSize;
        this.outputPrefix = new byte[0];
        this.variantPrefix = new byte[0];
        // Tags shorter than 10 bytes are rejected before the PRF is used.
        if (tagSize < 10) {
            throw new InvalidAlgorithmParameterException("tag size too small, need at least 10 bytes");
        }
        // A trial computation on empty input, so any exception the PRF raises for this output
        // length comes out of the constructor and not out of a later seal.
        prf.compute(new byte[0], tagSize);
    }

    public KeysetAead(HmacKey hmacKey) throws GeneralSecurityException {
        this.primitive = new PrfHmacJce("HMAC" + hmacKey.getParameters().getHashType(), new SecretKeySpec(hmacKey.getKeyBytes().toByteArray(InsecureSecretKeyAccess.get()), "HMAC"));
        this.tagSize = hmacKey.getParameters().getCryptographicTagSizeBytes();
        this.outputPrefix = hmacKey.getOutputPrefix().toByteArray();
        // Only the LEGACY variant gets a one-byte zero variant prefix. Every other variant gets an
        // empty one.
        this.variantPrefix = hmacKey.getParameters().getVariant().equals(HmacParameters.Variant.LEGACY) ? Arrays.copyOf(ONE_BYTE, 1) : new byte[0];
    }

    /**
     * The AES-CMAC key is turned into an AES-CMAC PRF key of the same key size and AES key bytes.
     */
    public KeysetAead(AesCmacKey macKey) throws GeneralSecurityException {
        this.primitive = PrfAesCmac.create(AesCmacPrfKey.create(AesCmacPrfParameters.create(macKey.getParameters().getKeySizeBytes()), macKey.getAesKey()));
        this.tagSize = macKey.getParameters().getCryptographicTagSizeBytes();
        this.outputPrefix = macKey.getOutputPrefix().toByteArray();
        // Arrays.copyOf gives each instance its own copy, so the shared static ONE_BYTE array is
        // never exposed.
        this.variantPrefix = macKey.getParameters().getVariant().equals(AesCmacParameters.Variant.LEGACY) ? Arrays.copyOf(ONE_BYTE, 1) : new byte[0];
    }

    public final byte[] seal(byte[] data) throws GeneralSecurityException {
        // Example: for a LEGACY key with a 5-byte output prefix and tagSize 16, the PRF runs over
        // data followed by one zero byte, and the result is 5 + 16 = 21 bytes. With an empty
        // variant prefix the PRF sees data alone.
        return variantPrefix.length > 0 ? Bytes.concat(outputPrefix, primitive.compute(Bytes.concat(data, variantPrefix), tagSize)) : Bytes.concat(outputPrefix, primitive.compute(data, tagSize));
    }
}
