/*
 * Builds HID report payloads for mouse, keyboard and consumer reports, identified by report
 * numbers 1, 2 and 3. Sequence collects timed Frames, each holding a report number, data and a
 * delay, for key strokes, typed text, media keys and hex-driven Unicode entry. Pause frames use
 * report 0 with empty data. ascii maps characters to modifier and key-code pairs, which text,
 * extension and unicode rely on.
 */
package kr.zensanix.remote;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class HidReports {
  private HidReports() {}
  /**
   * Each int is cast to its low 8 bits, e.g. 0xa4 becomes (byte) -92 and -1 becomes 0xff.
   */
  public static byte[] bytes(int... values) { byte[] r = new byte[values.length]; for (int i = 0; i < r.length; i++) r[i] = (byte) values[i]; return r; }
  /**
   * Clamps to -127..127 and excludes -128, e.g. 300 becomes 127 and -200 becomes -127.
   */
  public static int clamp(int v) { return Math.max(-127, Math.min(127, v)); }
  /**
   * Example: mouse(9, 5, -300, 0) yields {1, 5, -127, 0}, because buttons keep only their low
   * three bits.
   */
  public static byte[] mouse(int buttons, int dx, int dy, int wheel) { return bytes(buttons & 7, clamp(dx), clamp(dy), clamp(wheel)); }
  /**
   * Eight bytes: modifiers first, a zero, one key code in the third byte and five zeros.
   */
  public static byte[] key(int modifiers, int code) { return bytes(modifiers, 0, code, 0, 0, 0, 0, 0); }
  /**
   * Little-endian 16 bits, e.g. 0x1234 becomes {0x34, 0x12}; higher bits are dropped.
   */
  public static byte[] consumer(int usage) { return bytes(usage & 0xff, (usage >> 8) & 0xff); }
  public static final int CTRL = 0x01, SHIFT = 0x02, ALT = 0x04, GUI = 0x08, MOUSE = 1, KEYBOARD = 2, CONSUMER = 3;

  public static final byte[] DESCRIPTOR = bytes(
      0x05, 0x01, 0x09, 0x02, 0xa1, 0x01, 0x85, 0x01,
      0x09, 0x01, 0xa1, 0x00,
      0x05, 0x09, 0x19, 1, 0x29, 3, 0x15, 0, 0x25, 1, 0x95, 3, 0x75, 1, 0x81, 2,
      0x95, 1, 0x75, 5, 0x81, 3,
      0x05, 1, 0x09, 0x30, 0x09, 0x31, 0x09, 0x38,
      0x15, 0x81, 0x25, 0x7f, 0x75, 8, 0x95, 3, 0x81, 6,
      0xc0, 0xc0,
      0x05, 1, 0x09, 6, 0xa1, 1, 0x85, 2,
      0x05, 7, 0x19, 0xe0, 0x29, 0xe7, 0x15, 0, 0x25, 1,
      0x75, 1, 0x95, 8, 0x81, 2, 0x75, 8, 0x95, 1, 0x81, 3,
      0x05, 8, 0x19, 1, 0x29, 5, 0x75, 1, 0x95, 5, 0x91, 2,
      0x75, 3, 0x95, 1, 0x91, 3,
      0x05, 7, 0x19, 0, 0x29, 0xa4, 0x15, 0, 0x26, 0xa4, 0, 0x75, 8, 0x95, 6, 0x81, 0,
      0xc0,
      0x05, 0x0c, 0x09, 0x01, 0xa1, 0x01, 0x85, 3, 0x15, 0, 0x26, 0xff, 3,
      0x19, 0, 0x2a, 0xff, 3, 0x75, 0x10, 0x95, 1, 0x81, 0, 0xc0
  );

  public static final class Frame {
    public final int report; public final byte[] data; public final int delay;
    Frame(int r, byte[] d, int delay) { report = r; data = d; this.delay = delay; }
  }
  public static final class Sequence {
    /**
     * Only stroke sets allowPointer; every other builder leaves it false.
     */
    public final List<Frame> frames = new ArrayList<>(); public boolean allowPointer = false;
    public Sequence stroke(int modifiers, int code) {
      // key() itself does no range check; only stroke limits modifiers to one byte and codes to
      // 0..0xa4.
      if (modifiers < 0 || modifiers > 0xff || code < 0 || code > 0xa4) {
        throw new IllegalArgumentException("Invalid keyboard report");
      }
      allowPointer = true; return key(modifiers, code);
    }
    /**
     * Each key is a press followed by an all-zero release, both with delay 18.
     */
    public Sequence key(int m, int c) { frames.add(new Frame(KEYBOARD, HidReports.key(m, c), 18));
      frames.add(new Frame(KEYBOARD, HidReports.key(0, 0), 18)); return this; }
    public Sequence pause(int m) { frames.add(new Frame(0, new byte[0], m)); return this; }
    public Sequence media(int u) { frames.add(new Frame(CONSUMER, HidReports.consumer(u), 30));
      frames.add(new Frame(CONSUMER, HidReports.consumer(0), 20)); return this; }
    /**
     * All characters are mapped before any frame is added, so an unsupported character throws
     * without leaving partial frames.
     */
    public Sequence text(String s) { List<int[]> steps = new ArrayList<>();
      for (char c : s.toCharArray()) steps.add(ascii(c));
      for (int[] step : steps) key(step[0], step[1]); return this; }
    /**
     * The character's shift flag from ascii is dropped, so 'U' and 'u' produce the same chord.
     */
    public Sequence extension(char c) { return key(CTRL | SHIFT | ALT, ascii(c)[1]); }
    public Sequence unicode(String value) {
      // Example: "é" has UTF-8 bytes c3 a9, giving the four hex digits "c3a9", each sent with
      // Ctrl+Shift+Alt. An empty string sends only the opening and closing chords. The final code
      // 0x28 is the code ascii gives for '\n'.
      extension('u'); for (char c : utf8Hex(value).toCharArray()) {
        int code = ascii(c)[1]; frames.add(new Frame(KEYBOARD, HidReports.key(CTRL | SHIFT | ALT, code), 10));
        frames.add(new Frame(KEYBOARD, HidReports.key(0, 0), 10)); }
      return key(CTRL | SHIFT | ALT, 0x28);
    }
    /** Types each character as Alt held down with four keypad digits of its code. */
    public Sequence windowsAscii(String value) {
      for (char c : value.toCharArray()) {
        // Characters before a rejected one have already been appended to frames.
        if (c < 32 || c > 126) {
          throw new IllegalArgumentException("Only ASCII is allowed in launch URLs");
        }
        // Example: 'A' (65) becomes "0065".
        String n = String.format("%04d", (int) c);
        frames.add(new Frame(KEYBOARD, HidReports.key(ALT, 0), 12));
        for (char digit : n.toCharArray()) {
          // '0' maps to 0x62 and '1'..'9' to 0x59..0x61, so '6' gives 0x59 + 5 = 0x5e.
          int code = digit == '0' ? 0x62 : 0x59 + digit - '1';
          frames.add(new Frame(KEYBOARD, HidReports.key(ALT, code), 12));
          frames.add(new Frame(KEYBOARD, HidReports.key(ALT, 0), 12));
        }
        frames.add(new Frame(KEYBOARD, HidReports.key(0, 0), 16));
      }
      return this;
    }
  }

  public static int[] ascii(char c) {
    // Example: 'a' gives 4 and 'z' gives 29.
    if (c >= 'a' && c <= 'z') return new int[]{0, 4 + c - 'a'};
    if (c >= 'A' && c <= 'Z') return new int[]{SHIFT, 4 + c - 'A'};
    if (c >= '1' && c <= '9') return new int[]{0, 30 + c - '1'};
    if (c == '0') return new int[]{0, 39}; if (c == '\n') return new int[]{0, 40};
    // plain and shifted share codes by index, e.g. '-' and '_' both give 45, and ';' and ':' both
    // give 51.
    String shifted = "_+{}|:\"~<>?", plain = " - = [ ] \\ ; ' ` , . /".replace(" ", "");
    int[] codes = {45, 46, 47, 48, 49, 51, 52, 53, 54, 55, 56}; if (c == ' ') return new int[]{0, 44};
    for (int i = 0; i < plain.length(); i++) if (c == plain.charAt(i)) return new int[]{0, codes[i]};
    for (int i = 0; i < shifted.length(); i++) if (c == shifted.charAt(i)) return new int[]{SHIFT, codes[i]};
    // Example: '!' (k = 0) gives Shift+30, '(' gives Shift+38, and ')' gives Shift+39, the code
    // for '0'.
    int k = "!@#$%^&*()".indexOf(c); if (k >= 0) return new int[]{SHIFT, k == 9 ? 39 : 30 + k};
    // Any other character, such as a tab or non-ASCII text, throws.
    throw new IllegalArgumentException("Unsupported character: " + c);
  }
  /**
   * Writes two lowercase hex digits per byte, so every digit it produces can be mapped by ascii.
   */
  public static String utf8Hex(String value) { StringBuilder sb = new StringBuilder();
    for (byte b : value.getBytes(StandardCharsets.UTF_8)) sb.append(String.format("%02x", b & 255)); return sb.toString(); }
}
