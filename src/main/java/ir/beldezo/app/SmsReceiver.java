package ir.beldezo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.getcapacitor.JSObject;

public class SmsReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context c, Intent i) {
    if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(i.getAction())) return;
    SmsMessage[] m = Telephony.Sms.Intents.getMessagesFromIntent(i);
    if (m == null || m.length == 0) return;
    StringBuilder b = new StringBuilder();
    // A long SMS arrives in parts, joined here in order; sender and time come from the first part.
    for (SmsMessage x : m) b.append(x.getDisplayMessageBody());
    String s = b.toString();
    String from = m[0].getDisplayOriginatingAddress();
    long at = m[0].getTimestampMillis();
    if (SmsPopupFilter.bankRelated(s)) {
      // The id comes from arrival time and text, so the same text at the same moment gets the same
      // id.
      JSObject message = BankSmsPlugin.message("rx-" + at + "-" + Math.abs(s.hashCode()), from, s, at);
      // Messages that cannot be handed over now are queued instead.
      if (!BankSmsPlugin.deliver(message)) {
        BankSmsPlugin.enqueue(c, message);
      }
      if (SmsPopup.worthAsking(c, from, s)) SmsPopup.ask(c, "sms");
    }
  }
}
