/* Stand-in for the AdTrace SDK's log levels; see AdTrace. */
package io.adtrace.sdk;

public enum LogLevel {
  SUPRESS
}
