/*
 * Checks the link between the phone and the PC companion program, which PcProgram plays by
 * connecting to the phone as the paired PC's device and exchanging JSON messages tagged by a type
 * field. Setup goes through link: it connects the HID PC, switches on the PC state setting so the
 * phone listens, connects the program, exchanges hello and sends a first state. It then waits for
 * the screen to show the player. The phone's side answers on background threads, so checks poll
 * with phone.until or shows, which run the main looper between 10 ms sleeps for up to about 5 s.
 * The tests cover routing commands to the program, refusing wrong peers and bad hellos, ignoring
 * old sequences, keeping one command in flight, failures, expiry, silence and bye.
 */
package kr.zensanix.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import kr.zensanix.remote.stubs.PcProgram;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class PcLinkTest {
  private final Phone phone = new Phone();
  /**
   * The program most recently connected, set by link and replaced when a test reconnects.
   */
  private PcProgram program;

  @After public void close() { phone.close(); }

  /**
   * Polls the screen until the text appears and returns false after about 5 s, which lets tests
   * assert that a text never shows up.
   */
  private boolean shows(String text) { return phone.until(() -> phone.screen().contains(text)); }

  /** The HID PC connected, "PC 상태 연동" on, the program connected with its hello and first state. */
  private void link() throws Exception {
    phone.connect();
    // Switching the setting on makes the phone listen for the program.
    phone.click("PC 상태 연동");
    // Connects as the same device as the paired PC, the only peer the phone accepts, as
    // aWrongPeerIsRefused shows.
    program = PcProgram.connect(phone.pc.device);
    assertNotNull(program);
    program.hello();
    // Waits for the phone's own hello to reach the program before the first state is sent.
    assertTrue(phone.until(() -> !program.received("hello").isEmpty()));
    program.state();
    assertTrue(phone.screen(), shows("PC 상태 연동됨\nPC 플레이어: Spotify"));
  }

  @Test public void musicKeysGoToTheCompanionProgramWhenLinked() throws Exception {
    link();
    assertEquals("0.2.18", program.received("hello").get(0).getString("version"));
    // The phone's hello echoes the session the program sent.
    assertEquals(program.session(), program.received("hello").get(0).getString("session"));
    phone.click("재생/일시정지");
    // The program applies each command to its own player, so playing turning true shows that the
    // command arrived.
    assertTrue(phone.until(() -> program.player.optBoolean("playing")));
    assertEquals("playPause", program.received("command").get(0).getString("command"));
    // The ack must reach the phone before the next command: one is in flight at a time.
    phone.settle();
    phone.click("다음 곡");
    assertTrue(phone.until(() -> program.player.optInt("track") == 2));
    // The HID PC received no media keys, so while linked the keys go only to the program.
    assertEquals(Collections.emptyList(), phone.pc.media());
    assertTrue(phone.screen().contains("PC 상태 연동됨"));
  }

  @Test public void aWrongPeerIsRefused() {
    phone.connect();
    phone.click("PC 상태 연동");
    // A device with a different address connects; the phone closes it and then listens again.
    PcProgram stranger = PcProgram.connect(ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF"));
    assertTrue(phone.until(stranger::closed));
    assertTrue(phone.until(PcProgram::listening));
    assertFalse(phone.screen().contains("PC 상태 연동됨"));
  }

  @Test public void aMalformedSessionOrProtocolClosesTheLink() {
    phone.connect();
    phone.click("PC 상태 연동");
    PcProgram bad = PcProgram.connect(phone.pc.device);
    // The session must be hex, so this hello closes the link.
    bad.send("{\"type\":\"hello\",\"protocol\":1,\"session\":\"NOT-HEX\"}");
    assertTrue(phone.until(bad::closed));
    PcProgram old = PcProgram.connect(phone.pc.device);
    // A well-formed 32-hex-digit session with protocol 2 also closes the link, so the protocol
    // number is checked as well.
    old.send("{\"type\":\"hello\",\"protocol\":2,\"session\":\"0123456789abcdef0123456789abcdef\"}");
    assertTrue(phone.until(old::closed));
    assertFalse(phone.screen().contains("PC 상태 연동됨"));
  }

  @Test public void anOldSequenceIsIgnored() throws Exception {
    link();
    // After link's state, sequence 1 counts as old, so the player name must not change.
    program.send("{\"type\":\"state\",\"protocol\":1,\"session\":\"" + program.session()
        + "\",\"sequence\":1,\"available\":true,\"player\":\"Old\"}");
    // shows polls for about 5 s and must come back false.
    assertFalse(shows("PC 플레이어: Old"));
    assertTrue(phone.screen().contains("PC 플레이어: Spotify"));
  }

  @Test public void oneCommandIsInFlightAtATime() throws Exception {
    link();
    // The program stops acking, so the first command stays in flight.
    program.answering(false);
    phone.click("재생/일시정지");
    phone.click("다음 곡");
    // Waits for a second command that must not arrive; the count is checked on the next line
    // rather than through this result.
    phone.until(() -> program.received("command").size() > 1);
    assertEquals(1, program.received("command").size());
    // The command held back is not sent to the HID PC as a media key either.
    assertEquals(Collections.emptyList(), phone.pc.media());
  }

  @Test public void unsupportedAndFailedCommandsShowTheirMessage() throws Exception {
    link();
    // The new state sets the shuffle capability to false, so pressing shuffle is refused on the
    // phone with the unsupported message.
    program.player.put("player", "Melon").put("canShuffle", false);
    program.state();
    assertTrue(shows("PC 플레이어: Melon"));
    phone.click("랜덤");
    assertTrue(phone.screen(), shows("이 플레이어는 해당 조작을 지원하지 않습니다."));
    // failNext makes the program answer the next command with a failure carrying this text, which
    // the phone shows.
    program.failNext("PC 플레이어가 응답하지 않습니다.");
    phone.click("재생/일시정지");
    assertTrue(phone.screen(), shows("PC 플레이어가 응답하지 않습니다."));
  }

  @Test public void anUnansweredCommandExpires() throws Exception {
    link();
    program.answering(false);
    phone.click("재생/일시정지");
    assertTrue(phone.until(() -> !program.received("command").isEmpty()));
    // After 4.1 s without an ack, the phone gives up on the command and asks for another press.
    phone.idle(4100);
    assertTrue(phone.screen(), phone.screen().contains("조작 결과를 확인하지 못했습니다. 다시 눌러 주세요."));
  }

  @Test public void aSilentPcOrAByeEndsTheLinkAndItListensAgain() throws Exception {
    link();
    // After 14.1 s with no message from the program, the phone ends the link; before that it has
    // sent pings.
    phone.idle(14100);
    assertTrue(phone.until(program::closed));
    assertTrue(phone.screen(), shows("PC 프로그램 연결 대기"));
    assertFalse(program.received("ping").isEmpty());
    // The phone accepts a new connection afterwards, and a bye from the program ends that link in
    // the same way.
    assertTrue(phone.until(PcProgram::listening));
    program = PcProgram.connect(phone.pc.device);
    program.hello();
    program.state();
    assertTrue(shows("PC 상태 연동됨"));
    program.bye();
    assertTrue(phone.until(program::closed));
    assertTrue(shows("PC 프로그램 연결 대기"));
  }

  @Test public void turningTheSettingOffSaysByeAndStopsListening() throws Exception {
    link();
    // The second click turns the setting off.
    phone.click("PC 상태 연동");
    assertTrue(phone.until(program::closed));
    // The phone's bye gives phone_exit as its reason.
    assertEquals("phone_exit", program.received("bye").get(0).getString("reason"));
    assertFalse(PcProgram.listening());
    assertTrue(phone.screen().contains("PC 상태 연동 꺼짐"));
  }
}
