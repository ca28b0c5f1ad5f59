package ir.beldezo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Snooze alarm: asks again once the stored time has come. */
public class SmsPopupAlarm extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    // Ignores other actions and alarms that are cancelled or not yet due. Consuming clears the
    // time, so each alarm asks at most once.
    if (!SmsPopup.ACTION.equals(intent.getAction()) || !SmsPopup.consumeDueAlarm(context)) return;
    SmsPopup.ask(context, "snooze");
  }
}
