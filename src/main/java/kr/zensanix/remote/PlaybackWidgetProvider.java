/*
 * A home-screen playback remote: it draws the control widget and turns taps into commands for
 * ConnectionService. Each button carries a broadcast PendingIntent built in render that targets
 * this provider. onReceive checks setup and the music-key preferences, then starts
 * ConnectionService in the foreground with the command, the tap time and the widget generation.
 * updateAll redraws every instance of both the mini and the full widget from the current session.
 * On Android 12 and later, update gives the launcher a map of sizes to views; on older versions it
 * picks one layout bucket.
 */
package kr.zensanix.remote;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SizeF;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlaybackWidgetProvider extends AppWidgetProvider {
    /**
     * BUTTONS and ACTIONS are parallel arrays: index i pairs a view id with the action its tap
     * broadcasts, and render uses 300 + i as that slot's request code. Mini widgets wire only the
     * first seven entries (play through intro), so a new button must go in at the same index in
     * both arrays.
     */
    private static final int[] BUTTONS = {
            R.id.widget_play, R.id.widget_previous, R.id.widget_next, R.id.widget_rewind,
            R.id.widget_forward, R.id.widget_fullscreen, R.id.widget_intro, R.id.widget_back,
            R.id.widget_window, R.id.widget_desktop, R.id.widget_monitor_previous,
            R.id.widget_monitor_next, R.id.widget_repeat, R.id.widget_shuffle,
            R.id.widget_volume_down, R.id.widget_mute, R.id.widget_volume_up
    };
    private static final String[] ACTIONS = {
            WidgetActions.PLAY, WidgetActions.PREVIOUS,
            WidgetActions.NEXT, WidgetActions.REWIND,
            WidgetActions.FORWARD, WidgetActions.FULLSCREEN,
            WidgetActions.INTRO, WidgetActions.BACK,
            WidgetActions.WINDOW, WidgetActions.DESKTOP,
            WidgetActions.MONITOR_PREVIOUS, WidgetActions.MONITOR_NEXT,
            WidgetActions.REPEAT, WidgetActions.SHUFFLE,
            WidgetActions.VOLUME_DOWN, WidgetActions.MUTE,
            WidgetActions.VOLUME_UP
    };

    /**
     * The given ids are ignored; every instance of both widget kinds is redrawn from the live
     * session.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        updateAll(context, ConnectionService.currentSession());
    }

    /**
     * A resize changes which layout or size map fits, so all instances are re-rendered.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle options) {
        updateAll(context, ConnectionService.currentSession());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Taken before any preference reads or toasts, so the service receives a time that is as
        // close to the tap as possible.
        long eventTime = SystemClock.elapsedRealtime();
        String action = intent.getAction();
        // Disconnect skips the readiness and music-key checks, so it works even when the app is
        // not set up.
        if (WidgetActions.DISCONNECT.equals(action)) {
            // goAsync hands the broadcast's PendingResult to WidgetFeedback, letting work continue
            // after onReceive returns.
            WidgetFeedback.pulse(context, goAsync());
            ConnectionService.stopFromUser(context);
            return;
        }
        // An empty command means the action is not a button, so only CONNECT or a button action
        // enters the branch below.
        String command = WidgetActions.command(action);
        boolean connect = WidgetActions.CONNECT.equals(action);
        if (connect || !command.isEmpty()) {
            WidgetFeedback.pulse(context, goAsync());
            // When the app is not set up, a toast is shown and the widget is redrawn, which
            // rewires every button to open MainActivity.
            if (!ready(context)) {
                Toast.makeText(context, "유메로를 열어 컴퓨터 연결을 먼저 설정해 주세요.",
                        Toast.LENGTH_SHORT).show();
                updateAll(context, ConnectionService.currentSession());
                return;
            }
            // This uses the same rule as the blocked flag in render. It is checked again here
            // because the tap may come from views drawn under earlier preference values.
            if (WidgetActions.isMusicMode(command)
                    && "off".equals(prefs(context).getString("musicKeys", "off"))
                    && !prefs(context).getBoolean("pcLinkEnabled", false)) {
                Toast.makeText(context, "유메로 설정에서 반복·랜덤 단축키를 선택해 주세요.",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // CONNECT has an empty command, so its key falls back to "connect".
            Intent service = new Intent(context, ConnectionService.class)
                    .setAction(ConnectionService.WIDGET_COMMAND)
                    .putExtra(ConnectionService.WIDGET_KEY, command.isEmpty() ? "connect" : command)
                    .putExtra(ConnectionService.WIDGET_TIME, eventTime)
                    .putExtra(ConnectionService.WIDGET_GENERATION, ConnectionService.widgetGeneration(context));
            // If starting the foreground service throws, the widget shows a toast and redraws
            // instead of crashing the receiver.
            try {
                context.startForegroundService(service);
            } catch (RuntimeException e) {
                Toast.makeText(context, "유메로를 열고 연결하기를 눌러 주세요.",
                        Toast.LENGTH_SHORT).show();
                updateAll(context, ConnectionService.currentSession());
            }
            return;
        }
        // Broadcasts other than the widget's own actions go to AppWidgetProvider, which dispatches
        // onUpdate and onAppWidgetOptionsChanged.
        super.onReceive(context, intent);
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            updateAll(context, ConnectionService.currentSession());
        }
    }

    /**
     * Reads the same preference file that MainActivity writes, under its "MainActivity" name.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /**
     * Ready means the session permission is granted and a non-empty host is stored.
     */
    private static boolean ready(Context context) {
        return RemoteSession.hasPermission(context)
                && !prefs(context).getString("host", "").isEmpty();
    }

    /**
     * The two variants differ in both action and request code (100 or 101), so FLAG_UPDATE_CURRENT
     * never overwrites one with the other.
     */
    private static PendingIntent open(Context context, boolean musicSettings) {
        Intent intent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(musicSettings
                ? "kr.zensanix.remote.MUSIC_SETTINGS" : "kr.zensanix.remote.WIDGET_OPEN");
        return PendingIntent.getActivity(context, musicSettings ? 101 : 100, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Each request code is distinct: 201 for connect, 205 for disconnect and 300 + i for buttons,
     * so every slot keeps its own PendingIntent.
     */
    private static PendingIntent action(Context context, String action, int request) {
        return PendingIntent.getBroadcast(context, request,
                new Intent(context, PlaybackWidgetProvider.class).setAction(action),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * size picks the layout: 0 compact, 1 medium, 3 large, and anything else the default. Mini
     * uses only 0 against any other value.
     */
    private static RemoteViews render(Context context, RemoteSession s, boolean mini,
                                      int size) {
        boolean ready = ready(context);
        // connecting needs only an enabled session that is not connected, so it can be true while
        // the app is not ready.
        boolean connected = ready && s != null && s.connected();
        boolean connecting = s != null && s.enabled() && !connected;
        RemoteViews v = new RemoteViews(context.getPackageName(),
                mini ? (size == 0 ? R.layout.playback_widget_mini_compact : R.layout.playback_widget_mini)
                        : size == 0 ? R.layout.playback_widget_compact
                        : size == 1 ? R.layout.playback_widget_medium
                        : size == 3 ? R.layout.playback_widget_large : R.layout.playback_widget);
        // Artwork state: 1 connected, 2 connecting, 0 disconnected
        WidgetArtwork.apply(v, context, mini, connected ? 1 : connecting ? 2 : 0);
        String status = connected ? "연결 끊기" : connecting ? "연결 취소" : "연결하기";
        v.setImageViewResource(R.id.widget_input_led,
                WidgetFeedback.lit() ? R.drawable.widget_art_led_on
                        : R.drawable.widget_art_led_off);
        v.setContentDescription(R.id.widget_connection, status);
        // While connected or connecting, the connection button disconnects or cancels. When the
        // app is not set up, it opens the app; otherwise it connects.
        v.setOnClickPendingIntent(R.id.widget_connection, connected || connecting
                ? action(context, WidgetActions.DISCONNECT, 205)
                : !ready ? open(context, false)
                : action(context, WidgetActions.CONNECT, 201));
        v.setContentDescription(R.id.widget_play, connected ? "재생 또는 일시정지"
                : connecting ? "연결 중. 연결 후 다시 눌러 주세요"
                : "재생할 PC에 다시 연결");
        v.setOnClickPendingIntent(R.id.widget_brand, open(context, false));
        for (int i = 0; i < (mini ? 7 : BUTTONS.length); i++) {
            // A music-mode button with no shortcut chosen and PC link off opens the music settings
            // instead of sending a command.
            boolean blocked = WidgetActions.isMusicMode(WidgetActions.command(ACTIONS[i]))
                    && "off".equals(prefs(context)
                            .getString("musicKeys", "off"))
                    && !prefs(context).getBoolean("pcLinkEnabled", false);
            v.setOnClickPendingIntent(BUTTONS[i], !ready ? open(context, false)
                    : blocked ? open(context, true)
                    : action(context, ACTIONS[i], 300 + i));
        }
        return v;
    }

    private static RemoteViews renderAtSize(Context context, RemoteSession s, boolean mini,
                                            float width, float height) {
        // Always starts from the compact layout (size 0) and lets WidgetArtwork.fit scale it to
        // the exact size.
        RemoteViews v = render(context, s, mini, 0);
        WidgetArtwork.fit(v, mini, width, height);
        return v;
    }

    private static void update(Context context, AppWidgetManager manager, int[] ids,
                               RemoteSession session, boolean mini) {
        for (int id : ids) {
            Bundle o = manager.getAppWidgetOptions(id);
            // Defaults: width 300, and a height kept at the art's 406-wide ratio. For a full
            // widget that is ceil(219*300/406) = 162; for mini, ceil(103*300/406) = 77.
            int width = o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300);
            int height = o.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT,
                    (int) Math.ceil((mini ? 103f : 219f) * width / 406f));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Map<SizeF, RemoteViews> views = new LinkedHashMap<>();
                ArrayList<SizeF> sizes =
                        o.getParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES);
                if (sizes != null) {
                    // Entries that are null, non-finite or not positive are dropped. The loop
                    // stops at 16 because the RemoteViews size-map constructor accepts at most
                    // that many.
                    for (SizeF size : sizes) {
                        if (size != null && Float.isFinite(size.getWidth())
                                && Float.isFinite(size.getHeight())
                                && !(size.getWidth() <= 0f) && !(size.getHeight() <= 0f)) {
                            views.put(size, renderAtSize(context, session, mini,
                                    size.getWidth(), size.getHeight()));
                            if (views.size() == 16) break;
                        }
                    }
                }
                // Adds a portrait entry (min width, max height) and a landscape entry (max width,
                // min height). If both are equal, the second put replaces the first.
                if (views.isEmpty()) {
                    // No reported sizes: fall back to the min/max option bounds
                    int w = Math.max(1, width), h = Math.max(1, height);
                    int maxW = Math.max(1, o.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, w));
                    int minH = Math.max(1, o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, h));
                    views.put(new SizeF(w, h),
                            renderAtSize(context, session, mini, w, h));
                    views.put(new SizeF(maxW, minH),
                            renderAtSize(context, session, mini, maxW, minH));
                }
                // The launcher chooses the map entry that best fits the widget's current size.
                manager.updateAppWidget(new int[]{id}, new RemoteViews(views));
            } else {
                int minHeight = o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height);
                float artWidth = 406f * WidgetArtwork.scale(mini, width, minHeight);
                // The bucket comes from the scaled art width. For example, an artWidth of 300
                // gives 2 on the full widget (at least 290 but below 330) and 2 on mini (at least
                // 300).
                int size = mini ? artWidth >= 300f ? 2 : 0
                        : artWidth >= 330f ? 3
                        : artWidth >= 290f ? 2 : artWidth >= 260f ? 1 : 0;
                manager.updateAppWidget(new int[]{id}, render(context, session, mini, size));
            }
        }
    }

    /**
     * A null session renders as disconnected, because render checks s before use.
     */
    static void updateAll(Context context, RemoteSession session) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        update(context, manager, manager.getAppWidgetIds(
                new ComponentName(context, PlaybackMiniWidgetProvider.class)), session, true);
        update(context, manager, manager.getAppWidgetIds(
                new ComponentName(context, PlaybackWidgetProvider.class)), session, false);
    }
}
