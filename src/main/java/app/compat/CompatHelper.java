/*
 * Each method forwards a single call to an Android framework type and adds no logic of its own;
 * the class is abstract and only holds static methods.
 */
package app.compat;

import android.hardware.biometrics.BiometricPrompt;
import android.security.keystore.KeyGenParameterSpec;
import android.text.PrecomputedText;
import android.text.TextPaint;

/** Static wrappers around keystore, precomputed text and biometric framework calls. */
public abstract class CompatHelper {
  /**
   * Sets the flag and returns the same builder for chaining; applyUnlockedDeviceRequired sets the
   * same flag but returns nothing.
   */
  public static KeyGenParameterSpec.Builder withUnlockedDeviceRequired(KeyGenParameterSpec.Builder builder) {
    return builder.setUnlockedDeviceRequired(true);
  }

  public static PrecomputedText.Params.Builder createPrecomputedParamsBuilder(TextPaint paint) {
    return new PrecomputedText.Params.Builder(paint);
  }

  public static void applyUnlockedDeviceRequired(KeyGenParameterSpec.Builder builder) {
    builder.setUnlockedDeviceRequired(true);
  }

  public static void buildPrecomputedParams(PrecomputedText.Params.Builder builder) {
    builder.build();
  }

  public static void checkAuthenticationResult(Object result) {
    BiometricPrompt.AuthenticationResult authenticationResult = (BiometricPrompt.AuthenticationResult) result;
  }

  /**
   * Asks for a StrongBox-backed key in the spec this builder produces.
   */
  public static void setStrongBoxBacked(KeyGenParameterSpec.Builder builder) {
    builder.setIsStrongBoxBacked(true);
  }
}
