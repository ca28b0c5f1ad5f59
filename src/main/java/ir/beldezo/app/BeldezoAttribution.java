package ir.beldezo.app;

import android.app.Application;
import android.content.Context;

import io.adtrace.sdk.AdTrace;
import io.adtrace.sdk.AdTraceConfig;
import io.adtrace.sdk.LogLevel;

final class BeldezoAttribution {
  static final String APP_TOKEN = BuildConfig.BELDEZO_ADTRACE_TOKEN;

  private static boolean started;

  private BeldezoAttribution() {}

  /**
   * An empty token turns start, track and forget into no-ops.
   */
  static boolean enabled() {
    return !APP_TOKEN.isEmpty();
  }

  /* Initializes the tracker once; later calls return without doing anything. */
  static synchronized void start(Context context) {
    if (started || !enabled()) return;
    // The flag is set before the attempt, so a start that throws is never retried.
    started = true;
    try {
      Application app = (Application) context.getApplicationContext();
      AdTraceConfig config = new AdTraceConfig(app, APP_TOKEN, "production", true);
      config.setLogLevel(LogLevel.SUPRESS);
      config.setSendInBackground(true);
      AdTrace.onCreate(config);
    } catch (Throwable t) {
      /* A broken tracker must never take the app down with it. */
    }
  }
}
