/*
 * Test helpers shared by the app's tests: the Application, a synthetic SMS-DELIVER broadcast,
 * unwrapping a plugin call's data, the next started activity and SmsPopup's question notification.
 */
package ir.beldezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** What a phone does around the app: SMS broadcasts from real PDUs, and the notifications it shows. */
final class Phone {
  static final String BANK = "98700717";
  static final String DEBIT = "بانک ملت\nبرداشت: 1,250,000\nمانده: 8,400,000";

  private Phone() {}

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /** An SMS-DELIVER PDU in UCS-2 from an even-length number, sent 2026-12-17 12:00 UTC. */
  static void smsArrives(String from, String body) {
    ByteArrayOutputStream pdu = new ByteArrayOutputStream();
    pdu.write(0);
    pdu.write(0x04);
    // The address length counts digits, not bytes.
    pdu.write(from.length());
    pdu.write(0x81);
    // Packs two digits per byte with the first digit in the low nibble, so "98" becomes 0x89; an
    // odd-length number would read past its end.
    for (int i = 0; i < from.length(); i += 2) pdu.write((from.charAt(i + 1) - '0') << 4 | (from.charAt(i) - '0'));
    pdu.writeBytes(new byte[] {0, 8, 0x62, 0x21, 0x71, 0x21, 0, 0, 0});
    byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
    pdu.write(text.length);
    pdu.writeBytes(text);
    app().sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
        .putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp"));
    // Idling the main looper runs the SMS receivers before this method returns, so callers can
    // assert at once.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static JSONObject data(String pluginId, String methodName, String options) throws Exception {
    return Host.call(pluginId, methodName, options).getJSONObject("data");
  }

  static Intent started() {
    return shadowOf(app()).getNextStartedActivity();
  }

  /** The question SmsPopup posted, or null. */
  static Notification question() {
    return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(4101);
  }
}
