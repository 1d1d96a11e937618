/*
 * Dresses the composed widget art for the current skin and scales it to the widget's size. apply
 * sets the body, controls and connection-button images from per-skin arrays and sets the body's
 * alpha from WidgetAppearance. fit sizes a frame in a logical space 406 units wide and 219 (full)
 * or 103 (mini) units high. It then sizes and places each child view from a bounds table, scaling
 * every value by one factor from scale.
 */
package kr.zensanix.remote;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.widget.RemoteViews;

final class WidgetArtwork {
    /**
     * These arrays, like the MINI arrays, are indexed by palette().
     */
    private static final int[] FULL_BODY = {
            R.drawable.widget_art_basic_full_body, R.drawable.widget_art_teal_full_body,
            R.drawable.widget_art_yellow_full_body, R.drawable.widget_art_pink_full_body
    };
    private static final int[] FULL_CONTROLS = {
            R.drawable.widget_art_basic_full_controls, R.drawable.widget_art_teal_full_controls,
            R.drawable.widget_art_yellow_full_controls, R.drawable.widget_art_pink_full_controls
    };
    private static final int[] FULL_CONNECT = {
            R.drawable.widget_art_basic_full_connect, R.drawable.widget_art_teal_full_connect,
            R.drawable.widget_art_yellow_full_connect, R.drawable.widget_art_pink_full_connect
    };
    private static final int[] FULL_DISCONNECT = {
            R.drawable.widget_art_basic_full_disconnect, R.drawable.widget_art_teal_full_disconnect,
            R.drawable.widget_art_yellow_full_disconnect, R.drawable.widget_art_pink_full_disconnect
    };
    private static final int[] FULL_CANCEL = {
            R.drawable.widget_art_basic_full_cancel, R.drawable.widget_art_teal_full_cancel,
            R.drawable.widget_art_yellow_full_cancel, R.drawable.widget_art_pink_full_cancel
    };
    /**
     * Pairs with FULL_BOUNDS by position (20 entries each), so any reordering or addition must be
     * made in both tables.
     */
    private static final int[] FULL_IDS = {
            R.id.widget_previous, R.id.widget_rewind, R.id.widget_play, R.id.widget_forward,
            R.id.widget_next, R.id.widget_fullscreen, R.id.widget_intro, R.id.widget_repeat,
            R.id.widget_shuffle, R.id.widget_back, R.id.widget_window, R.id.widget_desktop,
            R.id.widget_monitor_previous, R.id.widget_monitor_next, R.id.widget_volume_up,
            R.id.widget_mute, R.id.widget_volume_down, R.id.widget_brand,
            R.id.widget_connection, R.id.widget_input_led
    };
    /**
     * Each entry is {left, top, width, height} in logical units; for example, the first row places
     * widget_previous at x 25, y 42, size 55.23 by 46.5.
     */
    private static final float[][] FULL_BOUNDS = {
            {25f, 42f, 55.23256f, 46.5f}, {83.73256f, 42f, 55.23256f, 46.5f}, {142.46512f, 42f, 64.06977f, 46.5f},
            {210.03488f, 42f, 55.23256f, 46.5f}, {268.76746f, 42f, 55.23256f, 46.5f}, {25f, 92f, 57f, 46.5f},
            {85.5f, 92f, 57f, 46.5f}, {146f, 92f, 57f, 46.5f}, {206.5f, 92f, 57f, 46.5f},
            {267f, 92f, 57f, 46.5f}, {25f, 142f, 72.125f, 46.5f}, {100.625f, 142f, 72.125f, 46.5f},
            {176.25f, 142f, 72.125f, 46.5f}, {251.875f, 142f, 72.125f, 46.5f}, {328f, 42f, 47f, 49f},
            {328f, 91f, 47f, 49f}, {328f, 140f, 47f, 49f}, {10f, 6.5f, 132f, 30f},
            {323f, 7f, 66f, 24f}, {44f, 15f, 24f, 9f}
    };
    private static final int[] MINI_BODY = {
            R.drawable.widget_art_basic_mini_body, R.drawable.widget_art_teal_mini_body,
            R.drawable.widget_art_yellow_mini_body, R.drawable.widget_art_pink_mini_body
    };
    private static final int[] MINI_CONTROLS = {
            R.drawable.widget_art_basic_mini_controls, R.drawable.widget_art_teal_mini_controls,
            R.drawable.widget_art_yellow_mini_controls, R.drawable.widget_art_pink_mini_controls
    };
    private static final int[] MINI_CONNECT = {
            R.drawable.widget_art_basic_mini_connect, R.drawable.widget_art_teal_mini_connect,
            R.drawable.widget_art_yellow_mini_connect, R.drawable.widget_art_pink_mini_connect
    };
    private static final int[] MINI_DISCONNECT = {
            R.drawable.widget_art_basic_mini_disconnect, R.drawable.widget_art_teal_mini_disconnect,
            R.drawable.widget_art_yellow_mini_disconnect, R.drawable.widget_art_pink_mini_disconnect
    };
    private static final int[] MINI_CANCEL = {
            R.drawable.widget_art_basic_mini_cancel, R.drawable.widget_art_teal_mini_cancel,
            R.drawable.widget_art_yellow_mini_cancel, R.drawable.widget_art_pink_mini_cancel
    };
    /**
     * Pairs by position with MINI_BOUNDS (10 entries each) and uses a different order from
     * FULL_IDS.
     */
    private static final int[] MINI_IDS = {
            R.id.widget_fullscreen, R.id.widget_previous, R.id.widget_rewind, R.id.widget_play,
            R.id.widget_forward, R.id.widget_next, R.id.widget_intro, R.id.widget_brand,
            R.id.widget_connection, R.id.widget_input_led
    };
    private static final float[][] MINI_BOUNDS = {
            {20f, 34f, 47.34637f, 48f}, {70.84637f, 34f, 47.34637f, 48f},
            {121.69273f, 34f, 47.34637f, 48f}, {172.53911f, 34f, 54.921787f, 48f},
            {230.96089f, 34f, 47.34637f, 48f}, {281.80725f, 34f, 47.34637f, 48f},
            {332.65363f, 34f, 47.34637f, 48f}, {10f, 6.4f, 132f, 24f},
            {323f, 7f, 66f, 21f}, {44f, 13.5f, 24f, 9f}
    };

    /**
     * Mirrors WidgetAppearance.paletteIndex, which is private, so both mappings must change
     * together.
     */
    private static int palette(Context context) {
        switch (WidgetAppearance.skin(context)) {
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

    /**
     * connectionState 1 selects the disconnect art, 2 the cancel art, and any other value the
     * connect art. Only the shell receives the transparency alpha, so the controls and the
     * connection image stay opaque.
     */
    static void apply(RemoteViews views, Context context, boolean mini, int connectionState) {
        int index = palette(context);
        views.setImageViewResource(R.id.widget_shell, (mini ? MINI_BODY : FULL_BODY)[index]);
        views.setImageViewResource(R.id.widget_art_controls, (mini ? MINI_CONTROLS : FULL_CONTROLS)[index]);
        views.setImageViewResource(R.id.widget_connection, (connectionState == 1
                ? mini ? MINI_DISCONNECT : FULL_DISCONNECT
                : connectionState == 2 ? mini ? MINI_CANCEL : FULL_CANCEL
                : mini ? MINI_CONNECT : FULL_CONNECT)[index]);
        views.setInt(R.id.widget_shell, "setImageAlpha", WidgetAppearance.backgroundAlpha(context));
    }

    /**
     * Picks the largest factor at which the logical art fits the given box without distortion.
     * Example: a full widget at 406 by 300 gives min(1.0, 1.37) = 1.0.
     */
    static float scale(boolean mini, float width, float height) {
        float logicalHeight = mini ? 103f : 219f;
        // A NaN, infinite or non-positive width falls back to 300.
        float safeWidth = Float.isFinite(width) && width > 0f ? width : 300f;
        // A bad height is derived from the width, so the width alone decides: at width 300 the
        // full height becomes 161.8, and both ratios are about 0.739.
        float safeHeight = Float.isFinite(height) && height > 0f
                ? height
                : safeWidth * logicalHeight / 406f;
        return Math.min(safeWidth / 406f, safeHeight / logicalHeight);
    }

    static void fit(RemoteViews views, boolean mini, float width, float height) {
        // The RemoteViews layout-size and margin setters used below exist only from API 31, so
        // older devices keep the layout's static sizes.
        if (Build.VERSION.SDK_INT < 31) return;
        float value = scale(mini, width, height);
        views.setViewLayoutWidth(R.id.widget_art_frame, 406f * value, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.widget_art_frame, (mini ? 103f : 219f) * value, TypedValue.COMPLEX_UNIT_DIP);

        int[] ids = mini ? MINI_IDS : FULL_IDS;
        float[][] bounds = mini ? MINI_BOUNDS : FULL_BOUNDS;
        for (int index = 0; index < ids.length; index++) {
            float[] bound = bounds[index];
            views.setViewLayoutWidth(ids[index], bound[2] * value, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(ids[index], bound[3] * value, TypedValue.COMPLEX_UNIT_DIP);
            // Each margin adds 3 logical units before scaling, so at scale 1.0 the full
            // widget_previous gets a 28 dp left margin and a 45 dp top margin.
            views.setViewLayoutMargin(ids[index], RemoteViews.MARGIN_LEFT, (bound[0] + 3f) * value, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(ids[index], RemoteViews.MARGIN_TOP, (bound[1] + 3f) * value, TypedValue.COMPLEX_UNIT_DIP);
        }
    }
}
