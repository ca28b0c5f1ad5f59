/*
 * Lets the web layer report named events to the AdTrace SDK and ask it to forget the user. Event
 * names map to tokens through a spec parsed once when the class loads. load starts the tracker so
 * that later calls find it running. Both methods resolve whether the tracker is disabled or
 * throws, and only an unmapped event is rejected.
 */
package ir.beldezo.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import io.adtrace.sdk.AdTrace;
import io.adtrace.sdk.AdTraceEvent;

import java.util.HashMap;
import java.util.Map;

@CapacitorPlugin(name = "BeldezoAttribution")
public class BeldezoAttributionPlugin extends Plugin {
  /* Event name to tracker token. An event missing from the map is refused. */
  private static final Map<String, String> TOKENS = parse(BuildConfig.BELDEZO_ADTRACE_EVENTS);

  static Map<String, String> parse(String spec) {
    Map<String, String> out = new HashMap<>();
    for (String pair : spec.split(",")) {
      int eq = pair.indexOf('=');
      // For example, "a=x,b=y" gives {a:x, b:y}. Pairs with no '=', a leading '=' or a trailing
      // '=' are skipped, and for a repeated name the later pair wins.
      if (eq > 0 && eq < pair.length() - 1) out.put(pair.substring(0, eq), pair.substring(eq + 1));
    }
    return out;
  }

  @Override
  public void load() {
    BeldezoAttribution.start(getContext());
  }

  @PluginMethod
  public void track(PluginCall call) {
    // The "" default can never match, because parse keeps no empty names.
    String token = TOKENS.get(call.getString("event", ""));
    if (token == null) {
      call.reject("unknown event");
      return;
    }
    // With no tracker token, a known event still resolves but sends nothing.
    if (BeldezoAttribution.enabled()) {
      try {
        AdTrace.trackEvent(new AdTraceEvent(token));
      } catch (Throwable t) {
        /* Silence is a legitimate outcome of this method; rejection is not. */
      }
    }
    call.resolve();
  }

  @PluginMethod
  public void forget(PluginCall call) {
    if (BeldezoAttribution.enabled()) {
      try {
        AdTrace.gdprForgetMe(getContext());
      } catch (Throwable t) {
      }
    }
    call.resolve();
  }
}
