/*
 * Lets the web layer switch a periodic WorkManager poll of NotifyWorker on or off, and keeps that
 * choice and the API base in the "beldezo_notify" preferences. The same preferences hold the ids
 * of items already notified, which display reads and extends so that each item is posted once. A
 * tapped notification reopens MainActivity with the item's link as an extra. load covers a cold
 * start and handleOnNewIntent covers a running activity, and both hand the intent to takeLink,
 * which reports the link to the page as a "notificationOpened" event.
 */
package ir.beldezo.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** Turns the unread-notification poll on and off, shows what NotifyWorker finds, and reports taps. */
@CapacitorPlugin(name = "BeldezoNotify")
public class BeldezoNotifyPlugin extends Plugin {
  private static final String PREFS = "beldezo_notify";
  private static final String EXTRA = "beldezoLink";
  private static final String WORK = "beldezo-notify";
  private static final String CHANNEL = "beldezo-notify";

  @Override
  public void load() {
    // During load the activity can be absent; when present, its launch intent is where a
    // cold-start tap leaves the link.
    takeLink(getActivity() == null ? null : getActivity().getIntent());
  }

  @Override
  protected void handleOnNewIntent(Intent intent) {
    takeLink(intent);
  }

  // Removing the extra keeps the same intent from being reported a second time.
  private void takeLink(Intent intent) {
    String link = intent == null ? null : intent.getStringExtra(EXTRA);
    if (link == null) return;
    intent.removeExtra(EXTRA);
    JSObject data = new JSObject();
    data.put("link", link);
    // Retaining the event keeps it until a listener is added, so a link taken before the page
    // subscribes still reaches it.
    notifyListeners("notificationOpened", data, true);
  }

  @PluginMethod
  public void setPolling(PluginCall call) {
    // A call without "enabled" counts as turning polling off.
    boolean enabled = call.getBoolean("enabled", false);
    String apiBase = call.getString("apiBase");
    // apiBase is needed only to turn polling on; turning it off without one keeps the stored
    // value.
    if (enabled && apiBase == null) {
      call.reject("apiBase is required");
      return;
    }
    SharedPreferences.Editor editor = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("enabled", enabled);
    if (apiBase != null) editor.putString("apiBase", apiBase);
    // commit() writes synchronously, so the settings are stored before the work is queued or
    // cancelled and before the call resolves.
    editor.commit();
    WorkManager work = WorkManager.getInstance(getContext());
    if (enabled) {
      // One unique periodic poll; turning it on again keeps the one already queued.
      work.enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP,
          new PeriodicWorkRequest.Builder(NotifyWorker.class, 15, TimeUnit.MINUTES)
              .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
              .build());
    } else {
      // Cancelling by the unique name stops the one periodic poll, whatever its request id.
      work.cancelUniqueWork(WORK);
    }
    call.resolve();
  }

  /** Posts one notification for an unread item; false when it may not be posted or was shown before. */
  static boolean display(Context context, String id, String title, String body, String link) {
    // Returning here leaves the id unrecorded, so the same item can be posted on a later poll once
    // the permission is granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // The set from getStringSet must not be changed in place, so it is copied before ids are
    // added.
    Set<String> shown = new HashSet<>(prefs.getStringSet("shown", new HashSet<>()));
    if (shown.contains(id)) return false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Creating a channel that already exists leaves it in place, so running this on every post
      // is harmless.
      context.getSystemService(NotificationManager.class).createNotificationChannel(
          new NotificationChannel(CHANNEL, "اعلان\u200cها", NotificationManager.IMPORTANCE_DEFAULT));
    }
    // A request code per item keeps each notification's link apart.
    PendingIntent tap = PendingIntent.getActivity(context, id.hashCode(),
        new Intent(context, MainActivity.class).putExtra(EXTRA, link)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(title)
        .setContentText(body)
        .setAutoCancel(true)
        .setContentIntent(tap);
    try {
      // The item's id is the tag, so each item has a notification of its own.
      NotificationManagerCompat.from(context).notify(id, 0, builder.build());
    } catch (SecurityException error) {
      // As with the permission check, the id is not recorded, so the item is tried again later.
      return false;
    }
    shown.add(id);
    // The id is saved only after notify succeeds, and it stays in the set from then on.
    prefs.edit().putStringSet("shown", shown).commit();
    return true;
  }
}
