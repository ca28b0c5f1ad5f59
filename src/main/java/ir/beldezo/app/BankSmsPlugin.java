/*
 * Connects a Capacitor web layer to Android SMS reading, a stored queue of incoming messages,
 * popup scheduling and device settings screens. Static state lets code outside any plugin instance
 * reach the live one: a weak reference to the last loaded instance and a flag that is true only
 * while the activity is resumed. deliver pushes a message as an "smsReceived" event only in that
 * foreground state, and enqueue stores messages in SharedPreferences. The web side reads that
 * queue with drainPending and then removes entries by id with acknowledgePending. Launch intents
 * carrying SmsPopup.ACTION set a one-shot launch reason that consumeLaunch returns or that is
 * emitted as "popupRequested", while popupStatus and smsDiagnostics report permission, ROM,
 * installer, notification and battery state.
 */
package ir.beldezo.app;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.provider.Telephony;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(
    name = "BankSms",
    permissions = {
        @Permission(alias = "sms", strings = { Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS }),
        @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class BankSmsPlugin extends Plugin {

    // Static, so all instances share one worker thread: inbox scans started by smsDiagnostics run
    // one at a time, in the order they were submitted.
    private static final ExecutorService DIAGNOSTICS = Executors.newSingleThreadExecutor();

    // SharedPreferences file that holds both the pending queue under "messages" and the "asked"
    // flag written by markAsked.
    static final String QUEUE = "beldezo_sms_queue";
    // enqueue drops the oldest entries once the queue grows past this size.
    private static final int MAX_QUEUE = 200;
    // Caps how many inbox rows the diagnostics scan walks before it stops.
    private static final int DIAGNOSTICS_ROWS = 1000;

    // Weak, so static helpers can reach the bridge without keeping a destroyed instance alive;
    // load replaces it, and handleOnDestroy clears it only if it still points at the same
    // instance.
    private static WeakReference<BankSmsPlugin> active = new WeakReference<>(null);
    // Volatile, so a change made on the UI thread is visible to static readers on any thread.
    private static volatile boolean foreground = false;
    // Reason from the last popup launch intent, or null when none is pending; consumeLaunch reads
    // it and resets it.
    private String launchReason = null;

    @Override
    public void load() {
        // Registers before reading the launch intent, so a cold start from the popup leaves a
        // reason for consumeLaunch. No event is sent here, so the web side has to ask for the
        // reason itself.
        active = new WeakReference<>(this);
        takeLaunch(getActivity() == null ? null : getActivity().getIntent());
    }

    @Override
    protected void handleOnDestroy() {
        // The identity check keeps a newer instance registered if it loaded before this one was
        // destroyed.
        if (active.get() == this) active = new WeakReference<>(null);
    }

    @Override
    protected void handleOnResume() {
        foreground = true;
        // Any popup bubble is removed once the app itself is on screen.
        SmsPopup.hideBubble(getContext().getApplicationContext());
    }

    @Override
    protected void handleOnPause() {
        foreground = false;
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        // For an intent that reaches a running activity, the reason is stored and also emitted at
        // once. The retain flag keeps the event queued until a listener consumes it.
        if (takeLaunch(intent)) {
            JSObject data = new JSObject();
            data.put("reason", launchReason);
            notifyListeners("popupRequested", data, true);
        }
    }

    // Returns true only for SmsPopup.ACTION intents; a missing extra gives the reason
    // "notification". Resetting the action and removing the extra stops the same intent, read
    // again through getIntent, from counting as a second popup launch.
    private boolean takeLaunch(Intent intent) {
        if (intent != null && SmsPopup.ACTION.equals(intent.getAction())) {
            String reason = intent.getStringExtra(SmsPopup.EXTRA);
            launchReason = reason == null ? "notification" : reason;
            intent.setAction(Intent.ACTION_MAIN);
            intent.removeExtra(SmsPopup.EXTRA);
            SmsPopup.clearNotification(getContext());
            return true;
        }
        return false;
    }

    static boolean isForeground() {
        BankSmsPlugin plugin = active.get();
        // Requires all three: the activity is resumed, an instance is registered, and it still has
        // a bridge.
        return foreground && plugin != null && plugin.getBridge() != null;
    }

    static void requestPopup(String reason) {
        BankSmsPlugin plugin = active.get();
        // When no live instance exists the request is dropped; nothing is stored for later.
        if (plugin != null && plugin.getBridge() != null) {
            JSObject data = new JSObject();
            data.put("reason", reason);
            plugin.notifyListeners("popupRequested", data, true);
        }
    }

    static boolean deliver(JSObject message) {
        BankSmsPlugin plugin = active.get();
        // Returns false so the caller learns the message was not delivered; isForeground has
        // already confirmed that plugin is non-null.
        if (!isForeground()) return false;
        plugin.notifyListeners("smsReceived", message, true);
        return true;
    }

    // Locks on the class, the same lock drainPending and acknowledgePending take, so the
    // read-modify-write of the stored JSON string does not interleave with them. Example: with 200
    // entries stored, the new one makes 201, and the loop removes index 0 once, keeping the newest
    // 200.
    static synchronized void enqueue(Context context, JSObject message) {
        SharedPreferences preferences = context.getSharedPreferences(QUEUE, Context.MODE_PRIVATE);
        try {
            JSONArray messages = new JSONArray(preferences.getString("messages", "[]"));
            messages.put(message);
            while (messages.length() > MAX_QUEUE) messages.remove(0);
            preferences.edit().putString("messages", messages.toString()).commit();
        } catch (JSONException error) {
            // If the stored value cannot be parsed, the whole queue is removed, including the
            // message being added.
            preferences.edit().remove("messages").commit();
        }
    }

    @PluginMethod
    public void drainPending(PluginCall call) {
        JSObject result = new JSObject();
        synchronized (BankSmsPlugin.class) {
            SharedPreferences preferences = getContext().getSharedPreferences(QUEUE, Context.MODE_PRIVATE);
            try {
                result.put("messages", new JSArray(preferences.getString("messages", "[]")));
            } catch (JSONException error) {
                result.put("messages", new JSArray());
            }
        }
        call.resolve(result);
    }

    @PluginMethod
    public void acknowledgePending(PluginCall call) {
        // With no ids given, the list is empty, every message is kept and the queue is rewritten
        // unchanged.
        JSArray consumedIds = call.getArray("ids", new JSArray());

        synchronized (BankSmsPlugin.class) {
            SharedPreferences preferences = getContext().getSharedPreferences(QUEUE, Context.MODE_PRIVATE);
            try {
                JSONArray pending = new JSONArray(preferences.getString("messages", "[]"));
                JSONArray remaining = new JSONArray();
                // Keeps, in their original order, the messages whose id matches none of the given
                // ids; duplicate ids in the list change nothing.
                for (int index = 0; index < pending.length(); index += 1) {
                    JSONObject message = pending.getJSONObject(index);
                    boolean consumed = false;

                    for (int consumedIndex = 0; consumedIndex < consumedIds.length(); consumedIndex += 1) {
                        if (message.optString("id").equals(consumedIds.optString(consumedIndex))) {
                            consumed = true;
                            break;
                        }
                    }

                    if (!consumed) remaining.put(message);
                }

                preferences.edit().putString("messages", remaining.toString()).commit();
            } catch (JSONException error) {
                // Any parse failure, including an entry that is not an object, rejects the call
                // and leaves the stored queue untouched.
                call.reject("Pending SMS could not be acknowledged");
                return;
            }
        }

        call.resolve();
    }

    @PluginMethod
    public void readInbox(PluginCall call) {
        // The "sms" alias covers both READ_SMS and RECEIVE_SMS.
        if (getPermissionState("sms") != PermissionState.GRANTED) {
            call.reject("SMS permission is required", "PERMISSION_DENIED");
            return;
        }

        // The default window is 30 days, which is 2,592,000,000 ms; the 30L literal keeps the
        // product in long arithmetic. The limit is clamped to 1..3000, so 0 becomes 1 and 5000
        // becomes 3000.
        long sinceMs = call.getLong("sinceMs", System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000);
        int limit = Math.max(1, Math.min(3000, call.getInt("limit", 200)));
        JSArray messages = new JSArray();
        // Column order here sets the indexes 0 to 4 read below.
        String[] projection = { Telephony.Sms._ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.DATE_SENT };

        try (Cursor cursor = getContext().getContentResolver().query(
            Telephony.Sms.Inbox.CONTENT_URI,
            projection,
            Telephony.Sms.DATE + " > ?",
            new String[] { String.valueOf(sinceMs) },
            Telephony.Sms.DATE + " DESC"
        )) {
            // Rows arrive newest first. The limit counts only the bank messages kept, not the rows
            // scanned, so an inbox with few bank messages is read until the date cutoff. A null
            // cursor gives an empty list.
            while (cursor != null && cursor.moveToNext() && messages.length() < limit) {
                String body = cursor.getString(2) == null ? "" : cursor.getString(2);
                if (!SmsPopupFilter.bankRelated(body)) continue;

                JSObject item = new JSObject();
                item.put("id", cursor.getString(0));
                item.put("address", cursor.getString(1) == null ? "" : cursor.getString(1));
                item.put("body", body);
                item.put("date", cursor.getLong(3));
                // A missing sent date is reported as 0.
                item.put("sent", cursor.isNull(4) ? 0L : cursor.getLong(4));
                messages.put(item);
            }
        } catch (SecurityException error) {
            call.reject("SMS permission is required", "PERMISSION_DENIED");
            return;
        }

        JSObject result = new JSObject();
        result.put("messages", messages);
        call.resolve(result);
    }

    @PluginMethod
    public void setPopupConfig(PluginCall call) {
        // The whole call payload goes to SmsPopup.configure as-is.
        SmsPopup.configure(getContext(), call.getData());
        call.resolve();
    }

    @PluginMethod
    public void popupStatus(PluginCall call) {
        JSObject result = new JSObject();
        result.put("overlay", SmsPopup.canDrawOverlays(getContext()));
        result.put("exactAlarm", SmsPopup.canScheduleExact(getContext()));
        result.put("fullScreen", SmsPopup.canUseFullScreenIntent(getContext()));
        result.put("mode", SmsPopup.mode(getContext()));
        // True only when the manufacturer matches a vendor with candidate screens; this does not
        // show that any of those activities exists.
        result.put("autostart", autostartIntents().length > 0);
        result.put("battery", ignoresBatteryOptimizations());
        result.put("maker", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT));
        call.resolve(result);
    }

    @PluginMethod
    public void smsDiagnostics(PluginCall call) {
        Context context = getContext();
        JSObject result = new JSObject();

        result.put("sdk", Build.VERSION.SDK_INT);
        result.put("maker", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT));
        result.put("brand", Build.BRAND == null ? "" : Build.BRAND.toLowerCase(Locale.ROOT));

        // Each property is "" when absent or unreadable. "rom" takes the first non-empty one in
        // the order HyperOS, MIUI, ColorOS, EMUI, Funtouch, so a device that sets both Xiaomi
        // properties reports "hyperos".
        String hyperOs = systemProperty("ro.mi.os.version.name");
        String miui = systemProperty("ro.miui.ui.version.name");
        String coloros = systemProperty("ro.build.version.opporom");
        String emui = systemProperty("ro.build.version.emui");
        String funtouch = systemProperty("ro.vivo.os.version");

        result.put("rom", !hyperOs.isEmpty() ? "hyperos"
            : !miui.isEmpty() ? "miui"
            : !coloros.isEmpty() ? "coloros"
            : !emui.isEmpty() ? "emui"
            : !funtouch.isEmpty() ? "funtouch"
            : "");
        // Follows the same order as "rom" and ends with the Funtouch value, which may be "".
        String romVersion = !hyperOs.isEmpty() ? hyperOs
            : !miui.isEmpty() ? miui
            : !coloros.isEmpty() ? coloros
            : !emui.isEmpty() ? emui
            : funtouch;

        result.put("romVersion", romVersion);

        boolean granted = getPermissionState("sms") == PermissionState.GRANTED;
        // Maps the alias state to "granted", "denied" or, for any other state, "prompt".
        result.put("sms", granted ? "granted"
            : getPermissionState("sms") == PermissionState.DENIED ? "denied" : "prompt");
        boolean rationale = false;

        try {
            // Stays false when there is no activity or the call throws.
            if (getActivity() != null) rationale = getActivity().shouldShowRequestPermissionRationale(Manifest.permission.READ_SMS);
        } catch (RuntimeException error) {
        }

        result.put("rationale", rationale);
        // Written by markAsked in the same preferences file as the queue.
        boolean asked = context.getSharedPreferences(QUEUE, Context.MODE_PRIVATE).getBoolean("asked", false);
        result.put("asked", asked);

        // -1 means unknown: below API 33, or when the lookup fails.
        int source = -1;
        String installer = "";

        try {
            // API 30 and above use InstallSourceInfo, with the package source only from API 33;
            // older versions use getInstallerPackageName. Any exception leaves installer "" and
            // source -1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                InstallSourceInfo info = context.getPackageManager().getInstallSourceInfo(context.getPackageName());
                installer = info.getInstallingPackageName() == null ? "" : info.getInstallingPackageName();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) source = info.getPackageSource();
            } else {
                String installingPackage = context.getPackageManager().getInstallerPackageName(context.getPackageName());
                installer = installingPackage == null ? "" : installingPackage;
            }
        } catch (Exception error) {
        }

        result.put("installer", installer);
        // False when the source is unknown (-1), so "sideloaded" is only true when the platform
        // names a local or downloaded file.
        boolean browserSource = source == PackageInstaller.PACKAGE_SOURCE_LOCAL_FILE
            || source == PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE;
        result.put("sideloaded", browserSource);
        result.put("restrictedAllowed", restrictedSettingsAllowed(source));

        // Defaults to true if the check throws.
        boolean notifications = true;
        try {
            notifications = NotificationManagerCompat.from(context).areNotificationsEnabled();
        } catch (RuntimeException error) {
        }

        result.put("notifications", notifications);
        result.put("autostart", autostartIntents().length > 0);
        result.put("battery", ignoresBatteryOptimizations());

        // Without permission, the inbox counts are -1 and the call resolves at once on the calling
        // thread.
        if (!granted) {
            result.put("inboxTotal", -1);
            result.put("inboxBank", -1);
            call.resolve(result);
            return;
        }

        // The background task captures the application context instead of the plugin's context.
        Context appContext = context.getApplicationContext();
        DIAGNOSTICS.execute(() -> {
            long since = System.currentTimeMillis() - 90L * 24 * 60 * 60 * 1000;
            int total = 0;
            // bank goes from -1 to 0 once the query returns, so a null cursor gives total 0 and
            // bank 0.
            int bank = -1;

            try (Cursor cursor = appContext.getContentResolver().query(
                Telephony.Sms.Inbox.CONTENT_URI,
                new String[] { Telephony.Sms.BODY },
                Telephony.Sms.DATE + " > ?",
                new String[] { String.valueOf(since) },
                Telephony.Sms.DATE + " DESC"
            )) {
                bank = 0;
                // Stops at the first bank message found
                while (cursor != null && total < DIAGNOSTICS_ROWS && cursor.moveToNext()) {
                    // total counts the rows read up to and including the first bank match, within
                    // the cap. Example: first bank message at row 7 gives total 7, bank 1; none in
                    // 1000 rows gives 1000, 0.
                    total += 1;
                    String body = cursor.getString(0);
                    if (body != null && SmsPopupFilter.bankRelated(body)) {
                        bank = 1;
                        break;
                    }
                }
            } catch (RuntimeException error) {
                // -2 for total marks a failed query, which the -1 of the no-permission branch does
                // not.
                total = -2;
                bank = -1;
            }

            result.put("inboxTotal", total);
            result.put("inboxBank", bank);
            // Resolves on the executor thread, after the synchronous part of the method has
            // already returned.
            call.resolve(result);
        });
    }

    // Returns true, false or null for unknown. MODE_ALLOWED gives true, and any mode other than
    // MODE_DEFAULT gives false. With MODE_DEFAULT, API 33 and 34 give true; on API 35 and above, a
    // local or downloaded file source gives false, an unknown source (-1) gives null, and any
    // other source gives true. Below API 33, or on error, the result is null.
    private Boolean restrictedSettingsAllowed(int source) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return null;

        try {
            AppOpsManager appOps = (AppOpsManager) getContext().getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.unsafeCheckOpNoThrow(
                "android:access_restricted_settings",
                android.os.Process.myUid(),
                getContext().getPackageName()
            );

            if (mode == AppOpsManager.MODE_ALLOWED) return true;
            if (mode != AppOpsManager.MODE_DEFAULT) return false;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return true;

            boolean browserSource = source == PackageInstaller.PACKAGE_SOURCE_LOCAL_FILE
                || source == PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE;
            if (browserSource) return false;

            if (source < 0) return null;
            return true;
        } catch (RuntimeException error) {
            return null;
        }
    }

    private static String systemProperty(String key) {
        try {
            // SystemProperties is reached by reflection; any failure, such as a missing class or
            // denied access, yields "".
            Object value = Class.forName("android.os.SystemProperties")
                .getMethod("get", String.class)
                .invoke(null, key);
            return value == null ? "" : value.toString().trim();
        } catch (Exception error) {
            return "";
        }
    }

    @PluginMethod
    public void markAsked(PluginCall call) {
        // apply writes in the background, unlike the commit calls the queue uses.
        getContext().getSharedPreferences(QUEUE, Context.MODE_PRIVATE).edit().putBoolean("asked", true).apply();
        call.resolve();
    }

    private boolean ignoresBatteryOptimizations() {
        PowerManager power = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager is reported as already exempt.
        return power == null || power.isIgnoringBatteryOptimizations(getContext().getPackageName());
    }

    // Maps manufacturer substrings to vendor autostart activities in order of preference; an
    // unknown maker gets an empty array. The intents are not checked to resolve, so callers must
    // handle start failures.
    private static Intent[] autostartIntents() {
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        String[][] targets;

        if (maker.contains("xiaomi") || maker.contains("redmi") || maker.contains("poco")) {
            targets = new String[][] {{
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"
            }};
        } else if (maker.contains("oppo") || maker.contains("realme") || maker.contains("oneplus")) {
            targets = new String[][] {
                {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
                {"com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"},
                {"com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"}
            };
        } else if (maker.contains("vivo") || maker.contains("iqoo")) {
            targets = new String[][] {
                {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
                {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"}
            };
        } else if (maker.contains("huawei") || maker.contains("honor")) {
            targets = new String[][] {
                {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
                {"com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"}
            };
        } else {
            targets = new String[][] {};
        }

        Intent[] intents = new Intent[targets.length];
        for (int index = 0; index < targets.length; index += 1) {
            intents[index] = new Intent().setClassName(targets[index][0], targets[index][1]);
        }

        return intents;
    }

    @PluginMethod
    public void openPopupSettings(PluginCall call) {
        // Defaults to the overlay permission screen.
        String which = call.getString("which", "overlay");
        Uri packageUri = Uri.parse("package:" + getContext().getPackageName());

        if ("autostart".equals(which)) {
            // Tries each candidate in order and resolves on the first that starts; if none starts,
            // or the list is empty, it falls back to app details.
            for (Intent intent : autostartIntents()) {
                try {
                    getActivity().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    call.resolve();
                    return;
                } catch (RuntimeException error) {
                }
            }
            which = "app";
        } else if ("miuiPermissions".equals(which)) {
            // Two explicit MIUI editor activities are tried first, then the bare action; each gets
            // the package name as an extra.
            Intent[] miui = new Intent[] {
                new Intent("miui.intent.action.APP_PERM_EDITOR").setClassName(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.permissions.PermissionsEditorActivity"
                ),
                new Intent("miui.intent.action.APP_PERM_EDITOR").setClassName(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.permissions.AppPermissionsEditorActivity"
                ),
                new Intent("miui.intent.action.APP_PERM_EDITOR")
            };

            for (Intent intent : miui) {
                try {
                    getActivity().startActivity(
                        intent.putExtra("extra_pkgname", getContext().getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    );
                    call.resolve();
                    return;
                } catch (RuntimeException error) {
                }
            }
            which = "app";
        } else if ("notifications".equals(which) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                getActivity().startActivity(
                    new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                );
                call.resolve();
                return;
            } catch (RuntimeException error) {
                which = "app";
            }
        }

        Intent intent;
        // "battery" and "restricted" also open app details. "exactAlarm" and "fullScreen" need
        // their API levels; otherwise, and for any unknown value, the overlay screen opens.
        // Example: "fullScreen" on API 33 opens the overlay screen.
        if ("app".equals(which) || "battery".equals(which) || "restricted".equals(which) || "notifications".equals(which)) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
        } else if ("exactAlarm".equals(which) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, packageUri);
        } else if ("fullScreen".equals(which) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, packageUri);
        } else {
            intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri);
        }

        try {
            getActivity().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            call.resolve();
        } catch (RuntimeException error) {
            // If the chosen screen fails to start, app details are tried; the call is rejected
            // only when both fail.
            try {
                getActivity().startActivity(
                    new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                );
                call.resolve();
            } catch (RuntimeException fallback) {
                call.reject("Settings unavailable", "UNAVAILABLE");
            }
        }
    }

    @PluginMethod
    public void schedulePopup(PluginCall call) {
        Long atMs = call.getLong("atMs");
        if (atMs == null) {
            call.reject("atMs is required");
            return;
        }

        // The popup time is clamped to at least 30 seconds from now, so an atMs in the past
        // becomes now plus 30,000 ms.
        SmsPopup.schedule(getContext(), Math.max(System.currentTimeMillis() + 30_000, atMs));
        call.resolve();
    }

    @PluginMethod
    public void cancelPopup(PluginCall call) {
        SmsPopup.cancel(getContext());
        call.resolve();
    }

    @PluginMethod
    public void consumeLaunch(PluginCall call) {
        // One-shot read: a second call returns a null reason until another popup launch sets it
        // again.
        JSObject result = new JSObject();
        result.put("reason", launchReason);
        launchReason = null;
        call.resolve(result);
    }

    @PluginMethod
    public void minimize(PluginCall call) {
        // Resolves right away, without waiting for the UI thread to move the task back.
        getActivity().runOnUiThread(() -> getActivity().moveTaskToBack(true));
        call.resolve();
    }

    // Builds a message with the id, address, body and date keys readInbox uses, minus "sent"; a
    // null address or body becomes "".
    static JSObject message(String id, String address, String body, long date) {
        JSObject input = new JSObject();
        input.put("id", id);
        input.put("address", address == null ? "" : address);
        input.put("body", body == null ? "" : body);
        input.put("date", date);
        return input;
    }
}
