/*
 * Drives MainActivity end to end under Robolectric through Phone, which creates ConnectionService,
 * binds it, starts the activity and waits until the update check has settled. Each test acts on
 * the screen by its visible text and moves the main looper's clock with idle so that delayed work
 * runs. It then checks the text on the screen together with the paired PC's connection state and
 * the reports the PC received. The cases are first launch, picking the PC, disconnecting and
 * reconnecting, runtime permissions, the picker when no PC is saved, retries after a lost link and
 * waiting while Bluetooth is off.
 */
package kr.zensanix.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * JUnit builds a new instance for each test method, so each test gets its own Phone with the PC
   * freshly paired.
   */
  private final Phone phone = new Phone();

  /**
   * Pauses, stops and destroys the activity, destroys the service, then idles the looper once so
   * their teardown work runs.
   */
  @After public void close() { phone.close(); }

  @Test public void opensPastTheUpdateCheckAndShowsTheSession() {
    phone.open();
    assertTrue(phone.button("연결하기").isEnabled());
    // Passing screen() as the message prints every visible text when the check fails.
    assertTrue(phone.screen(), phone.screen().contains("연결할 PC를 한 번 선택해 주세요."));
  }

  @Test public void choosingThePairedPcConnectsItAsKeyboardAndMouse() {
    phone.open();
    // Item 0 of the picker is the one PC that Phone pairs.
    phone.choose("컴퓨터 변경", 0);
    // 100 ms of looper time lets the posted connection steps run.
    phone.idle(100);
    assertEquals(BluetoothProfile.STATE_CONNECTED, phone.pc.state());
    assertTrue(phone.screen(), phone.screen().contains("거실 PC\n연결됨"));
    // Exactly three reports reach the PC while it connects, and the one at index 1 must match an
    // eight-byte array of zeros.
    assertEquals(3, phone.pc.reports().size());
    assertArrayEquals(new byte[8], phone.pc.reports().get(1).data);
  }

  @Test public void disconnectStopsAndConnectReturnsToTheSavedPc() {
    // connect opens the app, picks the PC and clears the PC's recorded traffic, so the test starts
    // connected with the PC saved.
    phone.connect();
    phone.click("연결 끊기");
    assertEquals(BluetoothProfile.STATE_DISCONNECTED, phone.pc.state());
    assertTrue(phone.screen(), phone.screen().contains("연결 안 됨\n연결을 종료했습니다."));
    // With a saved PC, connecting goes straight back to it; without one it opens the picker
    // instead, as connectWithNoSavedPcOpensThePicker shows.
    phone.click("연결하기");
    phone.idle(100);
    assertEquals(BluetoothProfile.STATE_CONNECTED, phone.pc.state());
    assertFalse(phone.screen().contains("연결 안 됨"));
  }

  @Test public void asksForMissingPermissionsAndStartsOnceGranted() {
    String[] asked = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
        Manifest.permission.POST_NOTIFICATIONS};
    // With all three permissions denied before launch, the activity must ask for them.
    shadowOf(phone.app).denyPermissions(asked);
    MainActivity activity = phone.open();
    // The request lists exactly these three permissions, in this order.
    assertArrayEquals(asked, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    // While the permissions are missing, no service is started.
    assertNull(shadowOf(phone.app).getNextStartedService());
    shadowOf(phone.app).grantPermissions(asked);
    // The callback is invoked directly with request code 1 and all three results granted, after
    // the shadow has granted them too.
    activity.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED,
        PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    assertNotNull(shadowOf(phone.app).getNextStartedService());
  }

  @Test public void connectWithNoSavedPcOpensThePicker() {
    phone.open();
    phone.click("연결하기");
    // With nothing saved, connect opens a list dialog whose first item shows the PC's name and
    // address on two lines.
    assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals("거실 PC\n00:11:22:33:44:55", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
  }

  @Test public void aLostLinkIsRetriedUntilThePcAnswers() {
    phone.connect();
    // away(true) makes the PC refuse connections and drop breaks the current link, so every retry
    // fails until away(false).
    phone.pc.away(true);
    phone.pc.drop();
    // idle(0) runs what the drop posted without advancing the clock.
    phone.idle(0);
    assertTrue(phone.screen(), phone.screen().contains("리모컨 연결이 끊겼습니다. 자동으로 다시 연결합니다."));
    // Five seconds later the PC still refuses, so the state stays disconnected.
    phone.idle(5000);
    assertEquals(BluetoothProfile.STATE_DISCONNECTED, phone.pc.state());
    phone.pc.away(false);
    // Within 12 s after the PC answers again, a retry connects it.
    phone.idle(12000);
    assertEquals(BluetoothProfile.STATE_CONNECTED, phone.pc.state());
    assertTrue(phone.screen(), phone.screen().contains("연결됨"));
  }

  @Test public void waitsWhileBluetoothIsOffAndReconnectsWhenOn() {
    phone.connect();
    power(false);
    assertEquals(BluetoothProfile.STATE_DISCONNECTED, phone.pc.state());
    assertTrue(phone.screen(), phone.screen().contains("블루투스를 기다리는 중입니다."));
    // Twenty seconds pass with no connection while the adapter is off.
    phone.idle(20000);
    assertEquals(BluetoothProfile.STATE_DISCONNECTED, phone.pc.state());
    power(true);
    // Turning the adapter on reconnects within 100 ms of looper time.
    phone.idle(100);
    assertEquals(BluetoothProfile.STATE_CONNECTED, phone.pc.state());
  }

  /**
   * Sets the shadow adapter's enabled flag, then sends ACTION_STATE_CHANGED by hand so that the
   * app's receivers hear of the change; idle(0) delivers it.
   */
  private void power(boolean on) {
    BluetoothAdapter adapter = phone.app.getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(on);
    phone.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
        .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
    phone.idle(0);
  }
}
