/*
 * Holds a byte sequence copied in on construction and copied out again by toByteArray; equals,
 * hashCode and the hex text form all compare or hash the content, so equal bytes make equal keys.
 */
package app.bytes;

import com.google.crypto.tink.subtle.Hex;

import java.util.Arrays;

public final class ImmutableBytes {

   public final byte[] data;

   /**
    * Copies the first length bytes; a length above data.length or below zero throws instead of
    * padding.
    */
   public ImmutableBytes(byte[] data, int length) {
      this.data = new byte[length];
      System.arraycopy(data, 0, this.data, 0, length);
   }

   public static ImmutableBytes copyOf(byte[] data) {
      if (data == null) {
         throw new NullPointerException("data must be non-null");
      }

      return new ImmutableBytes(data, data.length);
   }

   public final byte[] toByteArray() {
      final var copy = new byte[data.length];
      System.arraycopy(data, 0, copy, 0, data.length);
      return copy;
   }

   @Override
   public final boolean equals(Object any) {
      if (!(any instanceof ImmutableBytes)) {
         return false;
      }
      return Arrays.equals(((ImmutableBytes) any).data, data);
   }

   @Override
   public final int hashCode() {
      return Arrays.hashCode(data);
   }

   @Override
   public final String toString() {
      return "Bytes(" + Hex.encode(data) + ")";
   }
}
