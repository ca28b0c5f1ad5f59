/*
 * Bridges the Bazaar updater SDK to the web layer: checking for a new version, opening the update
 * page, installing a downloaded update, and reading or enabling auto-update. Every method first
 * passes refused and then posts its SDK work to the main looper. Methods that wait for an SDK
 * callback go through answer, which pairs a BazaarUpdate.Once with a main-thread deadline, so the
 * call resolves once with either the SDK result or a fallback. check is also serialized by the
 * checking flag, which that answer's cleanup clears.
 */
package ir.beldezo.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.farsitel.bazaar.updater.BazaarAutoUpdater;
import com.farsitel.bazaar.updater.BazaarUpdater;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "BeldezoBazaar")
public class BeldezoBazaarPlugin extends Plugin {
  /* Deadlines after which each call answers with its fallback. */
  private static final long CHECK_MS = 10000;
  private static final long INSTALL_MS = 20000;
  private static final long AUTO_MS = 6000;

  /**
   * Deadlines, their cancellation and every SDK call run on this single main-thread handler.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Set while a check is outstanding and cleared only by answer's cleanup, so a check whose
   * callback never comes still frees the flag after CHECK_MS.
   */
  private final AtomicBoolean checking = new AtomicBoolean();

  /* Rejects the call unless this copy came through Bazaar. */
  private boolean refused(PluginCall call) {
    // The install source is read again on every call and not cached.
    String[] src = BeldezoAppPlugin.installSource(getContext());
    // This build's channel is "site", so only the installer or the initiator can let the call
    // through.
    if (BazaarUpdate.fromBazaar(BuildConfig.BELDEZO_CHANNEL, src[0], src[1])) return false;
    call.reject("not a bazaar install");
    return true;
  }

  /* Answers exactly once, whichever of the reply and the deadline gets there first; the timer and the extra cleanup run with that answer. */
  private BazaarUpdate.Once<JSObject> answer(PluginCall call, long ms, JSObject fallback, Runnable also) {
    // The one-slot array lets the sink lambda refer to the timer runnable, which is created after
    // it.
    final Runnable[] timer = new Runnable[1];
    BazaarUpdate.Once<JSObject> once =
        new BazaarUpdate.Once<>(
            reached -> {
              // Removing the timer keeps the fallback from firing later; when the timer itself
              // won, Once has already blocked any later reply.
              main.removeCallbacks(timer[0]);
              if (also != null) also.run();
              call.resolve(reached);
            });
    timer[0] = () -> once.give(fallback);
    main.postDelayed(timer[0], ms);
    return once;
  }

  /* Version code of the installed Bazaar, or -1 when it is missing. */
  private static long bazaarVersion(Context context) {
    try {
      // Uses int flags 0 on every API level; a missing package throws and becomes -1.
      PackageInfo info = context.getPackageManager().getPackageInfo(BazaarUpdate.BAZAAR, 0);
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    } catch (Exception e) {
      return -1;
    }
  }

  private static JSObject checked(String state, String via, String error, long bazaar, long target) {
    JSObject result = new JSObject();
    result.put("state", state);
    if (via != null) result.put("via", via);
    if (error != null) result.put("error", error);
    // For example, a missing Bazaar (-1) leaves out "bazaar", and a target of 0 leaves out
    // "target".
    if (bazaar >= 0) result.put("bazaar", bazaar);
    if (target > 0) result.put("target", target);
    return result;
  }

  private static JSObject opened(boolean ok, String error) {
    JSObject result = new JSObject();
    result.put("opened", ok);
    if (error != null) result.put("error", error);
    return result;
  }

  private static JSObject autoState(String state, String error) {
    JSObject result = new JSObject();
    result.put("state", state);
    if (error != null) result.put("error", error);
    return result;
  }

  /* The store's dialogs prefer the activity; the plugin context is used when there is none. */
  private Context screen() {
    AppCompatActivity activity = getActivity();
    return activity != null ? activity : getContext();
  }

  @PluginMethod
  public void check(PluginCall call) {
    // refused runs before the busy test, so a refused call never sets the flag.
    if (refused(call)) return;
    if (!checking.compareAndSet(false, true)) {
      call.reject("busy");
      return;
    }
    Context context = getContext().getApplicationContext();
    // Read once before the SDK call and carried in every result, including the timeout fallback.
    long bazaar = bazaarVersion(context);
    BazaarUpdate.Once<JSObject> once =
        answer(call, CHECK_MS, checked("unknown", null, "timeout", bazaar, 0), () -> checking.set(false));
    /* The new-version state first; the listed version only when the state says nothing. */
    main.post(
        () -> {
          try {
            // For example, NEW_VERSION_AVAILABLE with Bazaar version 1200 gives
            // {state:"available", via:"state", bazaar:1200}. An unknown state with no Bazaar
            // installed is answered at once with the error name, and otherwise falls through to
            // listedVersion.
            BazaarUpdater.getNewVersionState(
                context,
                res -> {
                  String state = BazaarUpdate.state(res.getState());
                  if (!"unknown".equals(state)) {
                    once.give(checked(state, "state", null, bazaar, 0));
                    return;
                  }
                  String reason = BazaarUpdate.error(res.getError());
                  if (bazaar < 0) {
                    once.give(checked("unknown", null, reason, bazaar, 0));
                    return;
                  }
                  listedVersion(context, once, bazaar, reason);
                });
          } catch (RuntimeException sdk) {
            once.give(checked("unknown", null, BazaarUpdate.error(sdk), bazaar, 0));
          }
        });
  }

  private void listedVersion(Context context, BazaarUpdate.Once<JSObject> once, long bazaar, String reason) {
    // Skips the second query when the deadline has already answered.
    if (once.answered()) return;
    try {
      BazaarUpdater.getLastUpdateState(
          context,
          ver -> {
            // For example, a target code of 60 gives {state:"available", via:"version",
            // target:60}.
            if (ver.isUpdateNeeded()) {
              once.give(checked("available", "version", null, bazaar, ver.getTargetVersionCode()));
              return;
            }
            if (ver.isAlreadyUpdated()) {
              once.give(checked("none", "version", null, bazaar, 0));
              return;
            }
            once.give(
                checked(
                    "unknown",
                    null,
                    reason == null ? BazaarUpdate.error(ver.getError()) : reason,
                    bazaar,
                    0));
          });
    } catch (RuntimeException sdk) {
      once.give(checked("unknown", null, reason == null ? BazaarUpdate.error(sdk) : reason, bazaar, 0));
    }
  }

  @PluginMethod
  public void update(PluginCall call) {
    if (refused(call)) return;
    /* A failure to open the store still answers the call. */
    main.post(
        () -> {
          try {
            BazaarUpdater.updateApplication(screen());
            // Resolves as soon as updateApplication returns without throwing; there is no deadline
            // here.
            call.resolve();
          } catch (RuntimeException e) {
            call.reject("store unavailable");
          }
        });
  }

  @PluginMethod
  public void install(PluginCall call) {
    if (refused(call)) return;
    // With no reply within 20 seconds, the call resolves {opened:false, error:"timeout"}.
    BazaarUpdate.Once<JSObject> once = answer(call, INSTALL_MS, opened(false, "timeout"), null);
    main.post(
        () -> {
          try {
            BazaarUpdater.installDownloadedUpdate(
                screen(),
                res -> once.give(opened(res.isSuccess(), BazaarUpdate.error(res.getError()))));
          } catch (RuntimeException e) {
            once.give(opened(false, BazaarUpdate.error(e)));
          }
        });
  }

  @PluginMethod
  public void autoUpdate(PluginCall call) {
    if (refused(call)) return;
    Context context = getContext().getApplicationContext();
    BazaarUpdate.Once<JSObject> once = answer(call, AUTO_MS, autoState("unknown", "timeout"), null);
    main.post(
        () -> {
          try {
            // ENABLED and DISABLED map through, and any other state becomes "unsupported".
            BazaarAutoUpdater.getLastAutoUpdateState(
                context,
                res -> once.give(autoState(BazaarUpdate.auto(res.getState()), BazaarUpdate.error(res.getError()))));
          } catch (RuntimeException e) {
            /* A Bazaar that cannot answer is reported as unsupported, not as a failure. */
            once.give(autoState("unsupported", BazaarUpdate.error(e)));
          }
        });
  }

  @PluginMethod
  public void enableAutoUpdate(PluginCall call) {
    if (refused(call)) return;
    main.post(
        () -> {
          try {
            BazaarAutoUpdater.enableAutoUpdate(screen());
            // Like update, this resolves as soon as the SDK call returns without throwing.
            call.resolve();
          } catch (RuntimeException e) {
            call.reject("store unavailable");
          }
        });
  }
}
