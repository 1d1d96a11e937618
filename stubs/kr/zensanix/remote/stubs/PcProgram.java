package kr.zensanix.remote.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in (test host, not the app): the companion program on the PC. It connects from the PC to
 * the phone's RFCOMM listener and speaks protocol 1 in JSON lines: a hello with a fresh session, state
 * lines with a rising sequence from its own player, an ack for each command id, which also changes
 * its player, and a bye. It keeps every line the phone sends.
 */
public final class PcProgram {
  public static final UUID SERVICE = UUID.fromString("af446de2-e264-413d-8d69-3831ae03b55d");
  private final OutputStream out;
  private final List<JSONObject> received = new ArrayList<>();
  private volatile boolean closed;
  private String session = "";
  private long sequence;
  private String failure;
  private volatile boolean answering = true;
  /** The player this program reports. */
  public final JSONObject player = new JSONObject();

  private PcProgram(BluetoothSocket link) {
    out = shadowOf(link).getInputStreamFeeder();
    BufferedReader in = new BufferedReader(new InputStreamReader(shadowOf(link).getOutputStreamSink(), StandardCharsets.UTF_8));
    try {
      player.put("available", true).put("player", "Spotify").put("playing", false).put("track", 1)
          .put("shuffle", false).put("repeat", "off").put("canPlay", true).put("canPrevious", true)
          .put("canNext", true).put("canShuffle", true).put("canRepeat", true);
    } catch (JSONException error) {
      throw new IllegalStateException(error);
    }
    Thread reader = new Thread(() -> read(in), "PC-program");
    reader.setDaemon(true);
    reader.start();
  }

  /** Connects from this device to the phone's listener, waiting up to 5 s for it; null if none listens. */
  public static PcProgram connect(BluetoothDevice from) {
    for (int i = 0; i < 250; i++) {
      ShadowBluetoothServerSocket open = listener();
      if (open != null) return new PcProgram(open.deviceConnected(from));
      sleep(20);
    }
    return null;
  }

  /** Whether the phone listens for this program now. */
  public static boolean listening() { return listener() != null; }

  /** The phone's listener for this program while it is open, else null. */
  private static ShadowBluetoothServerSocket listener() {
    BluetoothServerSocket server = PcBluetoothAdapter.listeners.get(SERVICE);
    if (server == null) return null;
    ShadowBluetoothServerSocket shadow = Shadow.extract(server);
    return ReflectionHelpers.<Boolean>getField(shadow, "closed") ? null : shadow;
  }

  private static void sleep(long millis) {
    try { Thread.sleep(millis); } catch (InterruptedException error) { Thread.currentThread().interrupt(); }
  }

  private void read(BufferedReader in) {
    while (!closed) {
      try {
        String line = in.readLine();
        if (line == null) break;
        JSONObject message = new JSONObject(line);
        synchronized (this) { received.add(message); }
        if ("command".equals(message.optString("type")) && answering) answer(message);
        else if ("bye".equals(message.optString("type"))) break;
      } catch (IOException broken) {
        // A pipe whose writing thread has ended reads as broken until the phone writes again.
        sleep(20);
      } catch (JSONException malformed) {
        break;
      }
    }
    closed = true;
  }

  private synchronized void answer(JSONObject command) throws JSONException {
    boolean ok = failure == null;
    JSONObject ack = packet("ack").put("id", command.optLong("id")).put("ok", ok);
    if (!ok) ack.put("message", failure);
    failure = null;
    if (ok) {
      switch (command.optString("command")) {
        case "playPause": player.put("playing", !player.optBoolean("playing")); break;
        case "next": player.put("track", player.optInt("track") + 1); break;
        case "previous": player.put("track", Math.max(1, player.optInt("track") - 1)); break;
        case "shuffle": player.put("shuffle", !player.optBoolean("shuffle")); break;
        case "repeat": player.put("repeat", "off".equals(player.optString("repeat")) ? "all" : "off"); break;
        default: break;
      }
    }
    write(ack);
    if (ok) state();
  }

  private JSONObject packet(String type) throws JSONException {
    return new JSONObject().put("type", type).put("protocol", 1).put("session", session);
  }

  /** Starts a session: a fresh 32-hex id, sequence from zero. */
  public synchronized void hello() {
    byte[] id = new byte[16];
    new SecureRandom().nextBytes(id);
    StringBuilder hex = new StringBuilder();
    for (byte b : id) hex.append(String.format("%02x", b & 0xff));
    session = hex.toString();
    sequence = 0;
    try { write(packet("hello")); } catch (JSONException error) { throw new IllegalStateException(error); }
  }

  /** Sends the player's state with the next sequence. */
  public synchronized void state() {
    try {
      write(new JSONObject(player.toString()).put("type", "state").put("protocol", 1).put("session", session)
          .put("sequence", ++sequence));
    } catch (JSONException error) {
      throw new IllegalStateException(error);
    }
  }

  public synchronized void bye() {
    try { write(packet("bye").put("reason", "pc_exit")); } catch (JSONException error) { throw new IllegalStateException(error); }
  }

  /** The next command is answered with a failed ack carrying this message. */
  public synchronized void failNext(String message) { failure = message; }

  /** Whether commands are answered; a hung program answers none. */
  public void answering(boolean value) { answering = value; }

  public String session() { return session; }

  /** Writes one raw line, as a faulty program would. */
  public synchronized void send(String line) {
    try {
      out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
      out.flush();
    } catch (IOException dropped) {
      closed = true;
    }
  }

  private void write(JSONObject message) { send(message.toString()); }

  /** The lines the phone sent, in order. */
  public synchronized List<JSONObject> received() { return new ArrayList<>(received); }

  /** The lines of this type the phone sent. */
  public synchronized List<JSONObject> received(String type) {
    List<JSONObject> found = new ArrayList<>();
    for (JSONObject message : received) if (type.equals(message.optString("type"))) found.add(message);
    return found;
  }

  /** Whether the link has ended. */
  public boolean closed() { return closed; }
}
