/* Stand-in for the updater's auto-update states; see BazaarUpdater. */
package com.farsitel.bazaar.updater;

public enum AutoUpdateState {
  ENABLED,
  DISABLED
}
