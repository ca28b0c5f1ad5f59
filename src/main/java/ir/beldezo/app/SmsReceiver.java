/*
 * Joins the parts of each received SMS and, when SmsPopupFilter marks it bank-related, builds a
 * message for BankSmsPlugin. If direct delivery fails, the message is queued, and SmsPopup is
 * consulted on whether to show a prompt.
 */
package ir.beldezo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.getcapacitor.JSObject;

public class SmsReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) return;
    SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
    if (parts == null || parts.length == 0) return;
    StringBuilder builder = new StringBuilder();
    // Multipart bodies are joined in array order before filtering, so amounts split across parts
    // are still matched.
    for (SmsMessage part : parts) builder.append(part.getDisplayMessageBody());
    String body = builder.toString();
    // Sender and timestamp come from the first part only.
    String from = parts[0].getDisplayOriginatingAddress();
    long at = parts[0].getTimestampMillis();
    if (SmsPopupFilter.bankRelated(body)) {
      JSObject message = BankSmsPlugin.message("rx-" + at + "-" + Math.abs(body.hashCode()), from, body, at);
      // When deliver returns false, the same message object goes to enqueue with the receiver's
      // context.
      if (!BankSmsPlugin.deliver(message)) {
        BankSmsPlugin.enqueue(context, message);
      }
      if (SmsPopup.worthAsking(context, from, body)) SmsPopup.ask(context, "sms");
    }
  }
}
