/*
 * Holds per-session state for the PC link: the session id set by hello, the last accepted state
 * sequence with its receive time, and at most one pending command id. Times are caller-supplied
 * milliseconds; state is fresh for 6 s and a pending command expires after 3.5 s. hello and clear
 * reset all of it except nextId, so command ids keep rising across sessions.
 */
package kr.zensanix.remote;

/** Thread-confined trust, session and command-ordering rules for the PC channel. */
public final class PcLinkPolicy {
    private String session = "";
    private long sequence;
    private long lastState = -1L;
    private long nextId;
    private long pendingId;
    private long pendingAt = -1L;

    public static boolean allowsPeer(boolean enabled, String expectedAddress, String actualAddress) {
        return enabled && expectedAddress != null && !expectedAddress.isEmpty()
                && expectedAddress.equalsIgnoreCase(actualAddress);
    }

    public boolean hello(String newSession) {
        // Exactly 32 lowercase hex characters; null, uppercase or any other length is refused.
        if (newSession == null || !newSession.matches("[a-f0-9]{32}")) return false;
        session = newSession;
        sequence = 0L;
        lastState = -1L;
        pendingId = 0L;
        pendingAt = -1L;
        return true;
    }

    public boolean state(String receivedSession, long state, long receivedAtMillis) {
        if (session.isEmpty() || !session.equals(receivedSession)
                || state <= sequence) return false;
        sequence = state;
        lastState = receivedAtMillis;
        return true;
    }

    public boolean fresh(long nowMillis) {
        // A now earlier than lastState returns false.
        return lastState >= 0L && nowMillis >= lastState
                && nowMillis - lastState <= 6_000L;
    }

    /** Only one command is allowed in flight at a time. */
    public long command(long nowMillis) {
        // Ids start at 1, so 0 always means nothing was issued.
        if (!fresh(nowMillis) || pendingId != 0L) return 0L;
        pendingId = ++nextId;
        pendingAt = nowMillis;
        return pendingId;
    }

    public boolean ack(String receivedSession, long id) {
        if (!session.equals(receivedSession) || id == 0L || id != pendingId) return false;
        pendingId = 0L;
        pendingAt = -1L;
        return true;
    }

    public boolean expireCommand(long nowMillis) {
        // Example: pendingAt 1,000 stays pending at 4,500 and expires at 4,501, or at any now
        // before pendingAt.
        if (pendingId == 0L || (nowMillis >= pendingAt
                && nowMillis - pendingAt <= 3_500L)) return false;
        pendingId = 0L;
        pendingAt = -1L;
        return true;
    }

    public void clear() {
        session = "";
        sequence = 0L;
        lastState = -1L;
        pendingId = 0L;
        pendingAt = -1L;
    }

    public String session() { return session; }
    public long sequence() { return sequence; }
}
