package kr.zensanix.remote;

public final class PlaybackSpeed {
    private PlaybackSpeed() { }

    /** Shortcut key for a speed percentage, or 0 when the speed has none. */
    public static char shortcut(int percent) {
        // The char 0 means no shortcut and differs from the key '0', which is used for 200%.
        switch (percent) {
            case 100: return '6';
            case 125: return '7';
            case 150: return '8';
            case 175: return '9';
            case 200: return '0';
            default: return 0;
        }
    }
}
