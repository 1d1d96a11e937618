/*
 * Decides at startup whether the installed build may run or must be updated first, reporting to an
 * Observer as checking, then allowed or required. When the Play Store installed the app it asks
 * the Play Core AppUpdateManager; otherwise it fetches a JSON release manifest on a worker thread
 * and hands the result back to the main looper. A required version code is kept in private
 * preferences so blocked() and failed checks still refuse a stale build offline. Each check
 * carries a generation token so late answers are dropped, and the activity must forward results to
 * result() and call close() when done.
 */
package kr.zensanix.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class UpdateGate {
    /**
     * Request code for the Play immediate update flow; result() ignores any other code.
     */
    static final int REQUEST = 31024;

    interface Observer {
        void checking();
        void allowed();
        void required();
    }

    private final Activity activity;
    private final Observer observer;
    /**
     * Runs the timeout and delivers manifest results; close() clears everything posted here.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One background thread, so manifest fetches never overlap and stay off the UI thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * True only when the installer is the Play Store; fixed for this object's life and selects the
     * update path.
     */
    private final boolean play;
    private AppUpdateManager playManager;
    private AlertDialog dialog;
    /**
     * Set once by close(); afterwards no check starts and no answer is acted on.
     */
    private boolean closed;
    /**
     * True from the start of a check until its first answer, timeout or failure; a check()
     * meanwhile is ignored.
     */
    private boolean inFlight;
    /**
     * Bumped per check and on close; a callback whose captured token differs is stale.
     */
    private int generation;

    UpdateGate(Activity activity, Observer observer) {
        this.activity = activity;
        this.observer = observer;
        String installer = null;
        try {
            // Any failure leaves installer null, which selects the manifest path.
            installer = activity.getPackageManager().getInstallerPackageName(activity.getPackageName());
        } catch (Exception ignored) {}
        play = "com.android.vending".equals(installer);
        // Stored requirements belong to one channel, so data written under the other channel is
        // wiped; with no stored channel the default equals the current one and nothing is cleared.
        if (!channel().equals(prefs(activity).getString("channel", channel())))
            prefs(activity).edit().clear().apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("umero_updates", Context.MODE_PRIVATE);
    }

    static long installed(Context context) {
        try {
            // Returns 0 on failure; newer() never reports an update for an installed code of 0.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (Exception ignored) {
            return 0;
        }
    }

    static boolean blocked(Context context) {
        // True when the stored requiredCode exceeds the installed code; with nothing stored the
        // default 0 gives false, e.g. installed 12 against 0.
        return UpdatePolicy.newer(installed(context), prefs(context).getLong("requiredCode", 0));
    }

    private String channel() {
        return play ? "play" : "apk";
    }

    private boolean active(int token) {
        // A callback may act only while open, for the latest check, with the activity not
        // finishing.
        return !closed && token == generation && !activity.isFinishing();
    }

    void check() {
        check(false);
    }

    /**
     * userAccepted is true when re-run from the dialog's update button, so a confirmed newer build
     * launches the store or download page instead of showing the dialog again.
     */
    private void check(boolean userAccepted) {
        if (closed || inFlight) return;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        // Pre-increment makes this token current and invalidates every earlier one.
        final int token = ++generation;
        inFlight = true;
        observer.checking();
        // Give up on a check that has not answered in time.
        main.postDelayed(() -> {
            // After 10 s the check fails only if no answer has cleared inFlight and no newer check
            // or close has taken over.
            if (active(token) && inFlight) failed(token);
        }, 10000);

        if (play) {
            try {
                if (playManager == null) playManager = AppUpdateManagerFactory.create(activity);
                playManager.getAppUpdateInfo()
                        .addOnSuccessListener(info -> {
                            if (!active(token) || !inFlight) return;
                            inFlight = false;
                            int availability = info.updateAvailability();
                            // An immediate update already running is resumed directly without
                            // asking again.
                            boolean inProgress = availability == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS;
                            // Both an offered update and a higher code than installed are needed;
                            // an unreadable installed code (0) makes this false.
                            if ((availability == UpdateAvailability.UPDATE_AVAILABLE || inProgress)
                                    && UpdatePolicy.newer(installed(activity), info.availableVersionCode())) {
                                // Play supplies no URL or notes, so these are stored empty with a
                                // fixed label as version text.
                                remember(info.availableVersionCode(), "", "Google Play 새 버전", "");
                                observer.required();
                                if (userAccepted || inProgress) launchPlay(info);
                                else showRequired("");
                            } else if (availability == UpdateAvailability.UPDATE_NOT_AVAILABLE) {
                                allow();
                            } else {
                                // Unknown availability, or an offered update that is not newer,
                                // falls back to the stored requirement.
                                failedState();
                            }
                        })
                        .addOnFailureListener(error -> failed(token));
            } catch (Exception ignored) {
                failed(token);
            }
            return;
        }

        worker.execute(() -> {
            try {
                // A missing field, wrong type, network error or oversize body throws and ends in
                // failed(token).
                JSONObject android = fetch().getJSONObject("android");
                long code = android.getLong("versionCode");
                long bytes = android.getLong("bytes");
                String url = android.getString("url");
                String sha256 = android.getString("sha256");
                // An absent package field defaults to this app's name and passes; a present one
                // must match.
                if (code < 1 || code > UpdatePolicy.MAX_VERSION_CODE || !UpdatePolicy.validApk(url, bytes, sha256)
                        || !activity.getPackageName().equals(android.optString("package", activity.getPackageName())))
                    throw new IllegalArgumentException("Invalid release");
                String version = android.optString("version", "새 버전");
                String notes = android.optString("notes", "");
                main.post(() -> {
                    if (!active(token) || !inFlight) return;
                    inFlight = false;
                    if (UpdatePolicy.newer(installed(activity), code)) {
                        remember(code, url, version, notes);
                        observer.required();
                        // launchApk reads the URL that remember() just stored, so remember must
                        // run first.
                        if (userAccepted) launchApk();
                        else showRequired("");
                    } else {
                        allow();
                    }
                });
            } catch (Exception ignored) {
                // Posted so the flags are read and changed on the main thread only.
                main.post(() -> failed(token));
            }
        });
    }

    /**
     * Uses 4 s connect and read timeouts, no caches and no redirect following; any status but 200
     * throws.
     */
    private JSONObject fetch() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(UpdatePolicy.MANIFEST).openConnection();
        try {
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(4000);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Accept", "application/json");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IllegalStateException("Release unavailable");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before writing: 16000 buffered plus a 2048 read gives 18048 and
                    // throws, while exactly 16384 is accepted.
                    if (out.size() + read > 16384) throw new IllegalStateException("Release too large");
                    out.write(buffer, 0, read);
                }
                return new JSONObject(out.toString("UTF-8"));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Records the requirement with the current channel; version and notes are cut to 40 and 400
     * characters.
     */
    private void remember(long code, String url, String version, String notes) {
        prefs(activity).edit()
                .putLong("requiredCode", code)
                .putString("channel", channel())
                .putString("url", url)
                .putString("version", version.substring(0, Math.min(version.length(), 40)))
                .putString("notes", notes.substring(0, Math.min(notes.length(), 400)))
                .apply();
    }

    private void allow() {
        // Clearing drops requiredCode too, so blocked() is false until a later check records a
        // newer release.
        prefs(activity).edit().clear().apply();
        observer.allowed();
    }

    private void failed(int token) {
        if (active(token) && inFlight) {
            inFlight = false;
            failedState();
        }
    }

    /**
     * With no fresh answer the stored requirement decides: a recorded newer release keeps the app
     * blocked, otherwise it may proceed.
     */
    private void failedState() {
        if (blocked(activity)) {
            observer.required();
            showRequired("인터넷 연결을 확인한 뒤 업데이트해 주세요.");
        } else {
            observer.allowed();
        }
    }

    private void showRequired(String extra) {
        // Any open dialog is replaced, so at most one is shown.
        if (closed || activity.isFinishing()) return;
        if (dialog != null) dialog.dismiss();
        SharedPreferences preferences = prefs(activity);
        String notes = preferences.getString("notes", "");
        String message = "새 버전 " + preferences.getString("version", "")
                + "으로 업데이트해야 유메로를 사용할 수 있습니다.\n업데이트하지 않으면 앱이 종료됩니다.";
        if (!notes.isEmpty()) message += "\n\n" + notes;
        if (!extra.isEmpty()) message += "\n\n" + extra;
        dialog = new AlertDialog.Builder(activity)
                .setTitle("유메로 업데이트 필요")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("업데이트", (ignored, which) -> {
                    // Cleared before check(true), which would otherwise dismiss this dialog again.
                    dialog = null;
                    check(true);
                })
                .setNegativeButton("앱 종료", (ignored, which) -> exit())
                .create();
        // Back is consumed; its key-up exits rather than leaving a blocked screen usable.
        dialog.setOnKeyListener((ignored, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) exit();
                return true;
            }
            return false;
        });
        dialog.show();
    }

    private void launchPlay(AppUpdateInfo info) {
        try {
            // Falls back to the store listing when the immediate flow is not allowed or did not
            // start.
            if (!info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                    || !playManager.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, activity, REQUEST))
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()))
                        .setPackage("com.android.vending"));
        } catch (Exception ignored) {
            showRequired("Google Play를 열지 못했습니다. 잠시 뒤 다시 시도해 주세요.");
        }
    }

    private void launchApk() {
        String url = prefs(activity).getString("url", "");
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignored) {
            showRequired("다운로드 페이지를 열지 못했습니다. 브라우저를 확인해 주세요.");
        }
    }

    /**
     * Returns false for foreign request codes; cancel exits, OK re-checks, any other result
     * reopens the dialog with a note.
     */
    boolean result(int requestCode, int resultCode) {
        if (requestCode != REQUEST) return false;
        if (resultCode == Activity.RESULT_CANCELED) exit();
        else if (resultCode == Activity.RESULT_OK) check();
        else { observer.required(); showRequired("업데이트를 마치지 못했습니다. 다시 시도하거나 앱을 종료해 주세요."); }
        return true;
    }

    /**
     * Stops ConnectionService through stopFromUser and stopService, then finishes the activity and
     * removes its task.
     */
    void exit() {
        ConnectionService.stopFromUser(activity);
        activity.stopService(new Intent(activity, ConnectionService.class));
        activity.finishAndRemoveTask();
    }

    /**
     * Permanent: interrupts the worker, drops the timeout and queued results, and makes pending
     * tokens stale.
     */
    void close() {
        closed = true;
        generation++;
        worker.shutdownNow();
        main.removeCallbacksAndMessages(null);
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
