/*
 * Stand-in for the AdTrace attribution SDK, which no registry here serves. It keeps the config it
 * was started with, the event tokens tracked after a start and whether forget was asked, and sends
 * nothing anywhere.
 */
package io.adtrace.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class AdTrace {
  private static AdTraceConfig config;
  private static final List<String> tracked = new ArrayList<>();
  private static boolean forgotten;

  private AdTrace() {}

  public static synchronized void onCreate(AdTraceConfig started) {
    config = started;
  }

  /** Events before a start are dropped, as the tracker has no app token yet. */
  public static synchronized void trackEvent(AdTraceEvent event) {
    if (config != null) tracked.add(event.token);
  }

  public static synchronized void gdprForgetMe(Context context) {
    forgotten = true;
  }

  public static synchronized AdTraceConfig config() {
    return config;
  }

  public static synchronized List<String> tracked() {
    return new ArrayList<>(tracked);
  }

  public static synchronized boolean forgotten() {
    return forgotten;
  }
}
