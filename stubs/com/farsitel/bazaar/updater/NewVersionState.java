/* Stand-in for the updater's new-version states; see BazaarUpdater. */
package com.farsitel.bazaar.updater;

public enum NewVersionState {
  NEW_VERSION_DOWNLOADED,
  NEW_VERSION_AVAILABLE,
  NO_NEW_VERSION
}
