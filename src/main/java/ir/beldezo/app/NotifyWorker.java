/*
 * Runs as a WorkManager job that fetches the user's notifications from the server and passes
 * unread ones to BeldezoNotifyPlugin.display. It reads the opt-in flag and API base from the
 * "beldezo_notify" preferences and the session token from BeldezoVaultPlugin. When any of these is
 * missing, the run finishes as a success without a request. A non-200 status or any exception asks
 * WorkManager to retry, while 401 and 426 end the run as a success.
 */
package ir.beldezo.app;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** Background poll for unread notifications; shows at most five of them. */
public class NotifyWorker extends Worker {
  public NotifyWorker(@NonNull Context context, @NonNull WorkerParameters params) {
    super(context, params);
  }

  @NonNull @Override public Result doWork() {
    Context context = getApplicationContext();
    SharedPreferences prefs = context.getSharedPreferences("beldezo_notify", Context.MODE_PRIVATE);
    String apiBase = prefs.getString("apiBase", null);
    String token = BeldezoVaultPlugin.read(context, "session");
    // A token that is not exactly 64 lowercase hex characters is treated like no token, so the run
    // succeeds without contacting the server.
    if (!prefs.getBoolean("enabled", false) || apiBase == null || token == null
      || !token.matches("^[0-9a-f]{64}$")) return Result.success();

    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(apiBase + "/notifications").openConnection();
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      connection.setRequestProperty("Authorization", "Bearer " + token);
      connection.setRequestProperty("X-Beldezo-Client", "native");
      // The same suffix rule as BeldezoAppPlugin's flavor: this build's id ends in ".sms".
      connection.setRequestProperty("X-Beldezo-Platform", BuildConfig.APPLICATION_ID.endsWith(".sms") ? "android-sms" : "android-play");
      connection.setRequestProperty("X-Beldezo-Build", String.valueOf(BuildConfig.VERSION_CODE));
      connection.setRequestProperty("X-Beldezo-Version", BuildConfig.VERSION_NAME);
      // 401 and 426 end the run without a retry.
      if (connection.getResponseCode() == 401 || connection.getResponseCode() == 426) return Result.success();
      // Any other non-200 status, such as 500, returns retry, so WorkManager runs the job again
      // under its backoff policy.
      if (connection.getResponseCode() != 200) return Result.retry();

      InputStream stream = connection.getInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int read; (read = stream.read(buffer)) > 0;) out.write(buffer, 0, read);
      // The body must be an object with an "items" array. Bad JSON or a missing key throws into
      // the catch and becomes a retry.
      JSONArray items = new JSONObject(out.toString(StandardCharsets.UTF_8.name())).getJSONArray("items");
      int shown = 0;
      // Walking from the last index down favours the end of the array. With 8 items, indexes 7, 6,
      // 5 and so on are tried until five have shown. optBoolean defaults to true, so an item with
      // no "read" key counts as read and is skipped.
      for (int i = items.length() - 1; i >= 0 && shown < 5; i -= 1) {
        JSONObject item = items.getJSONObject(i);
        // The count rises only when display returns true. A missing "id" throws, which turns the
        // whole run into a retry.
        if (!item.optBoolean("read", true) && BeldezoNotifyPlugin.display(context, item.getString("id"),
          item.optString("title", "براچی"), item.optString("body", ""),
          item.isNull("link") ? "#/inbox" : item.optString("link", "#/inbox"))) shown += 1;
      }
      return Result.success();
    } catch (Exception error) {
      return Result.retry();
    } finally {
      if (connection != null) connection.disconnect();
    }
  }
}
