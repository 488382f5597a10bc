package work.cj.pixelhabit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** Drives MainActivity's bridge as the bundled page does: JSON string literals in, wire text out. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String KEY = "cj-pixel-habit-demo-v1";
  private static final String PAGE = "file:///android_asset/index.html";
  private final Application app = RuntimeEnvironment.getApplication();
  private MainActivity activity;
  private WebView web;
  private MainActivity.Storage storage;
  private MainActivity.Reminders reminders;
  private ShadowAlarmManager alarms;
  private ShadowNotificationManager notifications;

  @Before
  public void launch() throws Exception {
    restart();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    // Robolectric's WebView loads nothing; its client hears the start of the page, as on a device.
    shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
    storage = (MainActivity.Storage) shadowOf(web).getJavascriptInterface("PixelStorage");
    reminders = (MainActivity.Reminders) shadowOf(web).getJavascriptInterface("PixelReminders");
    alarms = shadowOf(app.getSystemService(AlarmManager.class));
    notifications = shadowOf(app.getSystemService(NotificationManager.class));
  }

  // NativeStorage keeps one instance per process; Robolectric keeps static fields between tests.
  private static void restart() throws Exception {
    Field instance = NativeStorage.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
  }

  private static String literal(String value) {
    return JSONObject.quote(value);
  }

  private static JSONObject answer(String wire) throws Exception {
    return new JSONObject(wire);
  }

  @Test
  public void startsOnTheBundledPageAndAsksForNotifications() throws Exception {
    assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
    assertTrue(app.getAssets().open("index.html").read() > 0);
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    JSONObject status = answer(storage.status());
    assertTrue(status.getBoolean("ok"));
    assertFalse(status.getBoolean("initialized"));
  }

  @Test
  public void storesEntriesThatSurviveARestart() throws Exception {
    String snapshot = new JSONObject().put(KEY, "{\"tasks\":[]}").toString();
    assertTrue(answer(storage.initialize(literal(snapshot))).getBoolean("initialized"));
    assertEquals("{\"tasks\":[]}", answer(storage.getItem(literal(KEY))).getString("value"));
    assertTrue(answer(storage.setItem(literal(KEY + ":note"), literal("走 🚶"))).getBoolean("ok"));
    // Surrogate code units travel as JSON escapes.
    assertTrue(storage.getItem(literal(KEY + ":note")).contains("\\ud83d\\udeb6"));
    assertEquals("[\"" + KEY + "\",\"" + KEY + ":note\"]", answer(storage.keys()).getJSONArray("keys").toString());
    assertTrue(answer(storage.removeItem(literal(KEY))).getBoolean("ok"));

    restart();
    NativeStorage fresh = NativeStorage.get(app);
    assertEquals("走 🚶", fresh.getItem(KEY + ":note").getString("value"));
    assertTrue(fresh.getItem(KEY).isNull("value"));

    // Once established, a store whose files are gone locks instead of starting empty.
    for (File file : new File(app.getFilesDir(), "pixel-store").listFiles()) assertTrue(file.delete());
    restart();
    JSONObject lost = NativeStorage.get(app).status();
    assertEquals("read", lost.getString("errorType"));
    assertTrue(lost.getBoolean("writeLocked"));
  }

  @Test
  public void refusesWhatStorageMustNotServe() throws Exception {
    assertEquals("本机储存尚未完成初始化。", answer(storage.setItem(literal(KEY), literal("x"))).getString("error"));
    assertEquals("不允许访问其他储存命名空间。", answer(storage.getItem(literal("other"))).getString("error"));
    assertEquals(NativeStorage.invalidWire(), storage.getItem("1"));
    assertEquals(NativeStorage.invalidWire(), storage.setItem(literal(KEY), null));

    shadowOf(web).getWebViewClient().onPageStarted(web, "https://example.com/", null);
    assertEquals(NativeStorage.denied(), storage.status());
    assertEquals(NativeStorage.denied(), reminders.status());

    shadowOf(web).getWebViewClient().onPageStarted(web, PAGE, null);
    JSONObject failed = answer(storage.initialize(literal("{\"other\":\"x\"}")));
    assertEquals("read", failed.getString("errorType"));
    assertEquals(failed.getString("error"), answer(storage.getItem(literal(KEY))).getString("error"));
  }

  private String summary(String reminderAt) throws Exception {
    return new JSONObject().put("enabled", true).put("sound", true).put("reminderClaims", new JSONArray())
      .put("tasks", new JSONArray().put(new JSONObject().put("id", "t1").put("title", "读书")
        .put("done", false).put("reminderAt", reminderAt).put("reminderMode", "alarm")))
      .put("habits", new JSONArray().put(new JSONObject().put("id", "h1").put("title", "散步")
        .put("reminderTime", "08:00").put("days", new JSONArray("[0,1,2,3,4,5,6]"))
        .put("reminderMode", "notification").put("completionDates", new JSONArray())))
      .toString();
  }

  private ShadowAlarmManager.ScheduledAlarm alarm(String type) {
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
      if (shadowOf(alarm.operation).getSavedIntent().getStringExtra("item").contains("\"type\":\"" + type + "\"")) return alarm;
    }
    throw new AssertionError("no " + type + " alarm");
  }

  @Test
  public void deliversADueReminderToTheNotificationsAndThePage() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    String at = LocalDateTime.now().plusDays(1).truncatedTo(ChronoUnit.MINUTES).toString();
    assertEquals(2, answer(reminders.sync(literal(summary(at)))).getInt("scheduled"));
    assertEquals(2, alarms.getScheduledAlarms().size());

    alarms.fireAlarm(alarm("task"));
    shadowOf(Looper.getMainLooper()).idle();
    String key = "task:t1:" + at;
    assertEquals("读书", notifications.getNotification(key, key.hashCode()).extras.getString("android.text"));
    assertEquals("[\"" + key + "\"]", answer(reminders.status()).getJSONArray("fired").toString());
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains(JSONObject.quote(key)));
    // A fired key counts as handled: only the habit stays armed.
    assertEquals(1, alarms.getScheduledAlarms().size());

    // A stale item, here a task whose reminder moved, posts nothing.
    Intent stale = new Intent(app, ReminderReceiver.class).setAction(ReminderScheduler.ACTION_DUE)
      .putExtra("item", new JSONObject().put("key", "task:t1:2000-01-01T08:00").put("type", "task").put("id", "t1").toString());
    new ReminderReceiver().onReceive(app, stale);
    assertEquals(1, notifications.size());

    String habit = new JSONObject(shadowOf(alarm("habit").operation).getSavedIntent().getStringExtra("item")).getString("key");
    assertTrue(answer(reminders.claim(literal(habit))).getBoolean("ok"));
    assertEquals(0, alarms.getScheduledAlarms().size());
  }

  @Test
  public void refusesRemindersItCannotKeep() throws Exception {
    assertFalse(answer(reminders.claim(literal(""))).getBoolean("ok"));
    assertEquals("本机提醒资料未保存；原计划保留，请重试。", answer(reminders.sync(literal("{\"enabled\":true}"))).getString("error"));
    assertEquals("请先允许 Android 系统通知。", answer(reminders.test(literal("alarm"))).getString("error"));
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertTrue(answer(reminders.test(literal("alarm"))).getBoolean("ok"));
    assertEquals(ReminderScheduler.SOUND, notifications.getNotification("test", "test".hashCode()).getChannelId());
  }

  @Test
  public void rebuildsTheScheduleOnPermissionAndBoot() throws Exception {
    String at = LocalDateTime.now().plusDays(1).truncatedTo(ChronoUnit.MINUTES).toString();
    assertEquals(0, answer(reminders.sync(literal(summary(at)))).getInt("scheduled"));
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.POST_NOTIFICATIONS }, new int[] { 0 });
    assertEquals(2, alarms.getScheduledAlarms().size());

    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, alarms.getScheduledAlarms().size());
  }
}
