package app.storage;

import androidx.datastore.preferences.protobuf.k0_2;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

import app.storage.m_2;

public final class KeysetAead implements c0.h_2 {
    public static final byte[] ONE_BYTE = {0};
    public final byte[] outputPrefix;
    public final o0.c_2 primitive;
    public final int tagSize;
    public final byte[] variantPrefix;

    public KeysetAead(m_2 prf, int i) throws InvalidAlgorithmParameterException {
        this.primitive = prf;
        this.tagSize = i;
        this.outputPrefix = new byte[0];
        this.variantPrefix = new byte[0];
        // The fields are set before this check, but a tag shorter than 10 bytes still fails
        // construction.
        if (i < 10) {
            throw new InvalidAlgorithmParameterException("tag size too small, need at least 10 bytes");
        }
        // A call with empty input at the chosen tag size makes any exception the primitive throws
        // for that size appear here and not on the first seal.
        prf.c(new byte[0], i);
    }

    public KeysetAead(m0.f_2 hmacKey) throws GeneralSecurityException {
        this.primitive = new m_2("HMAC" + hmacKey.e.d, new SecretKeySpec(((s0.a_2) hmacKey.f.f).b(), "HMAC"));
        this.tagSize = hmacKey.e.b;
        this.outputPrefix = hmacKey.g.b();
        // Only variant m0.i_2.d gets a one-byte zero variant prefix. Every other variant gets an
        // empty one.
        this.variantPrefix = hmacKey.e.c.equals(m0.i_2.d) ? Arrays.copyOf(ONE_BYTE, 1) : new byte[0];
    }

    public KeysetAead(m0.a_2 macKey) throws GeneralSecurityException {
        this.primitive = k0_2.h(o0.a_2.Z(o0.b_2.b(macKey.e.a), macKey.f));
        this.tagSize = macKey.e.b;
        this.outputPrefix = macKey.g.b();
        this.variantPrefix = macKey.e.c.equals(m0.c_2.d) ? Arrays.copyOf(ONE_BYTE, 1) : new byte[0];
    }

    public final byte[] seal(byte[] data) throws GeneralSecurityException {
        // The variant prefix is passed along with the data only when it is non-empty. In both
        // branches outputPrefix goes first.
        return variantPrefix.length > 0 ? k0_2.g(outputPrefix, primitive.c(k0_2.g(data, variantPrefix), tagSize)) : k0_2.g(outputPrefix, primitive.c(data, tagSize));
    }
}
