package app.fonts;

/** A downloadable font request; TypefaceCompatBase only passes it on to its subclasses. */
public final class FontRequest {
}
