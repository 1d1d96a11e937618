package kr.zensanix.remote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import kr.zensanix.remote.stubs.StandInPc;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Android's part of a run: the phone with the stand-in PC paired, MainActivity started as the
 * launcher starts it, and ConnectionService run when the app starts and binds it.
 */
final class Phone {
  final Application app = RuntimeEnvironment.getApplication();
  final StandInPc pc = StandInPc.pair(app, "거실 PC", "00:11:22:33:44:55");
  ServiceController<ConnectionService> service;
  ActivityController<MainActivity> activity;
  private int startId;

  MainActivity open() {
    service = Robolectric.buildService(ConnectionService.class).create();
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConnectionService.class),
        service.get().onBind(null));
    activity = Robolectric.buildActivity(MainActivity.class).setup();
    // The update check ends allowed (controls on) or required (its dialog).
    until(() -> button("연결하기").isEnabled() || finished()
        || (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
    deliver();
    return activity.get();
  }

  /** Runs ConnectionService with each intent it was started with, as Android does. */
  void deliver() {
    for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; )
      service.withIntent(start).startCommand(0, ++startId);
    idle(0);
  }

  /** Opens the app and picks the paired PC, which connects. */
  MainActivity connect() {
    MainActivity main = open();
    choose("컴퓨터 변경", 0);
    idle(100);
    pc.clear();
    return main;
  }

  /** Runs the main looper until the condition holds, at most 5 s, as background threads need. */
  boolean until(BooleanSupplier condition) {
    for (int i = 0; i < 500; i++) {
      idle(0);
      if (condition.getAsBoolean()) return true;
      sleep(10);
    }
    return false;
  }

  /** Gives background threads half a second to post, running what they post. */
  void settle() {
    for (int i = 0; i < 50; i++) {
      sleep(10);
      idle(0);
    }
  }

  /** The app's settings, the file that MainActivity and RemoteSession share. */
  SharedPreferences prefs() { return app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE); }

  boolean finished() { return activity.get().isFinishing(); }

  void idle(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

  static void sleep(long millis) {
    try { Thread.sleep(millis); } catch (InterruptedException error) { throw new AssertionError(error); }
  }

  /** The view on the screen that shows this text. */
  @SuppressWarnings("unchecked")
  <T extends TextView> T button(String text) {
    for (TextView view : views(TextView.class)) if (text.contentEquals(view.getText())) return (T) view;
    throw new AssertionError("no " + text + " on the screen: " + screen());
  }

  /** The views of this kind on the screen, in order. */
  <T extends View> List<T> views(Class<T> kind) {
    List<T> found = new ArrayList<>();
    collect(activity.get().getWindow().getDecorView(), kind, found);
    return found;
  }

  private static <T extends View> void collect(View view, Class<T> kind, List<T> found) {
    if (kind.isInstance(view)) found.add(kind.cast(view));
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), kind, found);
  }

  void click(String text) {
    button(text).performClick();
    idle(0);
  }

  /** Presses the button that opens a list, then picks its item. */
  void choose(String picker, int item) {
    click(picker);
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    idle(0);
  }

  /** Every text the screen shows, one a line. */
  String screen() {
    StringBuilder text = new StringBuilder();
    for (TextView view : views(TextView.class)) if (view.isShown()) text.append(view.getText()).append('\n');
    return text.toString();
  }

  void close() {
    if (activity != null) activity.pause().stop().destroy();
    if (service != null) service.destroy();
    idle(0);
  }
}
