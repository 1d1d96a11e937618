/*
 * Runs a Bluetooth RFCOMM server that accepts one connection at a time from the configured PC
 * address, reads newline-delimited JSON frames and turns them into a media snapshot and a status
 * message for the UI. configure starts a daemon listen thread tagged with a generation number, and
 * stop advances that number so older threads, posted callbacks and queued sends see they are stale
 * and drop their work. Bytes are read on the listen thread, but each frame is handed to receive on
 * the main looper, where the heartbeat also runs, so those two are the code that uses PcLinkPolicy
 * while a link is up. Outgoing frames go through a single sender thread.
 */
package kr.zensanix.remote;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Exclusive private-RFCOMM link from the expected UMERO PC to this phone. */
public final class PcLink {
    /**
     * SDP service UUID advertised by listen; a PC client finds this server by looking up the same
     * UUID.
     */
    private static final UUID SERVICE =
            UUID.fromString("af446de2-e264-413d-8d69-3831ae03b55d");
    /**
     * Only hello and state frames refresh lastPacketAt; with the 2 s heartbeat, a silent link is
     * closed about 12 to 14 s after its last such frame.
     */
    private static final long STALE_MS = 12_000L;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable changed;
    private final BluetoothAdapter adapter;
    private final PcLinkPolicy policy = new PcLinkPolicy();
    /**
     * One sender thread with one queued slot: at most one write runs and one waits, and a further
     * execute is rejected by AbortPolicy, which send reports as false.
     */
    private final ThreadPoolExecutor sends = new ThreadPoolExecutor(
            1, 1, 10L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1),
            r -> {
                Thread t = new Thread(r, "UMERO-PC-send");
                t.setDaemon(true);
                return t;
            }, new ThreadPoolExecutor.AbortPolicy());
    private volatile boolean enabled, disposed;
    private volatile String expected = "";
    /**
     * Each stop and each start in configure increments it, so a restart advances it by two; a
     * thread or callback that captured an older value returns without touching shared state.
     */
    private volatile int generation;
    private volatile BluetoothSocket socket;
    private volatile BluetoothServerSocket server;
    /**
     * These, together with media, lastPacketAt and status, are plain fields; the listen thread
     * changes them only through main.post.
     */
    private boolean linked, wasFresh;
    private JSONObject media;
    private long lastPacketAt;
    private String status = "PC 상태 연동 꺼짐";
    /**
     * Every 2 s while enabled: reports freshness flips, expires an unanswered command, then either
     * pings or closes a stale socket, which makes listen's read fail and run its cleanup and
     * reconnect.
     */
    private final Runnable heartbeat = new Runnable() {
        @Override public void run() {
            if (!enabled || disposed) return;
            long now = SystemClock.elapsedRealtime();
            boolean fresh = policy.fresh(now);
            // Notifies only when freshness flips, not on every tick.
            if (fresh != wasFresh) {
                wasFresh = fresh;
                changed.run();
            }
            if (policy.expireCommand(now)) {
                status = "조작 결과를 확인하지 못했습니다. 다시 눌러 주세요.";
                changed.run();
            }
            // Example: last packet at 10,000 ms and now 22,500 ms gives 12,500 > 12,000, so the
            // socket is closed instead of pinged.
            if (linked && now - lastPacketAt > STALE_MS) {
                closeQuietly(socket);
            } else if (linked) {
                send(packet("ping"));
            }
            // configure posts the heartbeat once per start and stop removes it, so only one chain
            // is scheduled.
            main.postDelayed(this, 2_000L);
        }
    };

    /** {@code changed} is run whenever the UI-visible state changes. */
    public PcLink(Context context, Runnable changed) {
        this.changed = changed;
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Lets the sole sender thread exit after 10 s idle; the executor starts a new one on the
        // next send.
        sends.allowCoreThreadTimeOut(true);
    }

    /** Restarts listening for the expected PC address; an empty address keeps the link off. */
    public void configure(boolean requested, String target) {
        if (disposed) return;
        if (target == null) target = "";
        // No-op when neither flag nor address changed, so repeated calls don't tear down a live
        // link.
        if (requested == enabled && target.equals(expected)) return;
        // Always stops first, which tells a connected PC goodbye with this reason even when only
        // the address changed.
        stop("phone_exit");
        expected = target;
        // With no Bluetooth adapter or an empty address the link stays off and keeps the status
        // set by stop.
        if (requested && !target.isEmpty() && adapter != null) {
            enabled = true;
            status = "PC 프로그램 연결 대기";
            // The listen thread keeps this value; every later check compares it with generation.
            int run = ++generation;
            main.post(heartbeat);
            Thread thread = new Thread(() -> listen(run), "UMERO-PC-listen");
            thread.setDaemon(true);
            thread.start();
        }
    }

    private void listen(int run) {
        while (enabled && run == generation && !disposed) {
            BluetoothServerSocket listening = null;
            BluetoothSocket accepted = null;
            try {
                listening = adapter.listenUsingRfcommWithServiceRecord("UMERO PC State", SERVICE);
                // Published before the check so stop() can close it and unblock accept(): a
                // stop() after the check sees it, and one before it moved generation on.
                server = listening;
                if (run != generation) {
                    listening.close();
                    continue;
                }
                // Blocks until a peer connects or stop closes the server socket, in which case the
                // exception lands in the catch below.
                accepted = listening.accept();
                // The server socket is closed after one accept, so a second PC can't connect while
                // this one is served.
                listening.close();
                // Cleared only if still ours, so a server socket published by a newer generation
                // is kept.
                if (server == listening) server = null;
                // A wrong peer is closed and, through the finally, the loop listens again without
                // the 1.5 s pause.
                if (run != generation
                        || !PcLinkPolicy.allowsPeer(enabled, expected,
                            accepted.getRemoteDevice().getAddress())) {
                    accepted.close();
                    continue;
                }
                // Published so send and receive can tell frames of this connection from those of a
                // replaced one.
                socket = accepted;
                // Posted before any frame of this connection, so on the same looper the reset
                // always runs before their receive calls.
                main.post(() -> {
                    if (run == generation) {
                        linked = false;
                        policy.clear();
                        media = null;
                        status = "PC 버전 확인 중…";
                        changed.run();
                    }
                });
                InputStream input = accepted.getInputStream();
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                byte[] buffer = new byte[2_048];
                int count;
                while (run == generation && enabled && (count = input.read(buffer)) != -1) {
                    for (int i = 0; i < count; i++) {
                        int value = buffer[i] & 0xff;
                        // Raw bytes are collected and decoded per frame, so a multi-byte UTF-8
                        // character split across two reads stays intact.
                        if (value == '\n') {
                            String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
                            line.reset();
                            // Captured so receive can drop frames that arrive after this socket
                            // was replaced.
                            BluetoothSocket current = accepted;
                            main.post(() -> receive(text, run, current));
                        } else {
                            // A frame over 16,384 bytes without a newline ends the connection
                            // through the catch and finally.
                            if (line.size() >= 16_384)
                                throw new IOException("Oversized PC frame");
                            line.write(value);
                        }
                    }
                }
            } catch (Exception ignored) {
                // Connection failures fall through to cleanup and a reconnect.
            } finally {
                closeQuietly(accepted);
                closeQuietly(listening);
                // If stop already advanced the generation, stop has cleared the fields and this
                // cleanup leaves them alone.
                if (run == generation) {
                    socket = null;
                    server = null;
                    main.post(() -> {
                        if (run == generation) {
                            linked = false;
                            policy.clear();
                            media = null;
                            wasFresh = false;
                            status = "PC 프로그램 연결 대기";
                            changed.run();
                        }
                    });
                }
            }
            // Waits 1.5 s before listening again; an interrupt ends the thread.
            if (!enabled || run != generation) return;
            try {
                Thread.sleep(1_500L);
            } catch (InterruptedException ignored) {
                return;
            }
        }
    }

    /**
     * Runs on the main looper; anything other than protocol 1, an invalid hello session or an
     * unparsable line closes the connection, while other frames count only after a hello and with
     * its session.
     */
    private void receive(String line, int run, BluetoothSocket origin) {
        if (run != generation || origin != socket || !enabled) return;
        try {
            JSONObject raw = new JSONObject(line);
            if (raw.optInt("protocol") != 1) { closeQuietly(origin); return; }
            String type = raw.optString("type"), session = raw.optString("session");
            if ("hello".equals(type)) {
                if (!policy.hello(session)) { closeQuietly(origin); return; }
                linked = true;
                lastPacketAt = SystemClock.elapsedRealtime();
                status = "PC 상태 연동됨";
                // The reply carries the session just stored, since packet reads it from the
                // policy.
                send(packet("hello").put("version", "0.2.18"));
                changed.run();
            } else if (linked && session.equals(policy.session())) {
                // A state with a sequence not above the last one is dropped without closing; after
                // sequence 5, frames 5 and 4 are ignored.
                if ("state".equals(type)
                        && policy.state(session, raw.optLong("sequence"),
                            SystemClock.elapsedRealtime())) {
                    media = raw;
                    lastPacketAt = SystemClock.elapsedRealtime();
                    wasFresh = true;
                    status = "PC 상태 연동됨";
                    changed.run();
                } else if ("ack".equals(type)
                        && policy.ack(session, raw.optLong("id"))) {
                    if (!raw.optBoolean("ok")) status =
                            raw.optString("message", "PC가 조작을 처리하지 못했습니다.");
                    changed.run();
                } else if ("bye".equals(type)) {
                    closeQuietly(origin);
                }
            }
        } catch (Exception ignored) {
            closeQuietly(origin);
        }
    }

    private JSONObject packet(String type) {
        JSONObject raw = new JSONObject();
        // Before a hello the session is the empty string; the catch only covers the checked
        // JSONException of put.
        try { raw.put("type", type).put("protocol", 1).put("session", policy.session()); }
        catch (Exception ignored) { }
        return raw;
    }

    /**
     * Returns true once the frame is queued, not written; the task re-checks generation and
     * socket, so a frame queued for a stopped or replaced connection is skipped, and a write
     * failure closes the socket to trigger listen's cleanup.
     */
    private boolean send(JSONObject raw) {
        BluetoothSocket target = socket;
        int run = generation;
        if (target == null || !enabled) return false;
        byte[] bytes = (raw.toString() + "\n").getBytes(StandardCharsets.UTF_8);
        try {
            sends.execute(() -> {
                if (run != generation || target != socket) return;
                try {
                    target.getOutputStream().write(bytes);
                    target.getOutputStream().flush();
                } catch (IOException ignored) {
                    closeQuietly(target);
                }
            });
            return true;
        } catch (RejectedExecutionException ignored) {
            return false;
        }
    }

    /** Returns true when the audio control was handled by the PC link. */
    public boolean tryCommand(String name) {
        final String action, capability;
        switch (name) {
            case "musicPlay": action = "playPause"; capability = "canPlay"; break;
            case "previousTrack": action = "previous"; capability = "canPrevious"; break;
            case "nextTrack": action = "next"; capability = "canNext"; break;
            case "shuffle": action = "shuffle"; capability = "canShuffle"; break;
            case "repeatMode": action = "repeat"; capability = "canRepeat"; break;
            default: return false;
        }
        // False hands the control back to the caller when the link is down, stale or reports no
        // available player.
        if (!linked || !policy.fresh(SystemClock.elapsedRealtime()) || media == null
                || !media.optBoolean("available")) return false;
        if (!media.optBoolean(capability)) {
            status = "이 플레이어는 해당 조작을 지원하지 않습니다.";
            changed.run();
            // Returns true even when unsupported, so the caller doesn't also handle the control.
            return true;
        }
        long id = policy.command(SystemClock.elapsedRealtime());
        // Zero means a command is already pending or the state just went stale; the press is
        // consumed without sending.
        if (id == 0L) return true;
        try {
            JSONObject raw = packet("command").put("id", id)
                    .put("seenSequence", policy.sequence()).put("command", action);
            if (!send(raw)) {
                // A rejected send releases the pending id through ack, so the next press can try
                // again instead of waiting 3.5 s for expiry.
                policy.ack(policy.session(), id);
                status = "PC 조작 전송 중입니다. 잠시 뒤 다시 눌러 주세요.";
                changed.run();
            }
        } catch (Exception ignored) { /* no command was queued */ }
        return true;
    }

    public JSONObject snapshot() {
        JSONObject raw = new JSONObject();
        try {
            // connected is true only for an enabled, linked link with fresh state, and media is
            // only included then.
            boolean fresh = enabled && linked && policy.fresh(SystemClock.elapsedRealtime());
            raw.put("enabled", enabled).put("connected", fresh).put("message", status);
            if (fresh && media != null) raw.put("media", media);
        } catch (Exception ignored) { }
        return raw;
    }

    /**
     * Advances generation first so listen, posted callbacks and queued sends stop acting, then
     * resets state; the session is read before clear so the bye carries the old session.
     */
    private void stop(String reason) {
        enabled = false;
        generation++;
        main.removeCallbacks(heartbeat);
        // Drops a waiting send; a running one re-checks generation and socket before writing.
        sends.getQueue().clear();
        BluetoothSocket current = socket;
        BluetoothServerSocket currentServer = server;
        socket = null;
        server = null;
        String session = policy.session();
        linked = false;
        policy.clear();
        media = null;
        wasFresh = false;
        status = "PC 상태 연동 꺼짐";
        // Closing the server socket unblocks a pending accept in listen.
        closeQuietly(currentServer);
        if (current != null) {
            // The bye write may block, so it runs on its own thread; the main looper also closes
            // the socket after 200 ms to cut a stuck write short.
            Thread byeAndClose = new Thread(() -> {
                try {
                    JSONObject raw = new JSONObject();
                    raw.put("type", "bye").put("protocol", 1)
                            .put("session", session).put("reason", reason);
                    current.getOutputStream().write((raw.toString() + "\n")
                            .getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignored) {
                } finally {
                    closeQuietly(current);
                }
            }, "UMERO-PC-close");
            byeAndClose.setDaemon(true);
            byeAndClose.start();
            main.postDelayed(() -> closeQuietly(current), 200L);
        }
    }

    /**
     * After stop, disposed blocks later configure calls and shutdownNow interrupts the sender
     * thread.
     */
    public void close(String reason) {
        if (disposed) return;
        stop(reason);
        disposed = true;
        sends.shutdownNow();
        main.removeCallbacks(heartbeat);
    }

    private static void closeQuietly(Closeable closeable) {
        try { if (closeable != null) closeable.close(); } catch (Exception ignored) { }
    }
}
