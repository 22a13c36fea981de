// Stand-in for Flutter's embedding: the key event character combiner. A dead key (a code point
// with COMBINING_ACCENT set) is held back and combined with the next code point, so the character
// sent to Dart is e.g. 'é' for the dead acute followed by 'e'.
package keyevents;

import android.view.KeyCharacterMap;

public final class CharacterCombiner {
    // The pending accent, 0 when none is pending.
    private int pending;

    public Character combine(int codePoint) {
        char character = (char) codePoint;
        if ((codePoint & KeyCharacterMap.COMBINING_ACCENT) != 0) {
            int accent = codePoint & KeyCharacterMap.COMBINING_ACCENT_MASK;
            // Two dead keys in a row combine into one accent (0 when they don't combine).
            pending = pending != 0 ? KeyCharacterMap.getDeadChar(pending, accent) : accent;
        } else if (pending != 0) {
            int combined = KeyCharacterMap.getDeadChar(pending, codePoint);
            // No combination (0) leaves the plain character.
            if (combined > 0) {
                character = (char) combined;
            }
            pending = 0;
        }
        return character;
    }
}
