/* Stand-in for the AdTrace SDK's start-up settings; see AdTrace. */
package io.adtrace.sdk;

import android.app.Application;

public final class AdTraceConfig {
  public final Application application;
  public final String appToken;
  public final String environment;
  public final boolean allowSuppressLogLevel;
  public LogLevel logLevel;
  public boolean sendInBackground;

  public AdTraceConfig(Application application, String appToken, String environment, boolean allowSuppressLogLevel) {
    this.application = application;
    this.appToken = appToken;
    this.environment = environment;
    this.allowSuppressLogLevel = allowSuppressLogLevel;
  }

  public void setLogLevel(LogLevel logLevel) {
    this.logLevel = logLevel;
  }

  public void setSendInBackground(boolean sendInBackground) {
    this.sendInBackground = sendInBackground;
  }
}
