/*
 * Stand-in for the auto-update part of Bazaar's updater library; see BazaarUpdater. With the store
 * installed, the state is what a test's own call to answer sets, and disabled until then.
 */
package com.farsitel.bazaar.updater;

import android.content.Context;

public final class BazaarAutoUpdater {
  private static volatile AutoUpdateState state = AutoUpdateState.DISABLED;

  private BazaarAutoUpdater() {}

  public static final class AutoUpdateResult {
    private final AutoUpdateState state;
    private final Throwable error;

    AutoUpdateResult(AutoUpdateState state, Throwable error) {
      this.state = state;
      this.error = error;
    }

    public AutoUpdateState getState() {
      return state;
    }

    public Throwable getError() {
      return error;
    }
  }

  public static void answer(AutoUpdateState autoUpdateState) {
    state = autoUpdateState;
  }

  public static void getLastAutoUpdateState(Context context, BazaarUpdater.Callback<AutoUpdateResult> callback) {
    if (!BazaarUpdater.replies(context)) return;
    Throwable missing = BazaarUpdater.missing(context);
    callback.onResult(new AutoUpdateResult(missing == null ? state : null, missing));
  }

  /** Opens the store's page for this app, where auto-update is turned on. */
  public static void enableAutoUpdate(Context context) {
    BazaarUpdater.open(context);
  }
}
