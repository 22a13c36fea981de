// Stand-in for libbox's status message (libbox is not served by any registry).
package io.nekohasekai.libbox;

/** Traffic counters in bytes; setters let whoever plays the engine (the start runner) build one. */
public final class StatusMessage {
    private long uplink, downlink, uplinkTotal, downlinkTotal;

    public long getUplink() { return uplink; }
    public void setUplink(long value) { uplink = value; }
    public long getDownlink() { return downlink; }
    public void setDownlink(long value) { downlink = value; }
    public long getUplinkTotal() { return uplinkTotal; }
    public void setUplinkTotal(long value) { uplinkTotal = value; }
    public long getDownlinkTotal() { return downlinkTotal; }
    public void setDownlinkTotal(long value) { downlinkTotal = value; }
}
