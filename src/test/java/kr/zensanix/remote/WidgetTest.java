/*
 * Tests the two home-screen playback widgets, full and mini, placed through Robolectric's
 * AppWidgetManager shadow. A widget's state is read back as the drawable resource each ImageView
 * was created from. Taps are made by clicking views in the rendered layouts, and whatever a tap
 * starts reaches ConnectionService through Phone.deliver. The effect is then checked as media
 * codes or keys on the PC, or as the activity that was started. The cases cover the connection art
 * through a reconnect, the input LED pulse, taps before setup, blocked repeat and shuffle,
 * rejected stale or replayed intents, taps while disconnected, and sizing from widget options.
 */
package kr.zensanix.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SizeF;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
  private final Phone phone = new Phone();
  /**
   * Creates widgets and returns each widget's current views.
   */
  private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(phone.app));
  /**
   * App widget ids of the two widgets, set by place.
   */
  private int full;
  private int mini;

  @After public void close() { phone.close(); }

  private void place() {
    full = widgets.createWidget(PlaybackWidgetProvider.class, R.layout.playback_widget);
    mini = widgets.createWidget(PlaybackMiniWidgetProvider.class, R.layout.playback_widget_mini);
  }

  /**
   * Returns the resource id the image's drawable was created from, so art is compared by resource.
   */
  private int art(int widget, int view) {
    ImageView image = widgets.getViewFor(widget).findViewById(view);
    return shadowOf(image.getDrawable()).getCreatedFromResId();
  }

  /** Taps a widget view as the launcher does; what it starts reaches the service. */
  private void tap(int widget, int view) {
    // The click fires the view's PendingIntent, idle runs it, deliver hands any started service
    // intent to ConnectionService, and 100 ms lets the result reach the PC.
    widgets.getViewFor(widget).findViewById(view).performClick();
    phone.idle(0);
    phone.deliver();
    phone.idle(100);
  }

  /**
   * Builds the intent a widget press sends: action, button key, the press time on the
   * elapsed-realtime clock, and a generation.
   */
  private Intent widgetIntent(String key, long time, long generation) {
    return new Intent(phone.app, ConnectionService.class).setAction(ConnectionService.WIDGET_COMMAND)
        .putExtra(ConnectionService.WIDGET_KEY, key).putExtra(ConnectionService.WIDGET_TIME, time)
        .putExtra(ConnectionService.WIDGET_GENERATION, generation);
  }

  @Test public void placedWidgetsRenderTheirStateAndTheirTapsReachThePc() {
    place();
    // Before any PC is chosen, both widgets show the connect art.
    assertEquals(R.drawable.widget_art_basic_full_connect, art(full, R.id.widget_connection));
    assertEquals(R.drawable.widget_art_basic_mini_connect, art(mini, R.id.widget_connection));
    // With the PC refusing, picking it leaves the app trying to connect, and both widgets show the
    // cancel art.
    phone.pc.away(true);
    phone.open();
    phone.choose("컴퓨터 변경", 0);
    phone.idle(10);
    assertEquals(R.drawable.widget_art_basic_full_cancel, art(full, R.id.widget_connection));
    assertEquals(R.drawable.widget_art_basic_mini_cancel, art(mini, R.id.widget_connection));
    phone.pc.away(false);
    // Within 12 s after the PC answers, it connects and the widgets show the disconnect art.
    phone.idle(12000);
    assertEquals(R.drawable.widget_art_basic_full_disconnect, art(full, R.id.widget_connection));
    assertEquals(R.drawable.widget_art_basic_mini_disconnect, art(mini, R.id.widget_connection));
    assertEquals(R.drawable.widget_art_basic_full_body, art(full, R.id.widget_shell));
    phone.pc.clear();
    tap(full, R.id.widget_play);
    // Each media tap adds one code to the PC's media list, in order.
    assertEquals(Collections.singletonList(0xCD), phone.pc.media());
    phone.idle(300);
    tap(mini, R.id.widget_next);
    assertEquals(Arrays.asList(0xCD, 0xB5), phone.pc.media());
    // The desktop button sends a key combination rather than a media code.
    tap(full, R.id.widget_desktop);
    assertEquals(Collections.singletonList("Win+D"), phone.pc.keys());
    // Tapping the connection button while connected disconnects, and the art returns to connect.
    tap(full, R.id.widget_connection);
    assertEquals(R.drawable.widget_art_basic_full_connect, art(full, R.id.widget_connection));
    assertEquals(BluetoothProfile.STATE_DISCONNECTED, phone.pc.state());
  }

  @Test public void theInputLedPulsesOnATap() {
    place();
    phone.connect();
    widgets.getViewFor(full).findViewById(R.id.widget_mute).performClick();
    phone.idle(0);
    // Robolectric's widget host applies no partial updates, so the LED is read from full redraws.
    PlaybackWidgetProvider.updateAll(phone.app, ConnectionService.currentSession());
    assertEquals(R.drawable.widget_art_led_on, art(full, R.id.widget_input_led));
    // 250 ms later the pulse has ended and the LED is off.
    phone.idle(250);
    PlaybackWidgetProvider.updateAll(phone.app, ConnectionService.currentSession());
    assertEquals(R.drawable.widget_art_led_off, art(full, R.id.widget_input_led));
  }

  @Test public void beforeSetupEveryButtonOpensTheApp() {
    place();
    // With nothing set up, both the play tap and the connection tap open the app with WIDGET_OPEN
    // instead of reaching the service.
    widgets.getViewFor(full).findViewById(R.id.widget_play).performClick();
    assertEquals("kr.zensanix.remote.WIDGET_OPEN", shadowOf(phone.app).getNextStartedActivity().getAction());
    widgets.getViewFor(mini).findViewById(R.id.widget_connection).performClick();
    assertEquals("kr.zensanix.remote.WIDGET_OPEN", shadowOf(phone.app).getNextStartedActivity().getAction());
  }

  @Test public void blockedRepeatAndShuffleOpenTheMusicSettings() {
    place();
    phone.connect();
    // With PC state linking off, shuffle opens the music settings; once linking is on, repeat
    // starts no activity.
    widgets.getViewFor(full).findViewById(R.id.widget_shuffle).performClick();
    assertEquals("kr.zensanix.remote.MUSIC_SETTINGS", shadowOf(phone.app).getNextStartedActivity().getAction());
    phone.click("PC 상태 연동");
    tap(full, R.id.widget_repeat);
    assertNull(shadowOf(phone.app).getNextStartedActivity());
  }

  @Test public void staleRedeliveredAndOldWidgetIntentsDoNothing() {
    place();
    phone.connect();
    // Widget intents carry times on this clock, so each case below is measured from now.
    long now = SystemClock.elapsedRealtime();
    // In turn, these are rejected: a press 6 s old, a redelivered start, generation -1, and the
    // key launch.
    phone.service.withIntent(widgetIntent("musicPlay", now - 6000, 0)).startCommand(0, 90);
    phone.service.withIntent(widgetIntent("musicPlay", now, 0)).startCommand(Service.START_FLAG_REDELIVERY, 91);
    phone.service.withIntent(widgetIntent("musicPlay", now, -1)).startCommand(0, 92);
    phone.service.withIntent(widgetIntent("launch", now, 0)).startCommand(0, 93);
    phone.idle(100);
    assertEquals(Collections.emptyList(), phone.pc.media());
    // A press 300 ms old is dropped too, and this one shows the toast saying the late input was
    // canceled.
    phone.service.withIntent(widgetIntent("musicPlay", now - 300, 0)).startCommand(0, 94);
    phone.idle(100);
    assertEquals(Collections.emptyList(), phone.pc.media());
    assertEquals("늦어진 조작 입력을 취소했습니다. 다시 눌러 주세요.", ShadowToast.getTextOfLatestToast());
  }

  @Test public void aPressWhileNotConnectedOnlyConnects() {
    place();
    phone.connect();
    // The PC is made to refuse and dropped, then made reachable again just before the tap.
    phone.pc.away(true);
    phone.pc.drop();
    phone.idle(100);
    phone.pc.away(false);
    // The tap only starts a connection and shows a toast asking for another press once connected;
    // the play press itself is never sent.
    tap(full, R.id.widget_play);
    assertEquals("PC에 연결 중입니다. 연결되면 조작 버튼을 다시 눌러 주세요.", ShadowToast.getTextOfLatestToast());
    phone.idle(3000);
    assertEquals(BluetoothProfile.STATE_CONNECTED, phone.pc.state());
    assertEquals(Collections.emptyList(), phone.pc.media());
  }

  @Test public void theSizeOptionsFitTheArt() {
    place();
    Bundle options = new Bundle();
    // Reports a single size of 203 by 300 to the full widget, and the redraw sets the art frame's
    // width to 203.
    options.putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, new ArrayList<>(Collections.singletonList(new SizeF(203, 300))));
    AppWidgetManager.getInstance(phone.app).updateAppWidgetOptions(full, options);
    // A null session still renders the widgets.
    PlaybackWidgetProvider.updateAll(phone.app, null);
    assertEquals(203, widgets.getViewFor(full).findViewById(R.id.widget_art_frame).getLayoutParams().width);
  }
}
