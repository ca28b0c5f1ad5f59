/*
 * Wires this flavor's extras into the bridge activity: it starts attribution, registers three
 * plugins and routes store rating to BazaarStore.
 */
package ir.beldezo.app;

import android.content.Context;

import com.getcapacitor.BridgeActivity;

final class FlavorPlugins {
  private FlavorPlugins() {}

  static void register(BridgeActivity activity) {
    // The attribution plugin's load calls start again, and start's guard makes that second call do
    // nothing.
    BeldezoAttribution.start(activity);
    activity.registerPlugin(BankSmsPlugin.class);
    activity.registerPlugin(BeldezoAttributionPlugin.class);
    activity.registerPlugin(BeldezoBazaarPlugin.class);
  }

  static String rateInStore(Context context) {
    return BazaarStore.rate(context);
  }
}
