package app.compat;

/** Receives either a result or an error. */
public interface ResultCallback {
  void onResult(Object result);

  /**
   * Errors arrive as Exception, so a Throwable that is not one cannot be passed.
   */
  void onError(Exception error);
}
