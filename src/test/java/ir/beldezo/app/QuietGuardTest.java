/*
 * Tests where an incoming bank debit SMS lands while the app is in the background. Permissions and
 * overlays are granted first. In force mode the SMS should start MainActivity with SmsPopup.EXTRA
 * set to "sms" and post no question. During a call, under priority-only do-not-disturb or in car
 * mode, it should start nothing and post the question on the quiet channel. In notify mode the
 * question goes to the "bank-sms" channel.
 */
package ir.beldezo.app;

import static ir.beldezo.app.Host.*;
import static ir.beldezo.app.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class QuietGuardTest {
  @Before
  public void grant() {
    shadowOf(app()).grantPermissions("android.permission.POST_NOTIFICATIONS");
    ShadowSettings.setCanDrawOverlays(true);
  }

  private void inBackground(String config) throws Exception {
    start();
    call("BankSms", "setPopupConfig", config);
    // Pausing and stopping the activity puts the app in the background before the SMS arrives.
    controller.pause().stop();
  }

  @Test
  public void forceModeOpensTheAppOverTheCurrentOne() throws Exception {
    inBackground("{mode:'force'}");
    smsArrives(BANK, DEBIT);
    Intent opened = shadowOf(app()).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    assertEquals("sms", opened.getStringExtra(SmsPopup.EXTRA));
    assertNull(question());
  }

  @Test
  public void callDoNotDisturbAndCarModeGiveASilentNotification() throws Exception {
    inBackground("{mode:'force'}");
    AudioManager audio = app().getSystemService(AudioManager.class);
    NotificationManager notifications = app().getSystemService(NotificationManager.class);
    UiModeManager uiMode = app().getSystemService(UiModeManager.class);
    Runnable[] quiet = {
      () -> audio.setMode(AudioManager.MODE_IN_CALL),
      () -> notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY),
      () -> uiMode.enableCarMode(0)
    };
    Runnable[] back = {
      () -> audio.setMode(AudioManager.MODE_NORMAL),
      () -> notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL),
      () -> uiMode.disableCarMode(0)
    };
    for (int i = 0; i < quiet.length; i++) {
      quiet[i].run();
      // Clearing notifications makes question() return this round's notification, not one left
      // over from an earlier round.
      notifications.cancelAll();
      smsArrives(BANK, DEBIT);
      // getNextStartedActivity also consumes what it returns, so each round starts from an empty
      // queue.
      assertNull(shadowOf(app()).getNextStartedActivity());
      assertEquals("bank-sms-quiet", question().getChannelId());
      // Each quiet condition is undone before the next round, so every round tests exactly one
      // reason for quiet.
      back[i].run();
    }
  }

  @Test
  public void notificationSoundsWhenNothingAsksForQuiet() throws Exception {
    inBackground("{mode:'notify'}");
    smsArrives(BANK, DEBIT);
    assertEquals("bank-sms", question().getChannelId());
  }
}
