/*
 * Turns the phone into a Bluetooth HID device that sends mouse, keyboard and consumer-key reports
 * to one remembered PC. maintain() is a self-rescheduling step machine on the main-looper handler:
 * it gets the HID_DEVICE profile proxy, registers the app with HidReports.DESCRIPTOR, then
 * watches, accepts or retries the host connection under RetryPolicy timing. The adapter-state
 * receiver and the proxy and HID callbacks feed back into it. Input requests become
 * HidReports.Sequence frames that step() plays one at a time with per-frame delays and a bounded
 * queue, while widget shortcuts and media keys each have their own single-flight channel.
 * Generation and sequence counters let stale callbacks and delayed posts see that they are
 * outdated and drop out, and each state change reaches the Listener as a JSON snapshot and PcLink
 * through configure().
 */
package kr.zensanix.remote;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHidDevice;
import android.bluetooth.BluetoothHidDeviceAppSdpSettings;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The receiver, the posted proxy callbacks, the HID callbacks (executor handler::post) and every
 * delayed task all run on the main looper, so the shown code touches its fields from that thread
 * without locking.
 */
public final class RemoteSession {
    /**
     * autoStopped is called on every stopScroll, and launchProgress brackets a launch() sequence
     * with an estimated duration in whole seconds.
     */
    public interface Listener {
        void state(JSONObject snapshot);

        void message(String message);

        void autoStopped();

        void launchProgress(boolean active, int seconds);
    }

    private final Context context;
    private final SharedPreferences prefs;
    private final BluetoothAdapter adapter;
    private final PcLink pcLink;
    /**
     * Run after each snapshot that also pushes PcLink configuration, not after the snapshots
     * PcLink itself triggers through state(false).
     */
    private final Runnable changed;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final RetryPolicy retry = new RetryPolicy();
    /**
     * Sequences waiting while another one plays; run() caps it at 64 and step() takes the next one
     * when a sequence ends.
     */
    private final ArrayDeque<HidReports.Sequence> queue = new ArrayDeque<>();
    private BluetoothHidDevice hid;
    private BluetoothDevice host;
    private BluetoothDevice connecting;
    private Listener listener;
    /**
     * Incremented for each proxy request and by resetProfile; proxy listeners, HID callbacks and
     * click releases capture it and ignore themselves once it has moved on.
     */
    private int profileGeneration;
    /**
     * Mouse button bits held down: drag sets 1, and click adds mask 1 or 2 only for the press
     * report.
     */
    private int buttons;
    private boolean scrolling;
    private int scrollSpeed = 2;
    private boolean enhancedScroll;
    private String os = "windows";
    private String service = "naver";
    private String message = "컴퓨터에 연결하면 조작을 시작할 수 있습니다.";
    /**
     * True while step() is playing a sequence; most other input is refused or queued meanwhile.
     */
    private boolean busy;
    private boolean interactive;
    /**
     * Incremented to cancel any step() posts still pending, since each post carries the id it was
     * started with.
     */
    private int sequenceId;
    /**
     * Start time of the current proxy or registration wait, compared with an 8000 ms limit in
     * maintain().
     */
    private long phaseStarted;
    private boolean profilePending;
    private boolean registering;
    private boolean registered;
    private boolean closed;
    /**
     * Widget shortcut channel, run by widgetStep independently of the main queue; run() refuses
     * all sequences while it is busy.
     */
    private boolean widgetBusy;
    private int widgetSequenceId;
    /**
     * -1 means no widget shortcut has been sent yet, so the 300 ms debounce does not apply to the
     * first one.
     */
    private long lastWidgetShortcutAt = -1;
    /**
     * -1 means no play command yet, so the first one skips the cooldown.
     */
    private long lastPlaybackAt = -1;
    private boolean mediaBusy;
    private int mediaSequenceId;
    /**
     * Last LED byte the host wrote to the keyboard output report; -1 means unknown and is reset on
     * each accept.
     */
    private int keyboardLeds = -1;
    private static final long PLAYBACK_COOLDOWN_MS = 600;
    /**
     * Play and media commands older than this, counted from their creation time, are dropped.
     */
    private static final long PLAYBACK_MAX_AGE_MS = 250;

    private final Runnable retryTask = this::maintain;
    /**
     * Sends one wheel step of -1, then re-posts itself with a delay picked by speed: speed 3 gives
     * index 2, so 140 ms, and any speed is clamped to indexes 0 to 4. It stops by itself once
     * scrolling, the connection or interactivity is lost.
     */
    private final Runnable scrollTask = new Runnable() {
        @Override public void run() {
            if (!scrolling || !connected() || !interactive) return;
            sendMouse(0, 0, -1);
            int[] delay = {400, 240, 140, 85, 50};
            handler.postDelayed(this, delay[Math.max(0, Math.min(4, scrollSpeed - 1))]);
        }
    };

    /**
     * Restores the saved host OS and registers the adapter-state receiver, which only close()
     * unregisters. PcLink change notices call state(false), so they refresh the snapshot without
     * reconfiguring PcLink or running changed.
     */
    public RemoteSession(Context context, Runnable changed) {
        this.context = context;
        this.changed = changed;
        prefs = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        os = prefs.getString("hostOs", "windows");
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        pcLink = new PcLink(context, () -> state(false));
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // From API 33 registerReceiver takes an explicit export flag.
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(bluetoothState, filter, Context.RECEIVER_EXPORTED);
        else context.registerReceiver(bluetoothState, filter);
    }

    /**
     * Below API 31 Bluetooth needs no runtime grant; from 31 both CONNECT and ADVERTISE must be
     * granted, or maintain() keeps waiting.
     */
    public static boolean hasPermission(Context context) {
        return Build.VERSION.SDK_INT < 31 || (
                context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
                context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Turning on restarts the retry window and runs maintain() at once if reconnecting is enabled;
     * turning off tears the profile down and polls every 10 s. Other adapter states are ignored.
     */
    private final BroadcastReceiver bluetoothState = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) return;
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON && retry.enabled()) { retry.start(now()); schedule(0); }
            else if (state == BluetoothAdapter.STATE_OFF) {
                resetProfile();
                notifyUser("블루투스를 기다리는 중입니다. 켜지면 자동으로 다시 연결합니다.");
                schedule(10000);
            }
        }
    };

    /**
     * Monotonic clock, so retry timing and command ages are not affected by wall-clock changes;
     * callers' createdAtElapsedMillis values must use the same base.
     */
    private long now() { return SystemClock.elapsedRealtime(); }

    /**
     * Pushes a snapshot right away so a newly attached listener sees the current state.
     */
    public void attach(Listener listener) { this.listener = listener; state(); }
    /**
     * Leaving interactive mode stops input, cancels pending step posts by bumping sequenceId,
     * drops queued sequences and releases every key and button.
     */
    public void setInteractive(boolean interactive) {
        if (!interactive) stopAll(true);
        this.interactive = interactive;
        if (!interactive) {
            sequenceId++;
            busy = false;
            queue.clear();
            releaseReports();
        }
    }
    /**
     * Connected only after registration and an accepted host; either one alone is not enough.
     */
    public boolean connected() { return registered && host != null; }
    public boolean enabled() { return retry.enabled(); }
    public String statusText() { return message; }

    /**
     * Persists autoReconnect and starts RetryPolicy only when it is not already enabled, so an
     * existing backoff is kept, then runs maintain() immediately.
     */
    public void start() {
        if (closed) return;
        prefs.edit().putBoolean("autoReconnect", true).apply();
        if (!retry.enabled()) retry.start(now());
        schedule(0);
    }

    /**
     * Returns false when no bonded device matches the saved address. Otherwise it restarts the
     * retry window when not connected, or only reports that the link is up.
     */
    public boolean connectSaved() {
        start();
        if (savedDevice() == null) return false;
        if (!connected()) { retry.start(now()); schedule(0); }
        else notifyUser("유메로 리모컨이 연결돼 있습니다.");
        return true;
    }

    /**
     * Choosing the saved host again just reconnects. A new host replaces the current or
     * in-progress device, is persisted, gets a fresh retry window, and the previous device is
     * disconnected if the proxy is available.
     */
    public void select(BluetoothDevice input) {
        if (input.getAddress().equals(prefs.getString("host", ""))) { connectSaved(); return; }
        stopAll(true);
        BluetoothDevice previous = host != null ? host : connecting;
        host = null;
        connecting = null;
        prefs.edit().putString("host", input.getAddress()).putString("hostName", safeName(input))
                .putBoolean("autoReconnect", true).apply();
        retry.stop();
        retry.start(now());
        if (previous != null && !previous.equals(input) && hid != null) {
            try { hid.disconnect(previous); } catch (Exception ignored) {}
        }
        notifyUser(safeName(input) + "에 연결하는 중입니다…");
        schedule(0);
    }

    /**
     * Looks only among bonded devices; returns null when there is no adapter, no permission, no
     * match, or the bonded query throws.
     */
    private BluetoothDevice savedDevice() {
        if (adapter == null || !hasPermission(context)) return null;
        try {
            String address = prefs.getString("host", "");
            for (BluetoothDevice device : adapter.getBondedDevices())
                if (device.getAddress().equals(address)) return device;
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Falls back to a fixed label when the name is null or reading it throws.
     */
    private String safeName(BluetoothDevice device) {
        try { String name = device.getName(); return name != null ? name : "컴퓨터"; }
        catch (Exception error) { return "컴퓨터"; }
    }

    /**
     * While retrying is enabled, any device is wanted when no host is saved; otherwise only the
     * saved address is.
     */
    private boolean wanted(BluetoothDevice device) {
        String address = prefs.getString("host", "");
        return retry.enabled() && (address.isEmpty() || address.equals(device.getAddress()));
    }

    /**
     * Removing first keeps at most one maintain() queued, so a later call replaces an earlier
     * delay. After close or once retrying is disabled nothing is posted.
     */
    private void schedule(long delay) {
        handler.removeCallbacks(retryTask);
        if (!closed && retry.enabled()) handler.postDelayed(retryTask, Math.max(0, delay));
    }

    /**
     * Records the failure in RetryPolicy and waits the delay it computes before the next
     * maintain().
     */
    private void failed(String text) {
        connecting = null;
        retry.failed(now());
        notifyUser(text + " 자동으로 다시 연결합니다.");
        schedule(retry.waitMs(now()));
    }

    /**
     * Each call advances one stage and schedules the next call: permission, adapter, adapter on,
     * profile proxy, app registration, health of an accepted host, progress of a pending
     * connection, and finally a new connect to the saved device.
     */
    private void maintain() {
        if (closed || !retry.enabled()) return;
        // Without permission it polls every 10 s.
        if (!hasPermission(context)) { notifyUser("주변 기기 권한을 허용하면 다시 연결할 수 있습니다."); schedule(10000); return; }
        // With no adapter nothing is scheduled, so retrying stays idle until something else calls
        // schedule.
        if (adapter == null) { notifyUser("이 휴대폰에서 블루투스를 사용할 수 없습니다."); return; }
        // Adapter off: drop any profile state and poll every 10 s, alongside the receiver's own
        // rescheduling.
        if (!adapter.isEnabled()) {
            if (hid != null || profilePending || registered) resetProfile();
            notifyUser("블루투스를 기다리는 중입니다. 켜지면 자동으로 다시 연결합니다.");
            schedule(10000); return;
        }
        // Any exception in these stages tears down the profile and goes through the normal failure
        // backoff.
        try {
            if (hid == null) {
                // A proxy request is outstanding: poll every second and give up after 8000 ms.
                if (profilePending) {
                    if (now() - phaseStarted < 8000) { schedule(1000); return; }
                    resetProfile();
                    failed("블루투스 서비스 응답이 늦습니다.");
                    return;
                }
                profilePending = true;
                phaseStarted = now();
                // The captured generation lets a proxy that arrives after a reset or stop be
                // closed instead of adopted.
                int gen = ++profileGeneration;
                // A false return means the request failed at once; otherwise maintain() polls
                // every second until the listener sets hid.
                if (!adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                    @Override public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        // The listener runs on a binder thread, so the work is posted to the main
                        // looper where the other fields are used.
                        handler.post(() -> {
                            if (closed || gen != profileGeneration || !retry.enabled()) {
                                adapter.closeProfileProxy(profile, proxy);
                                return;
                            }
                            profilePending = false; hid = (BluetoothHidDevice) proxy;
                            schedule(0);
                        });
                    }
                    @Override public void onServiceDisconnected(int profile) {
                        handler.post(() -> {
                            if (gen == profileGeneration && !closed) { resetProfile(); failed("블루투스 서비스가 끊겼습니다."); }
                        });
                    }
                }, BluetoothProfile.HID_DEVICE)) { profilePending = false; failed("블루투스 서비스를 준비하지 못했습니다."); }
                else schedule(1000);
                return;
            }
            // Registration stage, with the same 8000 ms limit polled each second until
            // onAppStatusChanged clears registering.
            if (!registered) {
                if (registering) {
                    if (now() - phaseStarted < 8000) { schedule(1000); return; }
                    resetProfile();
                    failed("리모컨 등록 응답이 늦습니다.");
                    return;
                }
                registering = true;
                phaseStarted = now();
                BluetoothHidDeviceAppSdpSettings settings = new BluetoothHidDeviceAppSdpSettings(
                        "UMERO", "Universal Media Remote", "UMERO",
                        BluetoothHidDevice.SUBCLASS1_COMBO, HidReports.DESCRIPTOR);
                // The callback is bound to this proxy and generation, and handler::post delivers
                // its events on the main looper.
                if (!hid.registerApp(settings, null, null, handler::post, callback(hid, profileGeneration))) {
                    resetProfile(); failed("리모컨을 등록하지 못했습니다.");
                } else schedule(1000);
                return;
            }
            // An accepted host is checked every 5 s; any state other than connected counts as
            // lost.
            if (host != null) {
                if (hid.getConnectionState(host) == BluetoothProfile.STATE_CONNECTED) { schedule(5000); return; }
                connectionLost();
                return;
            }
            // A pending connection is polled at most every second until it connects or RetryPolicy
            // says the attempt expired, when the device is disconnected and a failure recorded.
            if (connecting != null) {
                if (hid.getConnectionState(connecting) == BluetoothProfile.STATE_CONNECTED) { accept(connecting); return; }
                if (retry.expired(now())) {
                    BluetoothDevice old = connecting;
                    connecting = null;
                    hid.disconnect(old);
                    failed("컴퓨터 응답을 기다리고 있습니다.");
                } else schedule(Math.min(1000, retry.waitMs(now())));
                return;
            }
            // Nothing in progress, so fall back to the saved bonded device; without one, poll
            // every 10 s with a message that depends on whether an address is saved.
            BluetoothDevice device = savedDevice();
            if (device == null) { notifyUser(prefs.getString("host", "").isEmpty() ?
                    "연결할 PC를 한 번 선택해 주세요." :
                    "기억한 PC의 페어링을 기다리는 중입니다. 컴퓨터 변경에서 확인할 수 있습니다."); schedule(10000); return; }
            int state = hid.getConnectionState(device);
            if (state == BluetoothProfile.STATE_CONNECTED) { accept(device); return; }
            // A transition already under way is adopted as the pending connection without calling
            // connect again.
            if (state == BluetoothProfile.STATE_CONNECTING || state == BluetoothProfile.STATE_DISCONNECTING) {
                connecting = device;
                retry.observe(now());
                schedule(1000);
                return;
            }
            // RetryPolicy refuses while still in its backoff, so wait the remaining time.
            if (!retry.begin(now())) {
                schedule(retry.waitMs(now()));
                return;
            }
            connecting = device;
            notifyUser(safeName(device) + "에 " + (retry.failures() > 0 ? "다시 " : "") + "연결하는 중입니다…");
            // connect returning false counts as a failure only if the device is still
            // disconnected; otherwise the pending connection is polled.
            if (!hid.connect(device) && hid.getConnectionState(device) == BluetoothProfile.STATE_DISCONNECTED)
                failed("컴퓨터가 아직 연결을 받지 않았습니다.");
            else schedule(Math.min(1000, retry.waitMs(now())));
        } catch (Exception error) { resetProfile(); failed("리모컨 연결을 다시 준비합니다."); }
    }

    /**
     * Unwanted devices are disconnected. A repeat for the current host only reschedules the health
     * check. A new host is persisted, its LED state forgotten and all reports released, so it
     * starts with nothing pressed.
     */
    private void accept(BluetoothDevice device) {
        if (!wanted(device)) { if (hid != null) hid.disconnect(device); return; }
        if (connected() && device.equals(host)) { schedule(5000); return; }
        host = device; connecting = null; registered = true; retry.connected();
        keyboardLeds = -1;
        prefs.edit().putString("host", device.getAddress()).putString("hostName", safeName(device)).apply();
        releaseReports();
        notifyUser("유메로 리모컨이 연결됐습니다. PC 화면을 보면서 조작해 주세요.");
        schedule(5000);
    }

    /**
     * Clears the host before stopAll, so connected() is false and no cleanup reports are sent to
     * the lost device.
     */
    private void connectionLost() {
        host = null; connecting = null; stopAll(false);
        failed("리모컨 연결이 끊겼습니다.");
    }

    /**
     * Callbacks act only while current(): not closed, retrying enabled, and the same proxy and
     * generation they were built for. Reports come from a connected wanted device or are ignored.
     */
    private BluetoothHidDevice.Callback callback(BluetoothHidDevice source, int generation) {
        return new BluetoothHidDevice.Callback() {
            private boolean current() { return !closed && retry.enabled() && source == hid && generation == profileGeneration; }
            private void recover() { if (current()) { resetProfile(); failed("리모컨 연결을 다시 준비합니다."); } }
            @Override public void onAppStatusChanged(BluetoothDevice device, boolean isRegistered) {
                if (!current()) return;
                // registering is cleared in both outcomes so maintain() stops waiting on the
                // registration timeout.
                registering = false; registered = isRegistered;
                try {
                    if (isRegistered) {
                        // A host that is already connected at registration time is accepted at
                        // once; otherwise maintain() runs now to start connecting.
                        if (device != null && source.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) accept(device);
                        else schedule(0);
                    } else { resetProfile(); failed("리모컨 등록을 다시 준비합니다."); }
                } catch (Exception error) { recover(); }
                state();
            }

            // The state is read back from the proxy instead of trusting the argument. A disconnect
            // of an unrelated device only runs maintain().
            @Override public void onConnectionStateChanged(BluetoothDevice device, int state) {
                if (!current() || device == null) return;
                try {
                    int connectionState = source.getConnectionState(device);
                    if (connectionState == BluetoothProfile.STATE_CONNECTED) accept(device);
                    else if (connectionState == BluetoothProfile.STATE_DISCONNECTED && (device.equals(host) || device.equals(connecting))) connectionLost();
                    else if (connectionState == BluetoothProfile.STATE_CONNECTING && wanted(device)) {
                        connecting = device; retry.observe(now());
                        schedule(Math.min(1000, retry.waitMs(now())));
                    } else schedule(0);
                } catch (Exception error) { recover(); }
                state();
            }

            // Answers host polls with idle reports: no movement but the held buttons for the
            // mouse, nothing pressed for keyboard and consumer. The keyboard output report returns
            // the LED byte, or 0 while unknown, and anything else is refused as unsupported.
            @Override public void onGetReport(BluetoothDevice device, byte type, byte id, int size) {
                if (!current() || device == null || !wanted(device)) return;
                byte[] response = null;
                try {
                    if (type == BluetoothHidDevice.REPORT_TYPE_INPUT) {
                        if (id == HidReports.MOUSE) response = HidReports.mouse(buttons, 0, 0, 0);
                        if (id == HidReports.KEYBOARD) response = HidReports.key(0, 0);
                        if (id == HidReports.CONSUMER) response = HidReports.consumer(0);
                    } else if (type == BluetoothHidDevice.REPORT_TYPE_OUTPUT && id == HidReports.KEYBOARD)
                        response = HidReports.bytes(Math.max(0, keyboardLeds));
                    if (response != null) source.replyReport(device, type, id, response);
                    else source.reportError(device, BluetoothHidDevice.ERROR_RSP_UNSUPPORTED_REQ);
                } catch (Exception error) { recover(); }
            }

            // Only a non-empty keyboard output report is accepted; its first byte becomes the LED
            // state.
            @Override public void onSetReport(BluetoothDevice device, byte type, byte id, byte[] data) {
                if (!current() || device == null || !wanted(device)) return;
                try {
                    if (id == HidReports.KEYBOARD && type == BluetoothHidDevice.REPORT_TYPE_OUTPUT &&
                            data != null && data.length > 0) {
                        keyboardLeds = data[0] & 0xff;
                        source.reportError(device, BluetoothHidDevice.ERROR_RSP_SUCCESS);
                    } else source.reportError(device, BluetoothHidDevice.ERROR_RSP_UNSUPPORTED_REQ);
                } catch (Exception error) { recover(); }
            }

            // LED updates can also arrive on the interrupt channel, which takes no reply.
            @Override public void onInterruptData(BluetoothDevice device, byte id, byte[] data) {
                if (current() && device != null && wanted(device) &&
                        id == HidReports.KEYBOARD && data != null && data.length > 0)
                    keyboardLeds = data[0] & 0xff;
            }
        };
    }

    /**
     * Bumping the generation invalidates every proxy and HID callback made so far. State is
     * cleared before stopAll, so connected() is false there and nothing is sent. The old proxy is
     * detached from the field first, then unregistered and closed, with errors ignored.
     */
    private void resetProfile() {
        retry.cancelAttempt();
        profileGeneration++;
        profilePending = false; registered = false; registering = false;
        host = null; connecting = null; stopAll(false);
        BluetoothHidDevice oldHid = hid;
        hid = null;
        if (oldHid != null && adapter != null) {
            try { oldHid.unregisterApp(); } catch (Exception ignored) {}
            try { adapter.closeProfileProxy(BluetoothProfile.HID_DEVICE, oldHid); } catch (Exception ignored) {}
        }
    }

    /**
     * Disables retrying and persists that choice. stopAll runs while still connected, so release
     * and mode-reset reports reach the host before the current or pending device is disconnected
     * and the profile torn down.
     */
    public void stop() {
        retry.stop();
        prefs.edit().putBoolean("autoReconnect", false).apply();
        handler.removeCallbacks(retryTask);
        stopAll(true);
        BluetoothDevice device = host != null ? host : connecting;
        if (hid != null && device != null) {
            try { hid.disconnect(device); } catch (Exception ignored) {}
        }
        resetProfile();
        notifyUser("연결을 종료했습니다. 다음에는 연결하기 한 번이면 됩니다.");
    }

    /**
     * closed is set first so callbacks, state() and schedule() all become no-ops. The receiver is
     * unregistered here, which throws if done twice, so this must run at most once.
     */
    public void close() {
        closed = true;
        pcLink.close("phone_exit");
        retry.stop();
        resetProfile();
        handler.removeCallbacksAndMessages(null);
        context.unregisterReceiver(bluetoothState);
        listener = null;
    }

    private void state() { state(true); }

    /**
     * With pushPcLink, PcLink is enabled only when its pref is on, a host is connected, retrying
     * is on and the OS is windows. The snapshot says "connecting" while retrying with a saved host
     * but not connected, and names the live host or the saved name. Errors are swallowed.
     */
    private void state(boolean pushPcLink) {
        if (closed) return;
        try {
            if (pushPcLink)
                pcLink.configure(prefs.getBoolean("pcLinkEnabled", false) && connected() &&
                        retry.enabled() && "windows".equals(os), prefs.getString("host", ""));
            JSONObject object = new JSONObject();
            object.put("pc", pcLink.snapshot());
            object.put("connected", connected());
            object.put("connecting", retry.enabled() && !connected() &&
                    !prefs.getString("host", "").isEmpty());
            object.put("name", host != null ? safeName(host) : prefs.getString("hostName", ""));
            object.put("message", message);
            if (listener != null) listener.state(object);
            if (pushPcLink) changed.run();
        } catch (Exception ignored) {}
    }

    /**
     * The message is stored before the snapshot so the snapshot carries it.
     */
    private void notifyUser(String text) {
        message = text;
        if (listener != null) listener.message(text);
        state();
    }

    /**
     * Sends nothing when not connected. An exception from sendReport is treated as a lost
     * connection, while a plain false return only reaches the caller.
     */
    private boolean report(int id, byte[] data) {
        if (!connected()) return false;
        try { return hid.sendReport(host, id, data); }
        catch (Exception error) { connectionLost(); return false; }
    }

    /**
     * Copied from the running sequence in run(); lets pointer movement and clicks pass while busy.
     */
    private boolean pointerAllowed;
    /**
     * True from launch() until finishLaunch.
     */
    private boolean launching;
    /**
     * Flips on each key frame with 0x53 at data index 2 during a launch; when set, stopAll sends
     * one more 0x53 key.
     */
    private boolean launchNumLockChanged;

    /**
     * Cancels any widget sequence and media key, sends zero reports for mouse, keyboard and
     * consumer, and clears the held buttons.
     */
    private void releaseReports() {
        widgetSequenceId++;
        widgetBusy = false;
        clearMedia();
        if (connected()) {
            report(HidReports.MOUSE, HidReports.mouse(0, 0, 0, 0));
            report(HidReports.KEYBOARD, HidReports.key(0, 0));
            report(HidReports.CONSUMER, HidReports.consumer(0));
        }
        buttons = 0;
    }

    /**
     * Always notifies the listener. Only with restoreSpeed, an active extension scroll, a
     * connection and no busy sequence does it send the extension 's' sequence.
     */
    private void stopScroll(boolean restoreSpeed) {
        boolean fast = enhancedScroll;
        scrolling = false;
        enhancedScroll = false;
        handler.removeCallbacks(scrollTask);
        if (listener != null) listener.autoStopped();
        if (restoreSpeed && fast && connected() && !busy)
            run(new HidReports.Sequence().extension('s'));
    }

    /**
     * The launch, extension-scroll and 0x53 flags are captured first because finishLaunch and
     * stopScroll clear them. The follow-up sequence adds a 0x53 key, a 0x29 key when resetModes is
     * set and a launch was running, and extension 's' after extension scrolling. busy was just
     * cleared, so run() starts it at once.
     */
    private void stopAll(boolean resetModes) {
        boolean wasLaunching = launching;
        boolean wasEnhanced = enhancedScroll;
        boolean changedNumLock = launchNumLockChanged;
        sequenceId++;
        busy = false;
        queue.clear();
        stopScroll(false);
        releaseReports();
        finishLaunch(null);
        launchNumLockChanged = false;
        if (connected()) {
            HidReports.Sequence sequence = new HidReports.Sequence();
            if (changedNumLock) sequence.key(0, 0x53);
            if (resetModes && wasLaunching) sequence.key(0, 0x29);
            if (wasEnhanced) sequence.extension('s');
            if (!sequence.frames.isEmpty()) run(sequence);
        }
    }

    /**
     * Splits a movement into reports sized by HidReports.clamp, subtracting what each one carried,
     * for at most 32 reports; a failed send drops the remainder.
     */
    private void sendMouse(int x, int y, int wheel) {
        if ((busy && !pointerAllowed) || !interactive) return;
        int attempts = 0;
        do {
            int moveX = HidReports.clamp(x), moveY = HidReports.clamp(y), scrollY = HidReports.clamp(wheel);
            if (!report(HidReports.MOUSE, HidReports.mouse(buttons, moveX, moveY, scrollY))) return;
            x -= moveX; y -= moveY; wheel -= scrollY;
        } while ((x != 0 || y != 0 || wheel != 0) && ++attempts < 32);
    }

    /**
     * Sequences are dropped silently while a widget shortcut runs. Outside interactive mode only a
     * pending launch is ended. While busy up to 64 wait in the queue, and further ones are refused
     * with a message.
     */
    private void run(HidReports.Sequence sequence) {
        if (widgetBusy) return;
        if (!connected()) { notifyUser("컴퓨터를 먼저 연결해 주세요."); return; }
        if (!interactive) { finishLaunch(null); return; }
        if (busy) {
            if (queue.size() < 64) queue.add(sequence);
            else notifyUser("명령을 처리 중입니다. 잠시 기다려 주세요.");
            return;
        }
        busy = true;
        pointerAllowed = sequence.allowPointer;
        step(sequence, 0, ++sequenceId);
    }

    /**
     * A mismatched id means the sequence was cancelled. A dropped link or interactivity aborts
     * everything. Reaching the end finishes any launch with a message and starts the next queued
     * sequence. A frame with report 0 is just a pause, and each frame waits its delay before the
     * next.
     */
    private void step(HidReports.Sequence sequence, int index, int id) {
        if (id != sequenceId) return;
        if (!connected() || !interactive) { busy = false; queue.clear(); releaseReports(); finishLaunch(null); return; }
        if (index >= sequence.frames.size()) { busy = false; finishLaunch("열기 명령을 보냈습니다. PC 화면을 확인해 주세요."); if (!queue.isEmpty()) run(queue.remove()); return; }
        HidReports.Frame frame = sequence.frames.get(index);
        // A failed send aborts the rest, clears the queue and releases every key so nothing stays
        // held.
        if (frame.report != 0 && !report(frame.report, frame.data)) { busy = false; queue.clear(); releaseReports(); finishLaunch(null); notifyUser("명령 전송이 중단됐습니다."); return; }
        if (launching && frame.report == HidReports.KEYBOARD && frame.data[2] == 0x53) launchNumLockChanged = !launchNumLockChanged;
        handler.postDelayed(() -> step(sequence, index + 1, id), frame.delay);
    }

    /**
     * Bumping the id makes runMedia's pending release posts do nothing.
     */
    private void clearMedia() { mediaSequenceId++; mediaBusy = false; }

    /**
     * Tries to release the consumer key even after a failure so the host is not left with it held.
     */
    private void mediaFailed() {
        clearMedia();
        report(HidReports.CONSUMER, HidReports.consumer(0));
        notifyUser("미디어 명령을 보내지 못했습니다. 연결을 확인해 주세요.");
    }

    /**
     * Presses the consumer usage, releases it 30 ms later and frees the channel 20 ms after that,
     * so media keys go one at a time about 50 ms apart. Widget-sourced keys are allowed when not
     * interactive, and all are refused during a launch or a widget shortcut.
     */
    private void runMedia(int code, boolean fromWidget) {
        if (!connected()) { notifyUser("컴퓨터를 먼저 연결해 주세요."); return; }
        if ((!interactive && !fromWidget) || launching || closed || widgetBusy || mediaBusy) return;
        mediaBusy = true;
        int id = ++mediaSequenceId;
        if (!report(HidReports.CONSUMER, HidReports.consumer(code))) { mediaFailed(); return; }
        handler.postDelayed(() -> {
            if (id != mediaSequenceId) return;
            if (!report(HidReports.CONSUMER, HidReports.consumer(0))) { mediaFailed(); return; }
            handler.postDelayed(() -> { if (id == mediaSequenceId) mediaBusy = false; }, 20);
        }, 30);
    }

    /**
     * 0 marks a command that is not a media key; "musicPlay" is both a play command and a media
     * key.
     */
    private static int mediaUsage(String command) {
        switch (command) {
            case "musicPlay": return 0xCD;
            case "nextTrack": return 0xB5;
            case "previousTrack": return 0xB6;
            case "volumeUp": return 0xE9;
            case "volumeDown": return 0xEA;
            case "mute": return 0xE2;
            default: return 0;
        }
    }

    /**
     * The GUI modifier is used on mac and Ctrl elsewhere.
     */
    private int browserModifier() { return "mac".equals(os) ? HidReports.GUI : HidReports.CTRL; }
    /**
     * Returns null for unknown keys, which launch() and selectService() use to refuse them.
     */
    private String url(String key) { return ServiceLaunch.url(key); }
    private void launchProgress(boolean active, int seconds) { if (listener != null) listener.launchProgress(active, seconds); }
    /**
     * No-op unless launching; a null text ends the launch without a message.
     */
    private void finishLaunch(String text) { if (!launching) return; launching = false; launchProgress(false, 0); if (text != null) notifyUser(text); }

    /**
     * Needs a connection and no running sequence. The OS chosen here is used for later commands
     * but only settings() persists it. An active extension scroll is stopped and restored with 's'
     * at the start of the sequence.
     */
    public void launch(String service, String nextOs) {
        if (!connected()) { notifyUser("컴퓨터를 먼저 연결해 주세요."); return; }
        if (busy) { notifyUser("앞선 명령이 끝난 뒤 다시 열어 주세요."); return; }
        os = "mac".equals(nextOs) ? "mac" : "windows";
        String target = url(service);
        if (target == null) return;
        boolean restore = enhancedScroll;
        stopScroll(false);
        releaseReports();
        HidReports.Sequence sequence = new HidReports.Sequence();
        if (restore) sequence.extension('s');
        if ("windows".equals(os)) {
            // When the LED state is known and bit 0 is clear, key 0x53 is sent before and after
            // the typed URL.
            boolean numLock = keyboardLeds >= 0 && (keyboardLeds & 1) == 0;
            sequence.key(HidReports.GUI, 0x15).pause(450).key(HidReports.CTRL, 0x04);
            if (numLock) sequence.key(0, 0x53).pause(80);
            sequence.windowsAscii(target);
            if (numLock) sequence.key(0, 0x53);
            sequence.key(0, 0x28);
        } else sequence.key(HidReports.GUI, 0x2C).pause(450).text(target).key(0, 0x28);
        // The progress estimate is the sum of frame delays rounded up to whole seconds: 1450 ms
        // gives (1450 + 999) / 1000 = 2.
        int delay = 0; for (HidReports.Frame frame : sequence.frames) delay += frame.delay;
        launchNumLockChanged = false;
        // launching is set before run() so step() counts the 0x53 frames of this sequence.
        launching = true;
        launchProgress(true, (delay + 999) / 1000);
        run(sequence);
    }

    /**
     * Stamped with the current time, so the age checks below always pass.
     */
    public void command(String command) { command(command, now()); }
    public void command(String command, long createdAtElapsedMillis) { command(command, createdAtElapsedMillis, false); }

    /**
     * Widget commands older than 250 ms, or stamped in the future, are dropped; media ones go
     * through command() marked as from the widget, the rest become shortcuts.
     */
    public void widgetCommand(String command, long createdAtElapsedMillis) {
        if (!WidgetActions.isCommand(command) || closed || launching || !connected()) return;
        long wait = now() - createdAtElapsedMillis;
        if (wait < 0 || wait > 250) return;
        if (WidgetActions.isMediaCommand(command)) command(command, createdAtElapsedMillis, true);
        else shortcut(command, createdAtElapsedMillis);
    }

    /**
     * Besides the 250 ms age limit, widget shortcuts are spaced at least 300 ms apart. Music-mode
     * commands are first offered to PcLink; otherwise WidgetActions builds keys for the OS and the
     * saved musicKeys profile, and null means no shortcut exists for this setup.
     */
    private void shortcut(String command, long createdAtElapsedMillis) {
        long now = now();
        long wait = now - createdAtElapsedMillis;
        if (wait < 0 || wait > 250 || busy || widgetBusy || mediaBusy || !connected() || closed || launching) return;
        if (lastWidgetShortcutAt >= 0 && now - lastWidgetShortcutAt < 300) return;
        if (WidgetActions.isMusicMode(command) && pcLink.tryCommand(command)) {
            lastWidgetShortcutAt = now;
            return;
        }
        String profile = prefs.getString("musicKeys", "off");
        HidReports.Sequence sequence = WidgetActions.shortcut(command, "mac".equals(os), profile);
        if (sequence == null) {
            if (WidgetActions.isMusicMode(command))
                notifyUser("설정에서 음악 앱의 반복·랜덤 단축키를 선택해 주세요.");
            else notifyUser("이 화면 조작은 Windows에서 사용할 수 있습니다.");
            return;
        }
        lastWidgetShortcutAt = now;
        widgetBusy = true;
        widgetStep(sequence, 0, ++widgetSequenceId);
        if (WidgetActions.isMusicMode(command))
            notifyUser("변경 키를 보냈습니다. 실제 반복·랜덤 상태는 PC 플레이어에서 확인해 주세요.");
    }

    /**
     * Runs like step() on its own id and flag. A failed send cancels the rest and releases only
     * the keyboard report.
     */
    private void widgetStep(HidReports.Sequence sequence, int index, int id) {
        if (id != widgetSequenceId) return;
        if (closed || !connected()) {
            widgetBusy = false;
            return;
        }
        if (index >= sequence.frames.size()) {
            widgetBusy = false;
            return;
        }
        HidReports.Frame frame = sequence.frames.get(index);
        if (frame.report != 0 && !report(frame.report, frame.data)) {
            widgetSequenceId++;
            widgetBusy = false;
            report(HidReports.KEYBOARD, HidReports.key(0, 0));
            return;
        }
        handler.postDelayed(() -> widgetStep(sequence, index + 1, id), frame.delay);
    }

    /**
     * Music-mode commands become shortcuts. Play and media commands must be at most 250 ms old and
     * connected. Play commands also keep a 600 ms cooldown: a second tap 400 ms after the first is
     * dropped.
     */
    private void command(String command, long createdAtElapsedMillis, boolean fromWidget) {
        if (launching || closed) return;
        if (WidgetActions.isMusicMode(command)) {
            // 위젯에서 온 요청은 화면이 조작 중이 아니어도 전달한다.
            if (interactive || fromWidget)
                shortcut(command, createdAtElapsedMillis);
            return;
        }
        boolean playbackCommand = "musicPlay".equals(command) || "videoPlay".equals(command);
        int media = mediaUsage(command);
        if (playbackCommand || media != 0) {
            long now = now();
            if (createdAtElapsedMillis > now || now - createdAtElapsedMillis > PLAYBACK_MAX_AGE_MS) return;
            if (!connected() || (!interactive && !fromWidget)) return;
            if (media != 0 && mediaBusy) return;
            if (playbackCommand) {
                if (lastPlaybackAt >= 0 && now - lastPlaybackAt < PLAYBACK_COOLDOWN_MS) return;
                // The cooldown starts even when the busy check below then refuses the command.
                lastPlaybackAt = now;
                // Only "videoPlay" has no media usage and needs the sequence queue, so it is
                // refused while a sequence runs; "musicPlay" goes to runMedia instead.
                if (media == 0 && busy) {
                    notifyUser("문장 입력이 끝난 뒤 재생 버튼을 다시 눌러 주세요.");
                    return;
                }
            }
        }
        // PC 연결이 명령을 처리하면 HID 미디어 키는 보내지 않는다.
        if (media != 0 && pcLink.tryCommand(command)) return;
        if (media != 0) { runMedia(media, fromWidget); return; }
        if (RemoteActions.isNavigation(command)) {
            if (command.startsWith("monitor") && "mac".equals(os)) {
                notifyUser("모니터 이동은 Windows에서 사용할 수 있습니다.");
                return;
            }
            run(RemoteActions.navigation(command, "mac".equals(os)));
            return;
        }
        HidReports.Sequence sequence = new HidReports.Sequence();
        switch (command) {
            // The back key and its modifier both depend on the OS.
            case "back": sequence.key("mac".equals(os) ? HidReports.GUI : HidReports.ALT, "mac".equals(os) ? 0x2F : 0x50); break;
            case "tab": sequence.key(0, 0x2B); break;
            case "backspace": sequence.key(0, 0x2A); break;
            case "enter": sequence.key(0, 0x28); break;
            case "escape": sequence.key(0, 0x29); break;
            case "closeTab": sequence.key(browserModifier(), 0x1A); break;
            case "switchWindow": sequence.key("mac".equals(os) ? HidReports.GUI : HidReports.ALT, 0x2B); break;
            case "desktop":
                if ("mac".equals(os)) return;
                sequence.key(HidReports.GUI, 0x07);
                break;
            case "videoPlay": sequence.stroke(0, 0x2C); break;
            // Rewind and forward use different keys for one service key than for the others.
            case "rewind": sequence.key(0, "youtube".equals(service) ? 0x0D : 0x50); break;
            case "forward": sequence.key(0, "youtube".equals(service) ? 0x0F : 0x4F); break;
            case "fullscreen": sequence.key(0, 0x09); break;
            case "windowed": sequence.key(0, 0x29); break;
            case "skipIntro":
                if (!"netflix".equals(service)) { notifyUser("오프닝 넘기기는 넷플릭스에서 사용합니다."); return; }
                sequence.key(0, 0x16); break;
            case "nextEpisode": sequence.extension('n'); break;
            case "prevEpisode": sequence.extension('p'); break;
            case "list": sequence.extension('l'); break;
            // Stops local scrolling without a restore, then sends the extension stop itself.
            case "stopScroll":
                stopScroll(false);
                sequence.extension('s');
                break;
            default: return;
        }
        run(sequence);
    }

    /**
     * A 0 shortcut means the percent is not supported. The speed is shown with two decimals in
     * Locale.US so the separator is a dot: 125 becomes "1.25".
     */
    public void playbackSpeed(int percent, long createdAtElapsedMillis) {
        char key = PlaybackSpeed.shortcut(percent);
        long wait = now() - createdAtElapsedMillis;
        if (key == 0 || wait < 0 || wait > PLAYBACK_MAX_AGE_MS || closed || launching || busy || widgetBusy ||
                !interactive || !connected()) return;
        if (!prefs.getBoolean("browserExtensionEnabled", false)) {
            notifyUser("PC 브라우저의 유메로 확장을 준비한 뒤 브라우저 확장 사용을 켜 주세요.");
            return;
        }
        run(new HidReports.Sequence().extension(key));
        notifyUser(String.format(Locale.US,
                "%.2f배 요청을 보냈습니다. PC 영상의 속도 안내를 확인해 주세요.",
                percent / 100.0));
    }

    /**
     * Ignored during a launch and on malformed JSON. The OS is normalized to mac or windows,
     * pcLinkEnabled is set only by the string "true", and musicKeys is changed only when present,
     * with unknown profiles stored as "off".
     */
    public void settings(String json) {
        if (launching) return;
        try {
            JSONObject object = new JSONObject(json);
            os = "mac".equals(object.optString("os")) ? "mac" : "windows";
            prefs.edit().putString("hostOs", os)
                    .putBoolean("browserExtensionEnabled", object.optBoolean("enhanced", false))
                    .putBoolean("pcLinkEnabled",
                            "true".equals(object.optString("pcLinkEnabled")))
                    .apply();
            String profile = object.optString("musicKeys");
            if (!profile.isEmpty())
                prefs.edit().putString("musicKeys", "ctrlrs".equals(profile) ||
                        "rs".equals(profile) || "cmdrs".equals(profile)
                        ? profile : "off").apply();
            state();
        } catch (Exception ignored) {}
    }

    /**
     * Unknown service keys are ignored, keeping the previous service.
     */
    public void selectService(String key) { if (url(key) != null) service = key; }
    /**
     * Each axis is limited to ±2048 and the wheel to ±20 before sendMouse splits them.
     */
    public void move(int x, int y) { sendMouse(Math.max(-2048, Math.min(2048, x)), Math.max(-2048, Math.min(2048, y)), 0); }
    public void scroll(int y) { sendMouse(0, 0, Math.max(-20, Math.min(20, y))); }

    /**
     * which 2 presses mask 2 and anything else mask 1. The release comes 35 ms later with the
     * current buttons, so a held drag button stays down, and it is skipped if interactivity was
     * lost, the profile was reset or the host changed.
     */
    public void click(int which) {
        if ((busy && !pointerAllowed) || !interactive || !connected()) return;
        int mask = which == 2 ? 2 : 1;
        int generation = profileGeneration;
        BluetoothDevice device = host;
        report(HidReports.MOUSE, HidReports.mouse(buttons | mask, 0, 0, 0));
        handler.postDelayed(() -> { if (!interactive || generation != profileGeneration || !device.equals(host)) return;
            report(HidReports.MOUSE, HidReports.mouse(buttons, 0, 0, 0)); }, 35);
    }

    /**
     * A release is sent whatever the state, so a drag can always end; a press needs the same
     * conditions as other pointer input.
     */
    public void drag(boolean down) {
        if (!down) { buttons = 0; report(HidReports.MOUSE, HidReports.mouse(0, 0, 0, 0)); return; }
        if ((!busy || pointerAllowed) && interactive && connected()) { buttons = 1; report(HidReports.MOUSE, HidReports.mouse(buttons, 0, 0, 0)); }
    }

    /**
     * Modifiers must fit one byte and the key code must be at most 0xA4; other values are ignored.
     */
    public void keyStroke(int modifiers, int key) {
        if (!launching && interactive && modifiers >= 0 && modifiers <= 255 && key >= 0 && key <= 0xA4)
            run(new HidReports.Sequence().stroke(modifiers, key));
    }

    /**
     * Speed is clamped to 1 to 5 before any branch. Ultra mode hands scrolling to the browser
     * extension, speed 4 sending extension '4' then 'a', while normal mode starts the local wheel
     * loop at once.
     */
    public void autoScroll(boolean next, int speed, boolean ultra) {
        scrollSpeed = Math.max(1, Math.min(5, speed));
        handler.removeCallbacks(scrollTask);
        if (!next) { stopScroll(true); return; }
        if (!connected() || busy || !interactive) { stopScroll(false); return; }
        if (ultra) {
            scrolling = false;
            enhancedScroll = true;
            run(new HidReports.Sequence().extension((char) ('0' + scrollSpeed)).extension('a'));
        } else {
            enhancedScroll = false;
            scrolling = true;
            scrollTask.run();
        }
    }

    public void stopInput() { stopAll(true); }

    /**
     * Text over 200 characters is ignored. An IllegalArgumentException while building the sequence
     * leads to a message about turning on the browser extension. A held drag button is released
     * before typing starts.
     */
    public void typeText(String text, boolean unicode) {
        if (launching || text == null || text.length() > 200) return;
        try {
            HidReports.Sequence sequence = unicode ? new HidReports.Sequence().unicode(text)
                    : new HidReports.Sequence().text(text);
            drag(false);
            run(sequence);
        } catch (IllegalArgumentException error) {
            notifyUser("한글 입력은 유메로 브라우저 확장을 켜 주세요.");
        }
    }

}
