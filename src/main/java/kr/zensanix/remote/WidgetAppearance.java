/*
 * Supplies per-skin drawables, colors and background alpha for the playback widgets. It reads two
 * values from the private "MainActivity" preferences: a skin name and a transparency percent. The
 * skin is turned into a palette index from 0 to 3 that picks the same slot in every parallel
 * resource array, and unknown stored names fall back to basic. Both setters validate the input,
 * skip writes that would not change the stored value, save with apply(), and then redraw every
 * widget through PlaybackWidgetProvider.updateAll with ConnectionService.currentSession().
 */
package kr.zensanix.remote;

import android.content.Context;
import android.content.SharedPreferences;

final class WidgetAppearance {
    /**
     * Stores the transparency percent; the default of 0 gives a fully opaque background.
     */
    private static final String TRANSPARENCY_KEY = "widgetTransparency";
    /**
     * Each per-skin array is indexed by paletteIndex (0 basic, 1 teal, 2 yellow, 3 pink), so a new
     * skin needs an entry at the same position in every array and a case in paletteIndex.
     */
    private static final int[] KEYFACE = {R.drawable.widget_key, R.drawable.widget_key_teal, R.drawable.widget_key_yellow, R.drawable.widget_key_pink};
    private static final int[] PLAYFACE = {R.drawable.widget_key_play, R.drawable.widget_key_play_teal, R.drawable.widget_key_play_yellow, R.drawable.widget_key_play_pink};
    private static final int[] KEYOUTLINE = {R.drawable.widget_key_outline, R.drawable.widget_key_outline_teal, R.drawable.widget_key_outline_yellow, R.drawable.widget_key_outline_pink};
    private static final int[] CONNECTIONFACE = {R.drawable.widget_connection_button, R.drawable.widget_connection_button_teal, R.drawable.widget_connection_button_yellow, R.drawable.widget_connection_button_pink};
    private static final int[] CONNECTIONOUTLINE = {R.drawable.widget_connection_outline, R.drawable.widget_connection_outline_teal, R.drawable.widget_connection_outline_yellow, R.drawable.widget_connection_outline_pink};
    private static final int[] ROCKERFACE = {R.drawable.widget_rocker_face, R.drawable.widget_rocker_face_teal, R.drawable.widget_rocker_face_yellow, R.drawable.widget_rocker_face_pink};
    private static final int[] ROCKEROUTLINE = {R.drawable.widget_rocker, R.drawable.widget_rocker_teal, R.drawable.widget_rocker_yellow, R.drawable.widget_rocker_pink};
    /**
     * Ink colors carry a full alpha byte, while SIGNATURE_RGB holds only 24-bit RGB that
     * signatureColor combines with its own alpha.
     */
    private static final int[] INKS = {0xffe7e8de, 0xfff2edda, 0xff383022, 0xff3b2926};
    private static final int[] SIGNATURE_RGB = {0x657266, 0x65968a, 0xb8a270, 0xb58880};

    /**
     * Rows follow the palette index and columns follow one fixed icon order of 17 entries (valid
     * indexes 0 to 16), so callers must pass column numbers in this order. The intro drawable is
     * the same in every row.
     */
    private static final int[][] ICONS = {
            {
                    R.drawable.widget_play_pause_ink_basic, R.drawable.widget_previous_ink_basic,
                    R.drawable.widget_next_ink_basic, R.drawable.widget_rewind_ink_basic,
                    R.drawable.widget_forward_ink_basic, R.drawable.widget_fullscreen_ink_basic,
                    R.drawable.widget_intro, R.drawable.widget_back_ink_basic,
                    R.drawable.widget_window_ink_basic, R.drawable.widget_desktop_ink_basic,
                    R.drawable.widget_monitor_previous_ink_basic, R.drawable.widget_monitor_next_ink_basic,
                    R.drawable.widget_repeat_ink_basic, R.drawable.widget_shuffle_ink_basic,
                    R.drawable.widget_volume_down_ink_basic, R.drawable.widget_mute_ink_basic,
                    R.drawable.widget_volume_up_ink_basic
            },
            {
                    R.drawable.widget_play_pause_ink_teal, R.drawable.widget_previous_ink_teal,
                    R.drawable.widget_next_ink_teal, R.drawable.widget_rewind_ink_teal,
                    R.drawable.widget_forward_ink_teal, R.drawable.widget_fullscreen_ink_teal,
                    R.drawable.widget_intro, R.drawable.widget_back_ink_teal,
                    R.drawable.widget_window_ink_teal, R.drawable.widget_desktop_ink_teal,
                    R.drawable.widget_monitor_previous_ink_teal, R.drawable.widget_monitor_next_ink_teal,
                    R.drawable.widget_repeat_ink_teal, R.drawable.widget_shuffle_ink_teal,
                    R.drawable.widget_volume_down_ink_teal, R.drawable.widget_mute_ink_teal,
                    R.drawable.widget_volume_up_ink_teal
            },
            {
                    R.drawable.widget_play_pause_ink_yellow, R.drawable.widget_previous_ink_yellow,
                    R.drawable.widget_next_ink_yellow, R.drawable.widget_rewind_ink_yellow,
                    R.drawable.widget_forward_ink_yellow, R.drawable.widget_fullscreen_ink_yellow,
                    R.drawable.widget_intro, R.drawable.widget_back_ink_yellow,
                    R.drawable.widget_window_ink_yellow, R.drawable.widget_desktop_ink_yellow,
                    R.drawable.widget_monitor_previous_ink_yellow, R.drawable.widget_monitor_next_ink_yellow,
                    R.drawable.widget_repeat_ink_yellow, R.drawable.widget_shuffle_ink_yellow,
                    R.drawable.widget_volume_down_ink_yellow, R.drawable.widget_mute_ink_yellow,
                    R.drawable.widget_volume_up_ink_yellow
            },
            {
                    R.drawable.widget_play_pause_ink_pink, R.drawable.widget_previous_ink_pink,
                    R.drawable.widget_next_ink_pink, R.drawable.widget_rewind_ink_pink,
                    R.drawable.widget_forward_ink_pink, R.drawable.widget_fullscreen_ink_pink,
                    R.drawable.widget_intro, R.drawable.widget_back_ink_pink,
                    R.drawable.widget_window_ink_pink, R.drawable.widget_desktop_ink_pink,
                    R.drawable.widget_monitor_previous_ink_pink, R.drawable.widget_monitor_next_ink_pink,
                    R.drawable.widget_repeat_ink_pink, R.drawable.widget_shuffle_ink_pink,
                    R.drawable.widget_volume_down_ink_pink, R.drawable.widget_mute_ink_pink,
                    R.drawable.widget_volume_up_ink_pink
            }
    };

    /**
     * Every read and write here goes through this one private preferences file, so any other code
     * using "MainActivity" shares these keys.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /**
     * Keeps a percent in 0..100, for example 150 becomes 100 and -5 becomes 0.
     */
    private static int clamp(int percent) {
        return Math.max(0, Math.min(100, percent));
    }

    /**
     * Turns the stored transparency into an alpha from 0 to 255: 0% gives 255, 40% gives round(60
     * * 2.55) = 153, and 100% gives 0. Clamping also covers out-of-range stored values.
     */
    static int backgroundAlpha(Context context) {
        return Math.round((100 - clamp(prefs(context).getInt(TRANSPARENCY_KEY, 0))) * 255f / 100f);
    }

    /**
     * Returns only one of four names; a missing or unrecognized stored value reads as "basic",
     * which the switch defaults elsewhere in this class also map to basic.
     */
    static String skin(Context context) {
        String value = prefs(context).getString("skin", "basic");
        if ("teal".equals(value)
                || "yellow".equals(value)
                || "pink".equals(value)) {
            return value;
        }
        return "basic";
    }

    /**
     * Rejects any name outside the four skins, null included, without writing anything. It also
     * skips the write and the redraw when the skin is unchanged.
     */
    static void setSkin(Context context, String value) {
        if (!"basic".equals(value)
                && !"teal".equals(value)
                && !"yellow".equals(value)
                && !"pink".equals(value)) {
            return;
        }
        if (skin(context).equals(value)) return;
        // apply() updates the in-memory preferences at once, so the widget refresh on the next
        // line already sees the new skin.
        prefs(context).edit().putString("skin", value).apply();
        PlaybackWidgetProvider.updateAll(context, ConnectionService.currentSession());
    }

    /**
     * compact selects the mini surface variant; the default case covers basic.
     */
    static int surface(Context context, boolean compact) {
        switch (skin(context)) {
            case "teal":
                return compact ? R.drawable.widget_surface_teal_mini : R.drawable.widget_surface_teal;
            case "yellow":
                return compact ? R.drawable.widget_surface_yellow_mini : R.drawable.widget_surface_yellow;
            case "pink":
                return compact ? R.drawable.widget_surface_pink_mini : R.drawable.widget_surface_pink;
            default:
                return compact ? R.drawable.widget_surface_mini : R.drawable.widget_surface;
        }
    }

    /**
     * Shared by every per-skin lookup below. WidgetArtwork.palette repeats this mapping, and the
     * two must stay in step.
     */
    private static int paletteIndex(Context context) {
        switch (skin(context)) {
            case "teal":
                return 1;
            case "yellow":
                return 2;
            case "pink":
                return 3;
            default:
                return 0;
        }
    }

    static int keyFace(Context context) {
        return KEYFACE[paletteIndex(context)];
    }

    static int playFace(Context context) {
        return PLAYFACE[paletteIndex(context)];
    }

    static int keyOutline(Context context) {
        return KEYOUTLINE[paletteIndex(context)];
    }

    static int connectionFace(Context context) {
        return CONNECTIONFACE[paletteIndex(context)];
    }

    static int connectionOutline(Context context) {
        return CONNECTIONOUTLINE[paletteIndex(context)];
    }

    static int rockerFace(Context context) {
        return ROCKERFACE[paletteIndex(context)];
    }

    static int rockerOutline(Context context) {
        return ROCKEROUTLINE[paletteIndex(context)];
    }

    /**
     * index must be a column of ICONS (0 to 16); any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    static int icon(Context context, int index) {
        return ICONS[paletteIndex(context)][index];
    }

    /**
     * kind 0 selects the header pattern, 1 the side pattern, and any other value the bottom
     * pattern. compact changes only the side and bottom choices. Basic returns widget_pattern_none
     * for every kind.
     */
    static int ornament(Context context, int kind, boolean compact) {
        switch (skin(context)) {
            case "teal":
                if (kind == 0) return R.drawable.widget_pattern_header_teal;
                if (kind == 1) return compact ? R.drawable.widget_pattern_side_mini_teal
                        : R.drawable.widget_pattern_side_teal;
                return compact ? R.drawable.widget_pattern_bottom_mini_teal
                        : R.drawable.widget_pattern_bottom_teal;
            case "yellow":
                if (kind == 0) return R.drawable.widget_pattern_header_yellow;
                if (kind == 1) return compact ? R.drawable.widget_pattern_side_mini_yellow
                        : R.drawable.widget_pattern_side_yellow;
                return compact ? R.drawable.widget_pattern_bottom_mini_yellow
                        : R.drawable.widget_pattern_bottom_yellow;
            case "pink":
                if (kind == 0) return R.drawable.widget_pattern_header_pink;
                if (kind == 1) return compact ? R.drawable.widget_pattern_side_mini_pink
                        : R.drawable.widget_pattern_side_pink;
                return compact ? R.drawable.widget_pattern_bottom_mini_pink
                        : R.drawable.widget_pattern_bottom_pink;
            default:
                return R.drawable.widget_pattern_none;
        }
    }

    static int signatureRgb(Context context) {
        return SIGNATURE_RGB[paletteIndex(context)];
    }

    // The basic skin has no signature; others use the skin color at three quarters of the background alpha.
    static int signatureColor(Context context) {
        if ("basic".equals(skin(context))) return 0x00000000;
        // Example: at 0% transparency the alpha is 255 * 3 / 4 = 191 in integer math, so teal
        // yields 0xBF65968A. At 100% the signature alpha is 0.
        int alpha = backgroundAlpha(context) * 3 / 4;
        // Shifting the alpha into the top byte can make the int negative, which is normal for a
        // packed ARGB color.
        return (alpha << 24) | signatureRgb(context);
    }

    static int inkColor(Context context) {
        return INKS[paletteIndex(context)];
    }

    /**
     * The wordmark always uses the skin's ink color.
     */
    static int wordmarkColor(Context context) {
        return inkColor(context);
    }

    /**
     * Clamps before comparing, so 120 is stored as 100 and counts as unchanged if 100 is already
     * saved. An unset key reads as 0, so setting 0 on a fresh install writes nothing.
     */
    static void setTransparency(Context context, int percent) {
        int value = clamp(percent);
        SharedPreferences preferences = prefs(context);
        if (preferences.getInt(TRANSPARENCY_KEY, 0) == value) return;
        preferences.edit().putInt(TRANSPARENCY_KEY, value).apply();
        PlaybackWidgetProvider.updateAll(context, ConnectionService.currentSession());
    }
}
