/*
 * Drives the BankSms plugin through the bridge, using Host to start MainActivity and to post
 * calls, and the static helpers imported from Phone for the app, arriving SMS and replies. Each
 * test starts a fresh activity and sets up the phone state it needs, such as permissions, the
 * fixed Inbox provider, a paused activity or alarms. It then checks the replies, the intents
 * started, the alarms or the notification shown. Scheduled or posted work only runs when the main
 * looper is idled, so the tests idle it before asserting on what that work produces.
 */
package ir.beldezo.app;

import static ir.beldezo.app.Host.*;
import static ir.beldezo.app.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class BankSmsPluginTest {
  /**
   * The credit counterpart to DEBIT, sent from BANK. The queue test expects it queued, and the
   * popup test expects it asked about only when credits are turned on.
   */
  static final String CREDIT = "بانک ملت\nواریز: 3,000,000\nمانده: 11,400,000";

  /** The phone's SMS inbox, newest first: a login code, then a debit, then a credit. */
  public static class Inbox extends ContentProvider {
    /**
     * Each ROWS entry follows this order, so query can find any requested column's value by its
     * position in this list.
     */
    private static final List<String> COLUMNS = Arrays.asList("_id", "address", "body", "date", "date_sent");
    /**
     * The middle row has a null date_sent, which readInbox is expected to report as sent 0. The
     * first row comes from another sender and is expected to be left out of bank results.
     */
    private static final Object[][] ROWS = {
      {"3", "5000", "کد ورود شما: 4821", 3000L, 2900L},
      {"2", BANK, DEBIT, 2000L, null},
      {"1", BANK, CREDIT, 1000L, 900L}
    };

    @Override public boolean onCreate() { return true; }
    /**
     * Ignores the selection, its arguments and the sort order, and returns all three rows in ROWS
     * order, so any filtering or limit is left to the plugin. A projection naming a column outside
     * COLUMNS gives indexOf -1 and the array access throws.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      MatrixCursor cursor = new MatrixCursor(projection);
      for (Object[] row : ROWS) {
        Object[] values = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) values[i] = row[COLUMNS.indexOf(projection[i])];
        cursor.addRow(values);
      }
      return cursor;
    }
    @Override public String getType(Uri uri) { return null; }
    /**
     * Writes change nothing: inserts return no URI and deletes and updates report zero rows.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
  }

  /**
   * Runs what is queued on the main looper, such as alarm deliveries and posted work, so their
   * effects are visible to the next assertion.
   */
  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Grants on the application after start(), so calls made later in the same test see the
   * permissions without a restart.
   */
  private static void grant(String... permissions) {
    shadowOf(app()).grantPermissions(permissions);
  }

  /**
   * While the activity is in front, a bank SMS reaches the page as an smsReceived event. Once it
   * is paused, arrivals are expected in the pending queue instead: of the two later texts from
   * BANK only CREDIT is queued, and the plain chat text is not.
   */
  @Test
  public void bankSmsGoesLiveInFrontAndIsQueuedBehind() throws Exception {
    start();
    smsArrives(BANK, DEBIT);
    assertEquals(DEBIT, data("BankSms", "addListener", "{eventName:'smsReceived'}").getString("body"));
    // Pausing moves the app behind, which is the switch from live delivery to queueing that this
    // test checks.
    controller.pause();
    smsArrives(BANK, CREDIT);
    smsArrives(BANK, "سلام، فردا ساعت 10 جلسه داریم");
    JSONArray queued = data("BankSms", "drainPending", "{}").getJSONArray("messages");
    assertEquals(1, queued.length());
    assertEquals(BANK, queued.getJSONObject(0).getString("address"));
    assertEquals(CREDIT, queued.getJSONObject(0).getString("body"));
  }

  @Test
  public void queueIsAcknowledgedByIdAndKeepsTheNewest200() throws Exception {
    MainActivity app = start();
    // i runs from 0 to 200 inclusive, so 201 messages m0 to m200 go in. The queue keeps 200, so
    // m0, the oldest, is dropped and m1 comes first.
    for (int i = 0; i <= 200; i++) BankSmsPlugin.enqueue(app, BankSmsPlugin.message("m" + i, BANK, DEBIT, i));
    JSONArray queued = data("BankSms", "drainPending", "{}").getJSONArray("messages");
    assertEquals(200, queued.length());
    assertEquals("m1", queued.getJSONObject(0).getString("id"));
    // Removing m1 and m200 leaves 198 messages, with m2 first, so acknowledgement removes by id
    // rather than from the front.
    assertTrue(call("BankSms", "acknowledgePending", "{ids:['m1','m200']}").getBoolean("success"));
    queued = data("BankSms", "drainPending", "{}").getJSONArray("messages");
    assertEquals(198, queued.length());
    assertEquals("m2", queued.getJSONObject(0).getString("id"));
  }

  /**
   * A stored queue that is not valid JSON reads as empty. Acknowledging then fails and leaves the
   * bad text as it is, and the next enqueue is expected to leave no messages key at all.
   */
  @Test
  public void malformedQueueReadsEmptyAndIsNotAcknowledged() throws Exception {
    MainActivity app = start();
    SharedPreferences queue = app.getSharedPreferences(BankSmsPlugin.QUEUE, Context.MODE_PRIVATE);
    // Writes cut-off JSON straight into the queue's preferences, bypassing the plugin.
    queue.edit().putString("messages", "{oops").commit();
    assertEquals(0, data("BankSms", "drainPending", "{}").getJSONArray("messages").length());
    assertFalse(call("BankSms", "acknowledgePending", "{ids:['m1']}").getBoolean("success"));
    assertEquals("{oops", queue.getString("messages", null));
    BankSmsPlugin.enqueue(app, BankSmsPlugin.message("m1", BANK, DEBIT, 1));
    assertFalse(queue.contains("messages"));
  }

  @Test
  public void readInboxNeedsPermissionAndKeepsBankMessagesUpToTheLimit() throws Exception {
    // Registers Inbox under the sms authority, so the plugin's inbox reads get the three fixed
    // rows.
    Robolectric.setupContentProvider(Inbox.class, "sms");
    start();
    assertEquals("PERMISSION_DENIED", call("BankSms", "readInbox", "{}").getJSONObject("error").getString("code"));
    grant("android.permission.READ_SMS", "android.permission.RECEIVE_SMS");
    // A limit of 0 still yields one message: the newest bank row, id 2, whose null date_sent comes
    // back as 0.
    JSONArray newest = data("BankSms", "readInbox", "{limit:0}").getJSONArray("messages");
    assertEquals(1, newest.length());
    assertEquals("2", newest.getJSONObject(0).getString("id"));
    assertEquals(0, newest.getJSONObject(0).getLong("sent"));
    // With room for all, both bank rows come back, newest first. The older one keeps its date_sent
    // of 900 as sent.
    JSONArray all = data("BankSms", "readInbox", "{limit:5000}").getJSONArray("messages");
    assertEquals(2, all.length());
    assertEquals(900, all.getJSONObject(1).getLong("sent"));
  }

  @Test
  public void popupConfigSetsTheStatusMode() throws Exception {
    start();
    // With nothing configured the mode reads quiet, and setPopupConfig replaces it.
    assertEquals("quiet", data("BankSms", "popupStatus", "{}").getString("mode"));
    call("BankSms", "setPopupConfig", "{mode:'force'}");
    assertEquals("force", data("BankSms", "popupStatus", "{}").getString("mode"));
  }

  @Test
  public void diagnosticsScanTheInboxOnlyWithPermission() throws Exception {
    Robolectric.setupContentProvider(Inbox.class, "sms");
    start();
    // Before SMS permission, sms reads prompt and inboxTotal is -1. After granting, the counts
    // come from the Inbox rows.
    JSONObject before = data("BankSms", "smsDiagnostics", "{}");
    assertEquals("prompt", before.getString("sms"));
    assertEquals(-1, before.getInt("inboxTotal"));
    grant("android.permission.READ_SMS", "android.permission.RECEIVE_SMS");
    JSONObject after = data("BankSms", "smsDiagnostics", "{}");
    assertEquals("granted", after.getString("sms"));
    assertEquals(2, after.getInt("inboxTotal"));
    assertEquals(1, after.getInt("inboxBank"));
  }

  @Test
  public void markAskedIsRemembered() throws Exception {
    start();
    // The asked flag is expected to persist between calls, so a later smsDiagnostics call reads
    // true.
    assertFalse(data("BankSms", "smsDiagnostics", "{}").getBoolean("asked"));
    call("BankSms", "markAsked", "{}");
    assertTrue(data("BankSms", "smsDiagnostics", "{}").getBoolean("asked"));
  }

  @Test
  public void popupSettingsOpenTheAskedScreenOrAppDetails() throws Exception {
    start();
    // Each which value maps to one settings action. With no which given, the overlay-permission
    // screen opens. started() is checked after each call, so each pair is tested on its own.
    String[][] screens = {
      {"{which:'exactAlarm'}", "android.settings.REQUEST_SCHEDULE_EXACT_ALARM"},
      {"{which:'notifications'}", Settings.ACTION_APP_NOTIFICATION_SETTINGS},
      {"{which:'autostart'}", Settings.ACTION_APPLICATION_DETAILS_SETTINGS},
      {"{}", Settings.ACTION_MANAGE_OVERLAY_PERMISSION}
    };
    for (String[] screen : screens) {
      assertTrue(call("BankSms", "openPopupSettings", screen[0]).getBoolean("success"));
      assertEquals(screen[1], started().getAction());
    }
  }

  @Test
  public void snoozeAlarmAsksAgainOnlyWhenDue() throws Exception {
    start();
    grant("android.permission.POST_NOTIFICATIONS");
    // Pausing puts the app in the background before any alarm fires.
    controller.pause();
    ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
    // Without atMs there is nothing to schedule, so the call reports failure.
    assertFalse(call("BankSms", "schedulePopup", "{}").getBoolean("success"));
    call("BankSms", "schedulePopup", "{atMs:1700000000000}");
    ShadowAlarmManager.ScheduledAlarm early = alarms.peekNextScheduledAlarm();
    // Even with an explicit atMs, the trigger is expected to land at least 29 seconds after now.
    assertTrue(early.getTriggerAtMs() >= System.currentTimeMillis() + 29_000);
    // Firing early delivers the alarm before its due time. No question is expected, so the
    // receiver is expected to check the stored time rather than trust the delivery.
    alarms.fireAlarm(early);
    idle();
    assertNull(question());
    // A time already past is due, but cancelPopup clears both the alarm and the due time. Sending
    // the stale operation by hand afterwards still shows nothing.
    SmsPopup.schedule(app(), System.currentTimeMillis() - 1);
    call("BankSms", "cancelPopup", "{}");
    assertNull(alarms.peekNextScheduledAlarm());
    early.operation.send();
    idle();
    assertNull(question());
    SmsPopup.schedule(app(), System.currentTimeMillis() - 1);
    alarms.fireAlarm(alarms.peekNextScheduledAlarm());
    idle();
    // Only a due, uncancelled alarm shows the question, and tapping it reopens the app with the
    // snooze reason.
    assertEquals("snooze", shadowOf(question().contentIntent).getSavedIntent().getStringExtra(SmsPopup.EXTRA));
  }

  @Test
  public void launchReasonIsReportedOnce() throws Exception {
    // Starts from the popup's own launch intent. consumeLaunch reports the snooze reason once, and
    // a second call has no reason key.
    start(SmsPopup.launchIntent(app(), "snooze"));
    assertEquals("snooze", data("BankSms", "consumeLaunch", "{}").getString("reason"));
    assertFalse(data("BankSms", "consumeLaunch", "{}").has("reason"));
    // A new intent with SmsPopup.ACTION, arriving while the app runs, reaches the page as a
    // popupRequested event with reason notification.
    controller.newIntent(new Intent(app(), MainActivity.class).setAction(SmsPopup.ACTION));
    assertEquals("notification", data("BankSms", "addListener", "{eventName:'popupRequested'}").getString("reason"));
  }

  @Test
  public void minimizeSendsTheAppToTheBack() throws Exception {
    MainActivity app = start();
    call("BankSms", "minimize", "{}");
    assertTrue(shadowOf(app).isTaskMovedToBack());
  }

  @Test
  public void smsPermissionIsCheckedAndRequested() throws Exception {
    start();
    // SMS permission reads prompt until granted, and requestPermissions then reports it granted.
    assertEquals("prompt", data("BankSms", "checkPermissions", "{}").getString("sms"));
    grant("android.permission.READ_SMS", "android.permission.RECEIVE_SMS");
    assertEquals("granted", data("BankSms", "requestPermissions", "{permissions:['sms']}").getString("sms"));
  }

  @Test
  public void popupAsksOnlyAboutWhatTheConfigAllows() throws Exception {
    start();
    // Senders are normalized before matching: a leading plus or 00, spaces and dashes go, and
    // letters are trimmed and upper-cased.
    assertEquals("989120000000", SmsPopup.normalizeSender("+98 912-000 0000"));
    assertEquals("989120000000", SmsPopup.normalizeSender("00989120000000"));
    assertEquals("BANKMELLAT", SmsPopup.normalizeSender(" BankMellat "));
    // In order: off never asks; ignored outranks trusted; unknown false refuses an unlisted
    // sender; a known sender with a purchase text is asked; credits are skipped unless credits is
    // true. Each case replaces the stored config before its check.
    String[][] cases = {
      {"{mode:'off'}", BANK, DEBIT, "false"},
      {"{mode:'quiet',ignored:['+98700717'],trusted:['98700717']}", BANK, DEBIT, "false"},
      {"{mode:'quiet',unknown:false}", BANK, DEBIT, "false"},
      {"{mode:'quiet',unknown:false,known:['98700717']}", BANK, "خرید: 120,000", "true"},
      {"{mode:'quiet'}", BANK, CREDIT, "false"},
      {"{mode:'quiet',credits:true}", BANK, CREDIT, "true"}
    };
    for (String[] c : cases) {
      SmsPopup.configure(app(), new JSONObject(c[0]));
      // c[0] is also the failure message, so a failing case names its config.
      assertEquals(c[0], Boolean.parseBoolean(c[3]), SmsPopup.worthAsking(app(), c[1], c[2]));
    }
  }
}
