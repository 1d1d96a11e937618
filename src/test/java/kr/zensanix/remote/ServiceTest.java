/*
 * Tests how ConnectionService starts and ends: the foreground notification and its stop action,
 * the value returned when the system restarts it with a null intent, and stopping when the task is
 * removed. Each path that ends a session is checked the same way. The PC is disconnected, the
 * service has stopped itself and autoReconnect is false, which is the setting that decides whether
 * a null-intent restart reconnects.
 */
package kr.zensanix.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
  private final Phone phone = new Phone();

  @After public void close() { phone.close(); }

  @Test public void theNotificationShowsTheSessionAndItsActionEndsIt() throws Exception {
    phone.connect();
    // The title comes from the notification the service put in the foreground, and the connected
    // text from the manager's notification with id 10.
    Notification notification = shadowOf(phone.service.get()).getLastForegroundNotification();
    assertEquals("유메로 리모컨", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("유메로 리모컨이 연결됐습니다. PC 화면을 보면서 조작해 주세요.",
        shadowOf(phone.app.getSystemService(android.app.NotificationManager.class)).getNotification(10)
            .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals("연결 종료", notification.actions[0].title.toString());
    // The action's PendingIntent only queues a start of the service; deliver runs it.
    notification.actions[0].actionIntent.send();
    phone.deliver();
    assertEquals(BluetoothProfile.STATE_DISCONNECTED, phone.pc.state());
    assertTrue(shadowOf(phone.service.get()).isStoppedBySelf());
    assertFalse(phone.prefs().getBoolean("autoReconnect", true));
  }

  @Test public void aSystemRestartGoesOnOnlyWithAutoReconnect() {
    // Built apart from Phone and with nothing saved, the service stops itself on a null intent and
    // returns START_NOT_STICKY.
    Service stopped = Robolectric.buildService(ConnectionService.class).create().get();
    assertEquals(Service.START_NOT_STICKY, stopped.onStartCommand(null, 0, 1));
    assertTrue(shadowOf(stopped).isStoppedBySelf());
    stopped.onDestroy();
    // With a saved host and autoReconnect on, the same null-intent restart returns START_STICKY
    // and connects to the saved PC.
    phone.prefs().edit().putString("host", phone.pc.device.getAddress()).putBoolean("autoReconnect", true).apply();
    // Kept in phone.service so that Phone.close destroys it.
    phone.service = Robolectric.buildService(ConnectionService.class).create();
    assertEquals(Service.START_STICKY, phone.service.get().onStartCommand(null, 0, 1));
    phone.idle(100);
    assertFalse(shadowOf(phone.service.get()).isStoppedBySelf());
    assertEquals(BluetoothProfile.STATE_CONNECTED, phone.pc.state());
  }

  @Test public void swipingTheTaskAwayStopsTheSession() {
    phone.connect();
    // Called directly, the way the system calls it when the task is swiped away.
    phone.service.get().onTaskRemoved(new Intent(phone.app, MainActivity.class));
    phone.idle(0);
    assertEquals(BluetoothProfile.STATE_DISCONNECTED, phone.pc.state());
    assertTrue(shadowOf(phone.service.get()).isStoppedBySelf());
    assertFalse(phone.prefs().getBoolean("autoReconnect", true));
  }
}
