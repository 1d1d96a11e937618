/*
 * Runs a foreground service that owns a single RemoteSession and publishes it through static
 * fields, a local binder and the playback widgets, while mirroring its status text into an ongoing
 * notification. onCreate builds the notification and session unless UpdateGate blocks it or
 * RemoteSession lacks permission. onStartCommand then handles the notification's stop action,
 * widget commands, system restarts and ordinary starts. stopFromUser clears autoReconnect and
 * bumps a widget generation counter in the "MainActivity" preferences, so widget intents carrying
 * an older generation are ignored. onDestroy clears the static references only while they still
 * point at this instance.
 */
package kr.zensanix.remote;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.Toast;

public final class ConnectionService extends Service {
  private static final String CHANNEL = "remote_connection";
  private static final String STOP = "kr.zensanix.remote.STOP_SESSION";
  static final String WIDGET_COMMAND = "kr.zensanix.remote.WIDGET_COMMAND";
  static final String WIDGET_KEY = "widgetKey";
  static final String WIDGET_TIME = "widgetTime";
  static final String WIDGET_GENERATION = "widgetGeneration";
  /**
   * Set only at the end of a successful onCreate, so stopFromUser can reach the running service
   * without binding; it stays null when onCreate returned early.
   */
  private static ConnectionService active;
  private static RemoteSession activeSession;
  private RemoteSession remote;
  private Notification.Builder notification;
  /**
   * Once stopFromUser sets this, every later onStartCommand stops the service instead of
   * restarting the session.
   */
  private boolean explicitExit;
  private final LocalBinder binder = new LocalBinder();

  public final class LocalBinder extends Binder {
    public RemoteSession session() { return remote; }
  }

  /**
   * Returns 0 until stopFromUser has stored a value.
   */
  static long widgetGeneration(Context c) {
    return c.getSharedPreferences("MainActivity", MODE_PRIVATE).getLong(WIDGET_GENERATION, 0);
  }

  /**
   * Works with no service running too: the preferences are still updated and the widgets are
   * refreshed with whatever activeSession holds, possibly null.
   */
  public static void stopFromUser(Context c) {
    c.getSharedPreferences("MainActivity", MODE_PRIVATE).edit().putBoolean("autoReconnect", false)
        .putLong(WIDGET_GENERATION, widgetGeneration(c) + 1).apply();
    ConnectionService service = active;
    if (service != null) {
      service.explicitExit = true;
      if (service.remote != null) service.remote.stop();
      service.stopForeground(STOP_FOREGROUND_REMOVE);
      service.stopSelf();
    }
    PlaybackWidgetProvider.updateAll(c, activeSession);
  }

  static RemoteSession currentSession() { return activeSession; }

  @Override public void onCreate() {
    super.onCreate();
    // An early return leaves remote null, so the pending onStartCommand hits the remote == null
    // check and stops again.
    if (UpdateGate.blocked(this)) {
      Toast.makeText(this, "유메로를 열어 업데이트해 주세요.", Toast.LENGTH_LONG).show();
      stopSelf();
      return;
    }
    if (!RemoteSession.hasPermission(this)) { stopSelf(); return; }
    getSystemService(NotificationManager.class)
        .createNotificationChannel(new NotificationChannel(CHANNEL, "리모컨 연결", NotificationManager.IMPORTANCE_LOW));
    PendingIntent open = PendingIntent.getActivity(this, 0,
        new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Intent stopIntent = new Intent(this, ConnectionService.class).setAction(STOP);
    PendingIntent stop = PendingIntent.getService(this, 1, stopIntent,
        PendingIntent.FLAG_IMMUTABLE);
    notification = new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_notification)
        .setContentTitle("유메로 리모컨").setContentText("기억한 PC에 연결을 준비합니다.").setContentIntent(open)
        .setOngoing(true).setOnlyAlertOnce(true)
        .addAction(new Notification.Action.Builder(null, "연결 종료", stop).build());
    // From API 29 the connected-device type is declared; older releases use the untyped overload.
    if (Build.VERSION.SDK_INT >= 29) {
      startForeground(10, notification.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
    } else {
      startForeground(10, notification.build());
    }
    // The static fields are assigned only after startForeground has run, so callers never see a
    // session belonging to a service that was not promoted.
    remote = new RemoteSession(this, this::updateNotification);
    activeSession = remote;
    active = this;
    PlaybackWidgetProvider.updateAll(this, remote);
  }

  private void updateNotification() {
    if (remote == null || notification == null) return;
    notification.setContentText(remote.statusText());
    try {
      getSystemService(NotificationManager.class).notify(10, notification.build());
    } catch (SecurityException ignored) {
      // 알림 표시가 거부돼도 foreground 리모컨 서비스 자체는 계속 유지한다.
    }
    PlaybackWidgetProvider.updateAll(this, remote);
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (UpdateGate.blocked(this)) {
      stopFromUser(this);
      return START_NOT_STICKY;
    }
    if (remote == null || explicitExit) { stopSelf(); return START_NOT_STICKY; }
    if (intent != null && STOP.equals(intent.getAction())) {
      stopFromUser(this);
      return START_NOT_STICKY;
    }
    if (intent != null && WIDGET_COMMAND.equals(intent.getAction())) {
      String action = intent.getStringExtra(WIDGET_KEY);
      long time = intent.getLongExtra(WIDGET_TIME, -1);
      // A missing WIDGET_TIME gives -1, which the time >= 0 test below rejects.
      long age = SystemClock.elapsedRealtime() - time;
      // Example: a press stamped at 1000 and delivered at 4500 has age 3500 and passes; one
      // delivered at 7000 (age 6000) fails. Redelivered or retried intents are never fresh.
      boolean fresh = (flags & (START_FLAG_REDELIVERY | START_FLAG_RETRY)) == 0
          && time >= 0 && age >= 0 && age <= 5000
          && ("connect".equals(action) || WidgetActions.isCommand(action));
      if (!fresh) {
        // A stale press keeps the service alive only while the session is enabled.
        if (!remote.enabled()) { stopSelf(); return START_NOT_STICKY; }
        return START_STICKY;
      }
      // Example: a widget intent built with generation 3 after a user stop raised the counter to 4
      // is ignored.
      if (intent.getLongExtra(WIDGET_GENERATION, -1) != widgetGeneration(this)) {
        if (!remote.enabled()) { stopSelf(); return START_NOT_STICKY; }
        return START_STICKY;
      }
      // When not connected, the press only starts connecting and is not replayed; the toast asks
      // the user to press again.
      if (!remote.connected()) {
        remote.start();
        PlaybackWidgetProvider.updateAll(this, remote);
        Toast.makeText(this, "PC에 연결 중입니다. 연결되면 조작 버튼을 다시 눌러 주세요.", Toast.LENGTH_SHORT).show();
      } else if (!"connect".equals(action)) {
        // Commands must also fall within a tighter 250 window than the 5000 freshness check. A
        // "connect" press while already connected does nothing.
        if (age <= 250) remote.widgetCommand(action, time);
        else Toast.makeText(this, "늦어진 조작 입력을 취소했습니다. 다시 눌러 주세요.", Toast.LENGTH_SHORT).show();
      }
      return START_STICKY;
    }
    // 시스템이 다시 시작한 경우(intent == null)에는 자동 재연결이 켜져 있을 때만 이어간다.
    if (intent == null && !getSharedPreferences("MainActivity", MODE_PRIVATE).getBoolean("autoReconnect", false)) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // The service is promoted to the foreground again before remote.start() for ordinary starts
    // and allowed restarts.
    if (Build.VERSION.SDK_INT >= 29) {
      startForeground(10, notification.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
    } else {
      startForeground(10, notification.build());
    }
    remote.start();
    return START_STICKY;
  }

  /**
   * Removing the task counts as a user stop, so autoReconnect is cleared as well.
   */
  @Override public void onTaskRemoved(Intent rootIntent) { stopFromUser(this); super.onTaskRemoved(rootIntent); }

  @Override public void onDestroy() {
    // The guards stop a late-destroyed older instance from clearing references a newer instance
    // already set.
    if (active == this) active = null;
    if (activeSession == remote) activeSession = null;
    if (remote != null) remote.close();
    PlaybackWidgetProvider.updateAll(this, null);
    stopForeground(STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }

  @Override public IBinder onBind(Intent intent) { return binder; }
}
