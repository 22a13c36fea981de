/*
 * Pairs a weight with an italic flag, the two values findBestFont scores candidates by.
 */
package app.provider;

/** One font of a family, as far as TypefaceCompatBase.findBestFont matches it. */
public final class FontInfo {
    public final int weight;
    public final boolean italic;

    public FontInfo(int weight, boolean italic) {
        this.weight = weight;
        this.italic = italic;
    }
}
