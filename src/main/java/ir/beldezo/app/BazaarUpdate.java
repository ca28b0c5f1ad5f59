package ir.beldezo.app;

import com.farsitel.bazaar.updater.AutoUpdateState;
import com.farsitel.bazaar.updater.NewVersionState;

import java.util.concurrent.atomic.AtomicBoolean;

/* Maps the Bazaar updater's states and failures to plain strings for the web layer. */
final class BazaarUpdate {
  static final String BAZAAR = "com.farsitel.bazaar";

  private BazaarUpdate() {}

  /**
   * Any other state, including null, becomes "unknown", which check reads as a cue to ask for the
   * listed version instead.
   */
  static String state(NewVersionState state) {
    if (state == NewVersionState.NEW_VERSION_DOWNLOADED) return "downloaded";
    if (state == NewVersionState.NEW_VERSION_AVAILABLE) return "available";
    if (state == NewVersionState.NO_NEW_VERSION) return "none";
    return "unknown";
  }

  static String auto(AutoUpdateState state) {
    if (state == AutoUpdateState.ENABLED) return "enabled";
    if (state == AutoUpdateState.DISABLED) return "disabled";
    return "unsupported";
  }

  /**
   * Null in, null out, so callers can pass the result straight into optional fields. Anonymous
   * classes have an empty simple name, hence the fallback.
   */
  static String error(Throwable e) {
    if (e == null) return null;
    String name = e.getClass().getSimpleName();
    return name.isEmpty() ? "error" : name;
  }

  /* True when the build channel or the install source points at Bazaar. */
  static boolean fromBazaar(String channel, String installer, String initiator) {
    return "bazaar".equals(channel)
        || BAZAAR.equals(installer)
        || BAZAAR.equals(initiator);
  }

  /* Hands at most one value to its sink, whichever caller gets there first. */
  static final class Once<T> {
    interface Sink<T> {
      void accept(T value);
    }

    private final AtomicBoolean done = new AtomicBoolean();
    private final Sink<T> sink;

    Once(Sink<T> sink) {
      this.sink = sink;
    }

    boolean give(T value) {
      // Only the first caller flips the flag. The sink runs after the flag is set, so answered()
      // can turn true before the sink has finished.
      if (!done.compareAndSet(false, true)) return false;
      sink.accept(value);
      return true;
    }

    boolean answered() {
      return done.get();
    }
  }
}
