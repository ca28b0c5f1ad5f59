/*
 * Exposes native app facts and actions to the web layer: an info probe, text and PNG sharing, a
 * store rating hand-off and the app-details settings screen. Each plugin method checks its inputs
 * before starting any intent and answers its PluginCall with resolve or reject on every path. info
 * combines build constants, the install source, the WebView provider and the state of the sibling
 * flavor's package. installSource is static so that BeldezoBazaarPlugin can reuse it to gate its
 * own calls.
 */
package ir.beldezo.app;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;

@CapacitorPlugin(name = "BeldezoApp")
public class BeldezoAppPlugin extends Plugin {
  static final String PLAY = "ir.beldezo.app";
  static final String SMS = "ir.beldezo.app.sms";

  // The other flavor's package, mirrored from this build's application id.
  private static String otherPackage() {
    // For example, "ir.beldezo.app.sms" ends with ".sms" and gives PLAY, while any other id gives
    // SMS.
    return BuildConfig.APPLICATION_ID.endsWith(".sms") ? PLAY : SMS;
  }

  /**
   * Returns null instead of throwing when the package is absent or the lookup fails, and info
   * reads that null as "not installed".
   */
  private PackageInfo packageInfo(String name) {
    try {
      PackageManager pm = getContext().getPackageManager();
      // API 33 and up take the PackageInfoFlags overload, and older releases take int flags; flags
      // of 0 ask only for the base info.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return pm.getPackageInfo(name, PackageManager.PackageInfoFlags.of(0));
      return pm.getPackageInfo(name, 0);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * getLongVersionCode exists from API 28 (P), and older releases only have the int field; info
   * must be non-null.
   */
  private static long versionCode(PackageInfo info) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return info.getLongVersionCode();
    return info.versionCode;
  }

  @PluginMethod
  public void info(PluginCall call) {
    JSObject result = new JSObject();
    result.put("package", BuildConfig.APPLICATION_ID);
    // The flavor comes from the same ".sms" suffix test as otherPackage, not from
    // BuildConfig.FLAVOR.
    result.put("flavor", BuildConfig.APPLICATION_ID.endsWith(".sms") ? "sms" : "play");
    result.put("versionName", BuildConfig.VERSION_NAME);
    result.put("versionCode", BuildConfig.VERSION_CODE);
    result.put("sdk", Build.VERSION.SDK_INT);
    /* Distribution channel fixed at build time. */
    result.put("channel", BuildConfig.BELDEZO_CHANNEL);
    // installSource always returns two slots, and null slots are left out of the result instead of
    // being sent as null.
    String[] install = installSource(getContext());
    if (install[0] != null) result.put("installer", install[0]);
    if (install[1] != null) result.put("initiator", install[1]);
    JSObject webView = new JSObject();
    try {
      // getCurrentWebViewPackage exists only from API 26 (O), so older devices get an empty
      // webView object.
      PackageInfo pkg = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WebView.getCurrentWebViewPackage() : null;
      if (pkg != null) {
        webView.put("package", pkg.packageName);
        webView.put("version", pkg.versionName);
      }
    } catch (RuntimeException ignored) {
      /* No WebView provider is an odd device, not an error — report nothing rather than collapse the whole probe. */
    }
    result.put("webView", webView);
    // A null PackageInfo yields only package and installed:false, with no version fields.
    PackageInfo other = packageInfo(otherPackage());
    JSObject otherApp = new JSObject();
    otherApp.put("package", otherPackage());
    otherApp.put("installed", other != null);
    if (other != null) {
      otherApp.put("versionName", other.versionName);
      otherApp.put("versionCode", versionCode(other));
    }
    result.put("other", otherApp);
    call.resolve(result);
  }

  /* Who installed this build and who asked for it. Returns { installer, initiator }, nulls when unknown. */
  static String[] installSource(Context context) {
    PackageManager pm = context.getPackageManager();
    String self = context.getPackageName();
    try {
      // API 30 (R) adds InstallSourceInfo with the initiating package; older releases fall back to
      // getInstallerPackageName and have no initiator.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        InstallSourceInfo src = pm.getInstallSourceInfo(self);
        return new String[] { src.getInstallingPackageName(), src.getInitiatingPackageName() };
      }
      return new String[] { pm.getInstallerPackageName(self), null };
    } catch (Exception e) {
      // Any lookup failure, including a missing package, yields both slots null instead of an
      // exception.
      return new String[] { null, null };
    }
  }

  @PluginMethod
  public void share(PluginCall call) {
    String text = call.getString("text", "");
    String title = call.getString("title", "");
    // The text must be 1 to 2000 characters, while the title is optional and empty means none.
    if (text == null || text.isEmpty() || text.length() > 2000) {
      call.reject("invalid text");
      return;
    }
    Intent send =
        new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    if (title != null && !title.isEmpty()) send.putExtra(Intent.EXTRA_SUBJECT, title);
    // NEW_TASK is needed because the plugin context may not be an activity.
    Intent chooser =
        Intent.createChooser(send, title == null || title.isEmpty() ? null : title)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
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
    // The limit is on base64 characters: 8,000,000 characters decode to about 6,000,000 bytes.
    if (data == null || data.isEmpty() || data.length() > 8000000) {
      call.reject("invalid image");
      return;
    }
    try {
      // Malformed base64 makes decode throw IllegalArgumentException, which the outer catch turns
      // into "share unavailable".
      byte[] bytes = Base64.decode(data, Base64.DEFAULT);
      // Checks the first four bytes against the PNG signature (0x89, 'P', 'N', 'G') and needs at
      // least 8 bytes, so non-PNG data is rejected before anything is written.
      if (bytes.length < 8 || bytes[0] != (byte) 0x89 || bytes[1] != 0x50 || bytes[2] != 0x4E || bytes[3] != 0x47) {
        call.reject("invalid image");
        return;
      }
      File dir = new File(getContext().getCacheDir(), "shared");
      if (!dir.isDirectory() && !dir.mkdirs()) {
        call.reject("share unavailable");
        return;
      }
      // The fixed name means each share overwrites the previous card.
      File out = new File(dir, "beldezo-card.png");
      try (FileOutputStream stream = new FileOutputStream(out)) {
        stream.write(bytes);
      }
      // getUriForFile throws when no provider with this authority covers the file, and that is
      // caught below as "share unavailable".
      Uri uri = FileProvider.getUriForFile(getContext(), BuildConfig.APPLICATION_ID + ".fileprovider", out);
      Intent send =
          new Intent(Intent.ACTION_SEND)
              .setType("image/png")
              .putExtra(Intent.EXTRA_STREAM, uri)
              .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // Unlike share, text over 2000 characters is dropped silently here instead of rejected.
      if (text != null && !text.isEmpty() && text.length() <= 2000) send.putExtra(Intent.EXTRA_TEXT, text);
      if (title != null && !title.isEmpty()) send.putExtra(Intent.EXTRA_SUBJECT, title);
      /* The read grant travels with the ClipData so the chosen target can open the file. */
      send.setClipData(ClipData.newRawUri("", uri));
      Intent chooser =
          Intent.createChooser(send, title == null || title.isEmpty() ? null : title)
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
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
    JSObject result = new JSObject();
    result.put("opened", opened);
    call.resolve(result);
  }

  @PluginMethod
  public void openAppSettings(PluginCall call) {
    /* Only this app's two flavors may be targeted. */
    String target = call.getString("package", BuildConfig.APPLICATION_ID);
    // The default is this build's own id, which always passes the check.
    if (!PLAY.equals(target) && !SMS.equals(target)) {
      call.reject("unknown package");
      return;
    }
    try {
      Intent intent =
          new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + target))
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(intent);
      call.resolve();
    } catch (RuntimeException e) {
      call.reject("settings unavailable");
    }
  }
}
