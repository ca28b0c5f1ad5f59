/*
 * Checks the session slot through the plugin bridge: a set without a value is refused, a set value
 * is readable from native code through BeldezoVaultPlugin.read, and after remove that read gives
 * null.
 */
package ir.beldezo.app;

import static ir.beldezo.app.Host.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeldezoVaultPluginTest {
  @Test
  public void keepsTheSessionTokenForNativeCode() throws Exception {
    MainActivity app = start();
    assertFalse(call("BeldezoVault", "set", "{key:'session'}").getBoolean("success"));
    assertTrue(call("BeldezoVault", "set", "{key:'session',value:'abc'}").getBoolean("success"));
    assertEquals("abc", BeldezoVaultPlugin.read(app, "session"));
    assertTrue(call("BeldezoVault", "remove", "{key:'session'}").getBoolean("success"));
    assertNull(BeldezoVaultPlugin.read(app, "session"));
  }
}
