/*
 * Maps widget intent actions to command names, sorts those commands into groups, and for commands
 * sent as keyboard shortcuts builds an HidReports.Sequence that varies with macOS and a profile
 * string. command() and isCommand() cover the same 17 names, so any name command() produces passes
 * isCommand(), while an unknown action's empty string does not.
 */
package kr.zensanix.remote;

/** Widget action strings and the remote commands they map to. */
public final class WidgetActions {
    /**
     * CONNECT and DISCONNECT have no mapping in command(), so they yield the empty string and are
     * not remote commands.
     */
    public static final String CONNECT = "kr.zensanix.remote.widget.CONNECT";
    public static final String DISCONNECT = "kr.zensanix.remote.widget.DISCONNECT";
    public static final String PLAY = "kr.zensanix.remote.widget.PLAY";
    public static final String PREVIOUS = "kr.zensanix.remote.widget.PREVIOUS";
    public static final String NEXT = "kr.zensanix.remote.widget.NEXT";
    public static final String REWIND = "kr.zensanix.remote.widget.REWIND";
    public static final String FORWARD = "kr.zensanix.remote.widget.FORWARD";
    public static final String FULLSCREEN = "kr.zensanix.remote.widget.FULLSCREEN";
    public static final String INTRO = "kr.zensanix.remote.widget.INTRO";
    public static final String VOLUME_DOWN = "kr.zensanix.remote.widget.VOLUME_DOWN";
    public static final String MUTE = "kr.zensanix.remote.widget.MUTE";
    public static final String VOLUME_UP = "kr.zensanix.remote.widget.VOLUME_UP";
    public static final String BACK = "kr.zensanix.remote.widget.BACK";
    public static final String WINDOW = "kr.zensanix.remote.widget.WINDOW";
    public static final String DESKTOP = "kr.zensanix.remote.widget.DESKTOP";
    public static final String MONITOR_PREVIOUS = "kr.zensanix.remote.widget.MONITOR_PREVIOUS";
    public static final String MONITOR_NEXT = "kr.zensanix.remote.widget.MONITOR_NEXT";
    public static final String REPEAT = "kr.zensanix.remote.widget.REPEAT";
    public static final String SHUFFLE = "kr.zensanix.remote.widget.SHUFFLE";

    private WidgetActions() {}

    /**
     * Tries each constant in turn; null or unknown actions fall through to the empty string.
     */
    public static String command(String action) {
        if (PLAY.equals(action)) return "musicPlay";
        if (PREVIOUS.equals(action)) return "previousTrack";
        if (NEXT.equals(action)) return "nextTrack";
        if (REWIND.equals(action)) return "rewind";
        if (FORWARD.equals(action)) return "forward";
        if (FULLSCREEN.equals(action)) return "fullscreen";
        if (INTRO.equals(action)) return "skipIntro";
        if (BACK.equals(action)) return "back";
        if (WINDOW.equals(action)) return "switchWindow";
        if (DESKTOP.equals(action)) return "desktop";
        if (MONITOR_PREVIOUS.equals(action)) return "monitorPrevious";
        if (MONITOR_NEXT.equals(action)) return "monitorNext";
        if (REPEAT.equals(action)) return "repeatMode";
        if (SHUFFLE.equals(action)) return "shuffle";
        if (VOLUME_DOWN.equals(action)) return "volumeDown";
        if (MUTE.equals(action)) return "mute";
        if (VOLUME_UP.equals(action)) return "volumeUp";
        return "";
    }

    /**
     * Only the play, track and volume commands; shortcut() returns null for every one of them.
     */
    public static boolean isMediaCommand(String command) {
        return "musicPlay".equals(command) || "previousTrack".equals(command) || "nextTrack".equals(command)
            || "volumeDown".equals(command) || "mute".equals(command) || "volumeUp".equals(command);
    }

    /**
     * The two commands whose shortcut depends on the profile.
     */
    public static boolean isMusicMode(String command) {
        return "repeatMode".equals(command) || "shuffle".equals(command);
    }

    /**
     * Null is rejected before any comparison, and the empty string matches none.
     */
    public static boolean isCommand(String command) {
        return command != null && (isMediaCommand(command) || "rewind".equals(command) || "forward".equals(command)
            || "fullscreen".equals(command) || "skipIntro".equals(command) || "back".equals(command)
            || "switchWindow".equals(command) || "desktop".equals(command)
            || "monitorPrevious".equals(command) || "monitorNext".equals(command)
            || "repeatMode".equals(command) || "shuffle".equals(command));
    }

    /**
     * Returns null for null, media or unknown commands and where the platform or profile has no
     * shortcut; otherwise the result of a single key(modifier, code) call on a fresh sequence.
     */
    public static HidReports.Sequence shortcut(String command, boolean macos, String profile) {
        if (command == null) return null;
        HidReports.Sequence sequence = new HidReports.Sequence();
        switch (command) {
            case "rewind": return sequence.key(0, 0x50);
            case "forward": return sequence.key(0, 0x4F);
            case "fullscreen": return sequence.key(0, 0x09);
            case "skipIntro": return sequence.key(0, 0x16);
            // On macOS back and switchWindow use GUI instead of ALT, and back also uses another
            // key code.
            case "back": return sequence.key(macos ? HidReports.GUI : HidReports.ALT, macos ? 0x2F : 0x50);
            case "switchWindow": return sequence.key(macos ? HidReports.GUI : HidReports.ALT, 0x2B);
            // desktop and both monitor commands have no macOS shortcut, so they return null there.
            case "desktop": return macos ? null : sequence.key(HidReports.GUI, 0x07);
            case "monitorPrevious": return macos ? null : sequence.key(HidReports.GUI | HidReports.SHIFT, 0x50);
            case "monitorNext": return macos ? null : sequence.key(HidReports.GUI | HidReports.SHIFT, 0x4F);
            case "repeatMode":
            case "shuffle":
                // Only the three known profiles get a shortcut, and null or any other profile
                // returns null; rs sends modifier 0, ctrlrs CTRL and cmdrs GUI.
                if (!"ctrlrs".equals(profile) && !"rs".equals(profile) && !"cmdrs".equals(profile)) return null;
                int modifier = "ctrlrs".equals(profile) ? HidReports.CTRL : "cmdrs".equals(profile) ? HidReports.GUI : 0;
                // Repeat and shuffle share the modifier and differ only in key code.
                return sequence.key(modifier, "repeatMode".equals(command) ? 0x15 : 0x16);
            default: return null;
        }
    }
}
