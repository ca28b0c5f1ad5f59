package ir.beldezo.app;

import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;

/** Tells whether a bank-SMS question may interrupt the user or make a sound right now. */
final class QuietGuard {
  private QuietGuard() {}

  /** false while driving, during a call or under Do Not Disturb */
  static boolean canInterrupt(Context context) {
    UiModeManager uiMode = context.getSystemService(UiModeManager.class);
    if (uiMode != null && uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR) return false;
    // Any audio mode other than normal is a call ringing, under way or being screened.
    AudioManager audio = context.getSystemService(AudioManager.class);
    if (audio != null && audio.getMode() > AudioManager.MODE_NORMAL) return false;
    // Do Not Disturb shows as any filter stricter than "all"; an unknown filter lets it through.
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    return manager == null || manager.getCurrentInterruptionFilter() <= NotificationManager.INTERRUPTION_FILTER_ALL;
  }

  /** The same quiet times that keep the app from interrupting also keep the reminder silent. */
  static boolean canMakeSound(Context context) {
    return canInterrupt(context);
  }
}
