/* Stand-in for the AdTrace SDK's event; see AdTrace. */
package io.adtrace.sdk;

public final class AdTraceEvent {
  final String token;

  public AdTraceEvent(String token) {
    this.token = token;
  }
}
