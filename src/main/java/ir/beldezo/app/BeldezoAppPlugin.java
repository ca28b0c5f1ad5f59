package ir.beldezo.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "BeldezoApp")
public class BeldezoAppPlugin extends Plugin {
  static final String PLAY = "ir.beldezo.app";
  static final String SMS = "ir.beldezo.app.sms";

  // The other flavor's package, mirrored from this build's application id.
  private static String otherPackage() {
    // Assumes exactly two flavors. An id ending in ".sms" pairs with PLAY, and any other id pairs
    // with SMS.
    return BuildConfig.APPLICATION_ID.endsWith(".sms") ? PLAY : SMS;
  }

  /**
   * Null when the package is missing or the lookup fails for any reason, so callers read null as
   * not installed.
   */
  private PackageInfo packageInfo(String name) {
    try {
      PackageManager pm = getContext().getPackageManager();
      // From API 33 the flags go through PackageInfoFlags. Both branches ask with no flags.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return pm.getPackageInfo(name, PackageManager.PackageInfoFlags.of(0));
      return pm.getPackageInfo(name, 0);
    } catch (Exception e) {
      return null;
    }
  }

  private static long versionCode(PackageInfo info) {
    // getLongVersionCode exists from API 28. Before that only the int field is available.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return info.getLongVersionCode();
    return info.versionCode;
  }

  @PluginMethod
  public void info(PluginCall call) {
    JSObject r = new JSObject();
    r.put("package", BuildConfig.APPLICATION_ID);
    // Same suffix rule as otherPackage, so flavor and other package always agree.
    r.put("flavor", BuildConfig.APPLICATION_ID.endsWith(".sms") ? "sms" : "play");
    r.put("versionName", BuildConfig.VERSION_NAME);
    r.put("versionCode", BuildConfig.VERSION_CODE);
    r.put("sdk", Build.VERSION.SDK_INT);
    /* Distribution channel fixed at build time. */
    r.put("channel", BuildConfig.BELDEZO_CHANNEL);
    // Unknown sources are left out of the reply rather than sent as null.
    String[] install = installSource(getContext());
    if (install[0] != null) r.put("installer", install[0]);
    if (install[1] != null) r.put("initiator", install[1]);
    JSObject wv = new JSObject();
    try {
      // getCurrentWebViewPackage exists from API 26. Older devices get an empty webView object.
      PackageInfo pkg = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WebView.getCurrentWebViewPackage() : null;
      if (pkg != null) {
        wv.put("package", pkg.packageName);
        wv.put("version", pkg.versionName);
      }
    } catch (RuntimeException ignored) {
      /* No WebView provider is an odd device, not an error — report nothing rather than collapse the whole probe. */
    }
    r.put("webView", wv);
    PackageInfo other = packageInfo(otherPackage());
    JSObject o = new JSObject();
    // The name is reported even when that package is absent, so the web layer knows which one was
    // probed.
    o.put("package", otherPackage());
    o.put("installed", other != null);
    if (other != null) {
      o.put("versionName", other.versionName);
      o.put("versionCode", versionCode(other));
    }
    r.put("other", o);
    call.resolve(r);
  }

  /* Who installed this build and who asked for it. Returns { installer, initiator }, nulls when unknown. */
  static String[] installSource(Context context) {
    PackageManager pm = context.getPackageManager();
    String self = context.getPackageName();
    try {
      // Only API 30 and up report the initiating package. Before that the initiator slot stays
      // null.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        InstallSourceInfo src = pm.getInstallSourceInfo(self);
        return new String[] { src.getInstallingPackageName(), src.getInitiatingPackageName() };
      }
      return new String[] { pm.getInstallerPackageName(self), null };
    } catch (Exception e) {
      return new String[] { null, null };
    }
  }

  @PluginMethod
  public void share(PluginCall call) {
    String text = call.getString("text", "");
    String title = call.getString("title", "");
    // Text must be 1 to 2000 characters. A missing text fails the same way as an empty one.
    if (text == null || text.isEmpty() || text.length() > 2000) {
      call.reject("invalid text");
      return;
    }
    android.content.Intent send =
        new android.content.Intent(android.content.Intent.ACTION_SEND).setType("text/plain").putExtra(android.content.Intent.EXTRA_TEXT, text);
    if (title != null && !title.isEmpty()) send.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
    // An empty title gives the chooser no heading. NEW_TASK is needed when the context used to
    // start it is not an activity.
    android.content.Intent chooser =
        android.content.Intent.createChooser(send, title == null || title.isEmpty() ? null : title)
            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      getContext().startActivity(chooser);
      call.resolve();
    } catch (RuntimeException e) {
      /* The bridge must always be answered. Nothing can receive the share here. */
      call.reject("share unavailable");
    }
  }

  @PluginMethod
  public void shareImage(PluginCall call) {
    String data = call.getString("data", "");
    String title = call.getString("title", "");
    String text = call.getString("text", "");
    // The limit is on base64 length: 8,000,000 characters decode to at most about 6,000,000 bytes.
    if (data == null || data.isEmpty() || data.length() > 8000000) {
      call.reject("invalid image");
      return;
    }
    try {
      // Malformed base64 throws, and the catch below answers "share unavailable" rather than
      // "invalid image".
      byte[] bytes = android.util.Base64.decode(data, android.util.Base64.DEFAULT);
      // 8 is the length of the PNG signature, but only its first four bytes are compared.
      if (bytes.length < 8 || bytes[0] != (byte) 0x89 || bytes[1] != 0x50 || bytes[2] != 0x4E || bytes[3] != 0x47) {
        call.reject("invalid image");
        return;
      }
      java.io.File dir = new java.io.File(getContext().getCacheDir(), "shared");
      if (!dir.isDirectory() && !dir.mkdirs()) {
        call.reject("share unavailable");
        return;
      }
      // Every share overwrites this one cached file, so only the latest card exists on disk.
      java.io.File out = new java.io.File(dir, "beldezo-card.png");
      try (java.io.FileOutputStream stream = new java.io.FileOutputStream(out)) {
        stream.write(bytes);
      }
      // The authority must match the FileProvider declared for this application id, with the cache
      // "shared" folder among its paths. Otherwise this throws and the call is rejected.
      android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(getContext(), BuildConfig.APPLICATION_ID + ".fileprovider", out);
      android.content.Intent send =
          new android.content.Intent(android.content.Intent.ACTION_SEND)
              .setType("image/png")
              .putExtra(android.content.Intent.EXTRA_STREAM, uri)
              .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // Text over 2000 characters is dropped silently here, not rejected as in share.
      if (text != null && !text.isEmpty() && text.length() <= 2000) send.putExtra(android.content.Intent.EXTRA_TEXT, text);
      if (title != null && !title.isEmpty()) send.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
      /* The read grant travels with the ClipData so the chosen target can open the file. */
      send.setClipData(android.content.ClipData.newRawUri("", uri));
      android.content.Intent chooser =
          android.content.Intent.createChooser(send, title == null || title.isEmpty() ? null : title)
              .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
      getContext().startActivity(chooser);
      call.resolve();
    } catch (Exception e) {
      call.reject("share unavailable");
    }
  }

  @PluginMethod
  public void rateInStore(PluginCall call) {
    /* Null from the flavor's store launcher means no store could be opened. */
    String opened = FlavorPlugins.rateInStore(getContext());
    if (opened == null) {
      call.reject("store unavailable");
      return;
    }
    JSObject r = new JSObject();
    r.put("opened", opened);
    call.resolve(r);
  }

  @PluginMethod
  public void openAppSettings(PluginCall call) {
    /* Only this app's two flavors may be targeted. */
    String target = call.getString("package", BuildConfig.APPLICATION_ID);
    if (!PLAY.equals(target) && !SMS.equals(target)) {
      call.reject("unknown package");
      return;
    }
    try {
      android.content.Intent intent =
          new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, android.net.Uri.parse("package:" + target))
              .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(intent);
      call.resolve();
    } catch (RuntimeException e) {
      call.reject("settings unavailable");
    }
  }
}
