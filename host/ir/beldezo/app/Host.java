package ir.beldezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.getcapacitor.MessageHandler;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's host here: starts MainActivity under Robolectric, given what a phone has and
 * Robolectric lacks, and posts plugin calls to the bridge's androidBridge interface as the web
 * layer posts them. Run: mvn -q test -Dtest=Host -Dsurefire.failIfNoSpecifiedTests=false -Dcalls=example/calls.jsonl
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
  static ActivityController<MainActivity> controller;
  private static int callbacks;

  /** A phone's WebView provider has a service-worker controller; Robolectric's has none. */
  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  static MainActivity start() {
    return start(new Intent(Intent.ACTION_MAIN));
  }

  /** Starts the app as the launcher or a notification does, with the device's WebView and WorkManager. */
  static MainActivity start(Intent intent) {
    Context context = RuntimeEnvironment.getApplication();
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // What WorkManager's start-up provider does at process start, run on the calling thread.
    Configuration configuration = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
    WorkManagerImpl.setDelegate(new WorkManagerImpl(context, configuration,
        new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    return controller.get();
  }

  /** Posts a call as the web layer does; options may be any JSON object text. Returns its callback id. */
  static String post(String pluginId, String methodName, String options) {
    String id = String.valueOf(++callbacks);
    handler().postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + pluginId
        + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
    return id;
  }

  /** The reply to a call, as the bridge hands it to the page; fails when none comes within five seconds. */
  static JSONObject reply(String id) throws Exception {
    WebView webView = controller.get().getBridge().getWebView();
    for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(5)) {
      shadowOf(Looper.getMainLooper()).idle();
      String script = shadowOf(webView).getLastEvaluatedJavascript();
      if (script == null || !script.contains("\"callbackId\":\"" + id + "\"")) continue;
      return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }
    throw new AssertionError("no reply to call " + id);
  }

  static JSONObject call(String pluginId, String methodName, String options) throws Exception {
    return reply(post(pluginId, methodName, options));
  }

  private static MessageHandler handler() {
    return (MessageHandler) shadowOf(controller.get().getBridge().getWebView()).getJavascriptInterface("androidBridge");
  }

  /** Runs the queued work of a worker class now, as the device's job scheduler does once its constraints are met. */
  static void runWork(Class<?> worker) throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosByTag(worker.getName()).get()) {
      if (!info.getState().isFinished()) WorkManagerImpl.getInstance(context).startWork(info.getId().toString());
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Starts the app on a phone whose user allowed what the app asks for, prints the reply to each
   * call in the file named by -Dcalls, then runs the notification poll if it was turned on and
   * prints what it showed.
   */
  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions("android.permission.READ_SMS", "android.permission.RECEIVE_SMS", "android.permission.POST_NOTIFICATIONS");
    start();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.jsonl")), StandardCharsets.UTF_8)) {
      if (line.trim().isEmpty()) continue;
      JSONObject call = new JSONObject(line);
      System.out.println(call(call.getString("pluginId"), call.getString("methodName"),
          call.optJSONObject("options") == null ? "{}" : call.getJSONObject("options").toString()));
    }
    runWork(NotifyWorker.class);
    for (Notification shown : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
      System.out.println("notification: " + shown.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
  }
}
