/*
 * Holds the channel, title, body, action and launch action of one tunnel-down notice, with value
 * equality over all five fields.
 */
package app.platform;

import kotlin.jvm.internal.Intrinsics;

// Value holder with field-wise equals, hashCode and toString.
public final class Notice {
    public final String channel;
    public final String title;
    public final String body;
    public final String action;
    public final String launchAction;

    public Notice(String channel, String title, String body, String action, String launchAction) {
        this.channel = channel;
        this.title = title;
        this.body = body;
        this.action = action;
        this.launchAction = launchAction;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Notice)) return false;
        Notice other = (Notice) obj;
        // Field comparisons are null-tolerant here, while hashCode below needs every field to be
        // non-null.
        if (!Intrinsics.areEqual(channel, other.channel))  return false;
        if (!Intrinsics.areEqual(title, other.title))  return false;
        if (!Intrinsics.areEqual(body, other.body))  return false;
        if (!Intrinsics.areEqual(action, other.action))  return false;
        if (!Intrinsics.areEqual(launchAction, other.launchAction))  return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines the field hashes in declaration order with multiplier 31. Equal Notices always
        // give equal hashes because the same fields are used.
        int result = channel.hashCode();
        result = 31 * result + title.hashCode();
        result = 31 * result + body.hashCode();
        result = 31 * result + action.hashCode();
        result = 31 * result + launchAction.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        return "Notice(channel=" + channel + ", title=" + title + ", body=" + body + ", action=" + action + ", launchAction=" + launchAction + ")";
    }
}
