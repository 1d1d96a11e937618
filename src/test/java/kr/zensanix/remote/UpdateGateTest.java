/*
 * Tests the update gate that MainActivity and ConnectionService consult. At launch the app reads a
 * release manifest, served here by ReleaseServer, and a valid manifest with a newer versionCode
 * shows a dialog that keeps the controls off until the user updates or leaves. A requirement
 * stored in the umero_updates preferences as requiredCode and channel is used whenever the
 * manifest is rejected or the fetch fails, and a valid manifest that is not newer clears it. While
 * the app is blocked, the service refuses to run. Installs from the Play Store take the play
 * channel, which falls back to the same dialog when no answer comes.
 */
package kr.zensanix.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import kr.zensanix.remote.stubs.ReleaseServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateGateTest {
  /**
   * The download URL of valid manifests; a URL on another host is one of the rejected cases.
   */
  private static final String URL = "https://release-mirror.example/downloads/UMERO-0.2.19.apk";
  /**
   * A 64-hex-digit value used only for its form; the short value abc is a rejected case.
   */
  private static final String SHA = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
  private final Phone phone = new Phone();
  private ReleaseServer server;

  @After public void close() throws Exception {
    phone.close();
    if (server != null) server.close();
  }

  /**
   * Builds a manifest with one android object; each rejection case changes one argument.
   */
  private static String release(long code, String url, long bytes, String sha, String pkg) {
    return "{\"android\":{\"versionCode\":" + code + ",\"version\":\"0.2.19\",\"url\":\"" + url + "\",\"bytes\":" + bytes
        + ",\"sha256\":\"" + sha + "\",\"package\":\"" + pkg + "\",\"notes\":\"버그를 고쳤습니다.\"}}";
  }

  /**
   * A valid manifest that differs only in versionCode: the tests below show 219 blocking and 218
   * not.
   */
  private static String release(long code) { return release(code, URL, 5_000_000, SHA, "kr.zensanix.remote"); }

  private SharedPreferences updates() { return phone.app.getSharedPreferences("umero_updates", Context.MODE_PRIVATE); }

  /**
   * Stores a requirement of 219 as if an earlier check had seen it, on the apk or play channel.
   */
  private void storeRequirement(String channel) { updates().edit().putLong("requiredCode", 219).putString("channel", channel).apply(); }

  /**
   * Returns the latest dialog only while it is showing, so a dismissed dialog reads as null.
   */
  private AlertDialog dialog() {
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    return dialog != null && dialog.isShowing() ? dialog : null;
  }

  @Test public void aNewerReleaseBlocksTheAppUntilUpdated() throws Exception {
    server = new ReleaseServer();
    server.serve(release(219));
    phone.open();
    assertEquals("유메로 업데이트 필요", shadowOf(dialog()).getTitle().toString());
    // The message names the version taken from the manifest.
    assertTrue(shadowOf(dialog()).getMessage().toString().contains("새 버전 0.2.19으로 업데이트해야"));
    assertFalse(phone.button("연결하기").isEnabled());
    // No service is started while the app is blocked.
    assertNull(shadowOf(phone.app).getNextStartedService());
    // The positive button opens the manifest URL with ACTION_VIEW and dismisses the dialog, but
    // the controls stay off.
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertTrue(phone.until(() -> shadowOf(phone.app).peekNextStartedActivity() != null));
    assertNull(dialog());
    Intent view = shadowOf(phone.app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(URL, view.getDataString());
    assertFalse(phone.button("연결하기").isEnabled());
    // After the activity is recreated the dialog comes back, and its negative button finishes the
    // activity.
    phone.activity.recreate();
    assertTrue(phone.until(() -> dialog() != null));
    dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    phone.idle(0);
    assertTrue(phone.activity.get().isFinishing());
  }

  @Test public void backOnTheDialogExits() throws Exception {
    server = new ReleaseServer();
    server.serve(release(219));
    phone.open();
    // Back finishes the activity on key-up, not on key-down.
    dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertFalse(phone.activity.get().isFinishing());
    dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertTrue(phone.activity.get().isFinishing());
  }

  @Test public void noNewerReleaseAllowsAndClearsTheRequirement() throws Exception {
    // A stored requirement is removed once the server reports nothing newer.
    storeRequirement("apk");
    server = new ReleaseServer();
    server.serve(release(218));
    phone.open();
    assertTrue(phone.button("연결하기").isEnabled());
    assertFalse(UpdateGate.blocked(phone.app));
    assertFalse(updates().contains("requiredCode"));
  }

  @Test public void anInvalidReleaseOrAFailedFetchFallsBackToTheStoredRequirement() throws Exception {
    server = new ReleaseServer();
    // Each one breaks a single field of a valid manifest: the URL host, zero bytes, a short
    // sha256, or another package.
    String[] invalid = {release(219, "https://elsewhere.example/downloads/UMERO-0.2.19.apk", 5_000_000, SHA, "kr.zensanix.remote"),
        release(219, URL, 0, SHA, "kr.zensanix.remote"), release(219, URL, 5_000_000, "abc", "kr.zensanix.remote"),
        release(219, URL, 5_000_000, SHA, "com.example.other")};
    // With nothing stored, a rejected manifest leaves the app usable.
    for (String manifest : invalid) {
      server.serve(manifest);
      phone.open();
      assertTrue(manifest, phone.button("연결하기").isEnabled());
      phone.close();
    }
    // With a requirement stored, the same rejected manifests block the app and ask the user to
    // check the internet connection.
    storeRequirement("apk");
    for (String manifest : invalid) {
      server.serve(manifest);
      phone.open();
      assertTrue(shadowOf(dialog()).getMessage().toString().contains("인터넷 연결을 확인한 뒤 업데이트해 주세요."));
      assertFalse(phone.button("연결하기").isEnabled());
      phone.close();
    }
    // A 503 answer, and then no server at all, also fall back to the stored requirement.
    server.fail(503);
    phone.open();
    assertFalse(phone.button("연결하기").isEnabled());
    phone.close();
    server.close();
    // Set to null so that close does not close the server a second time.
    server = null;
    phone.open();
    assertFalse(phone.button("연결하기").isEnabled());
    assertTrue(UpdateGate.blocked(phone.app));
  }

  @Test public void theServiceRefusesToRunWhileBlocked() {
    phone.connect();
    storeRequirement("apk");
    phone.app.startService(new Intent(phone.app, ConnectionService.class));
    phone.deliver();
    assertEquals(BluetoothProfile.STATE_DISCONNECTED, phone.pc.state());
    assertTrue(shadowOf(phone.service.get()).isStoppedBySelf());
    Service service = Robolectric.buildService(ConnectionService.class).create().get();
    assertEquals("유메로를 열어 업데이트해 주세요.", ShadowToast.getTextOfLatestToast());
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent(), 0, 1));
    service.onDestroy();
  }

  @Test public void aPlayInstallAsksThePlayStoreAndHandlesNoAnswer() {
    // Marking the Play Store as installer routes the check through the play channel.
    phone.app.getPackageManager().setInstallerPackageName("kr.zensanix.remote", "com.android.vending");
    storeRequirement("play");
    phone.open();
    // After 10 s of looper time with no answer, the dialog asks the user to check the internet
    // connection.
    phone.idle(10000);
    assertTrue(phone.until(() -> dialog() != null));
    assertTrue(shadowOf(dialog()).getMessage().toString().contains("인터넷 연결을 확인한 뒤 업데이트해 주세요."));
    updates().edit().clear().apply();
    phone.close();
    // With the requirement and the dialog history cleared, the reopened app is allowed even
    // without an answer.
    ShadowAlertDialog.reset();
    phone.open();
    phone.idle(10000);
    assertTrue(phone.until(() -> phone.button("연결하기").isEnabled()));
  }
}
