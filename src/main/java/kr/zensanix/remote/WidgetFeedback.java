/*
 * Flashes the input LED on every playback widget for 200 ms after a press. The shared static state
 * is changed by pulse and the two runnables it posts to the main-looper handler. If a press
 * arrives while the LED is lit, the LED goes off and comes back after 35 ms. The receiver's
 * PendingResult is kept until the flash ends and then finished, and any earlier one is finished
 * when a new pulse replaces it. lit() reports whether the LED should currently be drawn on.
 */
package kr.zensanix.remote;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.RemoteViews;

final class WidgetFeedback {
    private static final int PULSE_MS = 200;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Uptime deadline from elapsedRealtime for the current flash; -1 means no flash is active.
     */
    private static long until = -1;
    private static boolean illuminated;
    /**
     * Each result is finished exactly once: by the next pulse if it replaces it, or by clear when
     * the flash ends.
     */
    private static BroadcastReceiver.PendingResult pending;
    private static Runnable relight;
    private static Runnable clear;

    static boolean lit() {
        // Both checks are needed because during the 35 ms blink gap the deadline is still ahead
        // but illuminated is false.
        return illuminated && SystemClock.elapsedRealtime() < until;
    }

    static void pulse(Context context, BroadcastReceiver.PendingResult result) {
        Context appContext = context.getApplicationContext();
        // Read before the deadline is reset, so it reflects whether the earlier flash was still
        // running.
        boolean wasLit = SystemClock.elapsedRealtime() < until;
        if (clear != null) handler.removeCallbacks(clear);
        if (relight != null) handler.removeCallbacks(relight);
        if (pending != null) pending.finish();
        pending = result;
        until = SystemClock.elapsedRealtime() + PULSE_MS;
        // A new flash lights at once; a press during a flash turns the LED off first so the blink
        // shows.
        illuminated = !wasLit;
        update(appContext, illuminated);
        if (wasLit) {
            // Blink off briefly, then light again so repeated presses stay visible.
            relight = () -> {
                relight = null;
                // Skips relighting if the deadline has already passed.
                if (SystemClock.elapsedRealtime() < until) {
                    illuminated = true;
                    update(appContext, true);
                }
            };
            handler.postDelayed(relight, 35);
        }
        clear = () -> {
            until = -1;
            illuminated = false;
            try {
                update(appContext, false);
            } finally {
                BroadcastReceiver.PendingResult current = pending;
                pending = null;
                clear = null;
                if (current != null) current.finish();
            }
        };
        handler.postDelayed(clear, PULSE_MS);
    }

    /**
     * Sends a partial update that changes only the LED image, leaving the rest of each widget as
     * drawn. Both providers are sent the playback_widget layout, and providers with no placed
     * widgets are skipped. Runtime failures are swallowed so a flash never breaks the press
     * handling.
     */
    private static void update(Context context, boolean lit) {
        try {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            Class<?>[] providers = {PlaybackMiniWidgetProvider.class, PlaybackWidgetProvider.class};
            for (Class<?> provider : providers) {
                int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider));
                if (ids.length == 0) continue;
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.playback_widget);
                views.setImageViewResource(R.id.widget_input_led, lit
                        ? R.drawable.widget_art_led_on
                        : R.drawable.widget_art_led_off);
                manager.partiallyUpdateAppWidget(ids, views);
            }
        } catch (RuntimeException ignored) {}
    }
}
