/*
 * Decides how to prompt the user about an incoming bank SMS and carries out that prompt. A JSON
 * config kept in the "beldezo_sms_popup" preferences holds the mode, the sender lists and flags.
 * worthAsking filters messages against it, and ask chooses one path. When the app is in the
 * foreground, it hands off to BankSmsPlugin. In force mode it shows an overlay bubble and opens
 * MainActivity. Otherwise it posts a notification. The same preferences hold a snooze time that
 * schedule arms and consumeDueAlarm clears once it is due, so SmsPopupAlarm can ask again with
 * reason "snooze".
 */
package ir.beldezo.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

final class SmsPopup {
  static final String ACTION = "ir.beldezo.app.SMS_POPUP";
  static final String EXTRA = "beldezoPopup";
  private static final String PREFS = "beldezo_sms_popup";
  private static final String CHANNEL = "bank-sms";
  private static final String CHANNEL_QUIET = "bank-sms-quiet";
  /**
   * A fixed id, so each new question replaces the one before, and clearNotification can cancel it
   * by the same id.
   */
  private static final int NOTIFICATION_ID = 4101;
  /**
   * A fixed request code, so alarmIntent builds a matching PendingIntent in both schedule and
   * cancel.
   */
  private static final int ALARM_ID = 4102;
  private static final Handler main = new Handler(Looper.getMainLooper());
  /**
   * The one bubble currently attached to the window manager, or null. showBubble replaces it and
   * hideBubble detaches it.
   */
  private static View bubble;

  private SmsPopup() {}

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  static void configure(Context context, JSONObject value) {
    // Overwrites the whole stored config. Keys missing from value are dropped rather than merged.
    prefs(context).edit().putString("config", value.toString()).apply();
  }

  static JSONObject config(Context context) {
    // With nothing stored, the config reads as quiet mode. Stored text that fails to parse yields
    // an empty object, for which mode() also returns "quiet".
    try { return new JSONObject(prefs(context).getString("config", "{\"mode\":\"quiet\"}")); }
    catch (Exception error) { return new JSONObject(); }
  }

  static String mode(Context context) { return config(context).optString("mode", "quiet"); }

  /** Phone numbers lose spaces, dashes and a leading + or 00; other senders are upper-cased. */
  static String normalizeSender(String value) {
    if (value == null) return "";
    String trimmed = value.trim();
    // Examples: "+98 912-345" strips to "+98912345", matches, and becomes "98912345". "0098 21"
    // becomes "9821". "MyBank " contains letters, so it is trimmed and upper-cased to "MYBANK".
    String digits = trimmed.replaceAll("[\\s-]", "");
    return digits.matches("^\\+?[0-9]+$")
      ? digits.replaceFirst("^\\+", "").replaceFirst("^00", "")
      : trimmed.toUpperCase();
  }

  private static boolean contains(JSONArray values, String sender) {
    if (values == null) return false;
    for (int index = 0; index < values.length(); index += 1) {
      // Each list entry is normalized the same way as the sender, so a stored "+98 21" matches the
      // sender "0098 21" because both become "9821".
      if (sender.equals(normalizeSender(values.optString(index)))) return true;
    }
    return false;
  }

  static boolean worthAsking(Context context, String sender, String message) {
    JSONObject cfg = config(context);
    String normalized = normalizeSender(sender);
    // A config with no mode counts as off here. The ignored list is checked before known and
    // trusted, so a sender on both lists is never asked about.
    if ("off".equals(cfg.optString("mode", "off")) || contains(cfg.optJSONArray("ignored"), normalized)) return false;
    boolean known = contains(cfg.optJSONArray("known"), normalized) || contains(cfg.optJSONArray("trusted"), normalized);
    // Unknown senders are asked about only while the "unknown" setting allows it.
    if (!known && !cfg.optBoolean("unknown", true)) return false;
    // A null kind means the message is not treated as a money message. A "credit" kind passes only
    // when the "credits" flag is true. For example, a credit SMS from a known sender with
    // "credits" absent returns false.
    String kind = SmsPopupFilter.moneyKind(message, known);
    return kind != null && (!"credit".equals(kind) || cfg.optBoolean("credits", false));
  }

  static boolean canDrawOverlays(Context context) { return Settings.canDrawOverlays(context); }

  static Intent launchIntent(Context context, String reason) {
    // Reuses the existing MainActivity task and top instance instead of stacking a new one. The
    // reason travels in EXTRA.
    return new Intent(context, MainActivity.class).setAction(ACTION).putExtra(EXTRA, reason)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
  }

  static void ask(Context context, String reason) {
    String mode = mode(context);
    if ("off".equals(mode)) return;
    // While the app is in the foreground, it is asked directly and no bubble or notification
    // appears.
    if (BankSmsPlugin.isForeground()) { BankSmsPlugin.requestPopup(reason); return; }
    // force + overlay permission + nothing asking for quiet → show a short-lived
    // bubble and open the chat over the current app.
    if ("force".equals(mode) && canDrawOverlays(context) && QuietGuard.canInterrupt(context)) {
      try {
        showBubble(context.getApplicationContext());
        context.startActivity(launchIntent(context, reason));
        return;
      } catch (RuntimeException error) { hideBubble(context.getApplicationContext()); }
    }
    // Sound is allowed for any mode other than quiet, including a force attempt that fell through,
    // but only when QuietGuard.canMakeSound agrees.
    notifyQuestion(context, !"quiet".equals(mode) && QuietGuard.canMakeSound(context), reason);
  }

  /* --- the floating bubble: shown briefly, then removed --- */

  private static void showBubble(Context context) {
    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    if (windowManager == null) return;
    // Removing any previous bubble first keeps at most one attached.
    hideBubble(context);
    float density = context.getResources().getDisplayMetrics().density;
    LinearLayout view = new LinearLayout(context);
    view.setOrientation(LinearLayout.HORIZONTAL);
    view.setGravity(Gravity.CENTER_VERTICAL);
    int side = Math.round(14 * density);
    view.setPadding(side, Math.round(10 * density), side, Math.round(10 * density));
    GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
      new int[] {Color.parseColor("#1c6b74"), Color.parseColor("#14525a")});
    background.setCornerRadius(28 * density);
    background.setStroke(Math.round(2 * density), Color.parseColor("#e9a21c"));
    view.setBackground(background);
    view.setElevation(12 * density);

    TextView crab = new TextView(context);
    crab.setText("🦀");
    crab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
    view.addView(crab);

    TextView text = new TextView(context);
    text.setText("  یه پیامک بانکی رسید! بابت چی بود؟");
    text.setTextColor(Color.WHITE);
    text.setTypeface(Typeface.DEFAULT_BOLD);
    text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    view.addView(text);

    // TYPE_APPLICATION_OVERLAY is required for overlays from Android O onward; older releases use
    // TYPE_PHONE.
    int overlayType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
      : WindowManager.LayoutParams.TYPE_PHONE;
    // The overlay takes neither focus nor touches.
    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, overlayType,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
      PixelFormat.TRANSLUCENT);
    params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    params.y = Math.round(36 * density);
    try {
      windowManager.addView(view, params);
      bubble = view;
      // The bubble starts transparent, 40dp higher and at 85% scale. It animates into place over
      // 260 ms, and the main handler removes it 2600 ms later.
      view.setAlpha(0f);
      view.setTranslationY(-40 * density);
      view.setScaleX(0.85f);
      view.setScaleY(0.85f);
      view.animate().alpha(1f).translationY(0f).scaleX(1f).scaleY(1f).setDuration(260).start();
      main.postDelayed(() -> hideBubble(context), 2600);
    } catch (RuntimeException error) {
      // Overlay refused: go on without the bubble.
      bubble = null;
    }
  }

  static void hideBubble(Context context) {
    View view = bubble;
    // Clearing the field before removal makes a repeated call return early. Removal errors are
    // swallowed.
    bubble = null;
    if (view == null) return;
    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    if (windowManager == null) return;
    try { windowManager.removeView(view); } catch (RuntimeException ignored) {}
  }

  /* --- the notification fallback --- */

  private static void channels(Context context) {
    // Channels exist only from Android O. Creating an existing channel again updates its name and
    // description and keeps the user's settings.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    manager.deleteNotificationChannel("bank-sms-ask"); // retired channel
    NotificationChannel channel = new NotificationChannel(CHANNEL, "پیامک\u200cهای بانکی",
      NotificationManager.IMPORTANCE_DEFAULT);
    channel.setDescription("یادآوری ثبت برداشت\u200cهای تازه؛ موقع رانندگی، تماس یا «مزاحم نشوید» بی\u200cصداست.");
    manager.createNotificationChannel(channel);
    NotificationChannel quiet = new NotificationChannel(CHANNEL_QUIET, "پیامک\u200cهای بانکی (بی\u200cصدا)",
      NotificationManager.IMPORTANCE_LOW);
    quiet.setDescription("بدون صدا و بدون پریدن روی صفحه");
    manager.createNotificationChannel(quiet);
  }

  /** sound = true when the notification may make noise */
  static void notifyQuestion(Context context, boolean sound, String reason) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
      && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
    channels(context);
    // With request code 0 and FLAG_UPDATE_CURRENT, the one PendingIntent is reused and its reason
    // extra is overwritten with the latest one.
    PendingIntent content = PendingIntent.getActivity(context, 0, launchIntent(context, reason),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    boolean snooze = "snooze".equals(reason);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
        sound ? CHANNEL : CHANNEL_QUIET)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle(snooze ? "قرارمون یادته؟ 🦀" : "پیامک بانکی تازه 🦀")
      .setContentText(snooze ? "هنوز نگفتی بابت چی بود؛ یه لمس کافیه." : "بابت چی بود؟ با یک لمس در براچی ثبتش کن.")
      .setAutoCancel(true).setContentIntent(content).setCategory(NotificationCompat.CATEGORY_REMINDER)
      .setOnlyAlertOnce(true);
    // Silence is decided per notification as well as per channel.
    if (!sound) builder.setSilent(true).setPriority(NotificationCompat.PRIORITY_LOW);
    // setOnlyAlertOnce keeps a replacement posted under the same id from alerting again while the
    // earlier notification is still showing.
    try { NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build()); }
    catch (SecurityException ignored) {}
  }

  static void clearNotification(Context context) {
    NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
  }

  static boolean canUseFullScreenIntent(Context context) {
    // Before Android 14 this is reported as allowed; from 14 on, the NotificationManager decides.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    return manager != null && manager.canUseFullScreenIntent();
  }

  /* --- delayed snooze alarm --- */

  static boolean canScheduleExact(Context context) {
    // Before Android 12, exact alarms need no permission.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
    AlarmManager manager = context.getSystemService(AlarmManager.class);
    return manager != null && manager.canScheduleExactAlarms();
  }

  private static PendingIntent alarmIntent(Context context) {
    // The same request code, component and action give a matching PendingIntent, so schedule
    // replaces any earlier alarm and cancel finds it.
    return PendingIntent.getBroadcast(context, ALARM_ID,
      new Intent(context, SmsPopupAlarm.class).setAction(ACTION),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /** at = wall-clock time in milliseconds */
  static void schedule(Context context, long at) {
    AlarmManager manager = context.getSystemService(AlarmManager.class);
    if (manager == null) return;
    // The time is stored before arming so that consumeDueAlarm can compare against it when the
    // broadcast arrives.
    prefs(context).edit().putLong("alarmAt", at).apply();
    PendingIntent intent = alarmIntent(context);
    // Without exact-alarm permission, an inexact alarm is set, which may fire some time after at.
    if (canScheduleExact(context)) manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent);
    else manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent);
  }

  static void cancel(Context context) {
    // Removing alarmAt also makes consumeDueAlarm reject a broadcast that is already on its way.
    prefs(context).edit().remove("alarmAt").apply();
    AlarmManager manager = context.getSystemService(AlarmManager.class);
    if (manager != null) manager.cancel(alarmIntent(context));
  }

  /** true exactly once when an alarm that was armed has come due */
  static boolean consumeDueAlarm(Context context) {
    long at = prefs(context).getLong("alarmAt", 0);
    // Example: with alarmAt = 1000, a check at time 999 returns false. A check at 1000 removes the
    // key and returns true, and any later check reads 0 and returns false, so an early or repeated
    // broadcast does not ask twice.
    if (at <= 0 || System.currentTimeMillis() < at) return false;
    prefs(context).edit().remove("alarmAt").apply();
    return true;
  }
}
