/*
 * Robolectric tests of the notify plugin's background poll. pollOn starts the app, grants the
 * notification permission, stores TOKEN as the session through the vault plugin and turns polling
 * on, which is expected to enqueue unique work named "beldezo-notify". Tests then run NotifyWorker
 * against a loopback ApiServer that serves the items from a temporary file and answers 401 unless
 * the bearer token matches. poll reads that unique work's state, and shown reads every
 * notification posted so far from the shadow NotificationManager. pollOn has to come before
 * runWork, because the worker needs both the stored token and the apiBase.
 */
package ir.beldezo.app;

import static ir.beldezo.app.Host.*;
import static ir.beldezo.app.Phone.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.sun.net.httpserver.HttpServer;

import ir.beldezo.api.ApiServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeldezoNotifyPluginTest {
  /**
   * The happy-path server is started with this same value, so a worker that sends the stored
   * session as its bearer token passes the check.
   */
  private static final String TOKEN = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private static WorkInfo poll() throws Exception {
    // Reads only the first entry, so polling must already have been enqueued; on an empty list
    // get(0) throws IndexOutOfBoundsException.
    return WorkManager.getInstance(app()).getWorkInfosForUniqueWork("beldezo-notify").get().get(0);
  }

  private static List<Notification> shown() {
    return shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
  }

  /** Starts the app, hands it a session token and turns the poll on against apiBase. */
  private static void pollOn(String apiBase) throws Exception {
    start();
    shadowOf(app()).grantPermissions("android.permission.POST_NOTIFICATIONS");
    call("BeldezoVault", "set", "{key:'session',value:'" + TOKEN + "'}");
    assertTrue(call("BeldezoNotify", "setPolling", "{enabled:true,apiBase:'" + apiBase + "'}").getBoolean("success"));
  }

  private HttpServer server(String items, String token) throws Exception {
    File file = folder.newFile();
    Files.writeString(file.toPath(), items);
    // Port 0 makes the server take a free port, which the tests read back from getAddress().
    return ApiServer.start(0, file.toPath(), token);
  }

  @Test
  public void pollTurnsOnAndOff() throws Exception {
    // The worker is not run in this test, so nothing ever contacts this address; only the enqueued
    // work is checked.
    pollOn("http://127.0.0.1:9");
    assertEquals(WorkInfo.State.ENQUEUED, poll().getState());
    assertTrue(poll().getTags().contains(NotifyWorker.class.getName()));
    // Enabling without an apiBase is refused with success false.
    assertFalse(call("BeldezoNotify", "setPolling", "{enabled:true}").getBoolean("success"));
    call("BeldezoNotify", "setPolling", "{enabled:false}");
    assertEquals(WorkInfo.State.CANCELLED, poll().getState());
  }

  @Test
  public void workerShowsFiveUnreadOnceAndATapOpensTheLink() throws Exception {
    StringBuilder items = new StringBuilder("[");
    for (int id = 1; id <= 6; id++) items.append("{\"id\":\"").append(id).append("\",\"read\":false,\"link\":\"#/item/").append(id).append("\"},");
    HttpServer server = server(items.append("{\"id\":\"7\",\"read\":true}]").toString(), TOKEN);
    try {
      String apiBase = "http://127.0.0.1:" + server.getAddress().getPort();
      pollOn(apiBase);
      runWork(NotifyWorker.class);
      // Six unread items exist, but one run is expected to post only five.
      assertEquals(5, shown().size());
      // Polling turned off and on again: the first poll of the new work shows only the item not shown yet.
      call("BeldezoNotify", "setPolling", "{enabled:false}");
      call("BeldezoNotify", "setPolling", "{enabled:true,apiBase:'" + apiBase + "'}");
      runWork(NotifyWorker.class);
      // One more: the sixth unread item appears, none of the first five is posted again, and read
      // item 7 never is.
      assertEquals(6, shown().size());
    } finally {
      server.stop(0);
    }
    // Replays the first notification's saved content intent into the activity as a new intent, as
    // a tap would.
    controller.newIntent(shadowOf(shown().get(0).contentIntent).getSavedIntent());
    // Adding the listener after the tap still yields the opened event's link.
    String link = call("BeldezoNotify", "addListener", "{eventName:'notificationOpened'}").getJSONObject("data").getString("link");
    // Which item's notification comes first in the list is not fixed, so any of the six links is
    // accepted.
    assertTrue(link.matches("#/item/[1-6]"));
  }

  @Test
  public void unauthorizedEndsTheRunWithoutRetry() throws Exception {
    // The server expects a different token, so every poll gets 401.
    HttpServer server = server("[]", "another token");
    try {
      pollOn("http://127.0.0.1:" + server.getAddress().getPort());
      // A separate one-time request is enqueued so that its own final state can be read back by
      // id.
      OneTimeWorkRequest run = OneTimeWorkRequest.from(NotifyWorker.class);
      WorkManager.getInstance(app()).enqueue(run);
      runWork(NotifyWorker.class);
      // SUCCEEDED, rather than a retry or a failure, shows that a 401 ends the run cleanly.
      assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(app()).getWorkInfoById(run.getId()).get().getState());
    } finally {
      server.stop(0);
    }
  }
}
