/*
 * Wraps the API 33 typed getParcelableExtra so callers can read EXTRA_INTENT without that overload
 * being touched on older releases.
 */
package compat;

import android.content.Intent;

/** The typed extra lookups of API 33, kept apart so older releases never load them. */
public final class IntentExtras {
    /** Only for API 33 and later; the class argument makes the system check the extra's type. */
    public static Intent getParcelableIntent(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }
}
