/*
 * Checks the BeldezoApp and BeldezoAttribution plugins through the bridge: install info, sharing
 * text and a card image, store rating, the app settings screen and attribution. Each test starts
 * MainActivity through Host, shapes the package manager or the resolvable activities with
 * Robolectric's shadows, and then posts calls. It checks the reply and, where a screen opens, the
 * intent the activity started.
 */
package ir.beldezo.app;

import static ir.beldezo.app.Host.*;
import static ir.beldezo.app.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;

import io.adtrace.sdk.AdTrace;
import io.adtrace.sdk.AdTraceConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeldezoAppPluginTest {
  /**
   * Gives the message of a rejected call. A resolved reply has no error object, so getJSONObject
   * throws and the test fails there.
   */
  private static String error(String pluginId, String methodName, String options) throws Exception {
    return call(pluginId, methodName, options).getJSONObject("error").getString("message");
  }

  @Test
  public void infoReportsTheOtherFlavorAndKnownInstallSources() throws Exception {
    start();
    // With neither the other flavor nor any install source recorded, info reports the other flavor
    // not installed and has no installer key.
    JSONObject alone = data("BeldezoApp", "info", "{}");
    assertFalse(alone.getJSONObject("other").getBoolean("installed"));
    assertFalse(alone.has("installer"));
    PackageInfo play = new PackageInfo();
    play.packageName = BeldezoAppPlugin.PLAY;
    play.setLongVersionCode(57);
    shadowOf(app().getPackageManager()).installPackage(play);
    // Records the SMS flavor as initiated by the browser and installed by the store, which info
    // reports as initiator and installer.
    shadowOf(app().getPackageManager()).setInstallSourceInfo(BeldezoAppPlugin.SMS, "com.android.chrome", "com.farsitel.bazaar");
    JSONObject info = data("BeldezoApp", "info", "{}");
    assertEquals(57, info.getJSONObject("other").getLong("versionCode"));
    assertEquals("com.farsitel.bazaar", info.getString("installer"));
    assertEquals("com.android.chrome", info.getString("initiator"));
  }

  @Test
  public void shareRefusesEmptyOrLongTextAndOpensTheChooser() throws Exception {
    start();
    // An empty text and one of 2001 characters are both rejected with the same message.
    assertEquals("invalid text", error("BeldezoApp", "share", "{text:''}"));
    assertEquals("invalid text", error("BeldezoApp", "share", "{text:'" + "x".repeat(2001) + "'}"));
    assertTrue(call("BeldezoApp", "share", "{text:'hello',title:'Beldezo'}").getBoolean("success"));
    // The chooser carries the SEND intent in EXTRA_INTENT, and the shared text is read from there.
    Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void shareImageSharesOnlyAPngThroughTheFileProvider() throws Exception {
    MainActivity app = start();
    String text = Base64.encodeToString("not a png image".getBytes(), Base64.NO_WRAP);
    // Valid Base64 that does not decode to a PNG is refused.
    assertEquals("invalid image", error("BeldezoApp", "shareImage", "{data:'" + text + "'}"));
    // Nine bytes beginning with the PNG signature are enough to be accepted. The same bytes are
    // then expected in the cache file.
    byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0};
    assertTrue(call("BeldezoApp", "shareImage", "{data:'" + Base64.encodeToString(png, Base64.NO_WRAP) + "'}").getBoolean("success"));
    Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
    Uri card = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("content://ir.beldezo.app.sms.fileprovider/shared/beldezo-card.png", card.toString());
    // The chooser's SEND intent grants read access to the file provider URI, so the receiving app
    // can open the card.
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    assertArrayEquals(png, Files.readAllBytes(new File(app.getCacheDir(), "shared/beldezo-card.png").toPath()));
  }

  @Test
  public void rateTriesTheStoresRatingThenDetailsThenTheWeb() throws Exception {
    start();
    // Makes starting an intent fail when no activity resolves it, so with nothing set up
    // rateInStore rejects with store unavailable.
    shadowOf(app()).checkActivities(true);
    assertEquals("store unavailable", error("BeldezoApp", "rateInStore", "{}"));
    Uri page = Uri.parse("bazaar://details?id=" + BeldezoAppPlugin.SMS);
    Intent[] screens = {
      new Intent(Intent.ACTION_VIEW, Uri.parse("https://cafebazaar.ir/app/" + BeldezoAppPlugin.SMS)),
      new Intent(Intent.ACTION_VIEW, page).setPackage("com.farsitel.bazaar"),
      new Intent(Intent.ACTION_EDIT, page).setPackage("com.farsitel.bazaar")
    };
    String[] opened = {"web", "details", "rate"};
    // Each pass adds a handler for one more screen, and the reply names the most specific one
    // present: web first, then details, then rate.
    for (int i = 0; i < screens.length; i++) {
      ResolveInfo screen = new ResolveInfo();
      screen.activityInfo = new ActivityInfo();
      screen.activityInfo.packageName = "screen" + i;
      screen.activityInfo.name = "Screen";
      shadowOf(app().getPackageManager()).addResolveInfoForIntent(screens[i], screen);
      assertEquals(opened[i], data("BeldezoApp", "rateInStore", "{}").getString("opened"));
    }
  }

  @Test
  public void appSettingsOpenOnlyForEitherFlavor() throws Exception {
    start();
    // Only packages of the app's own flavors are accepted; any other is rejected.
    assertEquals("unknown package", error("BeldezoApp", "openAppSettings", "{package:'com.example'}"));
    assertTrue(call("BeldezoApp", "openAppSettings", "{package:'ir.beldezo.app'}").getBoolean("success"));
    Intent settings = started();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    // The details screen is aimed at the package through a package: URI.
    assertEquals("package:ir.beldezo.app", settings.getDataString());
  }

  @Test
  public void attributionStartsOnceAtLaunchTracksKnownEventsAndForgets() throws Exception {
    start();
    AdTraceConfig config = AdTrace.config();
    assertEquals("ADTRACE_APP_TOKEN", config.appToken);
    start();
    // A second start gives back the same config object, so attribution is set up only once.
    assertSame(config, AdTrace.config());
    // Only known event names are tracked, and login maps to its event token.
    assertEquals("unknown event", error("BeldezoAttribution", "track", "{event:'bogus'}"));
    assertTrue(call("BeldezoAttribution", "track", "{event:'login'}").getBoolean("success"));
    assertTrue(AdTrace.tracked().contains("EVENT_TOKEN_LOGIN"));
    assertTrue(call("BeldezoAttribution", "forget", "{}").getBoolean("success"));
    assertTrue(AdTrace.forgotten());
    // Pairs with an empty key, an empty value or no equals sign are dropped, so only a=1 remains.
    assertEquals(Collections.singletonMap("a", "1"), BeldezoAttributionPlugin.parse("a=1,=2,b=,c"));
  }
}
