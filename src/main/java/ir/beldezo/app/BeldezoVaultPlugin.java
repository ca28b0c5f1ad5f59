package ir.beldezo.app;

import android.content.Context;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Keeps values the web layer hands over, such as the session token, where native code can read them. */
@CapacitorPlugin(name = "BeldezoVault")
public class BeldezoVaultPlugin extends Plugin {
  private static final String PREFS = "beldezo_vault";

  /** The stored value, or null when none is stored. */
  static String read(Context context, String key) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null);
  }

  @PluginMethod
  public void set(PluginCall call) {
    String key = call.getString("key");
    String value = call.getString("value");
    if (key == null || value == null) {
      call.reject("key and value are required");
      return;
    }
    // commit() finishes writing before the call resolves.
    getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    call.resolve();
  }

  @PluginMethod
  public void remove(PluginCall call) {
    String key = call.getString("key");
    if (key == null) {
      call.reject("key is required");
      return;
    }
    getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(key).commit();
    call.resolve();
  }
}
