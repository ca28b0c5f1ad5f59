/*
 * Stand-in for Bazaar's in-app updater library, which no registry here serves. It plays the store
 * app on the device: while com.farsitel.bazaar is not installed, every query answers with an error
 * and no state. With it installed, the new-version state, the listed version code and a
 * downloaded update are what a test's own call to answer sets, and a test's call to silence keeps
 * the store from replying at all; unset, the state is unknown, nothing is listed and nothing is
 * downloaded.
 */
package com.farsitel.bazaar.updater;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

public final class BazaarUpdater {
  static final String STORE = "com.farsitel.bazaar";

  private static volatile NewVersionState state;
  private static volatile long listedVersionCode;
  private static volatile boolean downloaded;
  private static volatile boolean silent;

  private BazaarUpdater() {}

  public interface Callback<T> {
    void onResult(T result);
  }

  /** The error every query answers with while the store app is not installed. */
  public static final class BazaarNotFoundException extends Exception {
    BazaarNotFoundException() {
      super(STORE + " is not installed");
    }
  }

  public static final class NewVersionResult {
    private final NewVersionState state;
    private final Throwable error;

    NewVersionResult(NewVersionState state, Throwable error) {
      this.state = state;
      this.error = error;
    }

    public NewVersionState getState() {
      return state;
    }

    public Throwable getError() {
      return error;
    }
  }

  /** Compares the store's listed version code with the app's own installed one. */
  public static final class LastUpdateResult {
    private final long targetVersionCode;
    private final long installedVersionCode;
    private final Throwable error;

    LastUpdateResult(long targetVersionCode, long installedVersionCode, Throwable error) {
      this.targetVersionCode = targetVersionCode;
      this.installedVersionCode = installedVersionCode;
      this.error = error;
    }

    public boolean isUpdateNeeded() {
      return targetVersionCode > installedVersionCode;
    }

    public boolean isAlreadyUpdated() {
      return targetVersionCode > 0 && targetVersionCode <= installedVersionCode;
    }

    public long getTargetVersionCode() {
      return targetVersionCode;
    }

    public Throwable getError() {
      return error;
    }
  }

  public static final class InstallResult {
    private final boolean success;
    private final Throwable error;

    InstallResult(boolean success, Throwable error) {
      this.success = success;
      this.error = error;
    }

    public boolean isSuccess() {
      return success;
    }

    public Throwable getError() {
      return error;
    }
  }

  /** What the installed store answers; listedVersionCode 0 means nothing is listed. */
  public static void answer(NewVersionState newVersionState, long listed, boolean updateDownloaded) {
    state = newVersionState;
    listedVersionCode = listed;
    downloaded = updateDownloaded;
  }

  /** A silent store takes queries and never replies. */
  public static void silence(boolean never) {
    silent = never;
  }

  static long versionCode(Context context, String packageName) {
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
      return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      return -1;
    }
  }

  /** Null when the store is installed, else the error its queries answer with. */
  static Throwable missing(Context context) {
    return versionCode(context, STORE) < 0 ? new BazaarNotFoundException() : null;
  }

  static boolean replies(Context context) {
    return !silent || missing(context) != null;
  }

  /** Opens the store's page for this app; throws where the store's screen cannot start. */
  static void open(Context context) {
    context.startActivity(
        new Intent(Intent.ACTION_VIEW, Uri.parse("bazaar://details?id=" + context.getPackageName()))
            .setPackage(STORE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
  }

  public static void getNewVersionState(Context context, Callback<NewVersionResult> callback) {
    if (!replies(context)) return;
    Throwable missing = missing(context);
    callback.onResult(new NewVersionResult(missing == null ? state : null, missing));
  }

  public static void getLastUpdateState(Context context, Callback<LastUpdateResult> callback) {
    if (!replies(context)) return;
    Throwable missing = missing(context);
    callback.onResult(new LastUpdateResult(missing == null ? listedVersionCode : 0, versionCode(context, context.getPackageName()), missing));
  }

  public static void updateApplication(Context context) {
    open(context);
  }

  /** Hands a downloaded update to the store's installer. */
  public static void installDownloadedUpdate(Context context, Callback<InstallResult> callback) {
    if (!replies(context)) return;
    Throwable missing = missing(context);
    boolean ready = missing == null && downloaded;
    if (ready) open(context);
    callback.onResult(new InstallResult(ready,
        missing != null ? missing : ready ? null : new IllegalStateException("no downloaded update")));
  }
}
