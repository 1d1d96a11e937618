package kr.zensanix.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
  private final Phone phone = new Phone();

  @After public void close() { phone.close(); }

  private List<String> press(String label) {
    phone.pc.clear();
    phone.click(label);
    phone.idle(700);
    return phone.pc.keys();
  }

  private void touch(View view, int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    phone.idle(100);
  }

  @Test public void opensTheChosenServiceOnWindowsThroughTheRunDialog() {
    phone.connect();
    phone.choose("열 서비스: 유튜브", 1);
    phone.click("PC에서 열기");
    assertTrue(phone.screen(), phone.screen().contains("PC에서 여는 중입니다… 약 "));
    phone.idle(10000);
    assertEquals(Arrays.asList("Win+R", "Ctrl+A"), phone.pc.keys().subList(0, 2));
    assertEquals("https://www.netflix.com\n", phone.pc.typed());
    assertFalse(phone.screen().contains("PC에서 여는 중입니다"));
    assertTrue(phone.screen(), phone.screen().contains("열기 명령을 보냈습니다."));
  }

  @Test public void withNumLockOffTheLaunchTogglesItAroundTheAltCodes() {
    phone.connect();
    phone.pc.leds(0);
    phone.idle(0);
    phone.click("PC에서 열기");
    phone.idle(10000);
    List<String> keys = phone.pc.keys();
    assertEquals(Arrays.asList("Win+R", "Ctrl+A", "NumLock"), keys.subList(0, 3));
    assertEquals(Arrays.asList("NumLock", "Enter"), keys.subList(keys.size() - 2, keys.size()));
    assertEquals("https://www.youtube.com\n", phone.pc.typed());
  }

  @Test public void aLaunchRefusedWhileTheScreenIsOffLeavesTheRemoteWorking() {
    phone.connect();
    phone.activity.pause();
    phone.click("PC에서 열기");
    phone.activity.resume();
    phone.idle(10000);
    assertFalse(phone.screen(), phone.screen().contains("PC에서 여는 중입니다"));
    assertEquals(Collections.singletonList("Up"), press("위"));
  }

  @Test public void eachRemoteKeySendsItsKeysToThePc() {
    phone.connect();
    String[][] expected = {
        {"위", "Up"}, {"아래", "Down"}, {"왼쪽", "Left"}, {"오른쪽", "Right"}, {"선택", "Enter"},
        {"이전 항목", "Shift+Tab"}, {"다음 항목", "Tab"}, {"영상 나가기", "Esc", "Alt+Left"},
        {"이전 모니터", "Shift+Win+Left"}, {"다음 모니터", "Shift+Win+Right"}, {"뒤로", "Alt+Left"}, {"탭", "Tab"},
        {"지우기", "Backspace"}, {"엔터", "Enter"}, {"ESC", "Esc"}, {"탭 닫기", "Ctrl+W"}, {"창 전환", "Alt+Tab"},
        {"바탕 화면", "Win+D"}, {"영상 재생", "Space"}, {"뒤로 감기", "Left"}, {"앞으로 감기", "Right"},
        {"전체 화면", "F"}, {"창 모드", "Esc"}, {"다음 화", "Ctrl+Shift+Alt+N"}, {"이전 화", "Ctrl+Shift+Alt+P"},
        {"목록", "Ctrl+Shift+Alt+L"}, {"스크롤 멈춤", "Ctrl+Shift+Alt+S"}};
    for (String[] key : expected)
      assertEquals(key[0], Arrays.asList(key).subList(1, key.length), press(key[0]));
    // Skip intro is for Netflix only: after opening Netflix it sends S.
    assertEquals(Collections.emptyList(), press("오프닝 넘기기"));
    assertTrue(phone.screen(), phone.screen().contains("오프닝 넘기기는 넷플릭스에서 사용합니다."));
    phone.choose("열 서비스: 유튜브", 1);
    phone.click("PC에서 열기");
    phone.idle(10000);
    assertEquals(Collections.singletonList("S"), press("오프닝 넘기기"));
  }

  @Test public void mediaKeysAndMusicModes() {
    phone.connect();
    String[] labels = {"재생/일시정지", "이전 곡", "다음 곡", "볼륨 작게", "음소거", "볼륨 크게"};
    for (String label : labels) press(label);
    phone.pc.clear();
    for (String label : labels) { phone.click(label); phone.idle(700); }
    assertEquals(Arrays.asList(0xCD, 0xB6, 0xB5, 0xEA, 0xE2, 0xE9), phone.pc.media());
    assertEquals(Collections.emptyList(), press("반복"));
    assertTrue(phone.screen(), phone.screen().contains("설정에서 음악 앱의 반복·랜덤 단축키를 선택해 주세요."));
    phone.choose("반복·랜덤 단축키: 사용 안 함", 1);
    assertEquals(Collections.singletonList("Ctrl+R"), press("반복"));
    assertEquals(Collections.singletonList("Ctrl+S"), press("랜덤"));
  }

  @Test public void playbackSpeedGoesThroughTheBrowserExtension() {
    phone.connect();
    assertEquals(Collections.emptyList(), press("125%"));
    assertTrue(phone.screen(), phone.screen().contains("브라우저 확장 사용을 켜 주세요."));
    phone.click("브라우저 확장 사용");
    int[] percents = {100, 125, 150, 175, 200};
    String[] keys = {"6", "7", "8", "9", "0"};
    for (int i = 0; i < percents.length; i++)
      assertEquals(Collections.singletonList("Ctrl+Shift+Alt+" + keys[i]), press(percents[i] + "%"));
    assertTrue(phone.screen(), phone.screen().contains("2.00배 요청을 보냈습니다."));
  }

  @Test public void touchpadMovesClicksDragsAndScrolls() {
    phone.connect();
    ArrayList<View> found = new ArrayList<>();
    phone.activity.get().getWindow().getDecorView().findViewsWithText(found, "터치패드", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    View pad = found.get(0);
    touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
    touch(pad, MotionEvent.ACTION_MOVE, 130, 90);
    touch(pad, MotionEvent.ACTION_UP, 130, 90);
    assertArrayEquals(new int[] {0, 30, -10, 0}, phone.pc.pointer().get(0));
    assertEquals(1, phone.pc.pointer().size());
    touch(pad, MotionEvent.ACTION_DOWN, 50, 50);
    touch(pad, MotionEvent.ACTION_UP, 51, 50);
    assertArrayEquals(new int[] {1, 0, 0, 0}, phone.pc.pointer().get(1));
    assertArrayEquals(new int[] {0, 0, 0, 0}, phone.pc.pointer().get(2));
    phone.pc.clear();
    phone.click("오른쪽 클릭");
    assertArrayEquals(new int[] {2, 0, 0, 0}, phone.pc.pointer().get(0));
    touch(phone.button("드래그"), MotionEvent.ACTION_DOWN, 1, 1);
    touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
    touch(pad, MotionEvent.ACTION_MOVE, 110, 100);
    touch(phone.button("드래그"), MotionEvent.ACTION_UP, 1, 1);
    List<int[]> pointer = phone.pc.pointer();
    assertArrayEquals(new int[] {1, 0, 0, 0}, pointer.get(2));
    assertArrayEquals(new int[] {1, 10, 0, 0}, pointer.get(3));
    assertArrayEquals(new int[] {0, 0, 0, 0}, pointer.get(4));
    phone.pc.clear();
    phone.click("스크롤 위");
    phone.click("스크롤 아래");
    assertArrayEquals(new int[] {0, 0, 0, 3}, phone.pc.pointer().get(0));
    assertArrayEquals(new int[] {0, 0, 0, -3}, phone.pc.pointer().get(1));
  }

  private static void assertArrayEquals(int[] expected, int[] actual) {
    assertEquals(Arrays.toString(expected), Arrays.toString(actual));
  }

  @Test public void autoScrollRunsUntilInputStops() {
    phone.connect();
    phone.click("자동 스크롤 사용");
    phone.idle(1000);
    int wheel = phone.pc.pointer().size();
    assertTrue("wheel reports " + wheel, wheel >= 4);
    assertEquals(-1, phone.pc.pointer().get(0)[3]);
    phone.click("입력 멈춤");
    assertFalse(phone.<Switch>button("자동 스크롤 사용").isChecked());
    phone.pc.clear();
    phone.idle(1000);
    assertEquals(0, phone.pc.pointer().size());
    phone.views(SeekBar.class).get(0).setProgress(4);
    phone.click("울트라 스크롤");
    phone.click("자동 스크롤 사용");
    phone.idle(500);
    assertEquals(Arrays.asList("Ctrl+Shift+Alt+5", "Ctrl+Shift+Alt+A"), phone.pc.keys());
  }

  @Test public void keyboardTypesTextAndSendsACombo() {
    phone.connect();
    EditText text = phone.views(EditText.class).get(0);
    text.setText("Hello, PC!");
    phone.click("보내기");
    phone.idle(2000);
    assertEquals("Hello, PC!", phone.pc.typed());
    phone.pc.clear();
    text.setText("한");
    phone.click("보내기");
    phone.idle(2000);
    assertTrue(phone.screen(), phone.screen().contains("한글 입력은 유메로 브라우저 확장을 켜 주세요."));
    phone.click("유니코드 입력 (한글, 브라우저 확장)");
    phone.click("보내기");
    phone.idle(2000);
    assertEquals(Arrays.asList("Ctrl+Shift+Alt+U", "Ctrl+Shift+Alt+E", "Ctrl+Shift+Alt+D", "Ctrl+Shift+Alt+9",
        "Ctrl+Shift+Alt+5", "Ctrl+Shift+Alt+9", "Ctrl+Shift+Alt+C", "Ctrl+Shift+Alt+Enter"), phone.pc.keys());
    phone.pc.clear();
    phone.click("Ctrl");
    phone.click("Shift");
    phone.views(EditText.class).get(1).setText("t");
    phone.click("조합 키 보내기");
    phone.idle(200);
    assertEquals(Collections.singletonList("Ctrl+Shift+T"), phone.pc.keys());
  }

  @Test public void settingsAreStoredShownAndChangeTheNextCommand() {
    phone.connect();
    phone.click("Mac");
    phone.click("PC 상태 연동");
    phone.choose("반복·랜덤 단축키: 사용 안 함", 3);
    assertEquals("mac", phone.prefs().getString("hostOs", ""));
    assertTrue(phone.prefs().getBoolean("pcLinkEnabled", false));
    assertFalse(phone.prefs().getBoolean("browserExtensionEnabled", false));
    assertEquals("cmdrs", phone.prefs().getString("musicKeys", ""));
    assertEquals(Collections.singletonList("Win+["), press("뒤로"));
    assertEquals(Collections.singletonList("Win+R"), press("반복"));
    assertEquals(Collections.emptyList(), press("이전 모니터"));
    assertTrue(phone.screen(), phone.screen().contains("모니터 이동은 Windows에서 사용할 수 있습니다."));
    phone.choose("열 서비스: 유튜브", 0);
    phone.click("PC에서 열기");
    phone.idle(10000);
    assertEquals("Win+Space", phone.pc.keys().get(0));
    assertEquals("https://www.youtube.com\n", phone.pc.typed());
    Intent music = new Intent(phone.app, MainActivity.class).setAction("kr.zensanix.remote.MUSIC_SETTINGS");
    phone.activity.newIntent(music);
    assertEquals("반복·랜덤 단축키", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    phone.close();
    ShadowAlertDialog.reset();
    phone.activity = Robolectric.buildActivity(MainActivity.class, music).setup();
    phone.service = null;
    assertEquals("반복·랜덤 단축키", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    assertTrue(phone.<RadioButton>button("Mac").isChecked());
    assertTrue(phone.<Switch>button("PC 상태 연동").isChecked());
    assertFalse(phone.<Switch>button("브라우저 확장 사용").isChecked());
    phone.button("반복·랜덤 단축키: Cmd+R / Cmd+S");
  }

  @Test public void widgetLookRedrawsThePlacedWidgets() {
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(phone.app));
    int full = widgets.createWidget(PlaybackWidgetProvider.class, R.layout.playback_widget);
    int mini = widgets.createWidget(PlaybackMiniWidgetProvider.class, R.layout.playback_widget_mini);
    phone.open();
    phone.click("분홍");
    phone.views(SeekBar.class).get(1).setProgress(40);
    ImageView shell = widgets.getViewFor(full).findViewById(R.id.widget_shell);
    assertEquals(R.drawable.widget_art_pink_full_body, shadowOf(shell.getDrawable()).getCreatedFromResId());
    assertEquals(153, shell.getImageAlpha());
    ImageView controls = widgets.getViewFor(mini).findViewById(R.id.widget_art_controls);
    assertEquals(R.drawable.widget_art_pink_mini_controls, shadowOf(controls.getDrawable()).getCreatedFromResId());
    phone.close();
    phone.open();
    assertTrue(phone.<RadioButton>button("분홍").isChecked());
    assertEquals(40, phone.views(SeekBar.class).get(1).getProgress());
  }

  @Test public void commandsWaitForAConnection() {
    phone.open();
    phone.click("위");
    assertTrue(phone.screen(), phone.screen().contains("컴퓨터를 먼저 연결해 주세요."));
  }

  @Test public void playbackDropsLateAndRepeatedPresses() {
    phone.connect();
    ConnectionService.currentSession().command("musicPlay", SystemClock.elapsedRealtime() - 300);
    phone.idle(100);
    assertEquals(Collections.emptyList(), phone.pc.media());
    phone.click("재생/일시정지");
    phone.idle(100);
    phone.click("재생/일시정지");
    phone.idle(500);
    assertEquals(Collections.singletonList(0xCD), phone.pc.media());
    phone.click("재생/일시정지");
    phone.idle(100);
    assertEquals(Arrays.asList(0xCD, 0xCD), phone.pc.media());
  }

  @Test public void aBusyRemoteQueuesSixtyFourCommands() {
    phone.connect();
    phone.views(EditText.class).get(0).setText("typing takes a while");
    phone.click("보내기");
    for (int i = 0; i < 65; i++) phone.button("위").performClick();
    assertTrue(phone.screen(), phone.screen().contains("명령을 처리 중입니다. 잠시 기다려 주세요."));
    phone.idle(10000);
    assertEquals(64, Collections.frequency(phone.pc.keys(), "Up"));
    assertEquals("typing takes a while", phone.pc.typed());
  }
}
