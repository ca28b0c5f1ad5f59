package ir.beldezo.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** Starts the web view and Capacitor's bridge with every plugin of this build registered. */
public class MainActivity extends BridgeActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before the bridge is created in super.onCreate.
    registerPlugin(BeldezoAppPlugin.class);
    registerPlugin(BeldezoVaultPlugin.class);
    registerPlugin(BeldezoNotifyPlugin.class);
    FlavorPlugins.register(this);
    super.onCreate(savedInstanceState);
  }
}
