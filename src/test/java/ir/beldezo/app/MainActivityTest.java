/*
 * Starts MainActivity and checks that the bridge finds each of the six plugins by name and that
 * BeldezoApp.info reports the "sms" flavor.
 */
package ir.beldezo.app;

import static ir.beldezo.app.Host.*;
import static org.junit.Assert.*;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void opensWithEveryPluginRegistered() throws Exception {
    Bridge bridge = start().getBridge();
    for (String name : new String[] {"BankSms", "BeldezoApp", "BeldezoAttribution", "BeldezoBazaar", "BeldezoVault", "BeldezoNotify"}) {
      assertNotNull(name, bridge.getPlugin(name));
    }
    assertEquals("sms", call("BeldezoApp", "info", "{}").getJSONObject("data").getString("flavor"));
  }
}
