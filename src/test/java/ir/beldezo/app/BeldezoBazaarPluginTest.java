/*
 * Checks the BeldezoBazaar plugin's update calls against Bazaar updater classes. The tests set
 * those classes' answers before each call, or silence them. fromBazaar records the store as the
 * SMS flavor's install source and can install the store app with version code 2400, all before
 * start(). Each test then posts check, update, install or autoUpdate calls and asserts the reply
 * or the store intent started.
 */
package ir.beldezo.app;

import static ir.beldezo.app.Host.*;
import static ir.beldezo.app.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.farsitel.bazaar.updater.AutoUpdateState;
import com.farsitel.bazaar.updater.BazaarAutoUpdater;
import com.farsitel.bazaar.updater.BazaarUpdater;
import com.farsitel.bazaar.updater.NewVersionState;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeldezoBazaarPluginTest {
  private static final String STORE = "com.farsitel.bazaar";

  /** Starts the app as installed through Bazaar, with the store app on the phone or not. */
  private static void fromBazaar(boolean storeInstalled) {
    // The store is recorded both as the initiator and as the installer.
    shadowOf(app().getPackageManager()).setInstallSourceInfo(BeldezoAppPlugin.SMS, STORE, STORE);
    if (storeInstalled) {
      PackageInfo store = new PackageInfo();
      store.packageName = STORE;
      store.setLongVersionCode(2400);
      shadowOf(app().getPackageManager()).installPackage(store);
    }
    start();
  }

  @Test
  public void refusedUnlessInstalledThroughBazaar() throws Exception {
    start();
    // With no Bazaar install source, check is rejected before the updater is asked.
    assertEquals("not a bazaar install", call("BeldezoBazaar", "check", "{}").getJSONObject("error").getString("message"));
  }

  @Test
  public void checkReportsTheNewVersionState() throws Exception {
    fromBazaar(true);
    BazaarUpdater.answer(NewVersionState.NEW_VERSION_AVAILABLE, 0, false);
    // A known state is reported directly, with via state, alongside the store's version code 2400
    // as bazaar.
    JSONObject checked = data("BeldezoBazaar", "check", "{}");
    assertEquals("available", checked.getString("state"));
    assertEquals("state", checked.getString("via"));
    assertEquals(2400, checked.getLong("bazaar"));
  }

  @Test
  public void unknownStateIsAnsweredByTheListedVersion() throws Exception {
    fromBazaar(true);
    // With no state, the listed version decides: 59 counts as available, with via version and
    // target 59, and 58 as none.
    BazaarUpdater.answer(null, 59, false);
    JSONObject newer = data("BeldezoBazaar", "check", "{}");
    assertEquals("available", newer.getString("state"));
    assertEquals("version", newer.getString("via"));
    assertEquals(59, newer.getLong("target"));
    BazaarUpdater.answer(null, 58, false);
    assertEquals("none", data("BeldezoBazaar", "check", "{}").getString("state"));
  }

  @Test
  public void checkIsBusyWhileOneRunsAndAnsweredByItsDeadline() throws Exception {
    fromBazaar(true);
    // Silencing stops the updater from answering, so the first check stays open.
    BazaarUpdater.silence(true);
    try {
      String first = post("BeldezoBazaar", "check", "{}");
      // A second check while the first is open is rejected as busy.
      assertEquals("busy", call("BeldezoBazaar", "check", "{}").getJSONObject("error").getString("message"));
      // Ten seconds of looper time pass the first check's deadline, which resolves it with state
      // unknown and error timeout.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
      JSONObject late = reply(first).getJSONObject("data");
      assertEquals("unknown", late.getString("state"));
      assertEquals("timeout", late.getString("error"));
    } finally {
      // Restored in finally so a failing assertion cannot leave the updater silent. The check
      // after it succeeding shows the busy mark was cleared.
      BazaarUpdater.silence(false);
    }
    BazaarUpdater.answer(NewVersionState.NO_NEW_VERSION, 0, false);
    assertEquals("none", data("BeldezoBazaar", "check", "{}").getString("state"));
  }

  @Test
  public void updateOpensTheStoreAndInstallHandsOverTheDownload() throws Exception {
    fromBazaar(true);
    // update opens the store's app. Once a download is reported, install answers opened.
    assertTrue(call("BeldezoBazaar", "update", "{}").getBoolean("success"));
    assertEquals(STORE, started().getPackage());
    BazaarUpdater.answer(NewVersionState.NEW_VERSION_DOWNLOADED, 0, true);
    assertTrue(data("BeldezoBazaar", "install", "{}").getBoolean("opened"));
  }

  @Test
  public void installAndAutoUpdateAnswerWithTheStoresError() throws Exception {
    fromBazaar(false);
    // With the store app missing, both calls resolve rather than reject, naming the store's
    // exception.
    JSONObject install = data("BeldezoBazaar", "install", "{}");
    assertFalse(install.getBoolean("opened"));
    assertEquals("BazaarNotFoundException", install.getString("error"));
    JSONObject auto = data("BeldezoBazaar", "autoUpdate", "{}");
    assertEquals("unsupported", auto.getString("state"));
    assertEquals("BazaarNotFoundException", auto.getString("error"));
  }

  @Test
  public void autoUpdateIsReadAndEnabled() throws Exception {
    fromBazaar(true);
    BazaarAutoUpdater.answer(AutoUpdateState.ENABLED);
    // The auto-update state is read from the store. Enabling it opens the store app.
    assertEquals("enabled", data("BeldezoBazaar", "autoUpdate", "{}").getString("state"));
    assertTrue(call("BeldezoBazaar", "enableAutoUpdate", "{}").getBoolean("success"));
    assertEquals(STORE, started().getPackage());
  }
}
